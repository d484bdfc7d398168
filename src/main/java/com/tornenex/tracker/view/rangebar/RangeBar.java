/*
 * Each thumb has two pieces of state: a tick index and an x position in pixels. placeThumbs
 * derives the positions from the indices and runs whenever the geometry or the indices change
 * (size, tick count, thumb image, setThumbIndices). During a drag, onTouchEvent moves the x
 * positions freely, derives the indices again with nearestIndex and reports changes. On release,
 * placeThumbs snaps the thumbs onto their ticks. All geometry comes from barLeft and barRight,
 * which inset the bar by the thumb radius so a thumb on an end tick is drawn whole inside the
 * padding.
 */
package com.tornenex.tracker.view.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tornenex.PublicVersionTracker.R;

/**
 * Horizontal bar with evenly spaced ticks and two thumbs that each stop on a tick. The left thumb
 * never passes the right one. While a thumb is dragged the listener hears every change of the
 * thumb indices (the tick nearest to each thumb); when it is let go it settles on that tick.
 * The tick count comes from the layout (app:tickCount, 3 when not given) or setTickCount.
 */
public class RangeBar extends View {

	public interface OnRangeBarChangeListener {
		void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}

	/**
	 * mPressedThumb holds one of these: the thumb the current touch is dragging, or NONE when no
	 * drag is on.
	 */
	private static final int NONE = 0, LEFT = 1, RIGHT = 2;
	private static final float DEFAULT_THUMB_RADIUS_DP = 12;
	private static final float DEFAULT_WIDTH_DP = 250;

	/**
	 * Pixels per dp, read once. Every dp size below is multiplied by it.
	 */
	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTickCount = 3;
	private float mTickHeight;
	private boolean mDrawLine = true;
	private int mConnectingLineColor = Color.rgb(0, 203, 199);
	private Bitmap mThumbNormal, mThumbPressed;
	/**
	 * setTickCount, setThumbIndices and the drag limits keep 0 <= mLeftIndex <= mRightIndex <=
	 * mTickCount - 1.
	 */
	private int mLeftIndex, mRightIndex;
	/**
	 * Thumb centres in pixels. Outside a drag they equal tickX of the indices.
	 */
	private float mLeftX, mRightX;
	private int mPressedThumb = NONE;
	private OnRangeBarChangeListener mListener;

	public RangeBar(Context context) {
		this(context, null);
	}

