/*
 * Turns a bitmap into a round image by drawing a circle mask and then the centre square of the
 * source through it. The result is always square.
 */
package com.tornenex.tracker.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Circular crop of avatars.
 */
public class DrawCircular {

	/**
	 * The largest centred circle of the bitmap, shrunk by inset pixels, on a transparent square;
	 * a null bitmap gives null.
	 */
	public static Bitmap drawInerCircular(Bitmap bitmap, float inset) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The radius never goes negative. An inset larger than half the side gives an empty image.
		float radius = Math.max(0, size / 2f - inset);
		canvas.drawCircle(size / 2f, size / 2f, radius, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centre crop of the source: a 400x300 bitmap gives size 300, left 50 and top 0.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
