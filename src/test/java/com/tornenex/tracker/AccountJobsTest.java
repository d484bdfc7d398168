/*
 * Robolectric tests that drive the launcher's account screens by setting text fields and clicking
 * views. They check which activity is started next, which toast or notice dialog shows, and what
 * the test server holds (tokens, SMS codes). Server state is prepared through server.state(), or
 * by posting forms with post, which also requires a 200 reply whose body has no "e" key. Each test
 * uses its own phone number and IMEI, so accounts created by one test do not clash with another's.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.ListViewDialog;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The account jobs from the launcher: logging in, registering, passwords, the no-watch screen, logging out. */
public class AccountJobsTest extends ScreenTestBase {

	@Test
	public void theSavedAccountLogsInAtTheNextStart() throws Exception {
		// Leaves PHONE as the saved account for the launch below.
		logIn(PHONE, PASSWORD);

		Activity login = Start.launch();	// GetLogDev, then Login with the saved account

		assertScreen(TrackerActivity.class, next(login));
	}

	@Test
	public void theSavedAccountLogsInAtStartAlsoWhenThePushTokenIsRegisteredAgain() throws Exception {
		logIn(PHONE, PASSWORD);
		// Drops the cached push token, so the start must register it again before logging in. The
		// idle runs the work the unregister posted.
		XGPushManager.unregisterPush(RuntimeEnvironment.getApplication());	// no cached push token
		shadowOf(Looper.getMainLooper()).idle();

		Activity login = Start.launch();	// registers the token, then logs the saved account in

		assertScreen(TrackerActivity.class, next(login));
	}

