/*
 * Setters store the radius or type and call invalidate, and onDraw reads both on the next frame,
 * so the overlay follows the user's edits without being rebuilt. One Paint is shared by every
 * shape, so each step sets style and colour again before it draws.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay laid over the map while a fence is edited: the fence circle, of the given radius in
 * pixels, around the centre of the view, with a dot on the centre. Its colour follows the fence
 * type: 1 (alarm on entering, "danger") red, 2 (alarm on leaving, "safe") green, others blue.
 */
public class FenceEditCoverView extends View {

	private float mCircleRadius = 0;
	private int mCenterAnnotationType = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FenceEditCoverView(Context context) {
		super(context);
	}

	public FenceEditCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FenceEditCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Radius of the fence circle on screen, in pixels. */
	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
		invalidate();
	}

	public void setCenterAnnotationType(int type) {
		mCenterAnnotationType = type;
		invalidate();
	}

	private int typeColor() {
		// Any type other than 1 or 2, including the initial 0, falls to blue.
		switch (mCenterAnnotationType) {
		case 1:
			return Color.rgb(230, 60, 50);
		case 2:
			return Color.rgb(40, 170, 80);
		default:
			return Color.rgb(0, 120, 220);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		int color = typeColor();
		// A radius of 0 or less draws no circle, only the centre dot; the fill is the type colour
		// at alpha 60 of 255 under an opaque 3 px outline.
		if (mCircleRadius > 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
			canvas.drawCircle(cx, cy, mCircleRadius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(color);
			canvas.drawCircle(cx, cy, mCircleRadius, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
		// 6dp in pixels, e.g. 9 px at density 1.5.
		canvas.drawCircle(cx, cy, 6 * getResources().getDisplayMetrics().density, mPaint);
	}
}
