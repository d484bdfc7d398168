/*
 * Reports two motion samples for yesterday to the server, then reads them back in two forms. The
 * first form is the day summaries, the second is one day's detailed records. Each reply is decoded
 * with the same model class its screen uses. The reported values are running totals, so the
 * summary shows the later totals and the detail list splits steps per sample. The detail request
 * needs the day index taken from the day list first.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.model.MotionData;
import com.tornenex.tracker.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Motions: the day summaries (exmotionslim) and one day's records (exmotion day list and day). */
public class MotionRequestsTest extends ServerTestBase {
	private static final String MD5 = Util.MD5(PASSWORD);
	/**
	 * Set before each test so the assertions can compare against the date the server reports.
	 */
	private String yesterday;

	@Before
	public void reportMotions() throws Exception {
		Calendar time = Calendar.getInstance();
		// Yesterday at 10:00, so the second sample two hours later falls on the same day.
		time.add(Calendar.DAY_OF_MONTH, -1);
		time.set(Calendar.HOUR_OF_DAY, 10);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		// Locale.US fixes the digits and format regardless of the default locale.
		yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time.getTime());
		// Steps, distance and calories at 10:00. The 12:00 report carries larger running totals.
		server.state().reportMotion(IMEI, time.getTimeInMillis(), 1000, 600, 40);
		time.add(Calendar.HOUR_OF_DAY, 2);
		server.state().reportMotion(IMEI, time.getTimeInMillis(), 3500, 2100, 130);
	}

	@Test
	public void daySummariesAreReadAsMotionData() throws Exception {
		new GetSportDataAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		Message slim = reply();
		assertEquals(10, slim.what);
		// As MotionFragment reads it.
		MotionData day = new MotionData(new JSONObject((String) slim.obj).getJSONArray("md").getJSONObject(0));
		assertEquals(yesterday, day.getDate());
		// The summary shows the later totals (3500, 2100, 130), not their sum.
		assertEquals(3500, day.getStep());
		assertEquals(2100, day.getDistance());
		assertEquals(130, day.getCalories());
	}

	@Test
	public void oneDaysRecordsAreReadAsAMotionsGroup() throws Exception {
		new SendSportDataTimeListAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, 1, handler, context).start();
		Message list = reply();
		assertEquals(9, list.what);
		JSONObject listed = new JSONArray((String) list.obj).getJSONObject(0);
		assertEquals(yesterday, listed.getString("T"));

		new SendSportDataAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, listed.getInt("I"), handler, context).start();
		Message records = reply();
		assertEquals(10, records.what);
		// As MotionListFragment reads it.
		MotionsData.MotionsGroup group = new MotionsData.MotionsGroup(new JSONObject((String) records.obj));
		assertEquals(yesterday, group.getDate());
		assertEquals(3500, group.getStepsList().getTotalStepsValue());
		assertEquals(130, group.getActivitiesList().getTotalCalories());
		List<MotionsData.Motion> steps = group.getStepsList().getStepsArray();
		assertEquals(2, steps.size());
		assertEquals("12:00:00", steps.get(1).getTime());
		// Per-sample steps are differences, so the 12:00 sample has 3500 − 1000 = 2500 while the
		// day total stays 3500.
		assertEquals(2500, (int) steps.get(1).getSleepCount());
	}
}
