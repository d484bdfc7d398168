/*
 * Holds one fence name choice as values fixed in the constructor; only the icon and the name id
 * are read back.
 */
package com.tornenex.tracker.model;

/**
 * A fence name choice: its icon, its name (string resource) and its name index.
 */
public class FenceType {
	private int res;
	private int nameid;
	private int index;

	public FenceType(int res, int nameid, int index) {
		this.res = res;
		this.nameid = nameid;
		this.index = index;
	}

	public int getRes() {
		return res;
	}

	public int getNameid() {
		return nameid;
	}
}
