/*
 * Drives the phonebook screen against contacts seeded into the server state by role, covering
 * edits, invitations, deletion, handing over admin, and input limits. openFromMore logs in and
 * goes through the more popup. openContacts also waits until the family list has an adapter, so
 * row and tap can index it. tap clicks an item and returns the screen that click started, and
 * confirm presses the left button of the latest dialog. Each test then reads the server's contact
 * record, whose entries hold the number, short number, avatar index and nickname in that order.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.model.MyContactItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The watch phonebook and its family members, from the map's "more" menu (NewContactActivity). */
public class ContactJobsTest extends ScreenTestBase {
	/**
	 * Seeded into role 2, the first family slot, so it appears as row 1 under the user's own row.
	 */
	private static final String MUM = "13800000062";

	/** Logs in and opens a screen of the map's "more" menu. */
	static Activity openFromMore(int button) throws Exception {
		return openFromMore(PHONE, PASSWORD, button);
	}

	private static Activity openFromMore(String phone, String password, int button) throws Exception {
		Activity tracker = logIn(phone, password);
		tracker.findViewById(R.id.map_more_btn).performClick();
		// getLatestPopupWindow only sees the popup the more click just opened, so the two clicks
		// stay in this order.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		return next(tracker);
	}

	private static Activity openContacts() throws Exception {
		return openContacts(PHONE, PASSWORD);
	}

