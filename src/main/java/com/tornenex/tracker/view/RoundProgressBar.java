/*
 * Draws a percentage ring. setProgress clamps the value into 0..100 and asks for a redraw. onDraw
 * then strokes a grey full circle and a coloured arc over it, with both sizes taken from the
 * view's smaller side.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: a grey circle with a green arc from the top, clockwise, of
 * progress/100 of the full turn. Values above 100 show a full ring, below 0 an empty one.
 */
public class RoundProgressBar extends View {

	private static final int MAX = 100;
	private int mProgress = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a twelfth of the smaller side, but at least 2 px. For example, a 120 x 96
		// view gives 96 / 12 = 8 px.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
		// Half the stroke is taken off so the stroke stays inside the view: 96 / 2 - 8 / 2 = 44.
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, mPaint);
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		mPaint.setColor(Color.rgb(0, 203, 199));
		// The arc starts at -90 degrees, the top. Progress 25 sweeps 360 * 25 / 100 = 90 degrees
		// clockwise.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
	}
}
