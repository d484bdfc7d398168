/*
 * Drives the app's screens under Robolectric against the server state in server.state(), covering
 * binding, switching and unbinding watches, changing watch numbers and editing the child's
 * profile. Each test first seeds accounts, watches, bindings and positions. It then logs in,
 * clicks through the screens, and takes the screen each click started with next(). Results are
 * checked on screen, in toasts, in the last text message the shadow SmsManager recorded, and in
 * the logged-in user's watch list kept by QQConnectList. bindingCode and showQrCode build the code
 * itself, so both the typed and the scanned path run through the app's own decoding.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.tool.TorneNexTool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Binding jobs on the server stand-in: binding a watch (normal by number and QR code, touch-screen by
 * binding code, the S path from the no-watch screen), switching watches, unbinding, changing the watch
 * number and short number, editing the child's profile.
 */
public class BindingJobsTest extends ScreenTestBase {
	/** Watches of the binding code's range (86742602 + six digits) with their binding passwords. */
	private static final String NEW_IMEI = "86742602000911";
	/**
	 * The password is packed into the binding code as four bytes, so it must fit in 32 bits.
	 * NEW_WATCH_PHONE is the number the binding flow must send its text message to.
	 */
	private static final int NEW_PASSWORD = 654321;
	private static final String NEW_WATCH_PHONE = "13900000091";

	/** Logs in an account that has one watch (and those known watches given after it); returns the main screen. */
	private static Activity logInWithOneWatch(String phone, String imei, String... more) throws Exception {
		// Seeds the account and its watch, with password "123456" and a phone built from the
		// account's: "13800000091" gives "13900000091". Watches passed in more are only bound
		// here, so the caller must add them with addWatch first.
		server.state().addAccount(phone, PASSWORD);
		server.state().addWatch(imei, "123456", "139" + phone.substring(3));
		server.state().bindWatch(phone, imei, 1);
		for (String other : more) {
			server.state().bindWatch(phone, other, 1);
		}
		// A position one minute old gives the map something to show. The switching tests tell the
		// watches apart by latitude: 22.5 here, 23.13 for the second watch.
		server.state().reportPosition(imei, new TrackerState.Position(System.currentTimeMillis() - 60000, 22.5, 114.0));
		Activity tracker = logIn(phone, PASSWORD);
		assertScreen(TrackerActivity.class, tracker);
		return tracker;
	}

	/** Taps the add entry (the last one) of the map's watch list; returns the screen it opens. */
	private static Activity addFromMapList(Activity tracker) throws Exception {
		// The add entry is taken as the last adapter item, so with n watches it sits at position
		// n. The same number is passed as both position and id.
		AdapterView<?> list = (AdapterView<?>) tracker.findViewById(R.id.avatars_list);
		int add = list.getAdapter().getCount() - 1;
		list.performItemClick(null, add, add);
		return next(tracker);
	}

