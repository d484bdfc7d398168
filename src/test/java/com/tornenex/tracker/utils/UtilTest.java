/*
 * Pins down the input rules of Util and a date helper of Utils with fixed examples: one test for
 * login and registration checks, one for whether a date string counts as finished.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** What login and registration let through, and the password hash they send. */
	@Test
	public void loginAndRegistrationInputRules() {
		assertTrue(Util.isValidUserID("13800138000"));
		// This one fails only on its first digit; the next two fail on length (ten digits) and on
		// a letter.
		assertFalse(Util.isValidUserID("23800138000"));
		assertFalse(Util.isValidUserID("1380013800"));
		assertFalse(Util.isValidUserID("1380013800a"));

		assertTrue(Util.isValidPassword("abc123"));
		// Five characters is too short, a space is refused, and seventeen characters is too long.
		assertFalse(Util.isValidPassword("abc12"));
		assertFalse(Util.isValidPassword("abc 123"));
		assertFalse(Util.isValidPassword("12345678901234567"));

		// Forty hex characters in mixed case pass; thirty-nine fail.
		assertTrue(Util.isValidToken("0123456789abcdef0123456789ABCDEF01234567"));
		assertFalse(Util.isValidToken("0123456789abcdef0123456789abcdef0123456"));

		// MD5 returns 32 lower-case hex characters.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Util.MD5("123456"));
	}

	/** Only days before today count as finished (and are stored); today and unreadable days are not. */
	@Test
	public void onlyDaysBeforeTodayAreFinished() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		assertTrue(Utils.dateIsYesterdayAgoFromCurrentDate(day.format(yesterday.getTime())));
		assertFalse(Utils.dateIsYesterdayAgoFromCurrentDate(Utils.getNowDate()));
		// A string that is not a yyyy-MM-dd date counts as not finished rather than raising an
		// error.
		assertFalse(Utils.dateIsYesterdayAgoFromCurrentDate("wp"));
	}
}
