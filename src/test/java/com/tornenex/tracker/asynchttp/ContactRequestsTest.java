/*
 * Writes a phone-book number, a short number, and an avatar and nickname into slot 7 of the
 * watch's contacts. It then fetches the contacts again and checks that every change was decoded
 * into the buddy. Each write answers with its own success code before the read-back.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;

/** The watch's phone book: numbers, short numbers, avatars and nicknames, read back with getdevphb. */
public class ContactRequestsTest extends ServerTestBase {
	/**
	 * The requests send the MD5 of the password, never the plain text.
	 */
	private static final String MD5 = Util.MD5(PASSWORD);

	@Test
	public void phonebookChangesComeBackInTheContacts() throws Exception {
		// All three writes target slot 7, and each must succeed before the next is sent.
		new SendChangeContactAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, buddy.createNumberStr(true, 7, "13700000007"),
				handler, context, buddy).start();
		assertEquals(6, reply().what);
		new SendChangeCornetAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, 7, "666", context, buddy).start();
		assertEquals(11, reply().what);
		new SendChangeAvatarAndNicknameAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, buddy.createAvatarStr(true, 7, "3"),
				buddy.createNickNameStr(true, 7, "Bo"), handler, context, buddy).start();
		assertEquals(2, reply().what);

		new GetContactAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		assertEquals(3, reply().what);
		// Contact items are zero-based, so slot 7 is index 6. Index 0 holds the account's own
		// number as admin.
		MyContactItem father = buddy.getContactItems().get(0);
		assertEquals(PHONE, father.getNumber());
		assertTrue(father.isAdmin());
		MyContactItem brother = buddy.getContactItems().get(6);
		assertEquals("13700000007", brother.getNumber());
		assertEquals("666", brother.getCornetNum());
		assertEquals(3, brother.getAvatarIndex());
		assertEquals("Bo", brother.getNickName());
	}
}
