/*
 * Drives pushed alarms end to end. alarmsArrive logs in, has the server record two watch alarms,
 * sends one push broadcast to TrackerXGReceiver, and then pumps the main looper until the local
 * database holds two messages. The first test checks the single system notification and where
 * tapping it leads. It then walks the notification list through marking a row read, deleting one
 * row and deleting all, checking the adapter and the database after each step. The second test
 * checks that another screen lists and marks the same rows. stored and readCount read messages for
 * the current user id, so they only mean something after logIn.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.xgreceiver.TrackerXGReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** Pushed alarms: the system notification, the stored messages and the screens that list them. */
public class NotificationJobsTest extends ScreenTestBase {

	/** The watch raises two alarms, the server pushes one text, and the main screen fetches both. */
	private static Activity alarmsArrive() throws Exception {
		final Activity tracker = logIn(PHONE, PASSWORD);
		long now = System.currentTimeMillis();
		// The alarms are stamped two minutes and one minute ago, so the second report is the newer
		// one and comes first in a newest-first list.
		server.state().reportAlarm(IMEI, 4, now - 120000, 9);
		server.state().reportAlarm(IMEI, 5, now - 60000, 80);
		Context app = RuntimeEnvironment.getApplication();
		// The intent names the receiver class, so the broadcast goes to TrackerXGReceiver; the
		// content carries this watch's IMEI after the prefix.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
				.setClassName(app, TrackerXGReceiver.class.getName())
				.putExtra("title", "").putExtra("content", "LowBattery:" + IMEI));
		// The main looper keeps running during the wait, so fetches whose replies land there can
		// store their rows before the count reaches two.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored().size() == 2;
			}
		});
		return tracker;
	}

	private static List<NotificationMessage> stored() {
		// The database is re-read on every call, so assertions see what was stored after each
		// action rather than the adapter's copy.
		return DataBaseAdapter.getInstance().GetAllNotificationMessages(TorneNexTool.getUserId());
	}

	@Test
	public void aPushRaisesANotificationAndTheListReadsAndDeletesTheMessages() throws Exception {
		Activity tracker = alarmsArrive();

		NotificationManager manager = (NotificationManager) tracker.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertTrue(String.valueOf(shadowOf(shown.get(0)).getContentText())
				.endsWith(tracker.getString(R.string.xg_fo_volt_low)));
		// The notification's pending intent is unwrapped to the Intent it was built from, to check
		// that tapping it opens TrackerActivity.
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(TrackerActivity.class.getName(), open.getComponent().getClassName());

		// Opens the notification screen through the helper in CallRecordsJobTest; next then builds
		// whatever activity that tap started.
		CallRecordsJobTest.more(tracker, R.id.btn_notification);
		Activity notifications = next(tracker);
		assertScreen(NotificationActivity.class, notifications);
		ListView list = (ListView) notifications.findViewById(R.id.record_listview);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());

		// a tap marks the row read (newest first: the SOS)
		adapter.getView(0, null, list).findViewById(R.id.rl_showpoint).performClick();
		// Idling lets work posted by the click run before the read flags are summed from the
		// database.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, readCount());

		// a long press offers deletion; confirmed, the row goes
		adapter.getView(1, null, list).findViewById(R.id.rl_showpoint).performLongClick();
		// find walks the dialog's decor view for its first ListView; item 0 is the deletion entry.
		ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		menu.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		// The adapter and the database are checked separately, because a row could leave the list
		// while its stored message remains.
		assertEquals(1, adapter.getCount());
		assertEquals(1, stored().size());

		// the delete button clears them all
		notifications.findViewById(R.id.iv_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		assertEquals(0, adapter.getCount());
		assertEquals(0, stored().size());
		// With every message gone, the empty-state view must be visible.
		assertEquals(View.VISIBLE, notifications.findViewById(R.id.none_notification_rl).getVisibility());
	}

	/**
	 * Sums getHasRead over the stored messages, which counts read rows as long as the flag is 1
	 * for read and 0 for unread. With two messages and one tap, the expected result is 1.
	 */
	private static int readCount() {
		int read = 0;
		for (NotificationMessage m : stored()) {
			read += m.getHasRead();
		}
		return read;
	}

	@Test
	public void theRecordersScreenListsTheSameMessages() throws Exception {
		alarmsArrive();
		// RecordersActivity is built directly rather than reached by navigation, and it opens with
		// the two messages alarmsArrive left in the database.
		Activity recorders = Robolectric.buildActivity(RecordersActivity.class).setup().get();
		ListView list = (ListView) recorders.findViewById(R.id.record_listview);
		assertEquals(2, list.getAdapter().getCount());

		list.getAdapter().getView(0, null, list).findViewById(R.id.rl_showpoint).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, readCount());
	}
}
