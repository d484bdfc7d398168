/*
 * Runs the watch's function settings through the real screens against the test server, from the
 * map's "more" popup to the settings screen and the screens it opens. Each test logs in, changes
 * settings with clicks, gallery selections, range bars, time pickers, seek bars or radio buttons,
 * and waits through replied() for the request's progress dialog to close. It then logs out and
 * reopens the settings, so the values it reads back come from the server and not from the screen
 * that set them. A family member account, seeded once for the class, checks that admin-only rows
 * only show a toast and never send a request.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.view.SetVoltGallery;
import com.tornenex.tracker.view.rangebar.RangeBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The watch settings of FunctionSettingActivity and the setting screens it opens, on the stand-in. */
public class SettingsJobsTest extends ScreenTestBase {
	/**
	 * A second account that seedFamilyMember adds to the watch's family, so it can open the
	 * settings without being the watch's admin.
	 */
	private static final String MEMBER = "13800000111";
	private static final String MEMBER_PASSWORD = "secret3";

	@BeforeClass
	public static void seedFamilyMember() throws Exception {
		// Runs once before any test, so every test in the class can log in as MEMBER.
		server.state().addAccount(MEMBER, MEMBER_PASSWORD);
		server.state().addFamily(MEMBER, IMEI, 2);
	}

	/** Logs in and opens map "more" → function settings; returns it once the watch's settings arrived. */
	private static Activity openSettings(String phone, String password) throws Exception {
		// Returns once logIn has brought up the tracker screen; the popup and click below work on
		// that activity.
		Activity tracker = logIn(phone, password);
		tracker.findViewById(R.id.map_more_btn).performClick();
		// The popup is found through the application shadow because PopupWindow content is not in
		// the activity's view tree.
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		more.getContentView().findViewById(R.id.btn_function_setting).performClick();
		// next() gives the activity started from the tracker, and assertScreen fails at once if
		// the click opened a different screen.
		Activity settings = next(tracker);
		assertScreen(FunctionSettingActivity.class, settings);
		// Without this wait, the assertions that follow could read the layout's defaults before
		// the watch's stored settings are shown.
		replied();
		return settings;
	}

