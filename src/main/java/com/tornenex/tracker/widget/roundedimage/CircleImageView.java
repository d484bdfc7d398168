/*
 * Each onDraw takes one of two paths. If the shader is on and the drawable is a live
 * BitmapDrawable that fits inside the border, it paints a circle filled by a BitmapShader, scaled
 * and centred so the bitmap's shorter side spans the inner diameter. Otherwise it falls back to
 * ImageView drawing. The ring is drawn last on either path. The centre and radius helpers describe
 * the padded content box, and subclasses use them to draw over the image.
 */
package com.tornenex.tracker.widget.roundedimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round image with an optional ring. With the bitmap shader on (the default) a bitmap image is
 * cropped to the largest circle inside the padding, filling it; with it off, or for an image that
 * is not a bitmap, the image is drawn as a plain ImageView draws it. A border width above 0 draws
 * a ring of that width on the edge of the circle.
 */
public class CircleImageView extends ImageView {

	/**
	 * Ring width in pixels. The image circle shrinks by this amount.
	 */
	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;
	private boolean mUseBitmapShader = true;
	/** The bitmap last handed to setImageBitmap; only this one is ever recycled. */
	private Bitmap mGivenBitmap;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderWidth(int borderWidth) {
		mBorderWidth = borderWidth;
		invalidate();
	}

	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
		invalidate();
	}

	public void setUseBitmapShader(boolean useBitmapShader) {
		mUseBitmapShader = useBitmapShader;
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mGivenBitmap = bm;
		super.setImageBitmap(bm);
	}

	/**
	 * Clears the image and frees the bitmap shown, if it is the one given through setImageBitmap
	 * (resource images are shared, so they are left alone).
	 */
	public void recycleBitmap() {
		Drawable drawable = getDrawable();
		// Read before the image is cleared, because getDrawable no longer returns it afterwards.
		Bitmap shown = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		// Cleared before recycling, so the view never draws a recycled bitmap.
		setImageDrawable(null);
		if (shown != null && shown == mGivenBitmap && !shown.isRecycled()) {
			shown.recycle();
		}
		// Forgotten in every case, so a later call cannot recycle it again.
		mGivenBitmap = null;
	}

	/** Radius of the whole round image, border included. */
	protected float getOuterRadius() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Half the smaller content side: an 80 x 100 content box gives 40.
		return Math.min(w, h) / 2f;
	}

	protected float getCenterX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	protected float getCenterY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getCenterX(), cy = getCenterY(), outer = getOuterRadius();
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		// The shader path needs room inside the border. A border as wide as the radius falls back
		// to ImageView drawing.
		if (mUseBitmapShader && bitmap != null && !bitmap.isRecycled() && outer > mBorderWidth) {
			float radius = outer - mBorderWidth;
			// Scales so the shorter side fills the diameter. For example, radius 36 and a 200 x
			// 300 bitmap give 72 / 200 = 0.36, so the bitmap is drawn 72 x 108 px and the longer
			// side is cropped.
			float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
			mShaderMatrix.setScale(scale, scale);
			// Centres the scaled bitmap on (cx, cy), so the crop is taken from the middle.
			mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
			// CLAMP would repeat edge pixels, but with this scale the circle always lies inside
			// the bitmap.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(mShaderMatrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, radius, mBitmapPaint);
		} else {
			super.onDraw(canvas);
		}
		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			// A stroke is centred on its path. Radius outer - width / 2 therefore puts the ring
			// between outer - width and outer, right against the image circle.
			canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
