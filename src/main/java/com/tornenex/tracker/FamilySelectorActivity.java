/*
 * Shows six family roles as a grid of avatars with names and highlights the one the user taps.
 * initRoleList builds the role entries in a fixed order, GalleryAdapter renders them, and the
 * click listener tells the adapter which position is selected.
 */
package com.tornenex.tracker;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.adapter.GalleryAdapter;
import com.tornenex.tracker.model.RoleResName;
import com.tornenex.tracker.service.TorneNexApplication;

import java.util.ArrayList;
import java.util.List;

public class FamilySelectorActivity extends AtttacBaseActivity {

	private List<RoleResName> roleList;
	private GalleryAdapter galleryAdapter;
	GridView familyGridView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_selector);
		TorneNexApplication.addActivity(this);
		familyGridView = (GridView) findViewById(R.id.family_gridview);
		initRoleList();
		galleryAdapter = new GalleryAdapter(this,roleList);
		familyGridView.setAdapter(galleryAdapter);
		// Color 0 is fully transparent, so the grid draws no default press highlight and only the
		// adapter's own selected state shows.
		familyGridView.setSelector(new ColorDrawable(0));
		familyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Only positions 0 to 5 are marked, matching the six roles; the adapter is
				// refreshed on every pass of the loop whatever was tapped.
				for (int i = 0; i < 6; i++) {
					if (position == i)
					{
						galleryAdapter.setIsSeleted(position);
					
					}
					galleryAdapter.notifyDataSetChanged();
				}
			}
		});
	}


	/**
	 * Order here is grid order, position 0 father through position 5 grandma; each entry pairs an
	 * avatar drawable and a name string with that role's BuddyRole index.
	 */
	private void initRoleList() {
		roleList = new ArrayList<RoleResName>();
		RoleResName child1 = new RoleResName(R.drawable.contact_avatar1,
				R.string.role_name_father_string, BuddyRole.FATHER
						.getRoleIndex());
		RoleResName child2 = new RoleResName(R.drawable.contact_avatar2,
				R.string.role_name_mother_string, BuddyRole.MOTHER
						.getRoleIndex());
		RoleResName child3 = new RoleResName(R.drawable.contact_avatar3,
				R.string.role_name_grandfather_string, BuddyRole.GRANDFATHER
						.getRoleIndex());
		RoleResName child4 = new RoleResName(R.drawable.contact_avatar4,
				R.string.role_name_grandmother_string, BuddyRole.GRANDMOTHER
						.getRoleIndex());
		RoleResName child5 = new RoleResName(R.drawable.contact_avatar5,
				R.string.role_name_grandpapa_string, BuddyRole.GRANDPAPA
						.getRoleIndex());
		RoleResName child6 = new RoleResName(R.drawable.contact_avatar6,
				R.string.role_name_grandma_string, BuddyRole.GRANDMA
						.getRoleIndex());
		roleList.add(child1);
		roleList.add(child2);
		roleList.add(child3);
		roleList.add(child4);
		roleList.add(child5);
		roleList.add(child6);	
	}
	
	
}
