/*
 * Shows family contacts in a list with name, phone number and avatar per row, reusing rows through
 * convertView and a ViewHolder tag. Tapping a row's phone icon opens a CustomDialog offering a
 * dial action and, when TorneNexTool.isAdmin() is true, a delete action. Dialing starts an
 * ACTION_CALL intent for the contact's number; delete is not done here but sent to the supplied
 * handler as message 9 carrying the row position.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.CustomDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FamilyContactAdapter extends BaseAdapter {
	private List<ContactsManager.ContactItem> list;
	private Activity mContext;
	private LayoutInflater mInflater;
	private Handler handler;

	public FamilyContactAdapter(Activity context, List<ContactsManager.ContactItem> contentList,
			Handler handler) {
		this.list = contentList;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	@Override
	public int getCount() {

		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:"
				+ position);
		ViewHolder viewHolder;
		if (view == null) {

			view = mInflater.inflate(R.layout.family_item_contact, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_phone = (ImageView) view.findViewById(R.id.iv_phone);
			viewHolder.civ_avatar = (CircleImageView) view
					.findViewById(R.id.civ_avatar);
			viewHolder.tv_name = (TextView) view
					.findViewById(R.id.tv_name);
			viewHolder.tv_number = (TextView) view
					.findViewById(R.id.tv_number);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Every bind rewrites the text, the avatar and the click listener, so a reused row always
		// shows the current position's contact.
		viewHolder.tv_name.setText(list.get(position).getContact_nickName());
		viewHolder.tv_number.setText(list.get(position).getContact_phone());
		viewHolder.civ_avatar.setImageBitmap(list.get(position).getAvatar(mContext));
		viewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Items are string resource ids; dial is always index 0 and delete, when added,
				// index 1, which is how itemOnClick tells them apart.
				List<Integer> mDilogList = new ArrayList<Integer>();
				mDilogList.add(R.string.dialing);
				if (TorneNexTool.isAdmin()) {
					mDilogList.add(R.string.delete_string);
				}
				final CustomDialog customDialog = new CustomDialog(
						mContext);

				customDialog.setList(mDilogList);

				customDialog.show();
				customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {

					@Override
					public void itemOnClick(int position1) {
						if (position1 == 0) {

							// position is the getView argument captured when the listener was set,
							// not the dialog index position1.
							final String familyNumber = list.get(
									position).getContact_phone();
							// ACTION_CALL places the call directly, which on Android requires the
							// CALL_PHONE permission.
							Intent intent = new Intent(
									Intent.ACTION_CALL, Uri.parse("tel:"
											+ familyNumber));

							mContext.startActivity(intent);

						} else if (position1 == 1){
							// Deletion is left to the handler's owner, which receives the row
							// index in obj.
							Message msg = handler.obtainMessage();
							msg.what = 9;
							msg.obj = position;
							handler.sendMessage(msg);
						}
						// The dialog closes after either choice.
						customDialog.cancel();
					}

				});
			}
		});

		return view;
	}

	class ViewHolder {
		public ImageView iv_phone;
		public CircleImageView civ_avatar;
		public TextView tv_name;
		public TextView tv_number;
	}
}
