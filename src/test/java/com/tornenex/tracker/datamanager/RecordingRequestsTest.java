/*
 * Lists a stored recording through DataSender's lastrec.php request, then downloads it with
 * DownVoiceFile from the stub server. The list reply comes back as a broadcast whose
 * data_manage_response extra holds JSON. The first "amr" entry's P path, appended to
 * RECORDDOWN_URL, is what the download fetches into the cache directory, and the saved bytes must
 * equal those reported.
 */
package com.tornenex.tracker.datamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tornenex.tracker.asynchttp.ServerTestBase;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.tool.DownVoiceFile;
import com.tornenex.tracker.utils.Util;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** A recording: listed by lastrec.php (DataSender, RSA both ways), fetched with DownVoiceFile. */
public class RecordingRequestsTest extends ServerTestBase {

	@Test
	public void recordingIsListedAndDownloaded() throws Exception {
		// The content begins with the AMR file header text; its byte length is what the download
		// wait compares against.
		final byte[] voice = "#!AMR\n voice".getBytes("US-ASCII");
		server.state().reportFile(IMEI, "amr", System.currentTimeMillis(), voice);

		// DataSender needs the context before sending, since its result is broadcast on it.
		DataSender.getInstance().createContext(context);
		DataSender.getInstance().sendRecorderInfo(PHONE, Util.MD5(PASSWORD), IMEI, BuddyRole.FATHER, 1);
		final List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the newest broadcast counts, and only once its action is the recorder list.
				return !sent.isEmpty() && "tracker.action.recorderlist".equals(sent.get(sent.size() - 1).getAction());
			}
		});
		JSONObject list = new JSONObject(sent.get(sent.size() - 1).getStringExtra("data_manage_response"));
		String path = list.getJSONArray("amr").getJSONObject(0).getString("P");

		final File saved = new File(context.getCacheDir(), "voice.amr");
		new DownVoiceFile(DataSenderURL.RECORDDOWN_URL + path, saved.getPath()).startDown();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The file is complete when its length reaches the reported size; its bytes are
				// then compared in full.
				return saved.length() == voice.length;
			}
		});
		assertArrayEquals(voice, Files.readAllBytes(saved.toPath()));
	}
}
