/*
 * Holds a logged-in account's watches and discover feed, updated from the server's replies.
 * Watches sit in slots 1..MAX_BUDDIES, and putBuddy keeps at most one per slot, replacing an older
 * entry. The active watch is tracked by slot number, with 0 meaning none. Its IMEI is stored per
 * account through TrackerShareData, and the next AddLoginBuddies restores it from there. Most
 * lookups consider only watches whose Buddy.isValid is true.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged-in account: its phone number, MD5 password, its watches (Buddy, slots 1..6) and which
 * watch is active. A watch is described by the server as {"IN":slot,"S":imei,"R":role,"A":admin
 * (1/0),"N":nickname Base64,"PN":watch phone}; the login reply lists them under "devs".
 */
public class QQConnect {
	/** An account holds at most this many watches. */
	public static final int MAX_BUDDIES = 6;

	private Context context;
	private String userID;
	private String password;
	private ArrayList<Buddy> buddies = new ArrayList<Buddy>();
	/**
	 * A slot number, not a list position; 0 means no active watch.
	 */
	private int activeBuddyIndex = 0;
	private ArrayList<Discover> discovers = new ArrayList<Discover>();

	public QQConnect(Context context, String userID, String password) {
		this.context = context;
		this.userID = userID;
		this.password = password;
	}

	public boolean isValid() {
		// Needs a userID accepted by Util.isValidUserID and a non-empty password.
		return Util.isValidUserID(userID) && password != null && password.length() > 0;
	}

	public String getUserID() {
		return userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// -------------------------------- watches from the server --------------------------------

	/**
	 * Replaces the watches with those of the login reply and makes the watch last used by this
	 * account active again, or else the first one.
	 */
	public void AddLoginBuddies(JSONObject json) {
		// Cleared first, so a reply without "devs" leaves the account with no watches.
		buddies.clear();
		JSONArray devices = json.optJSONArray("devs");
		if (devices != null) {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				if (device != null) {
					putBuddy(device);
				}
			}
		}
		// The stored IMEI is kept per userID. If that watch is gone or not valid, the lowest valid
		// slot becomes active, or 0 when there is none.
		String lastImei = TrackerShareData.GetShareInstance(context).GetLastActivedIMEI(userID);
		Buddy last = getBuddyWithID(lastImei);
		if (last != null) {
			// Set directly rather than through setActiveBuddyIndex, so the stored IMEI is not
			// rewritten during login.
			activeBuddyIndex = last.index;
		} else {
			ArrayList<Buddy> valid = getAllValidBuddies();
			activeBuddyIndex = valid.isEmpty() ? 0 : valid.get(0).index;
		}
	}

	/** Adds the newly bound watch and makes it active. */
	public void AddSubscribeBuddy(JSONObject json) {
		// A rejected device, with a bad slot or empty IMEI, leaves the active watch unchanged.
		Buddy buddy = putBuddy(json);
		if (buddy != null) {
			setActiveBuddyIndex(buddy.index);
		}
	}

	/**
	 * Drops the watch in slot "IN"; when it was active, the first remaining watch becomes active.
	 */
	public void UnsubscribedBuddy(JSONObject json) {
		// An absent "IN" reads as 0, which matches no watch. If no watch is active, the check
		// below still picks the first valid one.
		int index = json.optInt("IN");
		Buddy buddy = getBuddyWithIndex(index);
		if (buddy != null) {
			buddies.remove(buddy);
		}
		if (activeBuddyIndex == index) {
			ArrayList<Buddy> valid = getAllValidBuddies();
			// Updated directly, so the stored last IMEI keeps naming the dropped watch;
			// AddLoginBuddies falls back when it is not found.
			activeBuddyIndex = valid.isEmpty() ? 0 : valid.get(0).index;
		}
	}

