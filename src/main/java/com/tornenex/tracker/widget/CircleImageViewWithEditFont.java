/*
 * Draws the parent's round image first. Then, using the parent's centre and radius, it paints a
 * half-transparent black band from halfway between the centre and the bottom down to the bottom,
 * clipped to the circle. A centred white label goes inside the band.
 */
package com.tornenex.tracker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

/**
 * Round avatar that tells it can be changed: a dark band across the lower quarter of the circle
 * carries the word "edit".
 */
public class CircleImageViewWithEditFont extends CircleImageView {

	private final Paint mBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();

	public CircleImageViewWithEditFont(Context context) {
		super(context);
	}

	public CircleImageViewWithEditFont(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageViewWithEditFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getCenterX(), cy = getCenterY(), r = getOuterRadius();
		// With no content size yet (or padding using it all up), nothing extra is drawn.
		if (r <= 0) {
			return;
		}
		float bandTop = cy + r / 2;
		canvas.save();
		mClip.reset();
		mClip.addCircle(cx, cy, r, Path.Direction.CW);
		// The clip rounds off the band's corners. save and restore confine the clip to the band,
		// so the text afterwards is not clipped.
		canvas.clipPath(mClip);
		mBandPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(cx - r, bandTop, cx + r, cy + r, mBandPaint);
		canvas.restore();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(r / 4);
		// Text size is a quarter of the radius. The baseline centres the glyphs in the band: for r
		// = 80 and cy = 100 the band spans 140..180, with a midpoint of 160. Subtracting half of
		// ascent + descent moves the baseline down by half the glyph height.
		float baseline = (bandTop + cy + r) / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		canvas.drawText(getContext().getString(R.string.civ_edit_font_label), cx, baseline, mTextPaint);
	}
}
