/*
 * Opens the credit inquiry screen through the more popup and checks the watch's replies and the
 * offline case. openInquiry logs in, reuses CallRecordsJobTest.more to reach the screen, and
 * asserts the screen's class before returning it. The first test counts the list's entries before
 * clicking both query buttons, so the two replies are read from the entries appended after that
 * count. The second test switches a fresh watch off and expects the offline toast with the active
 * buddy's nickname, with nothing added to the text layout.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.PackageMessage;
import com.tornenex.tracker.tool.TorneNexTool;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Phone credit and data balance asked of the watch through the IO channel. */
public class CallsInquiryJobTest extends ScreenTestBase {
	/**
	 * An account and watch of their own, so switching this watch off leaves IMEI online for the
	 * other test.
	 */
	static final String IMEI3 = "867426020001352", PHONE3 = "13800001352";

	private static Activity openInquiry(String phone) throws Exception {
		Activity tracker = logIn(phone, PASSWORD);
		CallRecordsJobTest.more(tracker, R.id.btn_phone_query);
		Activity inquiry = next(tracker);
		assertScreen(CallsInquiryActivity.class, inquiry);
		return inquiry;
	}

	@Test
	public void theCreditAndDataRepliesAreListed() throws Exception {
		server.state().setBalance(IMEI, "Balance 12.34", "Data left 56 MB");
		Activity inquiry = openInquiry(PHONE);
		final ListView list = (ListView) inquiry.findViewById(R.id.message_listview);
		// The list may already hold entries, so the replies are located after this count: with
		// before = 3 they are items 3 and 4.
		final int before = list.getAdapter().getCount();
		inquiry.findViewById(R.id.query_charge_btn).performClick();
		inquiry.findViewById(R.id.query_traffic_btn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == before + 2;
			}
		});
		String replies = "";
		// The two replies are joined one per line because their order isn't fixed; each is then
		// searched in the joined text.
		for (int i = before; i < before + 2; i++) {
			replies += ((PackageMessage) list.getAdapter().getItem(i)).getContent() + "\n";
		}
		// The joined text is also the failure message, so a mismatch shows both replies.
		assertTrue(replies, replies.contains("Balance 12.34\n"));
		assertTrue(replies, replies.contains("Data left 56 MB\n"));
		assertEquals(View.GONE, inquiry.findViewById(R.id.none_query_record).getVisibility());
	}

	@Test
	public void aQueryForAWatchSwitchedOffSaysItIsOffline() throws Exception {
		server.state().addAccount(PHONE3, PASSWORD);
		server.state().addWatch(IMEI3, "123456", "13900001352");
		server.state().bindWatch(PHONE3, IMEI3, 1);
		server.state().switchOff(IMEI3);
		final Activity inquiry = openInquiry(PHONE3);
		inquiry.findViewById(R.id.query_charge_btn).performClick();
		final String offline = inquiry.getString(R.string.offline_prompt, TorneNexTool.getActiveBuddy().getNickName());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return offline.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// the query waits no longer: no time-out follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		// Twenty-one seconds of main-looper time have passed, yet the text layout still has no
		// children.
		assertEquals(0, ((LinearLayout) inquiry.findViewById(R.id.text_ll)).getChildCount());
	}
}
