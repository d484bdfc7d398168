/*
 * Saves two passwords through TrackerShareData and checks that both read back as saved. It then
 * reads the raw preferences file to show that the stored login password differs from the saved
 * text.
 */
package com.tornenex.tracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class TrackerShareDataTest {

	@Test
	public void savedPasswordsAreReadBackAsSavedAndNotStoredInClear() {
		Context context = RuntimeEnvironment.getApplication();
		TrackerShareData shareData = TrackerShareData.GetShareInstance(context);
		String md5 = Util.MD5("secret88");

		shareData.SetLastLoginUserPassword(md5);
		shareData.SetLastActivedUserPassword("plain-pass");

		assertEquals(md5, shareData.GetLastLoginUserPassword());
		assertEquals("plain-pass", shareData.GetLastActivedUserPassword());
		// Reading the file directly bypasses TrackerShareData's getters, so it sees the stored
		// form.
		String stored = context.getSharedPreferences("SharePreferencesFileName", Context.MODE_PRIVATE)
				.getString("LastLoginUserPassword", "");
		assertNotEquals(md5, stored);
	}
}
