/*
 * Exercises the chat screen with files the watch left on the server: a voice clip that is fetched,
 * played and marked read, a recording that is sent back, and a photo that opens in the pager.
 * openChats logs in and calls onWindowFocusChanged directly so the main screen fetches the offline
 * files into the database. It waits until chats() holds the expected count and then opens the chat
 * screen. chats() reads the same stored rows the list shows, so the tests check both the database
 * and the screen.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Voice and photo chat with the watch, from the main screen's chat button. */
public class ChatJobsTest extends ScreenTestBase {
	/**
	 * The bytes the watch reports; once fetched, the local file must have exactly this length.
	 */
	private static final byte[] AMR = "#!AMR\n voice of the watch".getBytes();

	private static List<Chat> chats() {
		// Reads the stored chats of the logged-in user for IMEI, with the 0 and 20 arguments as
		// they stand.
		return DataBaseAdapter.getInstance().GetChatsList(TorneNexTool.getUserId(), IMEI, 0, 20);
	}

	/** Logs in with the offline files the watch left fetched, then opens the chat screen. */
	private static Activity openChats(final int offline) throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		tracker.onWindowFocusChanged(true);	// the main screen shown: it fetches the offline files
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chats().size() == offline;
			}
		});
		tracker.findViewById(R.id.map_chat_btn).performClick();
		Activity chats = next(tracker);
		assertScreen(ChatsActivity.class, chats);
		return chats;
	}

	@Test
	public void anOfflineVoiceIsPlayedAndARecordedOneIsSent() throws Exception {
		server.state().reportFile(IMEI, "amr", System.currentTimeMillis() - 60000, AMR);
		final Activity chats = openChats(1);
		assertEquals(1, DataBaseAdapter.getInstance().GetUnreadCountOfChats(TorneNexTool.getUserId(), IMEI));
		final ListView list = (ListView) chats.findViewById(R.id.chat_lv);
		assertEquals(1, list.getAdapter().getCount());

		// the first tap fetches the file, the next plays it and clears the unread count
		final Chat received = (Chat) list.getAdapter().getItem(0);
		// getView builds a fresh row for position 0, so the click reaches that row's listener
		// without the list being laid out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_voice).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A complete download is shown by the file's length, not only by its existence.
				return new File(received.GetFilePath()).length() == AMR.length;
			}
		});
		// Every data source reports a 2000 ms duration and no preparation delay, so playing the
		// downloaded clip can start.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		// The row is built again so that it reflects the chat's state after the download.
		ImageView voice = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.iv_voice);
		voice.performClick();
		assertTrue(voice.getDrawable() instanceof AnimationDrawable);
		assertEquals(0, DataBaseAdapter.getInstance().GetUnreadCountOfChats(TorneNexTool.getUserId(), IMEI));

		// held for over a second: recorded (the microphone's bytes stand in the file) and sent
		TextView talk = (TextView) chats.findViewById(R.id.chat_talk_btn);
		long down = SystemClock.uptimeMillis();
		long before = System.currentTimeMillis();
		// Down and up share the same down time, and the up's event time is 1100 ms later, matching
		// the sleep so the press lasts over a second.
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		final byte[] recorded = "#!AMR\n my voice".getBytes();
		// the file is named after the second the button went down
		for (long t = before / 1000; t <= System.currentTimeMillis() / 1000; t++) {
			String name = TorneNexTool.getUserId() + IMEI + Utils.sdf_yMdHms_nocommond.format(new Date(t * 1000)) + "voi";
			FileOutputStream out = new FileOutputStream(FileUtils.GetAmrAudioPath(chats, name));
			out.write(recorded);
			out.close();
		}
		Thread.sleep(1100);
		talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// All three must hold together: the server has one chat, the list has two rows,
				// and the new row has reached SENDSUCCESS.
				return server.state().chats(IMEI).size() == 1 && list.getAdapter().getCount() == 2
						&& ((Chat) list.getAdapter().getItem(1)).state == Chat.CHAT_STATE.SENDSUCCESS;
			}
		});
		TrackerState.VoiceChat sent = server.state().chats(IMEI).get(0);
		assertEquals(PHONE, sent.from);
		assertArrayEquals(recorded, sent.amr);
		assertEquals(Chat.CHAT_STATE.SENDSUCCESS, chats().get(0).state);
	}

	@Test
	public void aPhotoOpensFullSize() throws Exception {
		// A 40 by 30 bitmap compressed as JPEG at quality 90 gives real image bytes for the
		// reported file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		server.state().reportFile(IMEI, "jpg", System.currentTimeMillis() - 60000, jpg.toByteArray());
		Activity chats = openChats(1);
		final ListView list = (ListView) chats.findViewById(R.id.chat_lv);
		final Chat photo = (Chat) list.getAdapter().getItem(0);

		// As with the voice clip, the first tap fetches the photo, and the wait needs both the
		// file and the RECEIVED state.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_cover).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(photo.GetFilePath()).exists() && photo.state == Chat.CHAT_STATE.RECEIVED;
			}
		});
		// The second tap opens the pager, which shows 1/1 for the single photo; a thumbnail file
		// has also been written.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_cover).performClick();
		Activity pager = next(chats);
		assertScreen(ImagePagerActivity.class, pager);
		assertEquals("1/1", ((TextView) pager.findViewById(R.id.image_index_tv)).getText().toString());
		assertTrue(new File(photo.GetNailImageFilePath()).exists());
	}
}