	/** Waits until the progress dialog of a request is closed by its reply. */
	private static void replied() throws Exception {
		// Idling first runs queued main-thread work, so a request started by the last click has
		// already shown its progress dialog before the check below. Otherwise the check could pass
		// before that dialog even appears.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A null dialog means none was ever shown, which counts as replied too.
				return dialog == null || !dialog.isShowing();
			}
		});
	}

	/**
	 * Gives the drawable resource id the view's background was created from, which Robolectric
	 * records; the tests compare it with R.drawable.switch_on and switch_off to read a switch's
	 * state.
	 */
	private static int background(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void reportIntervalNoShutdownAndShieldFriendshipAreChangedAndReadBack() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		// The starting values the server holds for the watch: a 10 minute interval, no-shutdown
		// off and friendship shield on.
		assertEquals("10 min", text(settings, R.id.tv_volt_time));
		assertEquals(R.drawable.switch_off, background(settings, R.id.shutdown_set_cb));
		assertEquals(R.drawable.switch_on, background(settings, R.id.shield_friendship_cb));

		// Opens the interval gallery; the selection below is what sends the new interval.
		settings.findViewById(R.id.function_rl_save_volt).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the gallery shows the stored interval
		((SetVoltGallery) settings.findViewById(R.id.volt_gallery)).setSelection(3);	// 300 s
		replied();
		// Each switch click sends its own request, so each one waits for its reply before the next
		// click, and the dialogs are not mixed up.
		settings.findViewById(R.id.shutdown_set_cb).performClick();
		replied();
		settings.findViewById(R.id.shield_friendship_cb).performClick();
		replied();
		// Selection 3 shows as "5 min", matching the 300 s noted at the selection.
		assertEquals("5 min", text(settings, R.id.tv_volt_time));
		assertEquals(R.drawable.switch_on, background(settings, R.id.shutdown_set_cb));
		assertEquals(R.drawable.switch_off, background(settings, R.id.shield_friendship_cb));

		// Logging out and reopening drops the screen's state, so the values below must have been
		// stored on the server.
		logOut();
		settings = openSettings(PHONE, PASSWORD);
		assertEquals("5 min", text(settings, R.id.tv_volt_time));
		assertEquals(R.drawable.switch_on, background(settings, R.id.shutdown_set_cb));
		assertEquals(R.drawable.switch_off, background(settings, R.id.shield_friendship_cb));
	}

	@Test
	public void findWatchAndPowerOffShowTheWatchsConfirmation() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		// The remote-control row expands the ll_telecontrol panel; the command buttons below sit
		// in it.
		settings.findViewById(R.id.rl_telecontrol).performClick();
		assertTrue(settings.findViewById(R.id.ll_telecontrol).isShown());

		// For each command the button first shows the watch's answer, then its label again: for
		// find-watch that label is the watch_find string formatted with the device type.
		confirmed(settings, R.id.find_watch_btn, settings.getString(R.string.remote_control_found),
				settings.getString(R.string.watch_find, settings.getString(R.string.device_type)));
		confirmed(settings, R.id.power_off_watch_btn, settings.getString(R.string.remote_control_powered_off),
				settings.getString(R.string.remote_control_poweroff_watch));
	}

	/** Clicks a command button; the watch's answer shows as done, then the button is back. */
	private static void confirmed(Activity settings, int id, final String done, final String idle) throws Exception {
		// The waits poll the button's text because the watch's answer arrives asynchronously.
		final Button button = (Button) settings.findViewById(id);
		button.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.equals(button.getText().toString());
			}
		});
		// While the answer is shown the button is disabled, so the command cannot be sent twice.
		assertFalse(button.isEnabled());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The text and the enabled state must both be back; either one alone passes while
				// the button is still settling.
				return idle.equals(button.getText().toString()) && button.isEnabled();
			}
		});
	}

	@Test
	public void aFamilyMemberIsRefusedTheAdminSettings() throws Exception {
		Activity settings = openSettings(MEMBER, MEMBER_PASSWORD);
		// Shown for a non-admin account; it is checked before any click.
		assertTrue(settings.findViewById(R.id.admin_request_tv).isShown());
		String notAdmin = settings.getString(R.string.not_admin);
		// Saved before the clicks so the end of the test can show the switch never changed.
		int noShutdown = background(settings, R.id.shutdown_set_cb);
		// Saved so that a new progress dialog, which a request would open, is noticed.
		Dialog lastDialog = ShadowDialog.getLatestDialog();
		// Every admin row, including the two switches, which otherwise send requests straight
		// away.
		int[] rows = {R.id.rl_telecontrol, R.id.function_rl_save_volt, R.id.shutdown_set_cb, R.id.rl_shangeke,
				R.id.function_rl_clock, R.id.function_timing_switch_rl, R.id.function_volume_setting,
				R.id.shield_friendship_cb};
		for (int row : rows) {
			// Resetting before each click makes the assertion see this click's toast, not one left
			// over from the row before.
			ShadowToast.reset();
			settings.findViewById(row).performClick();
			assertEquals(notAdmin, ShadowToast.getTextOfLatestToast());
		}
		assertFalse(settings.findViewById(R.id.ll_telecontrol).isShown());
		// No row opened a screen such as the class-time, alarm, timing or volume screens.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertSame(lastDialog, ShadowDialog.getLatestDialog());	// no request went out
		assertEquals(noShutdown, background(settings, R.id.shutdown_set_cb));
	}

	@Test
	public void classTimeDisableIsSavedAndShownAgain() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		settings.findViewById(R.id.rl_shangeke).performClick();
		Activity shangke = next(settings);
		// Turns class-time disabling on; the saved state is read back below as have_open.
		shangke.findViewById(R.id.ib_switch).performClick();
		// Tapping Sunday and Saturday changes the selected days; the read-back below shows that
		// these taps leave Monday to Friday.
		shangke.findViewById(R.id.tv_sun).performClick();
		shangke.findViewById(R.id.tv_sat).performClick();
		String[] morning = shangke.getResources().getStringArray(R.array.morn_time_array);
		String[] afternoon = shangke.getResources().getStringArray(R.array.noon_time_array);
		((RangeBar) shangke.findViewById(R.id.rangebar1_morning)).setThumbIndices(1, 3);
		((RangeBar) shangke.findViewById(R.id.rangebar2_afernoon)).setThumbIndices(0, 2);
		// The expected texts are built from the same string arrays the screen uses: thumbs at 1
		// and 3 show morning[1] + "-" + morning[3].
		String morningRange = morning[1] + "-" + morning[3];
		String afternoonRange = afternoon[0] + "-" + afternoon[2];
		// The range text updates at once when the thumbs move, before anything is saved.
		assertEquals(morningRange, text(shangke, R.id.tv_morning));
		shangke.findViewById(R.id.function_tv_save).performClick();
		replied();

		logOut();
		settings = openSettings(PHONE, PASSWORD);
		// The settings screen reports the feature as on from the server's reply.
		assertEquals(settings.getString(R.string.have_open), text(settings, R.id.shange_switch_tv));
		settings.findViewById(R.id.rl_shangeke).performClick();
		shangke = next(settings);
		// The reopened screen shows the saved days and ranges in its submit_ views.
		assertEquals("Mon,Tue,Wed,Thu,Fri", text(shangke, R.id.submit_week_time));
		assertEquals(morningRange, text(shangke, R.id.submit_morning_time));
		assertEquals(afternoonRange, text(shangke, R.id.submit_afternoon_time));

		// the bars have one tick more than there are times: a thumb there stands on the last time
		((RangeBar) shangke.findViewById(R.id.rangebar1_morning)).setThumbIndices(1, morning.length);
		// For example, with thumbs at 1 and morning.length, the text ends with
		// morning[morning.length - 1] and not with an index past the array.
		assertEquals(morning[1] + "-" + morning[morning.length - 1], text(shangke, R.id.tv_morning));
	}

	@Test
	public void anAlarmClockIsSavedAndShownAgain() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		settings.findViewById(R.id.function_rl_clock).performClick();
		Activity alarm = next(settings);
		// The alarm switch must be on, since the read-back expects have_open.
		alarm.findViewById(R.id.alarm_switch).performClick();
		TimePicker picker = (TimePicker) alarm.findViewById(R.id.alarm_time_picker);
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		// As with class time, tapping Sunday and Saturday changes the days; the read-back shows
		// Monday selected and both weekend days not.
		alarm.findViewById(R.id.alarm_sun).performClick();
		alarm.findViewById(R.id.alarm_sat).performClick();
		alarm.findViewById(R.id.alarm_save).performClick();
		replied();

		logOut();
		settings = openSettings(PHONE, PASSWORD);
		// The settings row shows the alarm as on after a fresh login.
		assertEquals(settings.getString(R.string.have_open), text(settings, R.id.function_tv_clock_switch));
		settings.findViewById(R.id.function_rl_clock).performClick();
		alarm = next(settings);
		picker = (TimePicker) alarm.findViewById(R.id.alarm_time_picker);
		// 7:30 must come back exactly; getCurrentHour returns an Integer, so it is cast to int
		// before comparing.
		assertEquals(7, (int) picker.getCurrentHour());
		assertEquals(30, (int) picker.getCurrentMinute());
		assertFalse(alarm.findViewById(R.id.alarm_sun).isSelected());
		assertTrue(alarm.findViewById(R.id.alarm_mon).isSelected());
		assertFalse(alarm.findViewById(R.id.alarm_sat).isSelected());
	}

	@Test
	public void timedPowerOnAndOffIsSavedAndShownAgain() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		settings.findViewById(R.id.function_timing_switch_rl).performClick();
		Activity timing = next(settings);
		// Turns timed power on and off on, which the read-back shows as have_open.
		timing.findViewById(R.id.time_on_off_switch).performClick();
		TimePicker on = (TimePicker) timing.findViewById(R.id.time_on_picker);
		TimePicker off = (TimePicker) timing.findViewById(R.id.time_off_picker);
		on.setCurrentHour(6);
		on.setCurrentMinute(45);
		off.setCurrentHour(22);
		off.setCurrentMinute(15);
		timing.findViewById(R.id.time_on_off_save).performClick();
		replied();

		logOut();
		settings = openSettings(PHONE, PASSWORD);
		assertEquals(settings.getString(R.string.have_open), text(settings, R.id.function_timing_switch_tv));
		settings.findViewById(R.id.function_timing_switch_rl).performClick();
		timing = next(settings);
		on = (TimePicker) timing.findViewById(R.id.time_on_picker);
		off = (TimePicker) timing.findViewById(R.id.time_off_picker);
		// Both pickers go into one zero-padded string, so 6:45 and 22:15 must read back as "06:45
		// 22:15".
		assertEquals("06:45 22:15", String.format("%02d:%02d %02d:%02d", on.getCurrentHour(), on.getCurrentMinute(),
				off.getCurrentHour(), off.getCurrentMinute()));
	}

	@Test
	public void volumeAndAlertModesAreSavedAndShownAgain() throws Exception {
		Activity settings = openSettings(PHONE, PASSWORD);
		settings.findViewById(R.id.function_volume_setting).performClick();
		Activity volume = next(settings);
		((SeekBar) volume.findViewById(R.id.volume_media_sb)).setProgress(3);
		((SeekBar) volume.findViewById(R.id.volume_calling_sb)).setProgress(5);
		RadioGroup call = (RadioGroup) volume.findViewById(R.id.volume_call_alert_rg);
		RadioGroup message = (RadioGroup) volume.findViewById(R.id.volume_message_alert_rg);
		// The alert modes are chosen by child position: the second call option and the third
		// message option.
		call.getChildAt(1).performClick();
		message.getChildAt(2).performClick();
		volume.findViewById(R.id.volume_save).performClick();
		replied();

		logOut();
		settings = openSettings(PHONE, PASSWORD);
		settings.findViewById(R.id.function_volume_setting).performClick();
		volume = next(settings);
		// The progress values 3 and 5 and the checked radio children must survive the logout, so
		// they came from the server.
		assertEquals(3, ((SeekBar) volume.findViewById(R.id.volume_media_sb)).getProgress());
		assertEquals(5, ((SeekBar) volume.findViewById(R.id.volume_calling_sb)).getProgress());
		call = (RadioGroup) volume.findViewById(R.id.volume_call_alert_rg);
		message = (RadioGroup) volume.findViewById(R.id.volume_message_alert_rg);
		// The checked radio button is compared by view id with the child that was clicked before
		// saving.
		assertEquals(call.getChildAt(1).getId(), call.getCheckedRadioButtonId());
		assertEquals(message.getChildAt(2).getId(), message.getCheckedRadioButtonId());
	}
}
