/*
 * Serializable value holder for one contact entry, filled in full by its only constructor and
 * afterwards read or replaced field by field through plain accessors. Nothing is checked, so every
 * value, including null strings, is stored exactly as given.
 */
package com.tornenex.tracker.model;

import java.io.Serializable;

public class MyContactItem implements Serializable {
	/**
	 * The defaults of 0 and the empty string never survive construction, because the only
	 * constructor overwrites both fields.
	 */
	private int roleIndex = 0;
	private String number = "";
	
	private String cornetNum;
	private int avatarIndex;
	private String nickName;
	
	private boolean isAdmin;
	
	private int type;

	public MyContactItem(int roleIndex, String number, String cornetNum,
			int avatarIndex, String nickName, boolean isAdmin, int type) {
		super();
		this.roleIndex = roleIndex;
		this.number = number;
		this.cornetNum = cornetNum;
		this.avatarIndex = avatarIndex;
		this.nickName = nickName;
		this.isAdmin = isAdmin;
		this.type = type;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	
	public String getCornetNum() {
		return cornetNum;
	}

	public void setCornetNum(String cornetNum) {
		this.cornetNum = cornetNum;
	}

	
	public int getRoleIndex() {
		return roleIndex;
	}

	public void setRoleIndex(int roleIndex) {
		this.roleIndex = roleIndex;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getAvatarIndex() {
		return avatarIndex;
	}

	public void setAvatarIndex(int avatarIndex) {
		this.avatarIndex = avatarIndex;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	
}
