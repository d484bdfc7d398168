/*
 * Holds one gallery role as three values fixed in the constructor: the avatar drawable id, the
 * name string id and the role index.
 */
package com.tornenex.tracker.model;

/**
 * A family role as shown in the role gallery: avatar drawable, name string and role index.
 */
public class RoleResName {

	private int res;
	private int nameid;
	private int roleIndex;

	public RoleResName(int res, int nameid, int roleIndex) {
		this.res = res;
		this.nameid = nameid;
		this.roleIndex = roleIndex;
	}

	/** Drawable resource id of the role avatar. */
	public int getRes() {
		return res;
	}

	/** String resource id of the role name. */
	public int getNameid() {
		return nameid;
	}

	public int getRoleIndex() {
		return roleIndex;
	}
}
