/*
 * Builds paths under the app's files folder for voice and image files, and copies a stream into a
 * file. The static path getters create their folder when needed and return null if that fails. The
 * instance method writes under the folder given at construction unless another folder is passed.
 */
package com.tornenex.tracker.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * Local file paths for chat voice/image files and writing a stream to a file.
 */
public class FileUtils {

	private String path;

	public FileUtils(String path) {
		this.path = path;
	}

	/** "&lt;app files&gt;/audio/&lt;name&gt;.amr"; null if the folder cannot be made. */
	public static String GetAmrAudioPath(Context context, String name) {
		return GetPath(context, "audio", name + ".amr");
	}

	/** "&lt;app files&gt;/image/&lt;name&gt;.jpg"; null if the folder cannot be made. */
	public static String GetJpgImagePath(Context context, String name) {
		return GetPath(context, "image", name + ".jpg");
	}

	private static String GetPath(Context context, String folder, String fileName) {
		if (context == null) {
			return null;
		}
		// Prefers the app's external files folder and falls back to internal storage when the
		// external one is not available.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, folder);
		// An existing folder is kept, and mkdirs is tried only when the folder is missing.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "cannot create " + dir);
			return null;
		}
		return new File(dir, fileName).getAbsolutePath();
	}

	public static boolean isFileExist(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	/** Copies input into dir/fileName (dir made if needed); null on failure. */
	public File writeToSDFromInput(String dir, String fileName, InputStream input) {
		if (dir == null) {
			// A null dir falls back to the folder given to the constructor.
			dir = path;
		}
		File folder = new File(dir);
		// The mkdirs result is not checked. A folder that could not be made shows up as the stream
		// failing to open, which returns null.
		folder.mkdirs();
		File file = new File(folder, fileName);
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed before returning null. The input stream is left
			// open for the caller.
			file.delete();
			return null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
