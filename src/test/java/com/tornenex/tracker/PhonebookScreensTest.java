/*
 * Drives the phonebook, friend and role screens against the test server. contacts logs in, starts
 * ContactActivity directly and pumps the main looper until the contact list has an adapter, which
 * marks the server's reply as loaded. Each test seeds server state first, then fills fields and
 * clicks save. It checks both what the screen shows, whether a toast or a result, and what the
 * server now stores. A result reaches the calling screen only when it is passed by hand with
 * receiveResult.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The S phonebook screens (no screen of the tree starts ContactActivity, NewEditContacterActivity
 * or FamilySelectorActivity: they are started after logging in), the watch's friend list from the
 * map's "more" menu, and the role grid.
 */
public class PhonebookScreensTest extends ScreenTestBase {
	/**
	 * setup takes the activity through create, start and resume; idling afterwards runs any work
	 * posted during startup before the caller reads views.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The screen logIn returns is not used; only the logged-in state matters for ContactActivity.
	 */
	private static Activity contacts(String phone) throws Exception {
		logIn(phone, PASSWORD);
		final Activity contacts = start(ContactActivity.class, null);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) contacts.findViewById(R.id.contact_listview)).getAdapter() != null;
			}
		});
		return contacts;
	}

	@Test
	public void aShortNumberIsSetFromTheFamilyList() throws Exception {
		// Role 2 is seeded with a number and nothing else before login, so the family list loaded
		// afterwards includes it.
		server.state().setContact(IMEI, 2, "13800000072", null, null, null);
		Activity contacts = contacts(PHONE);
		ListView family = (ListView) contacts.findViewById(R.id.family_listview);
		// The click starts a screen for a result; its intent is kept so that the same request can
		// be answered later through receiveResult.
		family.performItemClick(null, 1, 1);
		Intent started = shadowOf(contacts).peekNextStartedActivityForResult().intent;
		Activity cornet = next(contacts);
		assertEquals(SettingCornetActivity.class, cornet.getClass());

		// the short number takes 2 to 8 digits
		((EditText) cornet.findViewById(R.id.et_phone)).setText("1");
		cornet.findViewById(R.id.save_contact_btn).performClick();
		assertEquals(cornet.getString(R.string.cornet_error), ShadowToast.getTextOfLatestToast());
		assertFalse(cornet.isFinishing());

		((EditText) cornet.findViewById(R.id.et_phone)).setText("6622");
		cornet.findViewById(R.id.save_contact_btn).performClick();
		// A valid save goes to the server and the screen finishes with result code 99 once the
		// reply arrives; waitGone pumps the looper until then.
		waitGone(cornet);
		assertEquals(99, shadowOf(cornet).getResultCode());
		// Index 1 of a stored contact holds the short number, while index 0 holds the phone
		// number, as the later checks read it.
		assertEquals("6622", server.state().contact(IMEI, 2)[1]);
		// Only after the result is handed back does item 1 of the family adapter show the new
		// short number.
		shadowOf(contacts).receiveResult(started, 99, shadowOf(cornet).getResultIntent());
		assertEquals("6622", ((MyContactItem) family.getAdapter().getItem(1)).getCornetNum());
	}

	@Test
	public void anOtherNumberIsChangedInBothEditors() throws Exception {
		// Row 0 of the contact list is role 7, whose number the editor shows. Role 8 starts empty
		// so that the second editor fills it.
		server.state().setContact(IMEI, 7, "02088887777", null, null, null);
		server.state().setContact(IMEI, 8, null, null, null, null);
		Activity contacts = contacts(PHONE);
		((ListView) contacts.findViewById(R.id.contact_listview)).performItemClick(null, 0, 0);
		Activity edit = next(contacts);
		assertEquals(EditContacterActivity.class, edit.getClass());
		assertEquals("02088887777", ((TextView) edit.findViewById(R.id.et_phone)).getText().toString());
		// the role name filled in is longer than the 12 Base64 characters a name may take
		((EditText) edit.findViewById(R.id.et_name)).setText("Bro");
		((EditText) edit.findViewById(R.id.et_phone)).setText("02088887778");
		edit.findViewById(R.id.save_contact_btn).performClick();
		assertEquals(ContactActivity.class, next(edit).getClass());
		assertEquals("02088887778", server.state().contact(IMEI, 7)[0]);

		// The role is chosen through the "roleindex" extra; 8 is the role seeded empty above.
		Activity other = start(NewEditContacterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewEditContacterActivity.class).putExtra("roleindex", 8));
		((EditText) other.findViewById(R.id.et_name)).setText("Sis");
		((EditText) other.findViewById(R.id.et_phone)).setText("02088888888");
		other.findViewById(R.id.save_contact_btn).performClick();
		assertEquals(ContactActivity.class, next(other).getClass());
		assertEquals("02088888888", server.state().contact(IMEI, 8)[0]);
		// Checking role 7 again shows that saving role 8 left the other entry unchanged.
		assertEquals("02088887778", server.state().contact(IMEI, 7)[0]);
	}

	@Test
	public void aSaveTheServerRefusesShowsItsErrorTextInBothEditors() throws Exception {
		// A separate account and watch are used so that the password change below does not touch
		// the shared account the other tests log in with.
		String phone = "13800000074", imei = "867426020000074";
		server.state().addAccount(phone, PASSWORD);
		server.state().addWatch(imei, "123456", "13900000074");
		server.state().bindWatch(phone, imei, 1);
		contacts(phone);
		// From here the app still holds the old password, so each save below is expected to be
		// refused.
		server.state().addAccount(phone, "changed");	// the password is changed elsewhere
		// The expected text comes from getErrorStr for code 239, so the test follows the app's own
		// message lookup rather than a fixed string.
		final String refused = TorneNexTool.getErrorStr(239, RuntimeEnvironment.getApplication());
		for (Class<? extends Activity> editor : java.util.Arrays.asList(EditContacterActivity.class,
				NewEditContacterActivity.class)) {
			Activity edit = start(editor, new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("roleindex", 8));
			((EditText) edit.findViewById(R.id.et_name)).setText("Sis");
			((EditText) edit.findViewById(R.id.et_phone)).setText("02088888888");
			// The latest toast is cleared before each click, so the wait cannot be met by the
			// previous editor's toast.
			ShadowToast.reset();
			edit.findViewById(R.id.save_contact_btn).performClick();
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return refused.equals(ShadowToast.getTextOfLatestToast());
				}
			});
		}
	}

	@Test
	public void aFriendOfTheWatchIsListedAndDeleted() throws Exception {
		server.state().addFriend(IMEI, "13900000073", "Tom");
		server.state().addFriend(IMEI, "13900000074", "Ann");
		final Activity friends = ContactJobsTest.openFromMore(R.id.btn_friendship);
		final ListView list = (ListView) friends.findViewById(R.id.friendship_lv);
		// The list fills only when the server replies, so the count is awaited rather than read at
		// once.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		View tom = list.getAdapter().getView(0, null, list);
		assertEquals("Tom", ((TextView) tom.findViewById(R.id.friend_name_tv)).getText().toString());
		assertEquals("13900000073", ((TextView) tom.findViewById(R.id.friend_phone_tv)).getText().toString());

		// Deleting Tom's row asks for confirmation. After confirming, the list shrinks to one once
		// the server replies, and row 0 is then Ann.
		tom.findViewById(R.id.friend_delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View ann = list.getAdapter().getView(0, null, list);
		assertEquals("13900000074", ((TextView) ann.findViewById(R.id.friend_phone_tv)).getText().toString());
	}

	@Test
	public void aRoleIsPickedInTheFamilyGrid() throws Exception {
		logIn(PHONE, PASSWORD);
		Activity selector = start(FamilySelectorActivity.class, null);
		GridView grid = (GridView) selector.findViewById(R.id.family_gridview);
		// The grid holds six roles, and item 1 is labelled with the mother role name.
		assertEquals(6, grid.getAdapter().getCount());
		View mother = grid.getAdapter().getView(1, null, grid);
		assertEquals(selector.getString(R.string.role_name_mother_string),
				((TextView) mother.findViewById(R.id.tv_name)).getText().toString());

		// The selection shows in freshly built views: the picked item's background is no longer a
		// plain ColorDrawable, while item 0's still is.
		grid.performItemClick(null, 1, 1);
		assertNotEquals(ColorDrawable.class, grid.getAdapter().getView(1, null, grid).getBackground().getClass());
		assertEquals(ColorDrawable.class, grid.getAdapter().getView(0, null, grid).getBackground().getClass());
	}
}
