/*
 * Requests the last position, the list of days with a track and one day's track from the stub
 * server, each as an async sender. Every sender posts a message to the shared handler, which
 * `reply` takes. Its `what` tells the outcome: 2 for a position, 1 for an error, 3 for the day
 * list and 4 for a track. Results are checked on the buddy objects and in `DataBaseAdapter`,
 * including that a track for a non-active watch is stored on that watch only.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.stubserver.TrackerState.Position;
import com.tornenex.tracker.utils.Util;

import org.json.JSONArray;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The last position (lastpos.php) and a day's track (waypoints.php day list and day). */
public class PositionRequestsTest extends ServerTestBase {
	/**
	 * The requests carry the password as its MD5, computed once.
	 */
	private static final String MD5 = Util.MD5(PASSWORD);

	@Test
	public void lastPositionIsSetOnTheBuddy() throws Exception {
		long now = System.currentTimeMillis();
		Position fix = new Position(now, 31.2304, 121.4737);
		// Expected back as a Wi-Fi located point with 80 percent battery.
		fix.method = 3;
		fix.voltage = 80;
		server.state().reportPosition(IMEI, fix);

		new SendLastWayPositionAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		assertEquals(2, reply().what);
		LocationPoint last = buddy.lastLocationPoint;
		assertEquals(31.2304, last.GetWGSLat(), 1e-9);
		assertEquals(121.4737, last.GetWGSLng(), 1e-9);
		assertTrue(last.IsWiFiLocated);
		assertEquals(80, last.GetVoltPersents());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)), last.date);
	}

	@Test
	public void noPositionYetGivesTheNoDataError() throws Exception {
		new SendLastWayPositionAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		Message none = reply();
		assertEquals(1, none.what);
		// With no position, the error text is sent as the message object and the buddy keeps no
		// point.
		assertEquals(context.getString(R.string.error246), none.obj);
		assertNull(buddy.lastLocationPoint);
	}

	@Test
	public void pastDayTrackIsListedFetchedAndKept() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// At 10:00, three points 10 minutes apart stay inside yesterday.
		day.set(Calendar.HOUR_OF_DAY, 10);
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
		for (int i = 0; i < 3; i++) {
			server.state().reportPosition(IMEI, new Position(day.getTimeInMillis(), 31.23 + i * 0.01, 121.47));
			day.add(Calendar.MINUTE, 10);
		}

		new SendWaypointsTimelistAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		Message list = reply();
		assertEquals(3, list.what);
		JSONArray days = new JSONArray((String) list.obj);
		// The first listed day has the date under T and its id under I, which the track request
		// then uses.
		assertEquals(date, days.getJSONObject(0).getString("T"));

		new SendWaypointsAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, days.getJSONObject(0).getInt("I"), handler,
				context).start();
		Message track = reply();
		assertEquals(4, track.what);
		// A fetched track returns its date and is kept both in memory and in the database.
		assertEquals(date, track.obj);
		assertFalse(buddy.fetchWaypoints(date).isEmpty());
		assertNotNull(DataBaseAdapter.GetDBAdapter(context).GetWaypointsJSON(IMEI, date));
	}

	@Test
	public void aTrackOfAnotherWatchIsKeptOnThatWatchAndNotOnTheActiveOne() throws Exception {
		String otherImei = "867426020000022";
		server.state().addWatch(otherImei, "123456", "13900000022");
		server.state().bindWatch(PHONE, otherImei, 2);
		// Logs in again so the account includes the second watch; the first watch stays active.
		user = login(PHONE, PASSWORD, TOKEN);
		assertEquals(IMEI, user.getActiveBuddy().getImei());
		server.state().reportPosition(otherImei, new Position(System.currentTimeMillis(), 31.23, 121.47));
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

		// The request names the other watch by its IMEI and index 2.
		new SendWaypointsAynsc(PHONE, MD5, otherImei, 2, BuddyRole.FATHER, -1, handler, context).start();
		reply();
		assertFalse(user.getBuddyWithID(otherImei).fetchWaypoints(today).isEmpty());
		// The active watch gets no track for today at all.
		assertNull(user.getActiveBuddy().fetchWaypoints(today));
	}
}