	private Buddy putBuddy(JSONObject device) {
		int index = device.optInt("IN");
		String imei = device.optString("S");
		// Slots outside 1..6 and empty IMEIs are logged and skipped; "IN":7 is rejected.
		if (index < 1 || index > MAX_BUDDIES || imei.length() == 0) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "bad watch: " + device);
			return null;
		}
		// Any watch already in the slot is replaced, which keeps one watch per slot.
		Buddy old = getBuddyWithIndex(index);
		if (old != null) {
			buddies.remove(old);
		}
		Buddy buddy = new Buddy(context, index, imei, device.optInt("R"));
		// Admin only when "A" is exactly 1.
		buddy.setAdmin(device.optInt("A") == 1);
		buddy.setNickName(TorneNexTool.getdecodeBase64(device.optString("N")));
		buddy.setPhoneNumber(device.optString("PN"));
		buddies.add(buddy);
		return buddy;
	}

	/**
	 * Sets each watch's short number from the account's stored blob
	 * ({"quickdialnumber":[{"version":"1.0","data":[{imei:number}]}]}); watches not in it get none.
	 */
	public void AddQuickDialNumbers(JSONObject json) {
		// Entries from every "1.0" block are merged; a later number for the same IMEI overwrites
		// an earlier one, since put replaces.
		JSONObject data = new JSONObject();
		JSONArray versions = json.optJSONArray("quickdialnumber");
		for (int i = 0; versions != null && i < versions.length(); i++) {
			JSONObject version = versions.optJSONObject(i);
			if (version != null && "1.0".equals(version.optString("version"))) {
				JSONArray items = version.optJSONArray("data");
				for (int j = 0; items != null && j < items.length(); j++) {
					JSONObject item = items.optJSONObject(j);
					JSONArray names = item != null ? item.names() : null;
					for (int k = 0; names != null && k < names.length(); k++) {
						String imei = names.optString(k);
						try {
							data.put(imei, item.optString(imei));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		for (Buddy buddy : buddies) {
			// optString gives "" for a watch missing from the blob, which clears its number.
			buddy.setQuickNumber(data.optString(buddy.imei));
		}
	}

	/** Reads the discover feed, the items under "list". */
	public void DecomposeDiscoverJSON(JSONObject json) {
		ArrayList<Discover> items = new ArrayList<Discover>();
		JSONArray array = json.optJSONArray("list");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				items.add(new Discover(context, item));
			}
		}
		// The previous feed is replaced whole; a reply without "list" leaves an empty feed.
		discovers = items;
	}

	// -------------------------------- lookups --------------------------------

	/**
	 * Makes the watch in this slot active and remembers it for the account's next login; 0 means
	 * none.
	 */
	public void setActiveBuddyIndex(int index) {
		// The index is kept even when no watch sits in that slot; the stored IMEI changes only
		// when one does.
		activeBuddyIndex = index;
		Buddy buddy = getActiveBuddy();
		if (buddy != null) {
			TrackerShareData.GetShareInstance(context).SetLastActivedIMEI(userID, buddy.imei);
		}
	}

	public int getActiveBuddyIndex() {
		return activeBuddyIndex;
	}

	public Buddy getActiveBuddy() {
		return getBuddyWithIndex(activeBuddyIndex);
	}

	public Buddy getBuddyWithIndex(int index) {
		for (Buddy buddy : buddies) {
			if (buddy.index == index) {
				return buddy;
			}
		}
		return null;
	}

	public Buddy getBuddyWithID(String imei) {
		for (Buddy buddy : buddies) {
			// Only valid watches match, so an invalid watch with this IMEI is not found.
			if (buddy.isValid() && buddy.imei.equals(imei)) {
				return buddy;
			}
		}
		return null;
	}

	public boolean ifImeiExist(String imei) {
		return getBuddyWithID(imei) != null;
	}

	/**
	 * The slot to bind this watch in: its own slot when the account has it already, otherwise the
	 * lowest free one; 0 when all are taken.
	 */
	public int getFirstValidBuddyIndex(String imei) {
		Buddy buddy = getBuddyWithID(imei);
		if (buddy != null) {
			return buddy.index;
		}
		for (int index = 1; index <= MAX_BUDDIES; index++) {
			// Checks every stored watch, valid or not, so a slot held by an invalid watch counts
			// as taken. With slots 1, 2 and 4 taken, a new IMEI gets 3.
			if (getBuddyWithIndex(index) == null) {
				return index;
			}
		}
		return 0;
	}

	/** The watches in slot order. */
	public ArrayList<Buddy> getAllValidBuddies() {
		ArrayList<Buddy> valid = new ArrayList<Buddy>();
		// Walks the slots in order, so the result follows slot numbers, not the order the watches
		// arrived in.
		for (int index = 1; index <= MAX_BUDDIES; index++) {
			Buddy buddy = getBuddyWithIndex(index);
			if (buddy != null && buddy.isValid()) {
				valid.add(buddy);
			}
		}
		return valid;
	}

	public boolean hasValidBuddy() {
		return !getAllValidBuddies().isEmpty();
	}

	public boolean hasOnlineBuddy() {
		for (Buddy buddy : getAllValidBuddies()) {
			if (buddy.online) {
				return true;
			}
		}
		return false;
	}
}
