/*
 * Maps role indices 1 to 16 to a string resource for the role name and a drawable for the avatar.
 * getRole and getName scan values() for a matching index and return null when none matches.
 * getName and getRoleName resolve the name through TorneNexTool.getStringFromR with the given
 * Context. Avatar numbers do not follow index order; for example, OLD_BROTHER (7) uses
 * contact_avatar9.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.tool.TorneNexTool;

public enum BuddyRole {
	FATHER(1, R.string.role_name_father_string, R.drawable.contact_avatar1), 
	MOTHER(2, R.string.role_name_mother_string, R.drawable.contact_avatar2), 
	GRANDFATHER(3, R.string.role_name_grandfather_string, R.drawable.contact_avatar3), 
	GRANDMOTHER(4, R.string.role_name_grandmother_string, R.drawable.contact_avatar4), 
	GRANDPAPA(5, R.string.role_name_grandpapa_string, R.drawable.contact_avatar5), 
	GRANDMA(6, R.string.role_name_grandma_string, R.drawable.contact_avatar6), 
	OLD_BROTHER(7, R.string.role_name_brother1_string, R.drawable.contact_avatar9), 
	OLD_SISTER(8, R.string.role_name_sister1_string, R.drawable.contact_avatar10), 
	YOUNG_BROTHER(9, R.string.role_name_brother2_string, R.drawable.contact_avatar11), 
	YOUNG_SISTER(10, R.string.role_name_sister2_string, R.drawable.contact_avatar12), 
	UNCLE(11, R.string.role_name_uncle_string, R.drawable.contact_avatar7), 
	ANT(12, R.string.role_name_ant_string, R.drawable.contact_avatar8), 
	FRIEND1(13, R.string.role_name_friend1_string, R.drawable.contact_avatar13), 
	FRIEND2(14, R.string.role_name_friend2_string, R.drawable.contact_avatar14), 
	FRIEND3(15, R.string.role_name_friend3_string, R.drawable.contact_avatar15), 
	FRIEND4(16, R.string.role_name_friend4_string, R.drawable.contact_avatar16); 

	private int roleNameId;
	private int roleIndex;
	private int roleAvatarId;

	/**
	 * The arguments are stored through the public setters; since each enum constant is one shared
	 * instance, a later setter call changes the value for every user of that constant.
	 */
	BuddyRole(int index, int nameId, int avatarId) {
		setRoleNameId(nameId);
		setRoleIndex(index);
		setRoleAvatarId(avatarId);
	}

	/**
	 * Linear scan over the 16 constants; an index outside 1..16 returns null instead of a name.
	 */
	public static String getName(int index,Context mContext) {
		for (BuddyRole b : BuddyRole.values()) {
			if (b.getRoleIndex() == index) {
				return TorneNexTool.getStringFromR(mContext, b.roleNameId);
			}
		}
		return null;
	}

	public static BuddyRole getRole(int index) {
		for (BuddyRole b : BuddyRole.values()) {
			if (b.getRoleIndex() == index) {
				return b;
			}
		}
		return null;
	}
	
	public String getRoleName(Context mContext){
		return TorneNexTool.getStringFromR(mContext, roleNameId);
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
		return roleAvatarId;
	}

	public void setRoleAvatarId(int roleAvatarId) {
		this.roleAvatarId = roleAvatarId;
	}
	
}
