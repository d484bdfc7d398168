/*
 * Holds the app's single account state behind a lazily created, synchronized singleton.
 * CreateNewUser builds the active QQConnect and records its ID through DataBaseAdapter, and
 * ClearActivedUser drops both. The buddy helpers read through the active account and cope with
 * there being none.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.tornenex.tracker.model.DataBaseAdapter;

/**
 * The process-wide account state: the logged-in account (activedUser) and its ID, and the push
 * token the requests carry.
 */
public class QQConnectList {
	private static QQConnectList instance = null;

	public QQConnect activedUser = null;
	public String activeUserID = null;
	public String token = null;

	private Context context;

	private QQConnectList() {
	}

	public static synchronized QQConnectList getInstance() {
		if (instance == null) {
			instance = new QQConnectList();
		}
		return instance;
	}

	public void SetContext(Context context) {
		this.context = context;
	}

	/**
	 * Makes a fresh account the active one and records it among the accounts used on this phone.
	 */
	public void CreateNewUser(Context context, String userID, String password) {
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an activity after it closes.
		this.context = context.getApplicationContext();
		activedUser = new QQConnect(this.context, userID, password);
		activeUserID = userID;
		DataBaseAdapter.GetDBAdapter(this.context).AddUser(userID);
	}

	public void ClearActivedUser() {
		activedUser = null;
		activeUserID = null;
	}

	public Buddy GetActivedBuddy() {
		return activedUser != null ? activedUser.getActiveBuddy() : null;
	}

	/** "" when no watch is active. */
	public String GetActivedBuddyNickname() {
		Buddy buddy = GetActivedBuddy();
		return buddy != null ? buddy.getNickName() : "";
	}
}