	public RangeBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = context.getResources().getDisplayMetrics().density;
		// The default tick height is 5 dp, e.g. 15 px at density 3.
		mTickHeight = 5 * mDensity;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
			mTickCount = a.getInt(R.styleable.RangeBar_tickCount, mTickCount);
			a.recycle();
		}
		// Set after the attribute is read, so the right thumb starts on the last tick of a
		// layout-given count. The left thumb starts on tick 0.
		mRightIndex = mTickCount - 1;
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		mListener = listener;
	}

	/** Sets the number of ticks and puts the thumbs on the first and the last one. */
	public void setTickCount(int tickCount) {
		mTickCount = tickCount;
		mLeftIndex = 0;
		mRightIndex = tickCount - 1;
		placeThumbs();
		invalidate();
	}

	/** Height of the tick marks, in dp. */
	public void setTickHeight(float tickHeight) {
		mTickHeight = tickHeight * mDensity;
		invalidate();
	}

	/** Whether the tick marks are drawn across the bar. */
	public void setDrawLine(boolean drawLine) {
		mDrawLine = drawLine;
		invalidate();
	}

	/** Colour of the stretch of bar between the two thumbs. */
	public void setMconnectingLineColor(int color) {
		mConnectingLineColor = color;
		invalidate();
	}

	public void setThumbImageNormal(int resId) {
		recycle(mThumbNormal);
		mThumbNormal = render(resId);
		// A new normal image changes the thumb radius, and with it the bar ends, the tick spacing
		// and the wanted height. So positions are redone and a new measure is requested.
		placeThumbs();
		requestLayout();
		invalidate();
	}

	public void setThumbImagePressed(int resId) {
		recycle(mThumbPressed);
		// The pressed image only changes what is drawn, not the geometry, so no placement or
		// layout is needed.
		mThumbPressed = render(resId);
		invalidate();
	}

	/** Frees the thumb images; the bar then draws plain round thumbs. */
	public void recycleBitmap() {
		recycle(mThumbNormal);
		recycle(mThumbPressed);
		mThumbNormal = null;
		mThumbPressed = null;
		// Without images the radius falls back to 12 dp, which moves every tick, so the thumbs are
		// placed again.
		placeThumbs();
		invalidate();
	}

	/**
	 * Moves the thumbs to the given ticks (each held within the bar, the smaller one on the left)
	 * and tells the listener.
	 */
	public void setThumbIndices(int leftThumbIndex, int rightThumbIndex) {
		// Sorting first turns (5, 2) into left 2, right 5. Each index is then held within
		// 0..mTickCount - 1.
		int left = clampIndex(Math.min(leftThumbIndex, rightThumbIndex));
		int right = clampIndex(Math.max(leftThumbIndex, rightThumbIndex));
		mLeftIndex = left;
		mRightIndex = right;
		placeThumbs();
		invalidate();
		// The listener is told even when the indices did not change.
		if (mListener != null) {
			mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
		}
	}

	private int clampIndex(int index) {
		return Math.max(0, Math.min(mTickCount - 1, index));
	}

	private Bitmap render(int resId) {
		Drawable drawable = getResources().getDrawable(resId);
		// Fallback size for drawables with no intrinsic size: twice the default radius, 24 dp.
		int size = (int) (2 * DEFAULT_THUMB_RADIUS_DP * mDensity);
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private float thumbRadius() {
		// Half the normal image's width, or 12 dp when there is none. The pressed image never
		// affects this.
		return mThumbNormal != null ? mThumbNormal.getWidth() / 2f : DEFAULT_THUMB_RADIUS_DP * mDensity;
	}

	private float barLeft() {
		return getPaddingLeft() + thumbRadius();
	}

	private float barRight() {
		return getWidth() - getPaddingRight() - thumbRadius();
	}

	private float tickDistance() {
		// Example: width 300, no padding and radius 12 give a bar from 12 to 288. Three ticks then
		// sit 138 px apart, at 12, 150 and 288.
		return (barRight() - barLeft()) / (mTickCount - 1);
	}

	private float tickX(int index) {
		return barLeft() + index * tickDistance();
	}

	private int nearestIndex(float x) {
		// Rounds to the closest tick. With the spacing above, x = 90 gives (90 - 12) / 138 = 0.57,
		// which rounds to tick 1.
		return clampIndex(Math.round((x - barLeft()) / tickDistance()));
	}

	private void placeThumbs() {
		mLeftX = tickX(mLeftIndex);
		mRightX = tickX(mRightIndex);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit the bar asks for 250 dp. In every other mode it takes the size it is
		// given.
		if (MeasureSpecMode.getMode(widthMeasureSpec) == MeasureSpecMode.UNSPECIFIED) {
			width = (int) (DEFAULT_WIDTH_DP * mDensity);
		}
		// The height the thumbs need: one thumb diameter plus the vertical padding.
		int wanted = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
		int height;
		switch (MeasureSpecMode.getMode(heightMeasureSpec)) {
		case EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		case AT_MOST:
			// Never taller than the parent allows, even if the thumbs are then cut off.
			height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
			break;
		default:
			height = wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Positions depend on the width, so they are redone whenever the size changes.
		placeThumbs();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar takes no touches at all.
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that misses both thumbs is refused. Returning false on DOWN means the rest
			// of the gesture does not come here.
			mPressedThumb = thumbAt(x);
			if (mPressedThumb == NONE) {
				return false;
			}
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPressedThumb == NONE) {
				return false;
			}
			if (mPressedThumb == LEFT) {
				// The left thumb is held between the bar's left end and the right thumb. The right
				// thumb is held between the left thumb and the bar's right end. So the thumbs may
				// meet but never cross.
				mLeftX = Math.max(barLeft(), Math.min(mRightX, x));
			} else {
				mRightX = Math.min(barRight(), Math.max(mLeftX, x));
			}
			int left = nearestIndex(mLeftX), right = nearestIndex(mRightX);
			// The listener hears only index changes, not every pixel of movement.
			if (left != mLeftIndex || right != mRightIndex) {
				mLeftIndex = left;
				mRightIndex = right;
				if (mListener != null) {
					mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
				}
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPressedThumb == NONE) {
				return false;
			}
			mPressedThumb = NONE;
			// The indices were already updated while moving, so this only snaps the positions onto
			// their ticks.
			placeThumbs();
			invalidate();
			return true;
		default:
			// Other actions, such as a second pointer, are claimed only while a drag is on.
			return mPressedThumb != NONE;
		}
	}

	/** The thumb within reach of x, the nearer one if both are; of two thumbs on one tick, the one that can move. */
	private int thumbAt(float x) {
		// Reach is 1.5 times the thumb radius, but never less than 1.5 x 12 dp, so small thumb
		// images still get a usable target.
		float reach = Math.max(thumbRadius(), DEFAULT_THUMB_RADIUS_DP * mDensity) * 1.5f;
		float dLeft = Math.abs(x - mLeftX), dRight = Math.abs(x - mRightX);
		if (dLeft > reach && dRight > reach) {
			return NONE;
		}
		// When both thumbs share a tick, the last tick picks the left thumb, since only it can
		// move away. Anywhere else the right thumb is picked.
		if (mLeftIndex == mRightIndex) {
			return mRightIndex == mTickCount - 1 ? LEFT : RIGHT;
		}
		// Ties go to the left thumb.
		return dLeft <= dRight ? LEFT : RIGHT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Vertical centre of the content area inside the padding.
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(barLeft(), y, barRight(), y, mPaint);
		if (mDrawLine) {
			mPaint.setStrokeWidth(mDensity);
			for (int i = 0; i < mTickCount; i++) {
				float x = tickX(i);
				canvas.drawLine(x, y - mTickHeight / 2, x, y + mTickHeight / 2, mPaint);
			}
		}
		// The selected stretch is drawn thicker over the grey bar, and the thumbs are drawn last,
		// on top.
		mPaint.setStrokeWidth(4 * mDensity);
		mPaint.setColor(mConnectingLineColor);
		canvas.drawLine(mLeftX, y, mRightX, y, mPaint);
		drawThumb(canvas, mLeftX, y, mPressedThumb == LEFT);
		drawThumb(canvas, mRightX, y, mPressedThumb == RIGHT);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		// The pressed image is used only while pressed and only when one is set. Otherwise the
		// normal image is used.
		Bitmap bitmap = pressed && mThumbPressed != null ? mThumbPressed : mThumbNormal;
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
			return;
		}
		// With no usable image, the thumb is a filled circle, darker while pressed, with a ring in
		// the connecting-line colour.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(pressed ? Color.rgb(0, 150, 146) : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius(), mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * mDensity);
		mPaint.setColor(mConnectingLineColor);
		canvas.drawCircle(x, y, thumbRadius(), mPaint);
	}
}
