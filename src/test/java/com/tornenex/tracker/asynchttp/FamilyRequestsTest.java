/*
 * Covers binding a watch and managing its family on the server. The subscribe tests bind a second
 * watch with a right or wrong device password. The family tests add a member, check what that
 * member sees after logging in, delete them again, and hand over admin rights. The last test
 * unbinds the account's only watch. Logging in as another account switches the session, so the
 * owner logs back in before acting as owner again.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;

/** Binding a watch (adminsubscribe/unsubscribe) and its family (add, delete, admin change, list). */
public class FamilyRequestsTest extends ServerTestBase {
	/**
	 * A second watch, distinct from the base watch in slot 1.
	 */
	private static final String IMEI2 = "867426020000022";
	private static final String MEMBER = "13800000002";

	/**
	 * Registers the second watch on the server, then binds it in the first free slot with role 2.
	 * The device password is sent as an MD5 hash, and only a match with 654321 is accepted.
	 */
	private void subscribe(String devicePassword) {
		server.state().addWatch(IMEI2, "654321", "13900000022");
		new SendSubscribeInfoAynsc(PHONE, Util.MD5(PASSWORD), IMEI2, user.getFirstValidBuddyIndex(IMEI2), 2,
				Util.MD5(devicePassword), TorneNexTool.getBase64("Amy"), "", handler, context, "", "13900000022")
				.start();
	}

	@Test
	public void subscribeAddsTheWatchAndMakesItActive() throws Exception {
		subscribe("654321");
		assertEquals(2, reply().what);
		Buddy amy = user.getActiveBuddy();
		assertEquals(IMEI2, amy.getImei());
		// Slot 1 holds the base watch, so the new one lands in slot 2 and becomes the active
		// buddy.
		assertEquals(2, amy.getIndex());
		assertEquals(2, amy.getRoleIndex());
		assertEquals("Amy", amy.getNickName());
		assertTrue(amy.isAdmin());
	}

	@Test
	public void subscribeWithAWrongDevicePasswordIsRefused() throws Exception {
		subscribe("000000");
		Message refused = reply();
		assertEquals(10, refused.what);
		// A refusal comes back as what 10 with the server code as an Integer in obj, and no buddy
		// is added locally.
		assertEquals(249, refused.obj);
		assertFalse(user.ifImeiExist(IMEI2));
	}

	@Test
	public void familyMemberSeesTheWatchUntilDeleted() throws Exception {
		server.state().addAccount(MEMBER, "member1");
		new SendAddFamilyAynsc(PHONE, Util.MD5(PASSWORD), IMEI, "000000", BuddyRole.FATHER, 1, MEMBER, 2,
				handler, context).start();
		assertEquals(3, reply().what);
		// Logging in as the member shows the watch with the role given when adding (2) and without
		// admin rights.
		Buddy seen = login(MEMBER, "member1", TOKEN).getBuddyWithID(IMEI);
		assertEquals(2, seen.getRoleIndex());
		assertFalse(seen.isAdmin());

		// Logging back in as the owner restores the session the deletion runs under.
		login(PHONE, PASSWORD, TOKEN);
		new SendDelFamilyAynsc(PHONE, Util.MD5(PASSWORD), IMEI, "000000", BuddyRole.FATHER, 1, MEMBER,
				BuddyRole.MOTHER, handler, context, "").start();
		assertEquals(5, reply().what);
		// After deletion, the member's fresh login no longer lists the watch.
		assertNull(login(MEMBER, "member1", TOKEN).getBuddyWithID(IMEI));
	}

	@Test
	public void adminChangeShowsInTheFamilyList() throws Exception {
		server.state().addAccount(MEMBER, "member1");
		new SendAddFamilyAynsc(PHONE, Util.MD5(PASSWORD), IMEI, "000000", BuddyRole.FATHER, 1, MEMBER, 2,
				handler, context).start();
		// The add's reply is consumed so the next reply read belongs to the admin change.
		reply();
		new SendAdminChangeAynsc(PHONE, Util.MD5(PASSWORD), IMEI, "000000", BuddyRole.FATHER, 1, BuddyRole.MOTHER,
				handler, context, "").start();
		assertEquals(7, reply().what);

		// Fetching the family list refreshes the buddy, which is how the lost admin flag reaches
		// it.
		new SendGetSubListAynsc(PHONE, Util.MD5(PASSWORD), IMEI, 1, 1, TOKEN, handler, context).start();
		assertEquals(3, reply().what);
		assertFalse(buddy.isAdmin());
	}

	@Test
	public void unsubscribeDropsTheWatch() throws Exception {
		new SendUnsubscribeInfoAynsc(PHONE, Util.MD5(PASSWORD), IMEI, 1, BuddyRole.FATHER, "", handler, context, "")
				.start();
		// With the only watch unbound, the user has no valid buddy left.
		assertEquals(4, reply().what);
		assertFalse(user.hasValidBuddy());
	}
}
