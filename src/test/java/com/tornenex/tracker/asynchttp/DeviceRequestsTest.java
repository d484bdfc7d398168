/*
 * Changes child data, the nickname, the report interval and the class-disable period on the
 * server. It then fetches device info and the device configuration again and checks that the buddy
 * holds the new values. The writes are checked first by their reply, then by what the later fetch
 * decodes into the buddy.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;

/** Device information (getdevinfo) and settings (setting.php, getdevconf). */
public class DeviceRequestsTest extends ServerTestBase {
	private static final String MD5 = Util.MD5(PASSWORD);

	@Test
	public void childDataAndNicknameComeBackAsDeviceInfo() throws Exception {
		// The arguments are height 120, weight 25 and sex 2, as read back below, plus 50, which is
		// not read back. Success comes as a string resource id in obj rather than in what.
		new SendSetChildDataAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, 120, 25, 2, 50, handler, context, null)
				.start();
		assertEquals(R.string.change_babby_params_succ, reply().obj);
		// The nickname travels Base64-encoded and comes back decoded through getNickName.
		new SendModifyNicknameAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, TorneNexTool.getBase64("Tom"), handler,
				context).start();
		assertEquals(3, reply().what);

		// The host BabyInfoActivity names for getdevinfo.php.
		new SendFetchDeviceAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context,
				"https://api.tracker.example/php/appif/getdevinfo.php").start();
		assertEquals(9, reply().what);
		assertEquals("Tom", buddy.getNickName());
		assertEquals(2, buddy.getSex());
		assertEquals(120, buddy.getHeight());
		assertEquals(25, buddy.getWeight());
	}

	@Test
	public void settingsComeBackAsDeviceConfiguration() throws Exception {
		// Both setting writes answer 2. Their values are only proven when the configuration is
		// fetched again.
		new SendModifyReportIntervalAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, 60, handler, context).start();
		assertEquals(2, reply().what);
		String classTime = "3e 08:00-11:30 14:00-16:30";
		new SendClassDisableAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, classTime, 1, handler, context).start();
		assertEquals(2, reply().what);

		// The configuration reply refreshes the buddy, so the interval and the class period must
		// match what was sent, with the period string unchanged.
		new GetDeviceSettingAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		assertEquals(15, reply().what);
		assertEquals(60, buddy.getReportInterval());
		assertEquals(classTime, buddy.getClassDisableTime());
	}
}
