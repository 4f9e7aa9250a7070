/*
 * Draws a circular score indicator made of a base ring, a centred grade string with a suffix, and
 * a progress mark. The progress mark is either a ring split into five colored 72-degree bands or a
 * filled pie, depending on style. The constructor reads colors, sizes, max, the text flag and the
 * style from the RoundProgressBar styleable attributes, each with a fallback. setProgress clamps
 * the value to max and posts a redraw. The other setters only store their values, which take
 * effect at the next draw.
 */
package com.galvovex.moodle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galvovex.moodle.R;

public class RoundProgressBar extends View {
	private Paint[] mPaints;
	/**
	 * These are five color resources, one for each 20-unit band of progress. They are resolved
	 * into paints at every draw.
	 */
	private int[] colors = {R.color.progress_red,R.color.progress_orange,
			R.color.progress_purple,R.color.progress_green,R.color.progress_blue};
	
	private Paint paint = new Paint();

	private Paint textPaint = new Paint();

	private int roundColor;

	private int roundProgressColor;

	private int textColor;

	private float textSize;

	private float roundWidth;

	private int max;

	private int progress;

	private boolean textIsDisplayable;

	/**
	 * Holds either STROKE (banded ring) or FILL (pie). Any other value draws no progress mark.
	 */
	private int style;
	
	private String grade;

	public static final int STROKE = 0;

	public static final int FILL = 1;

	private TypedArray mTypedArray;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The suffix uses a fixed 40px size that does not depend on the textSize attribute, so the
		// two texts can differ in size.
		textPaint.setTextSize(40);
		textPaint.setColor(context.getResources().getColor(R.color.txt_light_gray));
		
		mTypedArray = context.obtainStyledAttributes(attrs,R.styleable.RoundProgressBar);
		
		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, 0xFFFF0000);
		
		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, 0xFF00FF00);
		
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, 0xFF00FF00);
		
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15f);
		
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5f);
		
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);

		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, STROKE);

		// The TypedArray is recycled after the last read, so nothing may read mTypedArray after
		// construction.
		mTypedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaints = new Paint[5];
		for(int i = 0;i<5;i++){
			mPaints[i] = new Paint();
			mPaints[i].setAntiAlias(true);
			mPaints[i].setStrokeWidth(roundWidth);
			mPaints[i].setStyle(Paint.Style.STROKE);
			mPaints[i].setColor(getResources().getColor(colors[i]));
		}
		// The circle centre is (width/2, width/2) and the height is never read, so the ring's size
		// and position follow the view width only.
		int centre = getWidth() / 2;
		// The radius is inset by half the stroke width so the ring stays inside the view. Example:
		// width 200 and roundWidth 10 give centre 100 and radius 95.
		int radius = (int) (centre - roundWidth / 2);
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(centre, centre, radius, paint);
		
		Log.e("log", centre+"");
		
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT);
		
		// Grade and suffix are measured together so the pair is centred. The suffix is then drawn
		// in textPaint's gray, right after the grade's width. Both are left out when the layout
		// turns textIsDisplayable off.
		if (textIsDisplayable) {
			float textWidth = paint.measureText(grade+"分");

			canvas.drawText(grade, centre - textWidth/2, centre + textSize/2, paint);
			float textWidthT = paint.measureText(grade);
			canvas.drawText("分", centre - textWidth/2 + textWidthT, centre + textSize/2, textPaint);
		}
		
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);

		switch (style) {
		case STROKE: {
			paint.setStyle(Paint.Style.STROKE);
			// Every step redraws its band's arc from the band's fixed start angle (0, 72, 144, 216
			// or 288), so the last step of each band leaves the longest arc. Each unit is 3.6
			// degrees whatever max is. Example: progress 30 leaves a full 72-degree red band and a
			// 36-degree orange arc starting at 72. Steps above 100 draw nothing.
			for(int i = 1;i<=progress;i++){
				Log.i("RoundProgressBar", i+"");
				Log.i("RoundProgressBar------", (i * 3.6f)+"");
				if(i<=20){
					canvas.drawArc(oval, 0, i * 3.6f, false, mPaints[0]);
				}else if(i>20&&i<=40){
					canvas.drawArc(oval, 72, (i-20) * 3.6f, false, mPaints[1]);
				}else if(i>40&&i<=60){
					canvas.drawArc(oval, 144, (i-40) * 3.6f, false, mPaints[2]);
				}else if(i>60&&i<=80){
					canvas.drawArc(oval, 216, (i-60) * 3.6f, false, mPaints[3]);
				}else if(i>80&&i<=100){
					canvas.drawArc(oval, 288, (i-80) * 3.6f, false, mPaints[4]);
				}
			}
			break;
		}
		case FILL: {
			// Unlike STROKE, this branch scales by max using integer division. Example: progress
			// 33 with max 100 gives 11880 / 100 = 118 degrees, swept from the 3 o'clock position.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Skipping zero progress also avoids dividing by zero when max is 0, since progress is
			// then also 0.
			if (progress != 0)
				canvas.drawArc(oval, 0, 360 * progress / max, true, paint);
			break;
		}
		}
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * A max of 0 is accepted. This neither clamps the stored progress nor triggers a redraw.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Example: with max 100, setProgress(150) stores 100. After this clamp the following check
		// always passes.
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			// postInvalidate can be called from a non-UI thread, which fits these synchronized
			// setters.
			postInvalidate();
		}

	}

	public int getCircleColor() {
		return roundColor;
	}

	/**
	 * This does not invalidate the view, so the new color shows on the next draw. The same holds
	 * for the other plain setters below.
	 */
	public void setCircleColor(int circleColor) {
		this.roundColor = circleColor;
	}

	public int getCircleProgressColor() {
		return roundProgressColor;
	}

	public void setCircleProgressColor(int circleProgressColor) {
		this.roundProgressColor = circleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	/**
	 * The grade is drawn as given, with the suffix placed directly after its measured width.
	 */
	public void setGrade(String grade){
		this.grade = grade;
	}
	
	public String getGrade(){
		return grade;
	}
	
}