	@Test
	public void anAccountLoggedInElsewhereIsNotLoggedInAtStart() throws Exception {
		logIn(PHONE, PASSWORD);
		// The same account logs in with a different token, so the session saved on this device is
		// no longer current on the server.
		logInElsewhere(PHONE, PASSWORD);

		final Activity login = Start.launch();
		// The notice follows a server reply, so the test waits for the dialog text instead of
		// checking at once.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.getString(R.string.account_has_been_logged_notice_string).equals(dialogText());
			}
		});

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No screen follows a refused automatic login.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logInByHandRefusesAnEmptyFieldAndAnInvalidNumber() throws Exception {
		Activity login = Start.launch();
		((TextView) login.findViewById(R.id.login_account_et)).setText(PHONE);
		((TextView) login.findViewById(R.id.login_password_et)).setText("");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.enter_phone_and_pass), ShadowToast.getTextOfLatestToast());

		((TextView) login.findViewById(R.id.login_account_et)).setText("2380000005");
		((TextView) login.findViewById(R.id.login_password_et)).setText(PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.error_enter_phonenumber_and_password_invalid_prompt_string),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aNewAccountRegistersInThreeStepsAndThenLogsIn() throws Exception {
		String phone = "13800000811";
		Activity login = Start.launch();
		// The number and its confirmation match, so all three register steps go through.
		register(login, phone, phone, "newpass1");

		assertScreen(TelephoneActivity.class, next(login));	// no watch yet: the first binding step
		// The server holds a token for the new number, so registering also logged it in.
		assertNotNull(server.state().token(phone));

		Activity again = Start.launch();	// the new account is the saved one
		// Launched again, the new saved account lands on the no-watch sync screen instead of the
		// binding step.
		assertScreen(SycBuddyListActivity.class, next(again));
	}

	@Test
	public void registeringChecksTheConfirmedNumberAndRefusesAKnownOne() throws Exception {
		Activity login = Start.launch();
		login.findViewById(R.id.register_switch_tv).performClick();
		((TextView) login.findViewById(R.id.register_account_et_first)).setText("13800000812");
		login.findViewById(R.id.register_btn_frist_next).performClick();
		((TextView) login.findViewById(R.id.register_account_et_second)).setText("13800000813");
		login.findViewById(R.id.register_btn_second_next).performClick();
		assertEquals(login.getString(R.string.error_enter_account_not_match_prompt_string), ShadowToast.getTextOfLatestToast());
		// The refused step must leave the flipper on child 2.
		assertEquals(2, ((ViewFlipper) login.findViewById(R.id.viewFlipper)).getDisplayedChild());

		login.findViewById(R.id.login_face_tv_second).performClick();	// back to login, then register again
		// PHONE already exists on the server, so the last step gets the known-number toast, which
		// arrives asynchronously and is waited for.
		register(login, PHONE, PHONE, "newpass1");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getString(R.string.error_has_register_prompt_string)
						.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
		String phone = "13800000814";
		server.state().addAccount(phone, "oldpass1");
		Activity login = Start.launch();
		login.findViewById(R.id.login_question_tv).performClick();
		// The question link opens a popup window, and its first choice leads to the SMS code
		// screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choice_first).performClick();

		Activity getCode = next(login);
		assertScreen(GetPhoneMsgActivity.class, getCode);
		((TextView) getCode.findViewById(R.id.et_telephone)).setText(phone);
		getCode.findViewById(R.id.get_phone_msg_btn).performClick();
		// Accepts the notice shown after the code is requested. Only then does the reset screen
		// follow.
		confirmDialog();

		Activity reset = next(getCode);
		assertScreen(ResetPasswordActivity.class, reset);
		((TextView) reset.findViewById(R.id.identify_num)).setText(server.state().smsCode(phone));
		((TextView) reset.findViewById(R.id.password)).setText("newpass2");
		((TextView) reset.findViewById(R.id.confirm_password)).setText("newpass2");
		reset.findViewById(R.id.reset_phone_msg_btn).performClick();

		assertScreen(LoginDefaultActivity.class, next(reset));
		// The new password works, and the account has no watch, so login ends on the no-watch
		// screen.
		assertScreen(SycBuddyListActivity.class, logIn(phone, "newpass2"));
	}

	@Test
	public void aForgottenPasswordIsRetrievedFromTheListDialog() throws Exception {
		String phone = "13800000815";
		server.state().addAccount(phone, "oldpass1");
		Activity login = Start.launch();
		// The dialog is built by the test with one entry. Clicking row 0 must open the retrieve
		// screen.
		ListViewDialog choices = new ListViewDialog(login, R.style.add_dialog, new String[] {"retrieve"}, 0);
		choices.show();
		ListView list = (ListView) choices.findViewById(R.id.dialog_lv);
		list.performItemClick(list.getChildAt(0), 0, 0);

		Activity retrieve = next(login);
		assertScreen(RetrievePasswordActivity.class, retrieve);
		((TextView) retrieve.findViewById(R.id.retrieve_password_number_et)).setText(phone);
		retrieve.findViewById(R.id.retrieve_password_ok_btn).performClick();
		confirmDialog();
		final View codeStep = retrieve.findViewById(R.id.ll_change_psw_container);
		// The code and new-password fields appear only after the server answers, so the test waits
		// for their container.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return codeStep.getVisibility() == View.VISIBLE;
			}
		});
		((TextView) retrieve.findViewById(R.id.et_code)).setText(server.state().smsCode(phone));
		((TextView) retrieve.findViewById(R.id.et_new_psw)).setText("newpass3");
		((TextView) retrieve.findViewById(R.id.et_new_psw_again)).setText("newpass3");
		retrieve.findViewById(R.id.retrieve_password_ok_btn).performClick();

		assertScreen(LoginDefaultActivity.class, next(retrieve));
		assertScreen(SycBuddyListActivity.class, logIn(phone, "newpass3"));
	}

	@Test
	public void anAccountWithoutAWatchSyncsUntilItHasOne() throws Exception {
		String phone = "13800000816";
		String imei = "867426020000816";
		// An account with no watch bound.
		server.state().addAccount(phone, "nowatch1");
		Activity syc = logIn(phone, "nowatch1");
		assertScreen(SycBuddyListActivity.class, syc);

		syc.findViewById(R.id.syc_btn).performClick();	// sync: still not invited
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RuntimeEnvironment.getApplication().getString(R.string.not_invited).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The watch is added and bound on the server between the two syncs.
		server.state().addWatch(imei, "123456", "13900000816");
		server.state().bindWatch(phone, imei, 1);
		syc.findViewById(R.id.syc_btn).performClick();	// sync again: the watch is there now
		assertScreen(TrackerActivity.class, next(syc));
	}

	@Test
	public void theNoWatchScreenBindsOrQuits() throws Exception {
		String phone = "13800000817";
		server.state().addAccount(phone, "nowatch2");
		Activity syc = logIn(phone, "nowatch2");
		syc.findViewById(R.id.syc_quit).performClick();
		confirmDialog();
		assertScreen(LoginDefaultActivity.class, next(syc));
		// Quitting also finishes the no-watch screen.
		assertTrue(syc.isFinishing());

		syc = logIn(phone, "nowatch2");
		syc.findViewById(R.id.syc_qr).performClick();
		assertScreen(TelephoneActivity.class, next(syc));
	}

	@Test
	public void theLoginPasswordChangesFromEachSettingsScreen() throws Exception {
		String phone = "13800000818";
		addAccountWithWatch(phone, "pass818", "867426020000818");
		Activity tracker = logIn(phone, "pass818");
		tracker.findViewById(R.id.ll_setting).performClick();	// map top menu "setting"
		Activity setting = next(tracker);
		assertScreen(SettingActivity.class, setting);
		setting.findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		// First path: the settings screen reached from the map menu.
		changeLoginPassword(next(setting), "pass818", "newp818");

		// Second path: from NewSettingActivity, through the change screen's back button, to
		// LogoutPswActivity. There the password is changed again, with the first new password as
		// the old one.
		openNewSetting(tracker).findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		Activity change = next(tracker);
		change.findViewById(R.id.psw_back).performClick();
		Activity logoutPsw = next(change);
		assertScreen(LogoutPswActivity.class, logoutPsw);
		logoutPsw.findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		changeLoginPassword(next(logoutPsw), "newp818", "last818");

		// the next start logs in by itself with the new password
		assertScreen(TrackerActivity.class, next(Start.launch()));
	}

	@Test
	public void theMasterCodeChangesWithAnSmsCode() throws Exception {
		String phone = "13800000820";
		final Activity change = masterCodeScreen(phone, "pass820", "867426020000820");
		((TextView) change.findViewById(R.id.code_edittext)).setText(server.state().smsCode(phone));
		((TextView) change.findViewById(R.id.login_et_new_password)).setText("654321");
		((TextView) change.findViewById(R.id.login_et_new_password_again)).setText("654321");
		change.findViewById(R.id.btn_complete).performClick();
		// Waits for the change screen to close, which follows an accepted change.
		waitGone(change);
		assertNull(server.state().smsCode(phone));	// the code was taken
	}

	@Test
	public void theMasterCodeIsNotChangedWhenTheNewPasswordsDiffer() throws Exception {
		String phone = "13800000824";
		Activity change = masterCodeScreen(phone, "pass824", "867426020000824");
		String code = server.state().smsCode(phone);
		change.findViewById(R.id.iv_show_pass).performClick();
		((TextView) change.findViewById(R.id.code_edittext)).setText(code);
		((TextView) change.findViewById(R.id.login_et_new_password)).setText("654321");
		((TextView) change.findViewById(R.id.login_et_new_password_again)).setText("654322");
		change.findViewById(R.id.btn_complete).performClick();

		assertEquals(change.getString(R.string.error_enter_password_not_match_prompt_string), ShadowToast.getTextOfLatestToast());
		// Waits and runs queued main-thread work, so a request sent by mistake would have reached
		// the server before the code is compared.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(code, server.state().smsCode(phone));	// nothing was sent
		assertFalse(change.isFinishing());
	}

	/** Logs in with a new account and its watch, asks for an SMS code and opens the master code screen. */
	private Activity masterCodeScreen(String phone, String password, String imei) throws Exception {
		addAccountWithWatch(phone, password, imei);
		logIn(phone, password);
		// Asks the server for an SMS code for this account and watch. It sends the password as MD5
		// and the token the login left in QQConnectList.
		post("fetchadminpwd", "u=" + phone + "&up=" + Util.MD5(password) + "&s=" + imei + "&tk=" + QQConnectList.getInstance().token);
		// The screen is opened straight from its intent, not through the menus, with the phone
		// number as the extra.
		return Robolectric.buildActivity(ChangePswActivity.class,
				new Intent("tracker.action.masterpsw").putExtra("unmber", phone)).setup().get();
	}

	@Test
	public void logOutFromTheMapMenuAndFromNewSettingActivity() throws Exception {
		String phone = "13800000821";
		addAccountWithWatch(phone, "pass821", "867426020000821");
		Activity tracker = logIn(phone, "pass821");
		tracker.findViewById(R.id.ll_logout).performClick();	// map top menu "logout"
		confirmDialog();
		// Logging out must clear the server token and leave the login screen idle.
		assertLoggedOut(phone, next(tracker));

		tracker = logIn(phone, "pass821");
		// Second path: logging out from NewSettingActivity.
		openNewSetting(tracker).findViewById(R.id.logout_tv).performClick();
		confirmDialog();
		assertLoggedOut(phone, next(tracker));
	}

	@Test
	public void aTokenErrorBringsTheLoginScreenBack() throws Exception {
		String phone = "13800000823";
		addAccountWithWatch(phone, "pass823", "867426020000823");
		Activity tracker = logIn(phone, "pass823");
		// Makes this session's token stale on the server before the next request.
		logInElsewhere(phone, "pass823");

		tracker.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(tracker);
		setting.findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		Activity change = next(setting);
		fillLoginPassword(change, "pass823", "newp823");	// answered with error 236

		Activity login = next(change);
		assertScreen(LoginDefaultActivity.class, login);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(login.getString(R.string.account_has_been_logged_notice_string), dialogText());
		// The map screen is finished once the login screen comes back.
		assertTrue(tracker.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static void addAccountWithWatch(String phone, String password, String imei) throws Exception {
		server.state().addAccount(phone, password);
		// The watch number is 139 plus the phone's digits after the first three: 13800000818 gives
		// 13900000818.
		server.state().addWatch(imei, "123456", "139" + phone.substring(3));
		server.state().bindWatch(phone, imei, 1);
	}

	/** The map's recorder button opens NewSettingActivity half a second later. */
	private static Activity openNewSetting(Activity tracker) throws Exception {
		tracker.findViewById(R.id.map_btn_record).performClick();
		// Advances the main looper's clock by that delay so the pending start runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Activity setting = next(tracker);
		assertScreen(NewSettingActivity.class, setting);
		return setting;
	}

	private static void fillLoginPassword(Activity change, String old, String password) {
		assertScreen(ChangePswActivity.class, change);
		((TextView) change.findViewById(R.id.et_code_edittext)).setText(old);
		((TextView) change.findViewById(R.id.tv_login_et_new_password)).setText(password);
		((TextView) change.findViewById(R.id.tv_login_et_new_password_again)).setText(password);
		change.findViewById(R.id.psw_submit).performClick();
	}

	private static void changeLoginPassword(final Activity change, String old, String password) throws Exception {
		fillLoginPassword(change, old, password);
		// Returns only after the change screen has gone away.
		waitGone(change);
	}

	private static void assertLoggedOut(String phone, Activity login) throws Exception {
		assertScreen(LoginDefaultActivity.class, login);
		// Logging out removes the session token on the server.
		assertNull(server.state().token(phone));
		// The login screen keeps the number filled in.
		assertEquals(phone, ((TextView) login.findViewById(R.id.login_account_et)).getText().toString());
		// Waits and runs queued work, so an automatic login, if one were started, would show up
		// below.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());	// not logged in again
		// No dialog may be showing. A null latest dialog also passes.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	/** Register: number, the number again, the password twice. */
	private static void register(Activity login, String phone, String confirm, String password) {
		login.findViewById(R.id.register_switch_tv).performClick();
		((TextView) login.findViewById(R.id.register_account_et_first)).setText(phone);
		login.findViewById(R.id.register_btn_frist_next).performClick();
		((TextView) login.findViewById(R.id.register_account_et_second)).setText(confirm);
		login.findViewById(R.id.register_btn_second_next).performClick();
		((TextView) login.findViewById(R.id.register_password_et)).setText(password);
		((TextView) login.findViewById(R.id.register_confirm_password_et)).setText(password);
		login.findViewById(R.id.register_btn).performClick();
	}

	/** The text of the notice dialog shown last, or null. */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog exists or it has no notice text view.
		TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_notice_one_tv1);
		return text == null ? null : text.getText().toString();
	}

	/** The OK (left) button of the notice dialog on screen. */
	private static void confirmDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog is already closed. If no dialog was ever shown, isShowing is
		// called on null.
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_notice_one_btn_left).performClick();
	}

	/** The same account logs in on another phone (another push token). */
	private static void logInElsewhere(String phone, String password) throws Exception {
		// Posts exlogin straight to the server with a different token, without going through the
		// app.
		post("exlogin", "u=" + phone + "&up=" + Util.MD5(password) + "&t=0123456789abcdef0123456789abcdef01234567&p=2");
	}

	private static void post(String call, String form) throws Exception {
		// setDoOutput turns the request into a POST, with the form as its body.
		HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "/php/appif/" + call + ".php").openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		// Any status other than 200 fails the test, and so does a body containing the key "e".
		assertEquals(200, http.getResponseCode());
		assertFalse(new String(readAll(http.getInputStream()), StandardCharsets.UTF_8).contains("\"e\""));
		http.disconnect();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies 1 KB chunks until read reports the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
