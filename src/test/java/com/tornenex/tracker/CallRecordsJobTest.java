/*
 * Drives the call-log screen through the main screen's more popup and checks it against calls
 * seeded into the server state. The helper more clicks the more button first, so the popup exists
 * before its content view is searched for the button id; other tests reuse it. One test lists two
 * seeded calls. The other builds an account and watch of their own with no calls, and expects the
 * empty-log toast with no adapter set.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.tornenex.PublicVersionTracker.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The watch's call log, from the main screen's more window. */
public class CallRecordsJobTest extends ScreenTestBase {
	/**
	 * A second account and watch, so the empty case sees none of the calls reported for IMEI.
	 */
	static final String IMEI2 = "867426020001351", PHONE2 = "13800001351";

	/** Clicks the main screen's more button, then the button of the more window with this id. */
	static void more(Activity tracker, int buttonId) {
		tracker.findViewById(R.id.map_more_btn).performClick();
		// getLatestPopupWindow finds the window the click above just opened, so these two clicks
		// must run in this order.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
	}

	@Test
	public void theCallLogIsListed() throws Exception {
		server.state().reportCall(IMEI, "13700000001", System.currentTimeMillis() - 3600000, 1, 65);
		server.state().reportCall(IMEI, "13700000002", System.currentTimeMillis() - 1800000, 3, 0);
		Activity tracker = logIn(PHONE, PASSWORD);
		more(tracker, R.id.btn_call_records);
		Activity calls = next(tracker);
		assertScreen(CallRecordsActivity.class, calls);

		final ListView list = (ListView) calls.findViewById(R.id.call_records_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is checked for null first because it is set only once the log
				// arrives.
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
	}

	@Test
	public void anEmptyCallLogSaysSo() throws Exception {
		server.state().addAccount(PHONE2, PASSWORD);
		server.state().addWatch(IMEI2, "123456", "13900001351");
		server.state().bindWatch(PHONE2, IMEI2, 1);
		Activity tracker = logIn(PHONE2, PASSWORD);
		more(tracker, R.id.btn_call_records);
		final Activity calls = next(tracker);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return calls.getString(R.string.no_more_records).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// An empty log leaves the list without any adapter; the toast alone reports it.
		assertEquals(null, ((ListView) calls.findViewById(R.id.call_records_listview)).getAdapter());
	}
}
