/*
 * Draws a horizontal pill-shaped progress bar: a gray track, a blue fill that grows toward a
 * target percentage, a bitmap at the fill's right end, and a percentage label. onSizeChanged
 * derives the radius, paddings and pixels-per-percent scale from the view size, and onDraw builds
 * both outlines from those values, so drawing depends on a size pass having run first. setProgress
 * stores the target and restarts the fill at its minimum. onDraw then grows the fill by 0.5 per
 * frame and requests another frame until the target is reached.
 */
package com.galvovex.moodle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galvovex.moodle.R;

public class AnimProgressBar extends View {

	private Paint mBgBorderPaint;// 空进度条背景边框画笔
	private Paint mBgFillPaint;// 空进度条背景填充画笔
	private Paint mFgProgPaint;// 进度条画笔
	private Paint mTextPaint;// 文字画笔

	private float mRadius;
	private float mWidth;
	private float mHeight;

	private float paddingLeftRight;
	private float paddingTopBottom;

	private Bitmap mTopImage;
	/**
	 * Held in percent units (0–100) and turned into pixels by multiplying by xScale.
	 */
	private float currentProgress = 0;// 进度条当前进度，百分比分子
	/**
	 * This is the percent at which the fill is exactly one cap diameter wide, so its two round
	 * ends never overlap.
	 */
	private float minProgress;// 现实最小进度条
	private float textCurrentProgress = 0;
	private float progress = 0;
	/**
	 * Pixels per percent point of the width inside the side paddings. Because of this, a progress
	 * of 100 ends exactly at the track's right edge.
	 */
	private float  xScale;
	Rect mtextBound = new Rect();
	Path bgPath = new Path();
	Path fgPath = new Path();

	public AnimProgressBar(Context context) {
		this(context, null);
	}

	public AnimProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		mTopImage = BitmapFactory.decodeResource(getResources(), R.drawable.progress_boat);
		mBgBorderPaint = new Paint();
		mBgBorderPaint.setStyle(Paint.Style.STROKE);
		mBgBorderPaint.setAntiAlias(true);
		mBgBorderPaint.setColor(Color.parseColor("#AAAAAA"));
		mBgBorderPaint.setStrokeWidth(dp2px(1));

		mBgFillPaint = new Paint();
		mBgFillPaint.setStyle(Paint.Style.FILL);
		mBgFillPaint.setAntiAlias(true);
		mBgFillPaint.setColor(Color.parseColor("#EEEEEE"));

		mFgProgPaint = new Paint();
		mFgProgPaint.setStyle(Paint.Style.FILL);
		mFgProgPaint.setAntiAlias(true);
		mFgProgPaint.setColor(Color.parseColor("#FF1992F5"));

		mTextPaint = new Paint();
		mTextPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// The text size is 30% of the view height in dp, applied as sp. For example, a height of
		// 60dp gives 18sp.
		mTextPaint.setTextSize(sp2px(px2dp(mHeight) * 30 / 100));
		paddingLeftRight = mWidth * 3 / 100;

		paddingTopBottom = mHeight * 10 / 100;

		// The pill spans from paddingTopBottom + mRadius down to mHeight - paddingTopBottom, which
		// is 2 × mRadius. The top third of the inner area is left free for the bitmap. Example: h
		// = 100 gives paddings of 10, an inner height of 80 and mRadius ≈ 26.7.
		mRadius = (mHeight - paddingTopBottom * 2) / 3;
		xScale = (mWidth - paddingLeftRight * 2) / 100;
		// Example: w = 400 gives paddingLeftRight 12 and xScale 3.76. With mRadius ≈ 26.7,
		// minProgress ≈ 53.3 / 3.76 ≈ 14.2 percent.
		minProgress = mRadius * 2 / xScale;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Raising the fill to the minimum keeps it at least one diameter wide, so the right cap's
		// rectangle never starts left of the left cap.
		if (currentProgress < minProgress) {
			currentProgress = minProgress;
		}

