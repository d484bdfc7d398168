/*
 * Maps role indices 1 to 10 to a name string resource and an avatar drawable. It reuses
 * BuddyRole's name resources under different indices; for example, UNCLE is 5 here but 11 there.
 * getRole scans values() and returns null for an unknown index.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tornenex.PublicVersionTracker.R;

public enum ContactRole {
	OLD_BROTHER(1,R.string.role_name_brother1_string,R.drawable.contact_avatar1),
	OLD_SISTER(2,R.string.role_name_sister1_string,R.drawable.contact_avatar2),
	YONG_BROTHER(3,R.string.role_name_brother2_string,R.drawable.contact_avatar3),
	YONG_SISTER(4,R.string.role_name_sister2_string,R.drawable.contact_avatar4),
	UNCLE(5,R.string.role_name_uncle_string,R.drawable.contact_avatar5),
	AUNT(6,R.string.role_name_ant_string,R.drawable.contact_avatar6),
	/**
	 * FRIEND_1 through FRIEND_4 all use contact_avatar7, so only their names tell them apart.
	 */
	FRIEND_1(7,R.string.role_name_friend1_string,R.drawable.contact_avatar7),
	FRIEND_2(8,R.string.role_name_friend2_string,R.drawable.contact_avatar7),
	FRIEND_3(9,R.string.role_name_friend3_string,R.drawable.contact_avatar7),
	FRIEND_4(10,R.string.role_name_friend4_string,R.drawable.contact_avatar7);

	private int roleNameId;
	private int roleIndex;
	private int roleAvatarID;
	
	ContactRole(int index, int NameId , int AvatarId){
		this.setRoleNameId(NameId);
		this.setRoleIndex(index);
		this.setRoleAvatarId(AvatarId);
	}
	
	public static ContactRole getRole(int index){
		for(ContactRole b:ContactRole.values()){
			if(b.getRoleIndex()==index){
				return b;
			}
		}
		return null;
	}
	
	/**
	 * A null Context gives an empty name here, and getRoleAvatar gives null, instead of throwing.
	 */
	public String getRoleName(Context context){
		return ((context!=null) ? context.getString(roleNameId) : "");
	}
	
	public Drawable getRoleAvatar(Context context){
		return ((context!=null) ? context.getResources().getDrawable(roleAvatarID) : null);
	}

	public int getRoleNameId() {
		return roleNameId;
	}

	public void setRoleNameId(int roleNameId) {
		this.roleNameId = roleNameId;
	}

	public int getRoleIndex() {
		return roleIndex;
	}

	public void setRoleIndex(int roleIndex) {
		this.roleIndex = roleIndex;
	}

	public int getRoleAvatarId() {
		return roleAvatarID;
	}

	public void setRoleAvatarId(int roleAvatarId) {
		this.roleAvatarID = roleAvatarId;
	}
	
}
