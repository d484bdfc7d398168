/*
 * Lists stored login user IDs, each row with a delete button that asks for confirmation before
 * removing the user. A click does not delete directly: it posts a message carrying the row
 * position to opreateHandler, which builds a notice dialog naming the user. Only the confirm
 * button deletes the user from the database, removes it from the list and refreshes the rows,
 * while the other button just closes the dialog.
 */
package com.tornenex.tracker.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

public class LoginUserAdapter extends BaseAdapter {
	public ArrayList<String> loginUsers = new ArrayList<String>();
	private Context mContext;
	private LayoutInflater inflater;

	public LoginUserAdapter(Activity mContext, ArrayList<String> userList) {
		this.mContext = mContext;
		inflater = LayoutInflater.from(this.mContext);
		// The caller's list becomes the backing list itself, so deletions made here also change
		// the caller's list.
		this.loginUsers = userList;
	}

	@Override
	public int getCount() {
		return loginUsers.size();
	}

	@Override
	public Object getItem(int position) {

		return loginUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.login_userid_item, null);
			holder = new ViewHolder();
			holder.deleteBtn = (ImageView) convertView
					.findViewById(R.id.del_btn);
			holder.userIDTv = (TextView) convertView
					.findViewById(R.id.userid_tv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.userIDTv.setText(loginUsers.get(position));

		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1;

				// The position is captured when the row is bound and autoboxed to Integer; the
				// handler unboxes it and looks up the user again at that index.
				msg.obj = position;
				opreateHandler.sendMessage(msg);
			}
		});

		return convertView;
	}

	class ViewHolder {
		public TextView userIDTv;
		public ImageView deleteBtn;
	}

	/**
	 * Created with no Looper argument, the handler runs on the thread that constructs the adapter;
	 * only what equal to 1 is acted on, and other messages pass straight to the base class.
	 */
	Handler opreateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int delPosition;
			switch (msg.what) {
			case 1:
				delPosition = (Integer) msg.obj;
				final String stringF = mContext.getString(R.string.fri_tv_del,
						loginUsers.get(delPosition));
				final NoticeDialog dialog = NoticeDialog.getInstance(mContext);

				dialog.setTitleText(
						TorneNexTool
								.getStringFromR(mContext,
										R.string.notification_string))
						.setText1(stringF)
						.setButtonLeftText(
								TorneNexTool.getStringFromR(mContext,
										R.string.ok_string))
						.setButtonRightText(
								TorneNexTool.getStringFromR(mContext,
										R.string.cancel_string))
						.setButtonLeftClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// The database deletion reads the name at delPosition
										// before the list removal, since removing first would
										// shift later users into that index.
										DataBaseAdapter.getInstance().DeleteUser(
												loginUsers.get(delPosition));

										loginUsers.remove(delPosition);
										LoginUserAdapter.this
												.notifyDataSetChanged();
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

				Window d1Window = dialog.getWindow();
				WindowManager.LayoutParams d1Lp = d1Window.getAttributes();
				// The dialog is three quarters of the screen width, e.g. a screen 1080 pixels wide
				// gives 810, with height set to wrap its content.
				d1Lp.width = mContext.getResources().getDisplayMetrics().widthPixels * 3 / 4;
				d1Lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				TrackerLog.println(TrackerLog.getFileLineMethod(),"width: "+d1Lp.width+"  height: "+ d1Lp.height);
				d1Window.setGravity(Gravity.CENTER);
				d1Window.setAttributes(d1Lp);
				dialog.show();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