		bgPath.reset();
		bgPath.moveTo(paddingLeftRight + mRadius, paddingTopBottom + mRadius);
		RectF bgLeftRectF = new RectF(paddingLeftRight, paddingTopBottom + mRadius, paddingLeftRight + mRadius * 2,
				mHeight - paddingTopBottom);
		// This arc runs from 90 to 270 degrees: it starts at the bottom, sweeps through the left
		// side, and ends at the top, forming the left round end.
		bgPath.addArc(bgLeftRectF, 90, 180);
		bgPath.lineTo(mWidth - paddingLeftRight - mRadius, paddingTopBottom + mRadius);
		RectF bgRightRectF = new RectF(mWidth - paddingLeftRight - mRadius * 2, paddingTopBottom + mRadius,
				mWidth - paddingLeftRight, (mHeight - paddingTopBottom));
		bgPath.addArc(bgRightRectF, 270, 180);
		bgPath.lineTo(paddingLeftRight + mRadius, (mHeight - paddingTopBottom));

		canvas.drawPath(bgPath, mBgBorderPaint);
		canvas.drawPath(bgPath, mBgFillPaint);

		fgPath.reset();
		fgPath.moveTo(paddingLeftRight + mRadius, paddingTopBottom + mRadius);
		RectF fgLeftRectF = new RectF(paddingLeftRight, paddingTopBottom + mRadius, paddingLeftRight + mRadius * 2,
				mHeight - paddingTopBottom);
		fgPath.addArc(fgLeftRectF, 90, 180);
		fgPath.lineTo(paddingLeftRight + xScale * currentProgress - paddingLeftRight, paddingTopBottom + mRadius);
		RectF fgRightRectF = new RectF(paddingLeftRight + xScale * currentProgress - mRadius * 2,
				paddingTopBottom + mRadius, paddingLeftRight + xScale * currentProgress, (mHeight - paddingTopBottom));
		fgPath.addArc(fgRightRectF, 270, 180);
		fgPath.lineTo(paddingLeftRight + mRadius, (mHeight - paddingTopBottom));

		canvas.drawPath(fgPath, mFgProgPaint);

		// The bitmap box is 4 × mRadius wide and 2 × mRadius tall. It sits at the top of the view
		// and its right edge is aligned with the fill's right end, so the image moves along with
		// the fill.
		RectF dst = new RectF((paddingLeftRight + xScale * currentProgress - mRadius * 4), 0,
				(paddingLeftRight+xScale * currentProgress), mRadius * 4 / 2);
		// 绘制图片
		canvas.drawBitmap(mTopImage, null, dst, mFgProgPaint);

		String textProgress = (int) textCurrentProgress + "%";
		mTextPaint.getTextBounds(textProgress, 0, textProgress.length(), mtextBound);
		// The label's x position is 75% of the fill length minus the text width, which places it
		// inside the fill and to the left of the moving cap.
		canvas.drawText(textProgress, paddingLeftRight + xScale * currentProgress * 75 / 100 - mtextBound.width(),
				paddingTopBottom + mRadius*2 + mtextBound.height() / 2, mTextPaint);

		// invalidate schedules another onDraw, and each frame adds 0.5. Example: going from 14.2
		// to 80 takes about 132 frames.
		if (currentProgress < progress) {
			invalidate();
			currentProgress += 0.5;
		}
		if (textCurrentProgress < progress) {
			invalidate();
			textCurrentProgress += 0.5;
		}

	}

	// 设置百分比
	public void setProgress(float progress) {
		// No range check is made here. The value is read as a percent, so 100 fills the whole
		// track.
		this.progress = progress;
		// Resetting the fill to its minimum restarts the animation on every call, even when the
		// new target is below the old one.
		currentProgress = minProgress;
		textCurrentProgress = this.progress;
		invalidate();
	}

	// 头部图片
	public void setTopBitmap(int resid) {
		// This does not invalidate the view, so the new image appears on the next draw. The new
		// image is also scaled into the same 4r × 2r box.
		mTopImage = BitmapFactory.decodeResource(getResources(), resid);
	}

	public int dp2px(float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
				getResources().getDisplayMetrics());
	}

	public int px2dp(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest dp. For example, 91px at density 2
		// gives 45.5 + 0.5, which truncates to 46.
		return (int) (pxValue / scale + 0.5f);
	}

	public int sp2px(float spVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal,
				getResources().getDisplayMetrics());
	}

}
