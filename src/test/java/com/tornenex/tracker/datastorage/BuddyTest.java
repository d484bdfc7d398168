/*
 * Checks how Buddy reads the server's per-slot phone book and fence list and writes them back. The
 * phone-book fields are comma lists indexed by slot and become 16 MyContactItems, which
 * createNumberStr and createNickNameStr rebuild with one slot replaced. Fences are edited through
 * FenceList's copy: changes reach the stored list only on saveModifyFence, and a fresh fence takes
 * the first unused index.
 */
package com.tornenex.tracker.datastorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tornenex.tracker.model.MyContactItem;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuddyTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void phoneBookIsReadBySlotAndRewrittenWithOneSlotChanged() throws Exception {
		// Slot 2 is the user's role and the admin; slot 7 has the nickname "Tom" (UTF-16LE Base64).
		Buddy buddy = new Buddy(context, 1, "867426020000011", 2);
		// PB, SN, PBA and PBN are each comma lists in slot order, so their n-th entries together
		// describe slot n; an empty entry leaves that slot without that value.
		buddy.decomposeJson(context, new JSONObject("{\"IN\":1,\"AD\":2,"
				+ "\"PB\":\"13900000001,13900000002,,,,,13900000007\",\"SN\":\",662\",\"PBA\":\"1,2,,,,,5\","
				+ "\"PBN\":\",,,,,,VABvAG0A\"}"));

		ArrayList<MyContactItem> items = buddy.getContactItems();
		// The list always has 16 slots, even though the reply names only seven.
		assertEquals(16, items.size());
		assertTrue(buddy.isAdmin());
		// Slot 2 is items.get(1), since the list is zero-based; its nickname comes from the role
		// the buddy was built with, because PBN is empty there.
		MyContactItem mother = items.get(1);
		assertEquals("13900000002", mother.getNumber());
		assertEquals("662", mother.getCornetNum());
		assertTrue(mother.isAdmin());
		assertEquals("Mother", mother.getNickName());
		assertEquals("Tom", items.get(6).getNickName());
		assertEquals(5, items.get(6).getAvatarIndex());

		// Nicknames go out as the app sends them (UTF-16BE Base64).
		String numbers = buddy.createNumberStr(true, 3, "13900000003");
		// Slot arguments count from 1, so 3 fills the third slot. createNumberStr ends each of the
		// 16 slots with a comma, while getContactStr only separates them, so its string is one
		// comma shorter.
		assertEquals("13900000001,13900000002,13900000003,,,,13900000007,,,,,,,,,,", numbers);
		// Slot 8 gets the new name while slot 7 keeps Tom, now in the outgoing byte order.
		assertEquals(",,,,,,AFQAbwBt,AEEAbQB5,,,,,,,,,", buddy.createNickNameStr(true, 8, "Amy"));
		assertEquals("13900000001,13900000002,,,,,13900000007,,,,,,,,,", buddy.getContactStr());
	}

	@Test
	public void fenceEditsGoThroughACopyAndNewFencesTakeTheFirstFreeIndex() throws Exception {
		Buddy buddy = new Buddy(context, 1, "867426020000011", 1);
		// LA and LN are millionths of a degree: 22543096 reads as 22.543096.
		buddy.decomposeFenceJson(context, new JSONObject("{\"IN\":1,\"F\":["
				+ "{\"I\":1,\"NA\":2,\"LA\":22543096,\"LN\":114057865,\"RA\":300,\"IO\":1,\"T\":\"3e 08:00-17:30\"}]}"));
		FenceList fences = buddy.getFencesList();

		Fence stored = fences.getAllValidFences().get(0);
		assertEquals("School", stored.getName());
		assertEquals(22.543096, stored.getCenterLatitude(), 1e-9);
		assertEquals(0x3e, stored.getWeekHexValue());
		// Times become half-hour indexes: 08:00 is 8 × 2 = 16, and 17:30 is 17 × 2 + 1 = 35.
		assertEquals(16, stored.getTimeFromIndex());
		assertEquals(35, stored.getTimeToIndex());
		assertEquals("3e 08:00-17:30", stored.getPeriod());

		fences.copyFenceToModifyParameterWithIndex(1);
		Fence edited = fences.getWillModifiedFence();
		edited.setRadius(500);
		// The edit works on a copy, so the stored fence keeps radius 300 until it is saved.
		assertEquals(300, fences.getAllValidFences().get(0).getRadius());
		fences.saveModifyFence(edited);
		assertEquals(500, fences.getAllValidFences().get(0).getRadius());

		Fence added = fences.getWillModifiedFence();
		// After the save, the next editable fence is a new one at index 2, the first index no
		// stored fence uses.
		assertEquals(2, added.getIndex());
		fences.clearModifyFence();
		// clearModifyFence drops the unsaved new fence without storing it, and the next call hands
		// out a different object.
		assertEquals(1, fences.getAllValidFences().size());
		assertFalse(fences.getWillModifiedFence() == added);
	}
}
