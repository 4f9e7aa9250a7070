/*
 * Draws a score ring: a full grey circle, a coloured arc for the progress and the number in the
 * middle, repainting whenever setProgress is called.
 */
package com.galvovex.moodle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvovex.moodle.R;

/**
 * 成绩圆环：灰色底环，按进度(0-100)画出彩色弧（不及格红色），中间显示数值
 */
public class CircleViewProcessBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public CircleViewProcessBar(Context context) {
		this(context, null);
	}

	public CircleViewProcessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Stroke and inset scale with size: a 200-pixel view gets a 20-pixel stroke and an oval
		// inset by 10 so the ring stays inside.
		float size = Math.min(getWidth(), getHeight()), stroke = size / 10, c = size / 2;
		oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(getResources().getColor(R.color.divider_gray));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(getResources().getColor(progress < 60 ? R.color.progress_red : R.color.progress_green));
		// The arc starts at the top and sweeps 3.6 degrees per point, clamped to 0-100: 75 gives
		// 270 degrees, 150 a full circle.
		canvas.drawArc(oval, -90, 3.6f * Math.max(0, Math.min(100, progress)), false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		// Shifting the baseline by half of ascent plus descent centres the text vertically.
		canvas.drawText(String.valueOf(progress), c, c - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
