/*
 * Drives QQConnectList's active account the way a login does. CreateNewUser makes an account
 * active, and AddLoginBuddies turns the reply's devs into buddies indexed by IN. The tests check
 * what the active user and TorneNexTool then report, and that the chosen watch survives
 * ClearActivedUser and is restored at the next login of the same account. They also check that
 * unbinding the active watch falls back to the first one left, and how binding picks a slot. Each
 * test clears the singleton before and after, and closes the database.
 */
package com.tornenex.tracker.datastorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.tool.TorneNexTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QQConnectListTest {
	/**
	 * 32 hex characters, the form of the MD5 that CreateNewUser receives.
	 */
	private static final String PASSWORD = "0123456789abcdef0123456789abcdef";
	// Watch nicknames come as Base64 of UTF-16LE text: "Tom" and "Amy".
	private static final String LOGIN_REPLY = "{\"list\":[{\"devs\":["
			+ "{\"IN\":1,\"S\":\"867426020000011\",\"R\":1,\"A\":1,\"N\":\"VABvAG0A\",\"PN\":\"13900000001\"},"
			+ "{\"IN\":2,\"S\":\"867426020000022\",\"R\":2,\"A\":0,\"N\":\"QQBtAHkA\",\"PN\":\"13900000002\"}]}]}";

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The singleton outlives a test, so a user left active by another test is cleared first.
		QQConnectList.getInstance().ClearActivedUser();
	}

	@After
	public void tearDown() {
		QQConnectList.getInstance().ClearActivedUser();
		DataBaseAdapter.GetDBAdapter(context).CloseTrackerDataBase();
	}

	/** As LoginDefaultActivity does on a successful login: the reply's list[0] fills the new user. */
	private QQConnect login(String userID) throws Exception {
		// CreateNewUser both stores the account and makes it the activedUser read on the next
		// line.
		QQConnectList.getInstance().CreateNewUser(context, userID, PASSWORD);
		QQConnect user = QQConnectList.getInstance().activedUser;
		user.AddLoginBuddies(new JSONObject(LOGIN_REPLY).getJSONArray("list").getJSONObject(0));
		return user;
	}

	@Test
	public void loginReplyBecomesTheActiveAccountWithItsWatches() throws Exception {
		QQConnect user = login("13800000001");

		assertEquals("13800000001", QQConnectList.getInstance().activeUserID);
		assertSame(user, TorneNexTool.fetchActiveQQ());
		assertTrue(user.hasValidBuddy());
		assertEquals(2, user.getAllValidBuddies().size());
		// Each devs entry maps to a buddy: IN is its index, S the IMEI, R the role (2 gives
		// MOTHER), A the admin flag, N the nickname and PN the phone number.
		Buddy second = user.getBuddyWithIndex(2);
		assertEquals("867426020000022", second.getImei());
		assertEquals(BuddyRole.MOTHER, second.getRole());
		assertEquals("Amy", second.getNickName());
		assertEquals("13900000002", second.getPhoneNumber());
		assertFalse(second.isAdmin());
		// Without a stored choice, the buddy at index 1 is active after login.
		Buddy active = TorneNexTool.getActiveBuddy();
		assertEquals(1, active.getIndex());
		assertTrue(active.isAdmin());
		assertEquals("Tom", QQConnectList.getInstance().GetActivedBuddyNickname());
	}

	@Test
	public void theLastChosenWatchIsActiveAgainAtTheNextLogin() throws Exception {
		// The choice of watch 2 is kept per account, so it outlasts ClearActivedUser below.
		login("13800000002").setActiveBuddyIndex(2);
		QQConnectList.getInstance().ClearActivedUser();
		// After clearing, TorneNexTool finds no active account.
		assertNull(TorneNexTool.fetchActiveQQ());

		QQConnect again = login("13800000002");
		assertEquals("867426020000022", again.getActiveBuddy().getImei());

		// Unbinding the active watch hands over to the first one left.
		again.UnsubscribedBuddy(new JSONObject("{\"IN\":2}"));
		// The active watch at index 2 is removed, so index 1 becomes active and the removed IMEI
		// is gone from every lookup.
		assertEquals(1, again.getActiveBuddyIndex());
		assertNull(again.getBuddyWithID("867426020000022"));
		assertFalse(again.ifImeiExist("867426020000022"));
	}

	@Test
	public void bindingUsesTheWatchsOwnSlotOrTheLowestFreeOneAndActivatesIt() throws Exception {
		QQConnect user = login("13800000003");

		// A watch already bound keeps its own index, 2; an unknown IMEI gets the lowest free one,
		// 3.
		assertEquals(2, user.getFirstValidBuddyIndex("867426020000022"));
		assertEquals(3, user.getFirstValidBuddyIndex("867426020000033"));

		// A newly bound watch becomes active at once, and index 4 is then the lowest free.
		user.AddSubscribeBuddy(new JSONObject("{\"IN\":3,\"S\":\"867426020000033\",\"R\":3,\"A\":1}"));
		assertEquals(3, user.getActiveBuddyIndex());
		assertEquals(4, user.getFirstValidBuddyIndex("867426020000044"));
	}
}
