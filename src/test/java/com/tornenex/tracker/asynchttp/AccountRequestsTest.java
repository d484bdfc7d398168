/*
 * Sends account requests (login check, device-login check, password change, logout) to the server
 * and checks the reply each one posts to the handler. A logged-in user and buddy are already set
 * when each test runs. The expected what codes are the test's contract with those request classes.
 * The wrong-password, stale-token and unreachable-server tests show the failure replies.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Message;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;

import java.util.List;

/** Login, getlogdev, logout, login password; the wrong-password, token (236) and network paths. */
public class AccountRequestsTest extends ServerTestBase {

	@Test
	public void loginDecodesTheAccountsWatches() {
		// No request is made here. The test only checks what the prior login decoded: one watch,
		// in role 1, with admin rights and its own phone number.
		assertEquals(PHONE, user.getUserID());
		assertEquals(1, user.getAllValidBuddies().size());
		assertEquals(IMEI, buddy.getImei());
		assertEquals(1, buddy.getRoleIndex());
		assertTrue(buddy.isAdmin());
		assertEquals(WATCH_PHONE, buddy.getPhoneNumber());
	}

	@Test
	public void getLogDevTellsThisLoginFromOneElsewhere() throws Exception {
		// With the token from the last login, the reply is 3. After logging in again with a
		// different token (every '0' replaced by 'z'), the same request with the old token gives
		// 5.
		new GetLogDevAynsc(PHONE, Util.MD5(PASSWORD), TOKEN, context, handler).start();
		assertEquals(3, reply().what);

		login(PHONE, PASSWORD, TOKEN.replace('0', 'z'));
		new GetLogDevAynsc(PHONE, Util.MD5(PASSWORD), TOKEN, context, handler).start();
		assertEquals(5, reply().what);
	}

	@Test
	public void changedLoginPasswordIsTheOneThatCounts() throws Exception {
		// An old password that does not match gives what 1 with the wrong-password text. The
		// password is left unchanged.
		new SendModifyLoginPasswordAynsc(PHONE, Util.MD5("wrong"), Util.MD5("secret2"), handler, context).start();
		Message wrong = reply();
		assertEquals(1, wrong.what);
		assertEquals(context.getString(R.string.error_user_password_prompt_string), wrong.obj);

		new SendModifyLoginPasswordAynsc(PHONE, Util.MD5(PASSWORD), Util.MD5("secret2"), handler, context).start();
		assertEquals(2, reply().what);
		// After the change, the former password gives 4 and the new one gives 3, so only the new
		// hash is accepted.
		new GetLogDevAynsc(PHONE, Util.MD5(PASSWORD), TOKEN, context, handler).start();
		assertEquals(4, reply().what);
		new GetLogDevAynsc(PHONE, Util.MD5("secret2"), TOKEN, context, handler).start();
		assertEquals(3, reply().what);
	}

	@Test
	public void logoutForgetsTheCredentialsAndEndsTheToken() throws Exception {
		// Set first so the later assertion shows that logout cleared it, rather than it being
		// empty all along.
		TrackerShareData.GetShareInstance(context).SetLastActivedUserID(PHONE);
		new LogoutAynsc(PHONE, Util.MD5(PASSWORD), TOKEN, 2, handler, context).start();
		assertEquals(6, reply().what);
		assertEquals("", TrackerShareData.GetShareInstance(context).GetLastActivedUserID());

		// The token is no longer the account's: the app hears error 236 and is told to log in again.
		new SendModifyLoginPasswordAynsc(PHONE, Util.MD5(PASSWORD), Util.MD5("secret2"), handler, context).start();
		Message stale = reply();
		assertEquals(1, stale.what);
		assertEquals("236", stale.obj);
		// Only the most recent broadcast is inspected. It must be the token-error action that
		// follows the 236 reply.
		List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
		assertEquals("tokenErrorAction", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void serverOutOfReachGivesTheFailurePath() throws Exception {
		// The server is stopped before the request, so the logout fails at the connection. It
		// reports its own failure text rather than a server code.
		server.stop();
		new LogoutAynsc(PHONE, Util.MD5(PASSWORD), TOKEN, 2, handler, context).start();
		Message failed = reply();
		assertEquals(1, failed.what);
		assertEquals(context.getString(R.string.logout_failed_string), failed.obj);
	}
}
