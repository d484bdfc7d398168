/*
 * Date, file, network and drawing helpers. Parsing goes through dateFromStringWithFormat, which
 * logs and returns null on bad text, and the reformatting and comparison helpers build on it. The
 * public static formatters fix both pattern and Locale.US and are shared by every caller. The
 * methods that read the clock build a fresh formatter per call instead. The rest read device state
 * through the given Context: display density, cache directories, connectivity and package info.
 */
package com.tornenex.tracker.utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.tornenex.PublicVersionTracker.R;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers: date formats and date math, dp to px, cache files, network state, marker icons.
 */
public class Utils {

	public static SimpleDateFormat sdf_Hm = new SimpleDateFormat("HH:mm", Locale.US);
	public static SimpleDateFormat sdf_Hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
	public static SimpleDateFormat sdf_yMd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static SimpleDateFormat sdf_yMdHm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	public static SimpleDateFormat sdf_yMdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/** Date part of offline chat file names, e.g. "20160101120000". */
	public static SimpleDateFormat sdf_yMdHms_nocommond = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	/** Unparsable or null text gives null. */
	public static Date dateFromStringWithFormat(String str, SimpleDateFormat format) {
		if (str == null || format == null) {
			return null;
		}
		try {
			return format.parse(str);
		} catch (ParseException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "unparsable date: " + str);
			return null;
		}
	}

	/**
	 * Needs a non-null date and format.
	 */
	public static String stringFromDateWithFormat(Date date, SimpleDateFormat format) {
		return format.format(date);
	}

	/** Reformats a date string; text that does not parse with from is returned unchanged. */
	public static String formatDateStr2DateStr(String str, SimpleDateFormat from, SimpleDateFormat to) {
		// e.g. sdf_yMdHms text whose time part is 12:30:00, reformatted with sdf_Hm, gives
		// "12:30"; null text comes back as null.
		Date date = dateFromStringWithFormat(str, from);
		return date == null ? str : to.format(date);
	}

	/** True when the "yyyy-MM-dd" day is before today, i.e. the day is over; unparsable gives false. */
	public static boolean dateIsYesterdayAgoFromCurrentDate(String dateStr) {
		// Both sides are parsed from day-only text, so each is midnight of its day and the hour is
		// ignored; today itself is not before today and gives false.
		Date date = dateFromStringWithFormat(dateStr, new SimpleDateFormat("yyyy-MM-dd", Locale.US));
		Date today = dateFromStringWithFormat(getNowDate(), new SimpleDateFormat("yyyy-MM-dd", Locale.US));
		return date != null && today != null && date.before(today);
	}

	/** Today as "yyyy-MM-dd". */
	public static String getNowDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** Now as "HH:mm:ss". */
	public static String getNowTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/** Today as "yyyy-MM-dd", the form of waypoint day keys. */
	public static String getCurrentDate() {
		return getNowDate();
	}

	/** A countdown in milliseconds as "mm:ss", or "h:mm:ss" from one hour up. */
	public static String formatTimeByLength(long millis) {
		// Integer division drops leftover milliseconds, e.g. 3725999 gives 3725 s, split into 1 h,
		// 2 min, 5 s and printed "1:02:05"; 65000 gives "01:05".
		long seconds = millis / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/** A duration in seconds as hours and minutes with their units, e.g. 3900 gives "1h 5min". */
	public static String formatTimeLength(long seconds, Context context) {
		// Leftover seconds are dropped, so 59 gives 0 min and 3659 gives 1 h 0 min.
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		if (h > 0) {
			return context.getString(R.string.format_time_length_hm, h, m);
		}
		return context.getString(R.string.format_time_length_m, m);
	}

	/** One decimal, e.g. 36.04f gives "36.0". */
	public static String m1(float value) {
		// Locale.US keeps '.' as the decimal mark on every device.
		return String.format(Locale.US, "%.1f", value);
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 3dp at
		// density 1.5 gives 4.5 + 0.5, cast to 5 px instead of 4.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** The cache file of that name (camera output for avatars), in the external cache when there is one. */
	public static File getFile(Context context, String name) {
		// getExternalCacheDir gives null when external storage is unavailable, so the internal
		// cache is used instead.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// Creates the directory if needed; only the file's path is returned, and the file itself
		// is not created.
		dir.mkdirs();
		return new File(dir, name);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as not connected.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** versionName of this app, "" if it cannot be read. */
	public static String GetApplicationVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Installed packages, empty when none can be read. */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(0);
		return apps == null ? new ArrayList<PackageInfo>() : apps;
	}

	/**
	 * Marker icon: the avatar scaled to a square of background width - 11, drawn at (6, 6) on
	 * the background. A null background gives null; a null avatar leaves the background alone.
	 */
	public static Bitmap toConformBitmap(Bitmap background, Bitmap foreground) {
		if (background == null) {
			return null;
		}
		int bgWidth = background.getWidth();
		// Drawing into a new ARGB_8888 bitmap leaves the background itself unchanged for reuse.
		Bitmap newbmp = Bitmap.createBitmap(bgWidth, background.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		cv.drawBitmap(background, 0, 0, null);
		// e.g. a 60 px wide background gets a 49 x 49 avatar spanning 6..55, leaving 5 px on the
		// right; widths of 11 or less would give no positive size, so the avatar is skipped.
		if (foreground != null && bgWidth > 11) {
			cv.drawBitmap(Bitmap.createScaledBitmap(foreground, bgWidth - 11, bgWidth - 11, true), 6, 6, null);
		}
		return newbmp;
	}
}
