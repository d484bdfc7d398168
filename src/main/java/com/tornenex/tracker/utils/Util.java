/*
 * Static helpers used in place of direct calls to org.json, regular expressions, MessageDigest and
 * Base64. The JSON getters never throw. They turn a null object, a null key, a missing key or a
 * wrong type into a fixed fallback: -1, "", 0 or null. The validators are whole-string regex
 * matches that reject null. The image and file name helpers also answer bad input with a fallback
 * value. No method keeps state between calls.
 */
package com.tornenex.tracker.utils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.amap.api.maps.model.LatLng;

/**
 * Static helpers: lenient JSON getters, input validators, MD5, Base64 avatars and file names.
 */
public class Util {

	/** Missing key, null object or unreadable value gives -1, so it never reads as the success code 0. */
	public static int getIntegerFromJson(JSONObject json, String key) {
		// has() is checked first because getInt throws on a missing key; a key holding JSON null
		// or non-numeric text reaches the catch and is logged instead.
		if (json == null || key == null || !json.has(key)) {
			return -1;
		}
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), key + ": " + e.getMessage());
			return -1;
		}
	}

	/** Missing key or null object gives "". */
	public static String getStringFromJson(JSONObject json, String key) {
		// isNull is true for a missing key as well as for a stored JSON null, so both give ""
		// rather than the text "null" that optString yields for a stored null.
		if (json == null || key == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	/** Missing key or null object gives 0. */
	public static double getDoubleFromJson(JSONObject json, String key) {
		if (json == null || key == null) {
			return 0;
		}
		// Non-numeric values also fall back to 0, so a 0 here cannot be told apart from a missing
		// key.
		return json.optDouble(key, 0);
	}

	/** Missing key, null object or a value that is not an array gives null. */
	public static JSONArray getJSONArrayFromJson(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		return json.optJSONArray(key);
	}

	/** Missing key, null object or a value that is not an object gives null. */
	public static JSONObject getJSONObjectFromJson(JSONObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		return json.optJSONObject(key);
	}

	public static JSONObject GetJsonObjectFromJson(JSONObject json, String key) {
		return getJSONObjectFromJson(json, key);
	}

	/** Text that is not a JSON object gives null. */
	public static JSONObject String2JSON(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "not a JSON object: " + str);
			return null;
		}
	}

	/** A copy of array without the element at index. */
	public static JSONArray remove(JSONArray array, int index) {
		// Every other index is copied in order, so an out-of-range index, negative included,
		// yields a full copy, and a null array yields an empty one; the input array is not
		// modified.
		JSONArray result = new JSONArray();
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/** Account IDs are mainland mobile numbers: 11 digits starting with 1. */
	public static boolean isValidUserID(String userID) {
		// e.g. "12345678901" passes, while "+8612345678901" fails because matches() needs the
		// whole text to fit.
		return userID != null && userID.matches("1\\d{10}");
	}

	/** A number the watch can dial: an optional leading '+' and 3 to 20 digits. */
	public static boolean isPhoneNumber(String number) {
		return number != null && number.matches("\\+?\\d{3,20}");
	}

	/**
	 * 14 or 15 digits: the binding code carries the IMEI without its check digit (14 digits),
	 * a scanned or typed one has all 15.
	 */
	public static boolean isIMEI(String imei) {
		return imei != null && imei.matches("\\d{14,15}");
	}

	/** 6 to 16 characters without spaces. */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("\\S{6,16}");
	}

	/** The push token: 40 letters or digits. */
	public static boolean isValidToken(String token) {
		return token != null && token.matches("[0-9A-Za-z]{40}");
	}

	/** A short (cornet) number: 3 to 7 digits; "000" marks a cleared short number. */
	public static boolean isShortNumber(String number) {
		// Only the exact text "000" is excluded, so "0000" still passes.
		return number != null && number.matches("\\d{3,7}") && !number.equals("000");
	}

	/** The SMS verification code: 4 to 6 digits. */
	public static boolean isIdentify(String identify) {
		return identify != null && identify.matches("\\d{4,6}");
	}

	/** 32 lower-case hex digits of the UTF-8 bytes' MD5. */
	public static String MD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 so -1 prints as "ff", and %02x keeps
				// the leading zero, e.g. 10 prints as "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure gives null, the same as null input.
			e.printStackTrace();
			return null;
		}
	}

	public static String StringToUppserCase(String str) {
		// Locale.US keeps the mapping the same on every device; under a Turkish default locale 'i'
		// would become a dotted capital I.
		return str == null ? null : str.toUpperCase(Locale.US);
	}

	/** JPEG (quality 50, as the avatar uploads use) as Base64 with DEFAULT flags; null bitmap gives "". */
	public static String bitmaptoString(Bitmap bitmap) {
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** Decodes a Base64 image; empty or undecodable text gives null. */
	public static Bitmap stringtoBitmap(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(str, Base64.DEFAULT);
			// Bad Base64 padding throws IllegalArgumentException, caught below; bytes that decode
			// but are not an image make decodeByteArray return null.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "bad Base64 image");
			return null;
		}
	}

	/** Text after the last '.', e.g. "a.amr" gives "amr"; a name without '.' is returned as is. */
	public static String getExtensionName(String filename) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			// A name ending in '.', such as "a.", comes back unchanged rather than with an empty
			// extension; ".amr" still gives "amr".
			if (dot > -1 && dot < filename.length() - 1) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	/** Text before the last '.', e.g. "20160101120000.amr" gives "20160101120000". */
	public static String getFileNameNoEx(String filename) {
		if (filename != null) {
			int dot = filename.lastIndexOf('.');
			// Unlike getExtensionName, a trailing dot counts here, so "a." gives "a" and ".amr"
			// gives "".
			if (dot > -1) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

	/** A point on the globe other than 0,0, which is where a watch without a fix reports. */
	public static boolean latLngIsValid(LatLng latLng) {
		// e.g. (0, 5) passes, while (0, 0) or a latitude of 91 fails.
		return latLng != null && Math.abs(latLng.latitude) <= 90 && Math.abs(latLng.longitude) <= 180
				&& (latLng.latitude != 0 || latLng.longitude != 0);
	}
}
