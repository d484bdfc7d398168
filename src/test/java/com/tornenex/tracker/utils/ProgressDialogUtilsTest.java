/*
 * Checks the time-out of the shared ProgressDialogUtils dialog, advancing time with Robolectric's
 * paused main looper. A dialog created with a time-out in seconds stays up until that time has
 * passed, then closes and passes itself to the listener. The listener records the activity the
 * dialog was shown in. Dismissing the dialog, or creating another, cancels the pending time-out,
 * and a time-out of 0 never fires.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogUtilsTest {

	/**
	 * Activities passed to onTimeOut, in order; empty means no time-out has fired.
	 */
	private final List<Activity> timedOutIn = new ArrayList<Activity>();

	private final ProgressDialogUtils.OnTimeOutListener listener = new ProgressDialogUtils.OnTimeOutListener() {
		@Override
		public void onTimeOut(ProgressDialogUtils dialog) {
			timedOutIn.add((Activity) dialog.getmCurContext());
		}
	};

	/** The dialog is the app's one for the whole process: none stays open for the next test. */
	@After
	public void closeTheDialog() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Test
	public void timeOutClosesTheDialogAndTellsTheListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 10L is read as seconds, as the nine-plus-one second steps below pin down.
		ProgressDialogUtils.getInstance().createProgressDialog(activity, "Please wait", "Loading", 10L, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		// At 9 s the dialog is still up and the listener not yet called; one more second reaches
		// the 10 s mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(dialog.isShowing());
		assertTrue(timedOutIn.isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		assertEquals(1, timedOutIn.size());
		assertSame(activity, timedOutIn.get(0));
	}

	@Test
	public void dismissOrANewDialogCancelsTheTimeOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogUtils.getInstance().createProgressDialog(activity, "t", "m", 5L, listener);
		// Dismissing before the 5 s mark cancels the pending call, so nothing fires in the next 6
		// s.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(timedOutIn.isEmpty());

		ProgressDialogUtils.getInstance().createProgressDialog(activity, "t", "m", 5L, listener);
		Dialog first = ShadowDialog.getLatestDialog();
		// A new create closes the first dialog and cancels its 5 s time-out; the new one, given 0,
		// is still showing after 60 s.
		ProgressDialogUtils.getInstance().createProgressDialog(activity, "t", "m", 0L, listener);
		assertFalse(first.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(timedOutIn.isEmpty());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
