/*
 * Helpers for camera photos: read the needed rotation from EXIF, rotate a bitmap, pick a decode
 * sample size, and encode to JPEG bytes. Each works on its own and the caller chains them.
 */
package com.tornenex.tracker.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Photo helpers for avatars taken with the camera: EXIF rotation, sampling, JPEG bytes.
 */
public class ImageHelper {

	/** Rotation in degrees (0, 90, 180, 270) recorded in the photo's EXIF data; 0 if none or unreadable. */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Flipped or transposed orientations fall to the default case and count as 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "no EXIF: " + path);
			return 0;
		}
	}

	/** The bitmap turned clockwise by degree. */
	public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// filter true smooths the rotated pixels. For 90 and 270 the width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Largest power of two that keeps both sides of the decoded image (options.outWidth/outHeight)
	 * at least the requested size; 1 when no size is requested.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero or negative request means no limit, so the image decodes at full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int height = options.outHeight;
		int width = options.outWidth;
		// options must already hold the image size, for example from a bounds-only decode. For a
		// 4000x3000 photo and a 1000x1000 request, 2 gives 2000x1500, but 4 would give a height of
		// 750, so the result is 2.
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** JPEG bytes (quality 100), as written back over the camera photo. */
	public static byte[] bitmap2bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail at the largest file size.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
