/*
 * Checks that a push token request the server refuses closes the progress dialog.
 * `DataManageService` is created and a progress dialog is opened. `DataSender` then sends a token
 * for a watch the account never bound. The check waits for the "setTokenFailedAction" broadcast
 * and then expects the dialog to be gone.
 */
package com.tornenex.tracker.datamanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.tornenex.tracker.asynchttp.ServerTestBase;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The push token (push.php) set through DataManageService, with its progress dialog. */
public class PushTokenRequestsTest extends ServerTestBase {

	@Test
	public void aRefusedTokenClosesTheProgressDialog() throws Exception {
		// Created before sending, so the service is running when `DataSender` dispatches the
		// request.
		Robolectric.buildService(DataManageService.class).create();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A 60 timeout and no listener, so only the failure path can close the dialog during the
		// wait.
		ProgressDialogUtils.getInstance().createProgressDialog(activity, "", "", 60L, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// a watch the account has not bound: the server answers with an error
		DataSender.getInstance().sendSetTokenInfo(PHONE, Util.MD5(PASSWORD), "867426020000099", 1,
				BuddyRole.FATHER.getRoleIndex(), 0, TOKEN, 2);
		// Robolectric keeps every broadcast sent, and the list is searched again on each poll.
		final List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Intent intent : sent) {
					if ("setTokenFailedAction".equals(intent.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
		// Checked after the failure broadcast, so the dialog closes before or with it.
		assertFalse(dialog.isShowing());
	}
}
