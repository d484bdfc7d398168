/*
 * Turns one watch's stored number string into sixteen ContactItem slots, split into a family list
 * and a contact list. getInstance keeps a single manager and makes a new one when the IMEI
 * changes; the constructor then loads the string saved for that IMEI. setContactStr saves a new
 * string and rebuilds both lists. Each item looks up its name and avatar through BuddyRole by its
 * role index, and uses the outer manager's context for the name.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.utils.TrackerShareData;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone book of one watch as its comma-joined numbers, slot n (role index n) at field n-1:
 * slots 1..6 are the family, 7..16 the other contacts. The string is kept per IMEI in the shared
 * preferences.
 */
public class ContactsManager {
	/**
	 * Only one manager exists at a time. Asking again for the same IMEI returns it unchanged and
	 * ignores the context passed in.
	 */
	private static ContactsManager instance = null;

	private Context context;
	private String imei;
	private String contacts = "";
	/**
	 * load clears and refills both lists in place, so a list a screen already holds sees the
	 * rebuilt items.
	 */
	private List<ContactItem> familyList = new ArrayList<ContactItem>();
	private List<ContactItem> contactList = new ArrayList<ContactItem>();

	private ContactsManager(Context context, String imei) {
		this.context = context;
		this.imei = imei;
		load(TrackerShareData.GetShareInstance(context).getContactList(imei));
	}

	/**
	 * One manager at a time; asking for another IMEI loads that watch's stored numbers.
	 */
	public static ContactsManager getInstance(Context context, String imei) {
		if (instance == null || !instance.imei.equals(imei)) {
			instance = new ContactsManager(context, imei);
		}
		return instance;
	}

	public String getContacts() {
		return contacts;
	}

	/**
	 * Stores the numbers for this watch and rebuilds both lists.
	 */
	public void setContactStr(String contactStr) {
		TrackerShareData.GetShareInstance(context).SaveContactList(contactStr, imei);
		load(contactStr);
	}

	private void load(String contactStr) {
		contacts = contactStr;
		familyList.clear();
		contactList.clear();
		// The limit -1 keeps empty trailing fields, so "111,,222," gives four fields with slots 2
		// and 4 empty. Slots past the last field get "", and fields past the sixteenth are
		// ignored.
		String[] numbers = contacts.split(",", -1);
		for (int i = 0; i < 16; i++) {
			ContactItem item = new ContactItem(i + 1, i < numbers.length ? numbers[i] : "");
			if (i < 6) {
				familyList.add(item);
			} else {
				contactList.add(item);
			}
		}
	}

	public List<ContactItem> getFamilyList() {
		return familyList;
	}

	public List<ContactItem> getContactList() {
		return contactList;
	}

	public class ContactItem {
		private int roleIndex;
		private String phone;

		ContactItem(int roleIndex, String phone) {
			this.roleIndex = roleIndex;
			this.phone = phone;
		}

		public String getContact_phone() {
			return phone;
		}

		/** The role's name, for example "Father" for slot 1. */
		public String getContact_nickName() {
			return BuddyRole.getName(roleIndex, context);
		}

		public Bitmap getAvatar(Context context) {
			return BitmapFactory.decodeResource(context.getResources(),
					BuddyRole.getRole(roleIndex).getRoleAvatarId());
		}

		public int getRoleIndex() {
			return roleIndex;
		}
	}
}
