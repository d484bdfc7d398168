/*
 * Binds notification messages to rows that show a date header, a time, an icon and text for the
 * message type, an unread marker and a looked-up address. Each row's nickname comes from the buddy
 * whose ID matches the message IMEI, taken from the user who was active when the adapter was
 * built. Taps and long presses report the row position in obj to the caller's Handler: what=1 for
 * a tap, and what=2 once delete is chosen from the long-press dialog.
 */
package com.tornenex.tracker.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.AddressLoader;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.NotificationMessage.NotificationMessageType;
import com.tornenex.tracker.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

	private List<NotificationMessage> messageList;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private Handler handler;

	/**
	 * Read once in the constructor, so later changes of active user are not seen.
	 */
	private QQConnect activeUser;

	public NotificationAdapter(Context context,
			List<NotificationMessage> recordList, Handler handler) {
		messageList = recordList;
		mContext = context;
		this.handler = handler;
		mLayoutInflater = LayoutInflater.from(context);
		activeUser = QQConnectList.getInstance().activedUser;

	}

	@Override
	public int getCount() {
		return messageList == null ? 0 : messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Positions past the end of the list, and null messages, give a null view.
		if (position >= messageList.size()) {
			return null;
		}

		final NotificationMessage msgMessage = messageList.get(position);
		if (msgMessage == null) {
			return null;
		}

		// 非空判断，set值
		ViewHolder holder;
		View view = convertView;
		if (convertView == null) {

			view = mLayoutInflater.inflate(R.layout.notifications_list_item,
					null);
			holder = new ViewHolder();
			holder.ll_time_container = (LinearLayout) view
					.findViewById(R.id.ll_time_container);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_data = (TextView) view.findViewById(R.id.tv_data);
			holder.iv_record_icon = (ImageView) view
					.findViewById(R.id.iv_record_icon);
			holder.iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
			holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
			holder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
			holder.rl_showpoint = (RelativeLayout) view
					.findViewById(R.id.rl_showpoint);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The date header is shown only on the first row of each date.
		boolean isShow = checkTimeShow(position);
		if (isShow) {
			holder.ll_time_container.setVisibility(View.VISIBLE);
		} else {
			holder.ll_time_container.setVisibility(View.GONE);
		}

		String nickName = "";
		// The nickname stays empty when there is no valid active user or when no buddy matches the
		// message IMEI.
		if (activeUser != null && activeUser.isValid()) {
			Buddy msgBuddy = activeUser.getBuddyWithID(msgMessage.getImei());
			if (msgBuddy == null) {
				nickName = "";
			} else {
				nickName = msgBuddy.getNickName();
			}
		}
		holder.tv_data.setText(msgMessage.getDate());
		holder.tv_time.setText(msgMessage.getTime());
		String text = "";
		if (msgMessage.getMessageType() == NotificationMessageType.BEYOND_FENCE) {
			holder.iv_record_icon.setImageResource(R.drawable.recored_befence);
			// Fence index 1 reads as entering the danger fence, 2 as leaving the safe fence, and
			// any other value as not being in the safe area.
			if (msgMessage.getFenceIndex() == 1) {
				text = nickName
						+ mContext.getString(R.string.enter,
								mContext.getString(R.string.fence_danger));

			} else if (msgMessage.getFenceIndex() == 2) {
				text = nickName
						+ mContext.getString(R.string.leave,
								mContext.getString(R.string.fence_safe));
			} else {
				text = nickName + mContext.getString(R.string.not_in_safe_area);
			}

		} else if (msgMessage.getMessageType() == NotificationMessageType.LOWBATTERY) {
			holder.iv_record_icon.setImageResource(R.drawable.record_battery);
			// The low battery and SOS texts start with a space before the formatted string.
			text = " " + mContext.getString(R.string.rla_tv_volt, nickName);

		} else if (msgMessage.getMessageType() == NotificationMessageType.SOS) {
			holder.iv_record_icon.setImageResource(R.drawable.record_sos);
			text = " " + mContext.getString(R.string.rla_tv_sos, nickName);
		} else if (msgMessage.getMessageType() == NotificationMessageType.BLEDISCONNECT) {
			holder.iv_record_icon.setImageResource(R.drawable.record_blooth);
			text = mContext.getString(R.string.rla_tv_disconnect,
					nickName);
		} else if (msgMessage.getMessageType() == NotificationMessageType.WATCH_COMEOFF) {
			holder.iv_record_icon.setImageResource(R.drawable.message_list_comeoff);
			text = mContext.getString(R.string.watch_off, nickName);
		}
		// Message types outside the five handled above leave the text empty.
		holder.tv_msg.setText(text);

		// A read flag of 0 shows the unread marker; any other value hides it.
		if (msgMessage.getHasRead() == 0) {
			holder.iv_unread.setVisibility(View.VISIBLE);
		} else {
			holder.iv_unread.setVisibility(View.GONE);
		}


		// Starts a new address lookup on every bind, including for recycled views. Only the row's
		// latest lookup writes into tv_address when it completes.
		AddressLoader addressloader = new AddressLoader(
				msgMessage.getLatitude(), msgMessage.getLongitude(),
				holder.tv_address, mContext);
		addressloader.execute();

		holder.rl_showpoint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				// The position is fixed when the row is bound and boxed into obj as an Integer.
				msg.obj = position;
				handler.sendMessage(msg);
			}
		});

		holder.rl_showpoint.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The dialog lists only the delete entry, so choosing any item sends the delete
				// message and then closes the dialog.
				List<Integer> mDilogList = new ArrayList<Integer>();
				mDilogList.add(R.string.delete_string);
				final CustomDialog customDialog = new CustomDialog(mContext); 
				customDialog.setList(mDilogList);
				customDialog.show();
				customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {
					
					@Override
					public void itemOnClick(int position1) {
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = position;
						handler.sendMessage(msg);
						customDialog.cancel();
					}
				});
				// Returns true, so the event is consumed and no click fires after the long press.
				return true;
			}
		});

		return view;
	}

	/**
	 * Compares each row's date with the one above it; for dates A, A, B the header appears on rows
	 * 0 and 2.
	 */
	private boolean checkTimeShow(int pos) {

		if (pos == 0) {
			return true;
		}

		return !messageList
				.get(pos)
				.getDate()
				.equals(messageList.get(pos - 1).getDate());

	}



	/**
	 * Holds the row's views, looked up once when a row is inflated and kept in its tag for reuse.
	 */
	class ViewHolder {
		public LinearLayout ll_time_container;
		public TextView tv_time;
		public TextView tv_data;
		public ImageView iv_record_icon;
		public ImageView iv_unread;
		public TextView tv_address;
		public TextView tv_msg;
		public RelativeLayout rl_showpoint;

	}
}
