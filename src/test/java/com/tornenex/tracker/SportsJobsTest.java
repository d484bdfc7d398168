/*
 * Robolectric screen tests of the sports data, run against the stub server's motion reports for
 * the shared watch. `seedMotions` reports one day each for today and the four days before, with
 * values growing by day. `openSports` reaches the day list through the map's more menu.
 * `waitForRows` and `row` read the list without its footer, and `pull` drives a load-more. The
 * tests check the newest-first order, the loading of further pages, the storing of past days in
 * `DataBaseAdapter`, and the weekly sums on the monitor and steps screens.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.mx.pushtorefresh.ptr.PtrFrameLayout;
import com.tornenex.tracker.fragment.MotionFragment;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.pullrefreshview.GetMoreListView;
import com.tornenex.tracker.stubserver.TrackerState;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The watch's sports data: the day list (SportsActivity / MotionListFragment), MotionFragment, the today/week screens. */
public class SportsJobsTest extends ScreenTestBase {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@BeforeClass
	public static void seedMotions() throws Exception {
		long now = System.currentTimeMillis();
		for (int d = 4; d >= 0; d--) {
			// Days ago d gets steps 1000×(d+1) and calories 40×(d+1). For example, today has 1000
			// steps and 40 kcal; four days ago has 5000 steps and 200 kcal.
			server.state().reportMotion(IMEI, now - d * DAY, 1000 * (d + 1), 700 * (d + 1), 40 * (d + 1));
		}
	}

	static String day(int daysAgo) {
		// Same yyyy-MM-dd form as the rows and the database keys; `Locale.US` keeps the digits
		// ASCII.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() - daysAgo * DAY);
	}

