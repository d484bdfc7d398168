/*
 * Holds one family slot of a watch as values fixed in the constructor: its role index, its number
 * and its admin flag.
 */
package com.tornenex.tracker.model;

/**
 * One of the six family slots of a watch: the slot (role index 1..6), its phone number and
 * whether it holds the admin.
 */
public class FamilyItem {
	private int roleIndex;
	private String number;
	private boolean admin;

	public FamilyItem(int roleIndex, String number, boolean admin) {
		this.roleIndex = roleIndex;
		this.number = number;
		this.admin = admin;
	}

	public int getRoleIndex() {
		return roleIndex;
	}

	public String getNumber() {
		return number;
	}

	public boolean getAdmin() {
		return admin;
	}
}