	/** The watch's binding code, as BindingCodeActivity reads it: Base32 of BCD IMEI tail + password. */
	private static String bindingCode(String imei, int password) {
		// The IMEI digits from index 8 on, after "00", are read in pairs as hex, so each decimal
		// pair becomes one BCD byte. "86742602000911" gives tail "00000911" and bytes 00 00 09 11.
		// Only the first eight characters of the tail are used.
		String tail = "00" + imei.substring(8);
		byte[] bytes = new byte[8];
		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) Integer.parseInt(tail.substring(2 * i, 2 * i + 2), 16);
			// The password goes in low byte first: 654321 is 0x9FBF1, which gives bytes F1 FB 09
			// 00. The byte cast keeps only the low 8 bits of each shift.
			bytes[4 + i] = (byte) (password >> (8 * i));
		}
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		StringBuilder code = new StringBuilder();
		// The 64 bits are read most significant first, in 5-bit groups. Thirteen groups need 65
		// bits, so the last group gets one zero bit past the end (the b < 64 check), and every
		// code has 13 characters.
		for (int bit = 0; bit < 64; bit += 5) {
			int value = 0;
			for (int b = bit; b < bit + 5; b++) {
				// Bytes are sign-extended to int here, but shifting and masking with 1 still picks
				// out the right bit of the original 8.
				value = value << 1 | (b < 64 ? (bytes[b / 8] >> (7 - b % 8)) & 1 : 0);
			}
			code.append(alphabet.charAt(value));
		}
		return code.toString();
	}

	/** Lets the capture screen's surface come up and hands its camera one preview frame showing this QR code. */
	private static void showQrCode(Activity capture, String text) throws Exception {
		// Every registered holder callback gets surfaceCreated, because the shadow surface never
		// comes up on its own. The capture screen's mCamera is read only after this, when the
		// screen has had its chance to open the camera.
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR code is drawn at exactly the preview size, so each matrix cell maps to one luma
		// byte.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so a
		// 4x2 frame needs 12 bytes. Only the first width*height luma bytes are written and chroma
		// stays 0. Dark modules get luma 0 and light ones get 255.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				nv21[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** The telephony side reports the last text message as sent. */
	private static void reportSmsSent(Activity from) {
		// The broadcast starts with RESULT_OK as its result code, which a sent-status receiver
		// reads as success. The action string must match the one the app listens for.
		from.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
	}

	/** The phone can send text messages (Robolectric has no SMS service of its own to say so). */
	@Before
	public void smsService() throws Exception {
		// SmsManager sends through the ISms interface it gets from TelephonyManager's static
		// sISms. A null proxy of that hidden interface answers every call with a default value, so
		// sending goes through and the shadow records the message. The field is static, so it is
		// set again before every test.
		@SuppressWarnings("unchecked")
		Class<IInterface> sms = (Class<IInterface>) Class.forName("com.android.internal.telephony.ISms");
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(sms));
	}

	@Test
	public void aNormalWatchIsBoundByItsNumberAndQrCodeAndShownOnTheMap() throws Exception {
		// The new watch exists on the server but is bound to nobody, so only the flow below can
		// bind it.
		server.state().addWatch(NEW_IMEI, String.valueOf(NEW_PASSWORD), NEW_WATCH_PHONE);
		Activity tracker = logInWithOneWatch("13800000091", "867426020000912");

		Activity select = addFromMapList(tracker);
		assertScreen(WatchTypeSelectActivity.class, select);
		select.findViewById(R.id.watch_type_normal).performClick();
		Activity phone = next(select);
		assertScreen(BuddyPhoneActivity.class, phone);
		((TextView) phone.findViewById(R.id.et_telephone)).setText(NEW_WATCH_PHONE);
		phone.findViewById(R.id.ensure_button).performClick();
		// Confirming the phone screen sends a text to the watch number. The flow moves on to the
		// scanner only after the sent report below.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(NEW_WATCH_PHONE, sms.getDestinationAddress());
		reportSmsSent(phone);

		Activity capture = next(phone);
		assertScreen(CaptureActivity.class, capture);
		// The scanned text is the binding code itself, the same 13 characters a user would type.
		showQrCode(capture, bindingCode(NEW_IMEI, NEW_PASSWORD));
		Activity role = next(capture);
		assertScreen(RoleSetActivity.class, role);
		role.findViewById(R.id.family_next_btn).performClick();
		((TextView) role.findViewById(R.id.et_nickname)).setText("Tom");
		role.findViewById(R.id.subscribe_button).performClick();

		Activity info = next(role);
		assertScreen(BuddyInfoActivity.class, info);
		info.findViewById(R.id.baby_info_btn_sure).performClick();
		assertScreen(TrackerActivity.class, next(info));
		// The nickname typed on the role screen must end up on the new watch in the logged-in
		// user's list.
		assertEquals("Tom", QQConnectList.getInstance().activedUser.getBuddyWithID(NEW_IMEI).getNickName());
	}

	/** Role step passed, this nickname typed and subscribed. */
	private static void subscribeAs(Activity role, String nickname) {
		role.findViewById(R.id.family_next_btn).performClick();
		((TextView) role.findViewById(R.id.et_nickname)).setText(nickname);
		role.findViewById(R.id.subscribe_button).performClick();
	}

	/**
	 * Picks the touch-screen-by-code type from the add entry, types the code and confirms. It
	 * returns the typing screen, not the next one, so callers can check for a refusal toast before
	 * moving on.
	 */
	private static Activity typeBindingCode(Activity tracker, String code) throws Exception {
		Activity select = addFromMapList(tracker);
		select.findViewById(R.id.watch_type_touchable_code).performClick();
		Activity typing = next(select);
		assertScreen(BindingCodeActivity.class, typing);
		((TextView) typing.findViewById(R.id.et_binding_code)).setText(code);
		typing.findViewById(R.id.ensure_button).performClick();
		return typing;
	}

	@Test
	public void aTouchScreenWatchIsBoundByItsTypedBindingCode() throws Exception {
		server.state().addWatch("86742602000921", "765432", "13900000092");
		Activity tracker = logInWithOneWatch("13800000092", "867426020000922");

		// The code is typed in lower case, so this test also requires the screen to accept the
		// letters in either case. In this path no text message is sent: the role screen follows
		// the phone screen directly.
		Activity phone = next(typeBindingCode(tracker, bindingCode("86742602000921", 765432).toLowerCase()));
		assertScreen(BuddyPhoneActivity.class, phone);
		((TextView) phone.findViewById(R.id.et_telephone)).setText("13900000092");
		phone.findViewById(R.id.ensure_button).performClick();
		Activity role = next(phone);
		assertScreen(RoleSetActivity.class, role);
		subscribeAs(role, "Ann");

		Activity info = next(role);
		assertScreen(BuddyInfoActivity.class, info);
		// The profile must show the IMEI decoded from the typed code, and the bound watch must
		// carry the number typed on the phone screen.
		assertEquals("86742602000921", ((TextView) info.findViewById(R.id.baby_info_iv_imei)).getText().toString());
		assertEquals("13900000092", QQConnectList.getInstance().activedUser.getBuddyWithID("86742602000921").getPhoneNumber());
	}

	@Test
	public void aWrongCodeAnEmptyNicknameAndAWatchWithAnotherAdminAreToldAndNothingIsBound() throws Exception {
		// Another account already holds the target watch (bound with 2). The test expects the
		// server to turn this account down when it subscribes.
		server.state().addAccount("13800000094", PASSWORD);
		server.state().addWatch("86742602000931", "765432", "13900000093");
		server.state().bindWatch("13800000094", "86742602000931", 2);
		Activity tracker = logInWithOneWatch("13800000093", "867426020000932");

		// Same length as a real code, 13 characters, yet it must be refused with a toast and no
		// screen started.
		Activity typing = typeBindingCode(tracker, "ZZZZZZZZZZZZZ");
		assertEquals(typing.getString(R.string.wrong_binding_code), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(typing).getNextStartedActivity());

		((TextView) typing.findViewById(R.id.et_binding_code)).setText(bindingCode("86742602000931", 765432));
		typing.findViewById(R.id.ensure_button).performClick();
		Activity phone = next(typing);
		// The phone screen is confirmed with its field left untouched, and the flow must still
		// reach the role screen.
		phone.findViewById(R.id.ensure_button).performClick();
		final Activity role = next(phone);
		// A single space counts as no nickname: the prompt comes as a toast and the screen stays.
		subscribeAs(role, " ");
		assertEquals(role.getString(R.string.enter_nickname_placeholder_string), ShadowToast.getTextOfLatestToast());

		((TextView) role.findViewById(R.id.et_nickname)).setText("Ann");
		role.findViewById(R.id.subscribe_button).performClick();
		// The server's answer arrives asynchronously. Its toast is the third one in this test,
		// after the wrong-code and empty-nickname toasts. After it, no new screen may start and
		// the watch must not appear in the user's list.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() == 3;
			}
		});
		assertEquals(role.getString(R.string.invite_member_failed_already, role.getString(R.string.device_type)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(role).getNextStartedActivity());
		assertNull(QQConnectList.getInstance().activedUser.getBuddyWithID("86742602000931"));
	}

	@Test
	public void anAccountWithoutWatchBindsOneByItsNumberAndQrCode() throws Exception {
		server.state().addAccount("13800000095", PASSWORD);
		server.state().addWatch("86742602000951", "765432", "13900000095");
		// The SMS permission is granted before login, because the no-watch path's phone screen
		// sends a text message.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		Activity none = logIn("13800000095", PASSWORD);
		// With no bound watch, login lands on the no-watch screen rather than the map.
		assertScreen(SycBuddyListActivity.class, none);

		none.findViewById(R.id.syc_qr).performClick();
		Activity phone = next(none);
		assertScreen(TelephoneActivity.class, phone);
		((TextView) phone.findViewById(R.id.et_telephone)).setText("13900000095");
		phone.findViewById(R.id.ensure_button).performClick();
		assertEquals("13900000095", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		reportSmsSent(phone);

		Activity capture = next(phone);
		assertScreen(CaptureActivity.class, capture);
		showQrCode(capture, bindingCode("86742602000951", 765432));
		Activity role = next(capture);
		subscribeAs(role, "Kim");
		Activity info = next(role);
		info.findViewById(R.id.baby_info_btn_sure).performClick();
		assertScreen(TrackerActivity.class, next(info));
		// The newly bound watch becomes the active one.
		assertEquals("Kim", QQConnectList.getInstance().activedUser.getActiveBuddy().getNickName());
	}

	@Test
	public void theMapsWatchListSwitchesToTheOtherWatchAndShowsItsPosition() throws Exception {
		server.state().addWatch("867426020000962", "123456", "13900000097");
		// The second watch is the only one above latitude 23 (23.13), so a last marker above 23
		// shows the map has moved to it.
		server.state().reportPosition("867426020000962", new TrackerState.Position(System.currentTimeMillis() - 60000, 23.13, 113.26));
		Activity tracker = logInWithOneWatch("13800000096", "867426020000961", "867426020000962");
		// The setup does not fix which watch is active after login, so the expected watch after
		// switching is derived from this one.
		String first = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();

		AdapterView<?> list = (AdapterView<?>) tracker.findViewById(R.id.avatars_list);
		assertEquals(2, list.getAdapter().getCount());
		// Item 0 must be the watch not shown now, since tapping it has to switch.
		list.performItemClick(null, 0, 0);
		final List<Marker> markers = find(tracker.getWindow().getDecorView(), MapView.class).getMap().getMarkers();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !markers.isEmpty() && markers.get(markers.size() - 1).getPosition().latitude > 23;
			}
		});
		String active = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();
		assertEquals("867426020000961".equals(first) ? "867426020000962" : "867426020000961", active);
		// Longitude is compared within 0.01 of the second watch's 113.26.
		assertEquals(113.26, markers.get(markers.size() - 1).getPosition().longitude, 0.01);
	}

	@Test
	public void theLeftMenusWatchListSwitchesToTheOtherWatchAndShowsItsPosition() throws Exception {
		server.state().addWatch("867426020001032", "123456", "13900000104");
		server.state().reportPosition("867426020001032", new TrackerState.Position(System.currentTimeMillis() - 60000, 23.13, 113.26));
		Activity tracker = logInWithOneWatch("13800000103", "867426020001031", "867426020001032");
		String first = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();

		// The drawer's list is used only after the drawer is opened and the main looper has run
		// the pending drawer and layout work.
		View menu = tracker.findViewById(R.id.menu_left_frame);
		((DrawerLayout) tracker.findViewById(R.id.tracker_drawer)).openDrawer(menu);
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> list = (AdapterView<?>) menu.findViewById(R.id.avatars_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		final List<Marker> markers = find(tracker.getWindow().getDecorView(), MapView.class).getMap().getMarkers();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !markers.isEmpty() && markers.get(markers.size() - 1).getPosition().latitude > 23;
			}
		});
		String active = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();
		assertEquals("867426020001031".equals(first) ? "867426020001032" : "867426020001031", active);
		assertEquals(113.26, markers.get(markers.size() - 1).getPosition().longitude, 0.01);
		// After the switch, the menu list must hold the previously active watch at item 0, read
		// from the item's private mImei.
		assertEquals(first, ReflectionHelpers.getField(list.getAdapter().getItem(0), "mImei"));
	}

	@Test
	public void unbindingTheLastWatchLeadsToTheNoWatchScreen() throws Exception {
		// The account has a single watch, so unbinding it leaves none.
		Activity tracker = logInWithOneWatch("13800000098", "867426020000981");
		tracker.findViewById(R.id.map_more_btn).performClick();
		// The more button opens a popup window. Its subscriber button is reached through the
		// latest popup because it sits outside the activity's view tree.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_subscriber).performClick();
		final Activity contacts = next(tracker);
		assertScreen(NewContactActivity.class, contacts);
		// The unsubscribe entry becomes visible only after the contact screen has loaded, so the
		// tap waits for it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View unsubscribe = contacts.findViewById(R.id.family_tv_unsubscribe);
				return unsubscribe != null && unsubscribe.getVisibility() == View.VISIBLE;
			}
		});
		contacts.findViewById(R.id.family_tv_unsubscribe).performClick();
		// Idling lets the confirmation dialog show. Its left button confirms the unbind.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		// The contact screen must close after the unbind, and the map screen must then start the
		// no-watch screen.
		waitGone(contacts);

		assertFalse(QQConnectList.getInstance().activedUser.hasValidBuddy());
		assertScreen(SycBuddyListActivity.class, next(tracker));
	}

	/** Main screen → more → function settings → watch number: the number screen in change mode. */
	private static Activity openWatchNumber(Activity tracker) throws Exception {
		// The function settings entry also sits in the more popup. The number screen reached this
		// way is the same activity as in binding, opened in change mode.
		tracker.findViewById(R.id.map_more_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_function_setting).performClick();
		Activity settings = next(tracker);
		settings.findViewById(R.id.function_rl_watch_number).performClick();
		Activity phone = next(settings);
		assertScreen(BuddyPhoneActivity.class, phone);
		return phone;
	}

	@Test
	public void theWatchNumberAndItsShortNumberAreChangedAndReadBackFromTheServer() throws Exception {
		Activity tracker = logInWithOneWatch("13800000099", "867426020000991");

		// Changing the number sends a text to the new number. Only after the sent report does the
		// screen close and the stored number change.
		Activity phone = openWatchNumber(tracker);
		((TextView) phone.findViewById(R.id.et_telephone)).setText("13900000199");
		phone.findViewById(R.id.ensure_button).performClick();
		assertEquals("13900000199", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		reportSmsSent(phone);
		waitGone(phone);
		assertEquals("13900000199", QQConnectList.getInstance().activedUser.getActiveBuddy().getPhoneNumber());

		Activity shortNumber = openWatchNumber(tracker);
		// The short number radio switches to its own field. This change sends no text, so the
		// screen is expected to close after confirming alone.
		shortNumber.findViewById(R.id.short_number_rb).performClick();
		((TextView) shortNumber.findViewById(R.id.et_short_num)).setText("6501");
		shortNumber.findViewById(R.id.ensure_button).performClick();
		waitGone(shortNumber);

		// A fresh number screen shows the current values as hints, loaded from the server. Both
		// hints matching shows that both changes were saved there.
		final Activity again = openWatchNumber(tracker);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "6501".equals(String.valueOf(((TextView) again.findViewById(R.id.et_short_num)).getHint()))
						&& "13900000199".equals(String.valueOf(((TextView) again.findViewById(R.id.et_telephone)).getHint()));
			}
		});
	}

	/** Moves the seek bar to this progress as the user does (by its arrow keys, one step each). */
	private static void drag(SeekBar bar, int progress) {
		// With an increment of 1, each arrow key moves the progress by exactly one. Key presses
		// reach the bar's listener as changes made by the user. The loop runs until the values are
		// equal, so progress must lie within the bar's range or it never ends.
		bar.setKeyProgressIncrement(1);
		while (bar.getProgress() != progress) {
			int key = bar.getProgress() < progress ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
			bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
	}

	/** Main screen → the watch's avatar: its profile, loaded from the server. */
	private static Activity openProfile(Activity tracker, final String imei) throws Exception {
		// Tapping the avatar opens the profile. The IMEI showing up in it marks the server data as
		// loaded.
		tracker.findViewById(R.id.civ_buddy_avater).performClick();
		final Activity info = next(tracker);
		assertScreen(BuddyInfoActivity.class, info);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return imei.equals(((TextView) info.findViewById(R.id.baby_info_iv_imei)).getText().toString());
			}
		});
		return info;
	}

	@Test
	public void theChildsProfileIsEditedAndShownAgainAfterANewLogin() throws Exception {
		final Activity info = openProfile(logInWithOneWatch("13800000100", "867426020001001"), "867426020001001");

		info.findViewById(R.id.baby_info_rl_nickname).performClick();
		Dialog nickname = ShadowDialog.getLatestDialog();
		((TextView) nickname.findViewById(R.id.et_nickname)).setText(" ");
		nickname.findViewById(R.id.ib_sure).performClick();
		assertEquals(info.getString(R.string.error_enter_nickname_is_null_prompt_string), ShadowToast.getTextOfLatestToast());
		((TextView) nickname.findViewById(R.id.et_nickname)).setText("Lily");
		nickname.findViewById(R.id.ib_sure).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Lily".equals(((TextView) info.findViewById(R.id.baby_info_tv_nickname)).getText().toString());
			}
		});

		info.findViewById(R.id.baby_info_rl_height).performClick();
		Dialog child = ShadowDialog.getLatestDialog();
		((RadioButton) child.findViewById(R.id.sex_girl)).setChecked(true);
		// The asserted texts imply the dialog shows height as progress + 60 and weight as progress
		// + 10. Here 65 gives 125 cm and 12 gives 22 kg; in the S test 50 gives 110 cm and 8 gives
		// 18 kg.
		drag((SeekBar) child.findViewById(R.id.hight_seekbar), 65);
		drag((SeekBar) child.findViewById(R.id.wight_seekbar), 12);
		child.findViewById(R.id.ib_sure).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "125 cm".equals(((TextView) info.findViewById(R.id.baby_info_tv_height)).getText().toString());
			}
		});
		// Going back, logging out and logging in again drops what the screens held, so the values
		// checked next come from the server.
		info.findViewById(R.id.baby_info_btn_back).performClick();
		logOut();

		Activity again = openProfile(logIn("13800000100", PASSWORD), "867426020001001");
		assertEquals("Lily", ((TextView) again.findViewById(R.id.baby_info_tv_nickname)).getText().toString());
		assertEquals(again.getString(R.string.buddy_sex_girl), ((TextView) again.findViewById(R.id.baby_info_tv_sex)).getText().toString());
		assertEquals("125 cm", ((TextView) again.findViewById(R.id.baby_info_tv_height)).getText().toString());
		assertEquals("22 kg", ((TextView) again.findViewById(R.id.baby_info_tv_weight)).getText().toString());
	}

	/** The S profile screen has no caller in the tree (its host is missing): started as that host would. */
	private static Activity openSProfile(Activity tracker, final String imei) throws Exception {
		// Built from an intent naming BabyInfoActivity and taken through create, start and resume.
		// The wait for the IMEI marks its data as loaded.
		final Activity info = Robolectric.buildActivity(BabyInfoActivity.class, new Intent(tracker, BabyInfoActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return imei.equals(((TextView) info.findViewById(R.id.baby_info_iv_imei)).getText().toString());
			}
		});
		return info;
	}

	@Test
	public void theChildsProfileIsEditedOnTheSProfileScreenAndShownAgainAfterANewLogin() throws Exception {
		final Activity info = openSProfile(logInWithOneWatch("13800000101", "867426020001011"), "867426020001011");

		info.findViewById(R.id.baby_info_rl_nickname).performClick();
		Dialog nickname = ShadowDialog.getLatestDialog();
		((TextView) nickname.findViewById(R.id.et_nickname)).setText("Max");
		nickname.findViewById(R.id.ib_sure).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Max".equals(((TextView) info.findViewById(R.id.baby_info_tv_nickname)).getText().toString());
			}
		});

		// On this screen the weight row opens the same sex, height and weight dialog that the
		// height row opens on the other profile screen.
		info.findViewById(R.id.baby_info_rl_weight).performClick();
		Dialog child = ShadowDialog.getLatestDialog();
		((RadioButton) child.findViewById(R.id.sex_girl)).setChecked(true);
		drag((SeekBar) child.findViewById(R.id.hight_seekbar), 50);
		drag((SeekBar) child.findViewById(R.id.wight_seekbar), 8);
		child.findViewById(R.id.ib_sure).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "18 kg".equals(((TextView) info.findViewById(R.id.baby_info_tv_weight)).getText().toString());
			}
		});
		info.findViewById(R.id.baby_info_btn_back).performClick();
		logOut();

		Activity again = openSProfile(logIn("13800000101", PASSWORD), "867426020001011");
		assertEquals("Max", ((TextView) again.findViewById(R.id.baby_info_tv_nickname)).getText().toString());
		assertEquals("110 cm", ((TextView) again.findViewById(R.id.baby_info_tv_height)).getText().toString());
		assertEquals("18 kg", ((TextView) again.findViewById(R.id.baby_info_tv_weight)).getText().toString());
	}

	@Test
	public void aNicknameTheServerRefusesOnTheSProfileScreenShowsTheServersErrorText() throws Exception {
		final Activity info = openSProfile(logInWithOneWatch("13800000104", "867426020001041"), "867426020001041");
		// Re-adding the logged-in account with another password is what the test relies on to make
		// the server refuse the next update.
		server.state().addAccount("13800000104", "changed");
		// The expected text is the app's own message for error code 239, looked up before the tap.
		final String refused = TorneNexTool.getErrorStr(239, info);

		info.findViewById(R.id.baby_info_rl_nickname).performClick();
		Dialog nickname = ShadowDialog.getLatestDialog();
		((TextView) nickname.findViewById(R.id.et_nickname)).setText("Max");
		// Toasts are cleared so that an earlier one cannot satisfy the wait.
		ShadowToast.reset();
		nickname.findViewById(R.id.ib_sure).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