	/** Logs in and opens the contacts; returns them once the phonebook is listed. */
	private static Activity openContacts(String phone, String password) throws Exception {
		final Activity contacts = openFromMore(phone, password, R.id.btn_subscriber);
		assertScreen(NewContactActivity.class, contacts);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is set once the phonebook arrives; waiting for it keeps row and tap
				// from reaching a null adapter.
				return list(contacts).getAdapter() != null;
			}
		});
		return contacts;
	}

	private static ListView list(Activity contacts) {
		return (ListView) contacts.findViewById(R.id.family_listview);
	}

	private static MyContactItem row(Activity contacts, int position) {
		return (MyContactItem) list(contacts).getAdapter().getItem(position);
	}

	/** Taps the row; returns the screen it opens. */
	private static Activity tap(Activity contacts, int position) throws Exception {
		// No row view is passed, and the position doubles as the item id.
		list(contacts).performItemClick(null, position, position);
		return next(contacts);
	}

	@Test
	public void aFamilyMemberIsEditedAndShownAgain() throws Exception {
		server.state().setContact(IMEI, 2, MUM, "662", "2", "Mum");
		server.state().setContact(IMEI, 7, "02088886666", null, null, null);
		Activity contacts = openContacts();
		// own row on top, family 2..6, a separator, then the other numbers from role 7
		assertEquals(PHONE, row(contacts, 0).getNumber());
		assertEquals(MUM, row(contacts, 1).getNumber());
		assertEquals("Mum", row(contacts, 1).getNickName());
		assertEquals("662", row(contacts, 1).getCornetNum());
		// With the own row at 0, roles 2 to 6 at rows 1 to 5 and the separator at row 6, role 7
		// lands on row 7.
		assertEquals("02088886666", row(contacts, 7).getNumber());

		Activity edit = tap(contacts, 1);
		assertScreen(EditContactPeopleActivity.class, edit);
		((EditText) edit.findViewById(R.id.et_name)).setText("Ma");
		((EditText) edit.findViewById(R.id.et_phone)).setText("6621");
		((EcoGallery) edit.findViewById(R.id.choose_avatar_gallery)).setSelection(4);
		// Gallery position 4 is stored as avatar "5" and read back as index 5, one above the
		// position.
		edit.findViewById(R.id.ensure_btn).performClick();
		// The edit screen closes after the save, and the server record is read only once that has
		// happened.
		waitGone(edit);

		assertArrayEquals(new String[] {MUM, "6621", "5", "Ma"}, server.state().contact(IMEI, 2));
		// Refreshing fetches the phonebook again; the wait ends when row 1 shows the new nickname.
		contacts.findViewById(R.id.btn_refresh).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Ma".equals(row(contacts, 1).getNickName());
			}
		});
		assertEquals("6621", row(contacts, 1).getCornetNum());
		assertEquals(5, row(contacts, 1).getAvatarIndex());

		// an other number's number can be changed (a family member's only through the family calls)
		edit = tap(contacts, 7);
		((EditText) edit.findViewById(R.id.et_cel_lphone)).setText("02088886667");
		// For the number in role 7 the edit screen offers et_cel_lphone, whose change reaches the
		// server's entry 0.
		edit.findViewById(R.id.ensure_btn).performClick();
		waitGone(edit);
		assertEquals("02088886667", server.state().contact(IMEI, 7)[0]);
	}

	/** Confirms the open NoticeDialog. */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
	}

	/** Types a number into the invite screen of the family slot at this row and confirms it. */
	private static Activity invite(Activity contacts, int position, String number) throws Exception {
		// The row must be an empty family slot, so the tap opens the invite screen rather than the
		// edit one.
		Activity invite = tap(contacts, position);
		assertScreen(InviteActivity.class, invite);
		((EditText) invite.findViewById(R.id.invite_vf1_et)).setText(number);
		invite.findViewById(R.id.invite_vf1_btn).performClick();
		// The invite button opens a notice dialog, and the number goes out after it is confirmed.
		confirm();
		return invite;
	}

	@Test
	public void aRegisteredPhoneIsInvitedIntoAnEmptyFamilySlot() throws Exception {
		server.state().addAccount("13800000063", "secret3");
		server.state().setContact(IMEI, 3, null, null, null, null);
		Activity contacts = openContacts();

		// Row 2 is role 3, the emptied slot; the invite screen closes once the server accepts the
		// number.
		waitGone(invite(contacts, 2, "13800000063"));

		assertEquals("13800000063", server.state().contact(IMEI, 3)[0]);
	}

	@Test
	public void inviteErrors() throws Exception {
		// 237: no account with this number, so it goes into the first free other number (role 7 on)
		server.state().setContact(IMEI, 4, null, null, null, null);
		server.state().setContact(IMEI, 7, "02088886666", null, null, null);
		server.state().setContact(IMEI, 8, null, null, null, null);
		Activity contacts = openContacts();
		// Row 3 is role 4, yet the unregistered number goes to role 8, the first empty slot from
		// role 7 on, since role 7 is taken.
		Activity invite = invite(contacts, 3, "13800000064");
		waitGone(invite);
		assertEquals(invite.getString(R.string.invite_unregister_notice), ShadowToast.getTextOfLatestToast());
		assertEquals("13800000064", server.state().contact(IMEI, 8)[0]);
		assertEquals(null, server.state().contact(IMEI, 4)[0]);

		// 232: the invited account's list of watches is full
		server.state().addAccount("13800000065", "secret5");
		// Six watches bound to the invited account fill its list, so the next invite is refused.
		for (int i = 1; i <= 6; i++) {
			server.state().addWatch("86742602000065" + i, "123456", "1390000006" + i);
			server.state().bindWatch("13800000065", "86742602000065" + i, 1);
		}
		final Activity refused = invite(contacts, 3, "13800000065");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return refused.getString(R.string.add_member_failed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After a refusal the invite screen stays open and role 4 stays empty.
		assertTrue(!refused.isFinishing());
		assertEquals(null, server.state().contact(IMEI, 4)[0]);
	}

	@Test
	public void aFamilyMemberIsDeleted() throws Exception {
		server.state().setContact(IMEI, 5, "13800000066", null, null, null);
		Activity contacts = openContacts();
		// Row 4 is role 5, the seeded member.
		Activity edit = tap(contacts, 4);
		edit.findViewById(R.id.delete_member_btn).performClick();
		confirm();
		waitGone(edit);
		assertEquals(edit.getString(R.string.del_member_succ), ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.state().contact(IMEI, 5)[0]);
	}

	@Test
	public void anotherMemberIsMadeAdmin() throws Exception {
		server.state().addAccount("13800000067", "secret7");
		server.state().addWatch("867426020000067", "123456", "13900000067");
		server.state().bindWatch("13800000067", "867426020000067", 1);
		server.state().setContact("867426020000067", 2, "13800000068", null, null, null);
		// An account and watch of their own, so handing over admin leaves IMEI's contacts as they
		// were.
		Activity contacts = openContacts("13800000067", "secret7");
		Activity edit = tap(contacts, 1);
		edit.findViewById(R.id.upto_admin_btn).performClick();
		confirm();
		waitGone(edit);
		assertEquals(edit.getString(R.string.change_admin_succ), ShadowToast.getTextOfLatestToast());
		// The member in role 2, shown at row 1, is now the watch's admin.
		assertEquals(2, server.state().admin("867426020000067"));
	}

	/** The edit screen's limits: an other number longer than 20 digits, a short number under 3. */
	@Test
	public void numbersOutsideTheLimitsAreRefused() throws Exception {
		server.state().setContact(IMEI, 2, MUM, null, null, null);
		server.state().setContact(IMEI, 9, "02088889999", null, null, null);
		Activity contacts = openContacts();

		Activity edit = tap(contacts, 9);
		((EditText) edit.findViewById(R.id.et_cel_lphone)).setText("123456789012345678901");
		edit.findViewById(R.id.ensure_btn).performClick();
		assertEquals(edit.getString(R.string.error_enter_phonenumber_invalid_prompt_string),
				ShadowToast.getTextOfLatestToast());

		edit = tap(contacts, 1);
		((EditText) edit.findViewById(R.id.et_phone)).setText("12");
		// Two digits are one short of the three a short number needs.
		edit.findViewById(R.id.ensure_btn).performClick();
		assertEquals(edit.getString(R.string.short_num_error), ShadowToast.getTextOfLatestToast());

		// Neither refused value reached the server: role 9 keeps its number and role 2 still has
		// no short number.
		assertEquals("02088889999", server.state().contact(IMEI, 9)[0]);
		assertEquals(null, server.state().contact(IMEI, 2)[1]);
	}
}