	static Activity openSports() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		tracker.findViewById(R.id.map_more_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sports).performClick();
		Activity sports = next(tracker);
		// Waits past the screen's first refresh so the request has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));	// the first refresh starts after 100 ms
		return sports;
	}

	static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The footer view counts in the adapter, so it is subtracted to count data rows
				// only.
				return list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
			}
		});
	}

	@Test
	public void theDayListLoadsNewestFirstAndLoadsMoreStoringPastDays() throws Exception {
		Activity sports = openSports();
		assertScreen(SportsActivity.class, sports);
		ListView list = find(sports.getWindow().getDecorView(), ListView.class);

		// The first page holds today and the two days before; a past day such as day 1 is already
		// stored.
		waitForRows(list, 3);
		assertEquals(day(0), ((TextView) row(list, 0).findViewById(R.id.motion_date)).getText().toString());
		assertEquals("1000", ((TextView) row(list, 0).findViewById(R.id.motion_step_count)).getText().toString());
		assertEquals(day(2), ((TextView) row(list, 2).findViewById(R.id.motion_date)).getText().toString());
		assertNotNull(DataBaseAdapter.GetDBAdapter(sports).GetMotionsJSON(IMEI, day(1)));

		// a pull at the list's end loads once, though its fling goes on to the end of what was loaded
		pull(list);
		waitForRows(list, 5);
		assertEquals(day(4), ((TextView) row(list, 4).findViewById(R.id.motion_date)).getText().toString());
		// Four days ago: 40×5 = 200 kcal.
		assertEquals("200", ((TextView) row(list, 4).findViewById(R.id.motion_calorie_count)).getText().toString());
		final TextView footer = (TextView) list.findViewById(R.id.get_more_text);
		final String hint = sports.getString(R.string.get_more_hint);
		waitFor(() -> hint.equals(footer.getText().toString()));	// the load is complete
		// Scrolling on after the load must not start another one; the footer keeps the hint text.
		list.scrollListBy(2 * list.getHeight());
		assertEquals(hint, footer.getText().toString());
		// the next pull loads again
		pull(list);
		// Only a fresh pull shows the loading text again.
		assertEquals(sports.getString(R.string.get_more_loading), footer.getText().toString());
	}

	/** The finger pulls the list up and lets it fling on. */
	private static void pull(ListView list) {
		// Press at y=300 and move to y=100, an upward drag, then report a fling so the list's end
		// check runs.
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		((GetMoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}

	static android.view.View row(ListView list, int position) {
		// Binds a fresh row view each time, so the row need not be on screen.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void motionFragmentShowsEveryDayOfTheSlimListAndStoresPastDays() throws Exception {
		logIn(PHONE, PASSWORD);
		// nothing in the program hosts MotionFragment: its own start, in a plain fragment host
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MotionFragment()).commitNow();
		ListView list = find(host.getWindow().getDecorView(), ListView.class);

		waitForRows(list, 5);
		assertEquals(day(0), ((TextView) row(list, 0).findViewById(R.id.motion_date)).getText().toString());
		// Oldest row, four days ago: 5000 steps.
		assertEquals(host.getString(R.string.step_format, 5000),
				((TextView) row(list, 4).findViewById(R.id.motion_step_tv)).getText().toString());
		assertNotNull(DataBaseAdapter.GetDBAdapter(host).GetMotionsJSON(IMEI, day(4)));
		// Past days are stored but today is not, since today's data can still change.
		assertNull(DataBaseAdapter.GetDBAdapter(host).GetMotionsJSON(IMEI, day(0)));
	}

	@Test
	public void theWeekScreensSumTheStoredDaysOfTheActiveWatch() throws Exception {
		Activity sports = openSports();
		waitForRows(find(sports.getWindow().getDecorView(), ListView.class), 3);	// days 1 and 2 stored

		// nothing in the program starts SportMonitorActivity: its own start
		Activity monitor = Robolectric.buildActivity(SportMonitorActivity.class).setup().get();
		monitor.findViewById(R.id.sport_btn_week).performClick();
		// Days 1 and 2 stored: 80 + 120 = 200 kcal, so 100 a day.
		assertEquals("200", ((TextView) monitor.findViewById(R.id.sport_data_rata)).getText().toString());
		assertEquals(monitor.getString(R.string.exercise_nice),	// 100 kcal a day
				((TextView) monitor.findViewById(R.id.sport_data_rate_text_2)).getText().toString());

		monitor.findViewById(R.id.sport_btn_move).performClick();
		Activity steps = next(monitor);
		assertScreen(RecordStepsActivity.class, steps);
		steps.findViewById(R.id.record_btn_week).performClick();
		// Steps of days 1 and 2 summed and divided over the 7 days of the week: 5000 / 7 = 714.
		assertEquals(String.valueOf((2000 + 3000) / 7), ((TextView) steps.findViewById(R.id.sport_data_1)).getText().toString());
	}

	@Test
	public void theFastestSpeedShowsTheFractionOfAKilometrePerHour() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		DataBaseAdapter db = DataBaseAdapter.GetDBAdapter(tracker);
		// Stored straight into the database under "mwp" plus the date, with the watch IMEI as SN.
		db.AddMotions(new JSONObject().put("mwp" + day(0), new JSONObject().put("SN", IMEI).put("S", 3000).put("F", 1800)));
		db.AddMotions(new JSONObject().put("mwp" + day(1), new JSONObject().put("SN", IMEI).put("S", 2000).put("F", 3240)));

		// nothing in the program starts SportMonitorActivity: its own start
		Activity monitor = Robolectric.buildActivity(SportMonitorActivity.class).setup().get();
		monitor.findViewById(R.id.sport_btn_move).performClick();
		Activity steps = next(monitor);
		TextView fastest = (TextView) steps.findViewById(R.id.sport_data_4);
		// The expected values equal F / 3600: today's 1800 gives 0.5, and the week view shows 0.9
		// from day 1's 3240.
		assertEquals("0.5", fastest.getText().toString());
		steps.findViewById(R.id.record_btn_week).performClick();
		assertEquals("0.9", fastest.getText().toString());
	}

	@Test
	public void aWatchWithNoSportsDayEndsTheRefreshWithAnEmptyList() throws Exception {
		// A separate account whose watch has a position but no sports days, so the shared seeded
		// watch is untouched.
		server.state().addAccount("13800000061", "secret2");
		server.state().addWatch("867426020000061", "123456", "13900000061");
		server.state().bindWatch("13800000061", "867426020000061", 1);
		server.state().reportPosition("867426020000061",
				new TrackerState.Position(System.currentTimeMillis() - 60000, 22.54, 114.05));
		Activity tracker = logIn("13800000061", "secret2");
		tracker.findViewById(R.id.map_more_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sports).performClick();
		Activity sports = next(tracker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final PtrFrameLayout frame = find(sports.getWindow().getDecorView(), PtrFrameLayout.class);
		final View header = frame.getChildAt(0);

		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The refresh header hidden marks the end of the refresh.
				return header.getVisibility() == View.GONE;
			}
		});
		ListView list = find(sports.getWindow().getDecorView(), ListView.class);
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
		// An empty result ends quietly, without an error toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
