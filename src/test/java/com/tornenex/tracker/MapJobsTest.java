/*
 * Runs the map screen's jobs end to end: showing and refreshing the watch's position, the day's
 * track and its calendar, fences, navigation with spoken steps, calls and listening in, remote
 * find and power-off, and the menus that open other screens. seed adds three accounts once for the
 * class, each with its own watch, so tests that need a track, no position, or a powered-off watch
 * leave the shared IMEI as it is. Small helpers read the map's markers, the latest popup and the
 * latest toast. released waits until a command button shows its label and is enabled again, so a
 * test moves on only after that command is done.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.tool.TorneNexTool;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** The jobs of the map screen (TrackerActivity with MapViewFragment), from the launcher on the stand-ins. */
@SuppressWarnings("unchecked")
public class MapJobsTest extends ScreenTestBase {
	/** An account whose watch walked a track today. */
	private static final String TRACK_PHONE = "13800000101", TRACK_IMEI = "867426020000101";
	/** An account whose watch never reported a position. */
	private static final String NEW_PHONE = "13800000102", NEW_IMEI = "867426020000102";
	/** An account whose watch is powered off by the test. */
	private static final String OFF_PHONE = "13800000103", OFF_IMEI = "867426020000103";

	/**
	 * JUnit runs this once, before the class's tests, so the seeded accounts are there for all of
	 * them.
	 */
	@BeforeClass
	public static void seed() throws Exception {
		TrackerState state = server.state();
		state.addAccount(TRACK_PHONE, PASSWORD);
		state.addWatch(TRACK_IMEI, "123456", "13900000101");
		state.bindWatch(TRACK_PHONE, TRACK_IMEI, 1);
		// Yesterday's points at 23.10 and 23.11 lie north of 23.0 and today's at 22.51 to 22.53
		// south of it; trackShown tells the days apart by that line.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		for (int hour = 0; hour <= 1; hour++) {	// at 00:30 and 01:30, further north
			yesterday.set(Calendar.HOUR_OF_DAY, hour);
			yesterday.set(Calendar.MINUTE, 30);
			state.reportPosition(TRACK_IMEI, new TrackerState.Position(yesterday.getTimeInMillis(), 23.10 + hour * 0.01, 114.00));
		}
		Calendar today = Calendar.getInstance();
		// Only the hour and minute are set, so today's date and the current seconds and
		// milliseconds stay as they were.
		for (int hour = 1; hour <= 3; hour++) {	// at 01:00, 02:00 and 03:00
			today.set(Calendar.HOUR_OF_DAY, hour);
			today.set(Calendar.MINUTE, 0);
			state.reportPosition(TRACK_IMEI, new TrackerState.Position(today.getTimeInMillis(), 22.50 + hour * 0.01, 114.00));
		}
		state.addAccount(NEW_PHONE, PASSWORD);
		state.addWatch(NEW_IMEI, "123456", "13900000102");
		state.bindWatch(NEW_PHONE, NEW_IMEI, 1);
		state.addAccount(OFF_PHONE, PASSWORD);
		state.addWatch(OFF_IMEI, "123456", "13900000103");
		state.bindWatch(OFF_PHONE, OFF_IMEI, 1);
		// The position is one minute old at seed time, so the watch has something to show before
		// it is powered off.
		state.reportPosition(OFF_IMEI, new TrackerState.Position(System.currentTimeMillis() - 60000, 22.54, 114.05));
	}

	private static View popup(int id) {
		// Only the window opened last is searched, so the click that opens the popup must come
		// just before.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return window.getContentView().findViewById(id);
	}

	/** Waits until the button shows text again: its command is finished and off the queue. */
	private static void released(final Button button, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(button.getText().toString()) && button.isEnabled();
			}
		});
	}

	private static void toast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static List<Marker> markers(Activity tracker) {
		return find(tracker.getWindow().getDecorView(), MapView.class).getMap().getMarkers();
	}

	private static LatLng lastMarker(Activity tracker) {
		List<Marker> markers = markers(tracker);
		// Null when there are no markers; otherwise the position of the last marker in the list.
		return markers.isEmpty() ? null : markers.get(markers.size() - 1).getPosition();
	}

	@Test
	public void theLastPositionShowsWithItsAddressAndLocateNowShowsTheNewOne() throws Exception {
		final Activity tracker = logIn(PHONE, PASSWORD);
		final TextView address = (TextView) tracker.findViewById(R.id.new_map_tv_address);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The seeded position gives an address starting "District 22.5"; after each move
				// north it starts "District 23.".
				return address.getText().toString().startsWith("District 22.5");
			}
		});
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.marker_info_ll).getVisibility());

		// Each mode moves the watch further north, to 23.10, 23.20 and 23.30, so every click must
		// bring a position not yet shown.
		int[] modes = {R.id.quick_btn, R.id.regular_btn, R.id.gps_btn};
		for (int i = 0; i < modes.length; i++) {
			final double lat = 23.10 + i * 0.1;
			server.state().placeWatch(IMEI, lat, 113.30);
			// The address before the click, so the second wait needs a changed one and can't pass
			// on the previous mode's.
			final String before = address.getText().toString();
			tracker.findViewById(modes[i]).performClick();
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					LatLng p = lastMarker(tracker);
					// Within 0.01 degrees of the new latitude, so neither the old marker at 22.54
					// nor the previous mode's can pass.
					return p != null && Math.abs(p.latitude - lat) < 0.01;
				}
			});
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !address.getText().toString().equals(before)
							&& address.getText().toString().startsWith("District 23.");
				}
			});
			// The locate button must show its label and be enabled again before the next mode is
			// clicked.
			released((Button) tracker.findViewById(R.id.map_locate_btn), tracker.getString(R.string.position_label));
		}
	}

	@Test
	public void aWatchWithNoPositionYetShowsTheNoticeInsteadOfAMarker() throws Exception {
		final Activity tracker = logIn(NEW_PHONE, PASSWORD);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tracker.findViewById(R.id.marker_notice_rl).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, tracker.findViewById(R.id.marker_info_ll).getVisibility());
		assertTrue(markers(tracker).isEmpty());
	}

	@Test
	public void theTrackOfTheLatestDayShowsInTrackModeAndADayWithoutWaypointsSaysSo() throws Exception {
		final Activity tracker = logIn(TRACK_PHONE, PASSWORD);
		tracker.findViewById(R.id.map_more_btn).performClick();
		// Track mode opens on the latest day with points, today.
		popup(R.id.btn_waypoint).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Three markers for today's points at 01:00, 02:00 and 03:00; yesterday's two
				// aren't drawn.
				return markers(tracker).size() == 3;
			}
		});
		// the time bar at 10% of the day (02:24) keeps the points before it
		SeekBar timeBar = (SeekBar) tracker.findViewById(R.id.time_seekbar);
		// 10 of 100 is 2.4 hours, so the points at 01:00 and 02:00 remain and the one at 03:00
		// drops, leaving two markers.
		timeBar.setProgress(10);
		// setProgress from code doesn't report a stop of tracking, so the listener's
		// onStopTrackingTouch is called directly.
		shadowOf(timeBar).getOnSeekBarChangeListener().onStopTrackingTouch(timeBar);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return markers(tracker).size() == 2;
			}
		});
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.waypoint_bottom_ll).getVisibility());
		TextView day = (TextView) tracker.findViewById(R.id.calendar_today_tv);
		String today = SportsJobsTest.day(0);
		assertEquals(today, day.getText().toString());
		day.performClick();
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.way_point_calendar_rl).getVisibility());

		// yesterday's track comes from the server and is stored; opened again it is read from the database
		final String yesterday = SportsJobsTest.day(1);
		// waypoint_btn_yes steps to the day before and waypoint_btn_next to the day after, as the
		// track checks that follow show.
		tracker.findViewById(R.id.waypoint_btn_yes).performClick();
		trackShown(tracker, yesterday, true);
		// Waiting until yesterday's points are stored makes the later return to yesterday the case
		// where they are read from the database.
		waitFor(() -> DataBaseAdapter.getInstance().GetWaypointsJSON(TRACK_IMEI, yesterday) != null);
		tracker.findViewById(R.id.waypoint_btn_next).performClick();
		trackShown(tracker, today, false);
		tracker.findViewById(R.id.waypoint_btn_yes).performClick();
		trackShown(tracker, yesterday, true);

		// A third step back reaches the day before yesterday, which has no points, so the
		// no-history toast answers.
		tracker.findViewById(R.id.waypoint_btn_yes).performClick();
		toast(tracker.getString(R.string.no_history_record));
	}

	/** Waits until the track of this day is drawn: yesterday's lies further north. */
	private static void trackShown(final Activity tracker, final String date, final boolean north) throws Exception {
		final TextView day = (TextView) tracker.findViewById(R.id.calendar_today_tv);
		// Both the day's label and the side of 23.0 the last marker lies on must match: with north
		// true, 23.11 passes and 22.53 doesn't.
		waitFor(() -> date.equals(day.getText().toString()) && lastMarker(tracker) != null
				&& (lastMarker(tracker).latitude > 23.0) == north);
	}

	@Test
	public void theWayPointListShowsTheLatestDaysTrack() throws Exception {
		logIn(TRACK_PHONE, PASSWORD);
		// Started directly after the login, with no menu involved; it must show the same three
		// points as track mode.
		final Activity list = Robolectric.buildActivity(WayPointListActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return markers(list).size() == 3;
			}
		});
	}

	/** Opens the fence list from the "more" popup and waits for the server's fences. */
	private static Activity openFences(Activity tracker) throws Exception {
		tracker.findViewById(R.id.map_more_btn).performClick();
		popup(R.id.btn_fence).performClick();
		final Activity fences = next(tracker);
		assertScreen(FenceActivity.class, fences);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Once the fetch's progress dialog is hidden, the list holds the server's fences.
				return !ShadowDialog.getLatestDialog().isShowing();	// the progress of fetching the fences
			}
		});
		return fences;
	}

	/** Adds a fence on the map's fence mode with the radius bar dragged to progress; returns the radius shown. */
	private static String addFence(final Activity tracker, int... progress) throws Exception {
		// The wait makes sure the watch's position is on the map before fence mode opens.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !markers(tracker).isEmpty();
			}
		});
		Activity fences = openFences(tracker);
		fences.findViewById(R.id.fence_add_btn).performClick();
		// Idling the main looper lets the finish and the panel switch run before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fences.isFinishing());
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.fence_panel_view).getVisibility());
		SeekBar radius = (SeekBar) tracker.findViewById(R.id.radius_seekbar);
		// Each value is also reported as a user change, since setProgress from code reports
		// fromUser as false; the last value sets the radius.
		for (int p : progress) {
			radius.setProgress(p);
			shadowOf(radius).getOnSeekBarChangeListener().onProgressChanged(radius, p, true);
		}
		String shown = ((TextView) tracker.findViewById(R.id.radius_textview)).getText().toString();
		tracker.findViewById(R.id.time_edittext).performClick();	// the time panel, at all day every day
		tracker.findViewById(R.id.save_button).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return tracker.findViewById(R.id.fence_panel_view).getVisibility() != View.VISIBLE;
			}
		});
		return shown;
	}

	private static View fenceRow(Activity fences, int position) {
		ListView list = (ListView) fences.findViewById(R.id.fence_lv);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void aFenceAddedOnTheMapIsListedAndCanBeDeleted() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		// The radius text carries no unit; the fence list shows it with "m" appended.
		assertEquals("350", addFence(tracker, 28));

		final Activity fences = openFences(tracker);
		assertEquals(1, ((ListView) fences.findViewById(R.id.fence_lv)).getAdapter().getCount());
		assertEquals("350m", ((TextView) fenceRow(fences, 0).findViewById(R.id.fence_radius)).getText().toString());
		// The time panel's all-day, every-day default is stored as this period string.
		assertEquals("7f 00:00-24:00",
				((Fence) ((ListView) fences.findViewById(R.id.fence_lv)).getAdapter().getItem(0)).getPeriod());

		fenceRow(fences, 0).findViewById(R.id.fence_delete).performClick();
		// Idling shows the delete's notice dialog before its button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fences.findViewById(R.id.fence_none_tv).getVisibility() == View.VISIBLE;
			}
		});
		// Reopening the list fetches again, so an empty list shows the deletion reached the
		// server.
		assertEquals(0, openFences(tracker).<ListView>findViewById(R.id.fence_lv).getAdapter().getCount());
	}

	@Test
	public void theFenceRadiusStopsAtTheRangeBarsEnds() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		// Progress 28 and then 0 ends at the bar's low end, 100 metres; progress 100 ends at its
		// top, 1000.
		assertEquals("100", addFence(tracker, 28, 0));
		assertEquals("1000", addFence(tracker, 100));

		Activity fences = openFences(tracker);
		ListView list = (ListView) fences.findViewById(R.id.fence_lv);
		// Both fences are listed, in the order they were added.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("100m", ((TextView) fenceRow(fences, 0).findViewById(R.id.fence_radius)).getText().toString());
		assertEquals("1000m", ((TextView) fenceRow(fences, 1).findViewById(R.id.fence_radius)).getText().toString());
	}

	@Test
	public void navigationToTheWatchComputesARouteAndSpeaksItsSteps() throws Exception {
		// the phone stands a little south of the watch
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The latitude 22.50 is south of the watch's seeded position near 22.54.
		Location phone = new Location(LocationManager.GPS_PROVIDER);
		phone.setLatitude(22.50);
		phone.setLongitude(114.05);
		phone.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(phone);

		final Activity tracker = logIn(PHONE, PASSWORD);
		final AMap map = find(tracker.getWindow().getDecorView(), MapView.class).getMap();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !map.getMarkers().isEmpty();
			}
		});
		tracker.findViewById(R.id.map_rl_navigation).performClick();
		popup(R.id.default_choice).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !map.getPolylines().isEmpty();
			}
		});
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.navigation_select).getVisibility());

		// after the watch and the phone have moved north, a second navigation runs between their new places
		server.state().reportPosition(IMEI, new TrackerState.Position(System.currentTimeMillis(), 22.64, 114.05));
		phone.setLatitude(22.60);
		phone.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(phone);
		// Going back from navigation returns to the map, which must show the new 22.64 position
		// before the second run.
		tracker.findViewById(R.id.navigation_back_button).performClick();
		waitFor(() -> lastMarker(tracker) != null && lastMarker(tracker).latitude > 22.6);
		tracker.findViewById(R.id.map_rl_navigation).performClick();
		popup(R.id.default_choice).performClick();
		// The new route must start at the phone's 22.60 and end at the watch's 22.64, so it can't
		// be the first run's route.
		waitFor(() -> {
			List<NaviLatLng> route = AMapNavi.getInstance(tracker).getNaviPath().getCoordList();
			return Math.abs(route.get(0).getLatitude() - 22.60) < 0.01
					&& Math.abs(route.get(route.size() - 1).getLatitude() - 22.64) < 0.01;
		});

		// the system's speech engine comes up (Robolectric has none to start)
		final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

		tracker.findViewById(R.id.navigation_btn_start).performClick();
		Activity navigation = next(tracker);
		assertScreen(NavigationActivity.class, navigation);
		// The first spoken step heads north, since the phone is south of the watch.
		assertTrue(tts.getSpokenTextList().get(0).startsWith("Head north"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each check advances the main looper by one second, so the guidance moves on
				// until the arrival is spoken.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return "You have arrived".equals(tts.getLastSpokenText());
			}
		});
	}

	/** Confirms the latest notice dialog with its left ("OK") button. */
	private static void confirm() {
		// Idling first shows the dialog opened by the click, making it the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
	}

	private static Intent nextCall(final Activity tracker) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek leaves the intent in place and get takes it, so each nextCall consumes one
				// started activity.
				return shadowOf(tracker).peekNextStartedActivity() != null;
			}
		});
		Intent call = shadowOf(tracker).getNextStartedActivity();
		// ACTION_CALL places the call directly instead of opening the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call;
	}

	@Test
	public void theMapMenuCallsTheWatchAndListensIn() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		tracker.findViewById(R.id.map_dial_btn).performClick();
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.telephone_btn).getVisibility());
		tracker.findViewById(R.id.telephone_btn).performClick();
		confirm();
		// The call must dial the watch's own number.
		assertEquals("tel:" + WATCH_PHONE, nextCall(tracker).getDataString());

		// listening in: command 15 to the watch, and once it has it the phone dials the watch
		tracker.findViewById(R.id.map_dial_btn).performClick();
		tracker.findViewById(R.id.listen_btn).performClick();
		confirm();
		assertEquals("tel:" + WATCH_PHONE, nextCall(tracker).getDataString());
		// The dial button must show its label and be enabled again before the test ends.
		released((Button) tracker.findViewById(R.id.map_dial_btn), tracker.getString(R.string.telephone_label));
	}

	@Test
	public void theMapMenusFunctionSettingsFindTheWatchAndPowerItOffThenItIsOffline() throws Exception {
		// OFF_PHONE's own watch, so powering it off leaves IMEI online.
		Activity tracker = logIn(OFF_PHONE, PASSWORD);
		tracker.findViewById(R.id.map_more_btn).performClick();
		popup(R.id.btn_function_setting).performClick();
		Activity settings = next(tracker);
		assertScreen(FunctionSettingActivity.class, settings);

		final Button find = (Button) settings.findViewById(R.id.find_watch_btn);
		// The label is kept before the click, because released waits for it to return after the
		// found text.
		String findLabel = find.getText().toString();
		final String found = settings.getString(R.string.remote_control_found);
		find.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return found.equals(find.getText().toString());
			}
		});
		released(find, findLabel);
		final Button powerOff = (Button) settings.findViewById(R.id.power_off_watch_btn);
		final String poweredOff = settings.getString(R.string.remote_control_powered_off);
		powerOff.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return poweredOff.equals(powerOff.getText().toString());
			}
		});
		released(powerOff, settings.getString(R.string.remote_control_poweroff_watch));

		// the watch is off: locating it is answered at once that it is offline
		settings.finish();
		tracker.findViewById(R.id.quick_btn).performClick();
		// The offline toast carries the active buddy's nickname.
		toast(tracker.getString(R.string.offline_prompt, TorneNexTool.getActiveBuddy().getNickName()));
		released((Button) tracker.findViewById(R.id.map_locate_btn), tracker.getString(R.string.position_label));
	}

	private static void assertOpens(Activity tracker, Class<? extends Activity> screen) {
		// 100 ms of main-looper time lets a delayed screen start happen; a missing intent compares
		// as a null class name and fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent = shadowOf(tracker).getNextStartedActivity();
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	@Test
	public void theLeftMenuAndTheMorePopupOpenTheScreensTheyName() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		// Each entry pairs a view id with the screen its click must start; assertOpens takes each
		// intent off the queue, so entries don't see each other's starts.
		Object[][] leftMenu = {
				{R.id.qqinfo_avatar_imagebutton, BuddyInfoActivity.class},
				{R.id.buddy_setting_rl_sport, SportsActivity.class},
				{R.id.buddy_setting_rl_safe, FenceActivity.class},
				{R.id.buddy_setting_rl_setting, FunctionSettingActivity.class},
				{R.id.contact_rl_setting, NewContactActivity.class},
				{R.id.friendship_rl, FriendshipActivity.class},
				{R.id.push_notification_ll, NotificationActivity.class}};
		for (Object[] entry : leftMenu) {
			tracker.findViewById((Integer) entry[0]).performClick();
			assertOpens(tracker, (Class<? extends Activity>) entry[1]);
		}
		// This entry opens no screen: it switches the map to track mode, which shows the waypoint
		// bar, and back leaves that mode.
		tracker.findViewById(R.id.buddy_setting_rl_lasted_position).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.waypoint_bottom_ll).getVisibility());
		tracker.findViewById(R.id.waypoint_btn_back).performClick();

		Object[][] more = {
				{R.id.btn_function_setting, FunctionSettingActivity.class},
				{R.id.btn_sports, SportsActivity.class},
				{R.id.btn_fence, FenceActivity.class},
				{R.id.btn_subscriber, NewContactActivity.class},
				{R.id.btn_discover, WebActivity.class},
				{R.id.btn_friendship, FriendshipActivity.class},
				{R.id.btn_notification, NotificationActivity.class},
				{R.id.btn_call_records, CallRecordsActivity.class},
				{R.id.btn_phone_query, CallsInquiryActivity.class}};
		for (Object[] entry : more) {
			// More is clicked for every entry, so the popup searched is the one just opened.
			tracker.findViewById(R.id.map_more_btn).performClick();
			popup((Integer) entry[0]).performClick();
			assertOpens(tracker, (Class<? extends Activity>) entry[1]);
		}
	}
}
