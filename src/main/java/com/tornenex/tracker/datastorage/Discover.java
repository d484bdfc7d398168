/*
 * Holds one item of the discover feed and fetches its image and voice into local files on
 * background threads. The item is built from its JSON object, and the local paths are derived from
 * the URLs. Each download writes to a ".part" file and renames it only when complete. The voice
 * download updates the public size counters and posts them to the progress bar registered through
 * RefreshVoiceDownloadProgressBar. A bar registered before or during a download receives the
 * updates, and one registered later sees nothing until the next download. The inDownloadingAudio
 * flag keeps a second voice download from starting while one runs.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.json.JSONObject;

/**
 * One item of the discover feed: {"title","description","date":"yyyy-MM-dd HH:mm","image":url,
 * "voice":url,"duration":seconds}. The image and the voice are downloaded into the app's image and
 * audio folders, named after the file in their URL.
 */
public class Discover {
	public String title;
	public String description;
	public Date date;

	/**
	 * Set from the connection's content length when a voice download starts; URLConnection reports
	 * -1 when the server sends no length.
	 */
	public int totalDownloadSize = 0;
	public int currentDownloadSize = 0;
	public boolean inDownloadingAudio = false;

	/**
	 * Taken from "duration"; optInt gives 0 when the key is absent.
	 */
	public int totalPlaySeconds = 0;
	public int currentPlaySeconds = 0;
	public boolean inPlayingAudio = false;

	private Context context;
	private String imageUrl;
	private String voiceUrl;
	private ProgressBar downloadProgressBar;
	/**
	 * Bound to the main looper so the worker threads can hand view updates back to the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public Discover(Context context, JSONObject json) {
		this.context = context;
		title = json.optString("title");
		description = json.optString("description");
		date = Utils.dateFromStringWithFormat(json.optString("date"), Utils.sdf_yMdHm);
		// A missing or unparseable "date" falls back to the moment this item was built.
		if (date == null) {
			date = new Date();
		}
		// optString yields "" for an absent key, and the isEmpty checks below treat that as "no
		// image" or "no voice".
		imageUrl = json.optString("image");
		voiceUrl = json.optString("voice");
		totalPlaySeconds = json.optInt("duration");
	}

	/**
	 * Uses the text after the last '/', or the whole URL when it has no '/', since lastIndexOf
	 * then gives -1 and the substring starts at 0. That text goes through Util.getFileNameNoEx and
	 * gets the "discover_" prefix, so two URLs ending in the same segment share one local file.
	 */
	private static String fileName(String url) {
		return "discover_" + Util.getFileNameNoEx(url.substring(url.lastIndexOf('/') + 1));
	}

	public String CreateImageLocalPath() {
		return FileUtils.GetJpgImagePath(context, fileName(imageUrl));
	}

	public String CreateVoiceLocalPath() {
		return FileUtils.GetAmrAudioPath(context, fileName(voiceUrl));
	}

	public boolean ImageIsExist() {
		return FileUtils.isFileExist(CreateImageLocalPath());
	}

	public boolean VoiceIsExist() {
		return FileUtils.isFileExist(CreateVoiceLocalPath());
	}

	/**
	 * The bar shown for this item; the voice download moves it while it runs.
	 */
	public void RefreshVoiceDownloadProgressBar(ProgressBar progressBar) {
		downloadProgressBar = progressBar;
	}

	/**
	 * Downloads the voice in the background unless a download is already running.
	 */
	public void DownloadVoice() {
		// An empty voice URL means the item has no voice to fetch.
		if (inDownloadingAudio || voiceUrl.isEmpty()) {
			return;
		}
		// The flag is set before the thread starts, so a call arriving meanwhile returns at the
		// check above.
		inDownloadingAudio = true;
		final String path = CreateVoiceLocalPath();
		new Thread() {
			@Override
			public void run() {
				download(voiceUrl, path, true);
				// Cleared whether the download succeeded or failed; the final post pushes the last
				// counts to the bar.
				inDownloadingAudio = false;
				postProgress();
			}
		}.start();
	}

	/**
	 * Shows the downloaded image in the view, fetching it first when it is not stored yet.
	 */
	public void RefreshImageContentView(final ImageView imageView) {
		if (imageUrl.isEmpty()) {
			return;
		}
		final String path = CreateImageLocalPath();
		new Thread() {
			@Override
			public void run() {
				// The short-circuit skips the network when the file is already stored; a failed
				// download leaves the view untouched.
				if (FileUtils.isFileExist(path) || download(imageUrl, path, false)) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only this step is posted to the main thread, because views may be
							// changed only there.
							imageView.setImageBitmap(BitmapFactory.decodeFile(path));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Writes to a temporary file first, so a broken download never counts as present.
	 */
	private boolean download(String url, String path, boolean countProgress) {
		// The ".part" suffix keeps ImageIsExist and VoiceIsExist false until the rename below
		// completes.
		File part = new File(path + ".part");
		try {
			URLConnection connection = new URL(url).openConnection();
			// Only the voice download resets and advances the counters, so an image fetch never
			// disturbs the voice progress.
			if (countProgress) {
				totalDownloadSize = connection.getContentLength();
				currentDownloadSize = 0;
			}
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(part);
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
				if (countProgress) {
					currentDownloadSize += len;
					// Posts after every chunk of up to 4 KB.
					postProgress();
				}
			}
			output.close();
			input.close();
			// Success depends on the rename; if the rename fails, the result is false and the
			// final file does not exist.
			return part.renameTo(new File(path));
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "download failed: " + url);
			// Any failure removes the partial file, so a retry starts from nothing.
			part.delete();
			return false;
		}
	}

	private void postProgress() {
		// Read once into a local so the posted runnable uses the bar registered at posting time.
		final ProgressBar bar = downloadProgressBar;
		if (bar != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					bar.setMax(totalDownloadSize);
					bar.setProgress(currentDownloadSize);
				}
			});
		}
	}
}
