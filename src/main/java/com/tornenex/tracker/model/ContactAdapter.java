/*
 * Shows a list of contacts, one row per ContactsManager.ContactItem, with avatar, nickname, a
 * phone label and a phone button. The button's icon and action depend on whether the number is
 * valid, how many rows there are and whether the active buddy is an admin. A valid number opens a
 * confirmation dialog that places the call, while other row actions go back to the owning screen
 * as Handler messages carrying the item's role index. updateView swaps in a new list and redraws;
 * the type given at construction only switches the short-number field.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

	private List<ContactsManager.ContactItem> list;
	private Activity mContext;
	private LayoutInflater mInflater;
	private Handler handler;
	private int type;

	public ContactAdapter(Activity context,
			List<ContactsManager.ContactItem> list, Handler handler, int type) {
		this.list = list;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.handler = handler;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void updateView(List<ContactsManager.ContactItem> list) {
		this.list = list;
		notifyDataSetChanged();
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
	public View getView(final int position, View view,
			ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:" + position);
		ViewHolder viewHolder;
		if (view == null) {
			view = mInflater.inflate(R.layout.contact_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.iv_phone = (ImageView) view
					.findViewById(R.id.iv_phone);
			viewHolder.civ_avatar = (CircleImageView) view
					.findViewById(R.id.civ_avatar);
			viewHolder.tv_name = (TextView) view
					.findViewById(R.id.tv_name);
			viewHolder.tv_number = (TextView) view
					.findViewById(R.id.tv_number);
			viewHolder.lineView = view.findViewById(R.id.line);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// tv_cornet is never looked up in this class's inflate path, so it is only touched when
		// that field is set.
		if (viewHolder.tv_cornet != null && type == 1) {
			viewHolder.tv_cornet.setVisibility(View.VISIBLE);
		} else if (viewHolder.tv_cornet != null) {
			viewHolder.tv_cornet.setVisibility(View.GONE);
		}
		// The divider under a row is hidden only on the last row.
		if (position == list.size() - 1) {
			viewHolder.lineView.setVisibility(View.GONE);
		} else {
			viewHolder.lineView.setVisibility(View.VISIBLE);
		}

		// With exactly six items, a row without a valid number shows the unused-phone icon and
		// tapping it does nothing. With any other count, an admin of the active buddy sees the add
		// icon instead, and a tap on such a row sends message 2 to the handler whatever icon is
		// shown.
		if (getCount() == 6) {
			if (Util.isPhoneNumber(list.get(position).getContact_phone())) {
				viewHolder.iv_phone
						.setImageResource(R.drawable.contact_phone_selector);
			} else {
				viewHolder.iv_phone.setImageResource(R.drawable.phone_unused);
			}
		} else {
			if (Util.isPhoneNumber(list.get(position).getContact_phone())) {
				viewHolder.iv_phone
						.setImageResource(R.drawable.contact_phone_selector);
			} else {
				if( TorneNexTool.getActiveBuddy().isAdmin() ){
					viewHolder.iv_phone.setImageResource(R.drawable.contact_add_selector);
				}else{
					viewHolder.iv_phone.setImageResource(R.drawable.phone_unused);
				}
			}
		}
		viewHolder.tv_name.setText(list.get(position).getContact_nickName());
		String phoneString = list.get(position).getContact_phone();
		// A missing or empty number leaves only the label; both type branches write the same
		// label, and any type other than 0 also labels the short-number field when that field is
		// present.
		if (phoneString == null || "".equals(phoneString)) {
			if (type == 0) {
				viewHolder.tv_number.setText("手机号:");
			} else {
				viewHolder.tv_number.setText("手机号:");
				if (viewHolder.tv_cornet != null) viewHolder.tv_cornet.setText("短号:");
			}
		} else {
			viewHolder.tv_number.setText("手机号:" + phoneString);
		}

		viewHolder.civ_avatar.setImageBitmap(list.get(position).getAvatar(mContext));

		// Listeners are bound again on every call so they close over this row's final position; a
		// recycled view thereby loses the listener of the row it showed before.
		viewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if ( getCount() == 6) {
					if (Util.isPhoneNumber(list.get(position).getContact_phone())) {
						showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone) + ": " +  list.get(position).getContact_phone(), list.get(position).getContact_phone());
					}
				} else {
					if (Util.isPhoneNumber(list.get(position).getContact_phone())) {
						showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone) + ": " + list.get(position).getContact_phone(), list.get(position).getContact_phone());
					} else {
						// Hands the row's role index to the owning screen's handler as message 2;
						// what happens next is up to that handler.
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = list.get(position).getRoleIndex();
						handler.sendMessage(msg);
					}
				}
			}
		});

		// A long press counts only when the list does not hold exactly six rows and the number is
		// valid, and then sends message 3 with the role index; returning false leaves the long
		// press unconsumed.
		viewHolder.tv_number.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (getCount() != 6) {
					if (Util.isPhoneNumber(list.get(position).getContact_phone())) {
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.obj = list.get(position).getRoleIndex();
						handler.sendMessage(msg);
					}
				}
				return false;
			}
		});
		return view;
	}

	/**
	 * 拨号警告Dialog
	 */
	private void showCallDialog(String number, final String familyNumber) {
		// The OK button places the call with ACTION_CALL only when familyNumber is exactly 11
		// characters long, which on Android needs the CALL_PHONE permission; in every case it then
		// closes the dialog, and the other button just closes it.
		final NoticeDialog dialog = NoticeDialog
				.getInstance(mContext);
		dialog.setTitleText(
				TorneNexTool.getStringFromR(mContext, R.string.cue))
				.setText1(number)
				.setEditText(false)
				.setButtonLeftText(
						TorneNexTool.getStringFromR(mContext, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(mContext,
								R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( !familyNumber.equals("") && familyNumber.length() == 11 ){
							Intent intent = new Intent(
									Intent.ACTION_CALL,
									Uri.parse("tel:" + familyNumber));
							mContext.startActivity(intent);
						}
						dialog.dismiss();
					}
				})
				.setButtonRightClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes two thirds of the screen width, so 1080 pixels gives 720, and is
		// centered with its height wrapping the content.
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * Views of one row, cached in the row's tag by getView so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		public  ImageView iv_phone;
		public  CircleImageView civ_avatar;
		public  TextView tv_name;
		public  TextView tv_number;
		public TextView tv_cornet;
		public View lineView;

	}
}
