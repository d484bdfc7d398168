/*
 * Lists the current user's stored notification messages newest first and lets them be marked read
 * or deleted one at a time or all at once. Messages are loaded once from the DataBaseAdapter
 * singleton into messageList, and that same list object is handed to NotificationAdapter. Every
 * change writes to the database and to messageList, then calls refreshView or notifyDataSetChanged
 * to redraw. The handler given to the adapter turns READ_MESSAGE and DELETE_MESSAGE messages
 * carrying a list position into hasRead or a single-delete dialog.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.NotificationAdapter;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton ib_back;// 返回按钮
	private ImageButton iv_del;// 头部删除按钮
	private TextView tv_title;// 联系人昵称
	private ListView lv_messages;
	private RelativeLayout rl_noMessage;

	/**
	 * Handler message codes; msg.obj must be an Integer list position, or the cast in
	 * handleMessage fails.
	 */
	public static final int READ_MESSAGE = 1;
	public static final int DELETE_MESSAGE = 2;
	private List<NotificationMessage> messageList;
	private NotificationAdapter adapter;
	private DataBaseAdapter dataBase;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notifications);
		TorneNexApplication.getInstance().addActivity(this);
		// The handler must exist before initView, because the adapter is built with it there.
		initHandler();
		initView();
	}

	private void initView() {
		ib_back = (ImageButton) findViewById(R.id.iv_back);
		iv_del = (ImageButton) findViewById(R.id.iv_del);
		tv_title = (TextView) findViewById(R.id.tv_nickname);
		lv_messages = (ListView) findViewById(R.id.record_listview);
		rl_noMessage = (RelativeLayout) findViewById(R.id.none_notification_rl);

		ib_back.setOnClickListener(this);
		iv_del.setOnClickListener(this);

		dataBase = DataBaseAdapter.getInstance();
		messageList = dataBase.GetAllNotificationMessages(TorneNexTool.getUserId());

		// MessageComparator puts the largest convert2long value first, so the newest messages head
		// the list.
		Collections.sort(messageList, new MessageComparator());

		adapter = new NotificationAdapter(this, messageList, handler);
		lv_messages.setAdapter(adapter);

		// With no stored messages, the delete-all button is hidden from the start; refreshView
		// below also shows the empty-state view.
		if (messageList.size() == 0) {
			iv_del.setVisibility(View.GONE);
		}

		tv_title.setText(TorneNexTool.getNicName());

		refreshView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TorneNexApplication.getInstance().removeActivity(this);

		if (handler != null) {
			// 将handler中的消息记录全部清空
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void initHandler() {
		if (handler == null) {
			// The no-argument Handler binds to the looper of the creating thread, here the main
			// thread, so handleMessage may touch views.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					switch (what) {
					case READ_MESSAGE:
						int postion = (Integer) msg.obj;
						hasRead(postion);
						break;
					case DELETE_MESSAGE:
						int pos = (Integer) msg.obj;
						showDelDataDialog(true, pos);
						break;
					}
					super.handleMessage(msg);
				}
			};

		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here with true, so the default handling never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
			return true;
		}
		// Keys other than back are passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			overridePendingTransition(0, R.anim.activity_bottom_out);
			break;
		case R.id.iv_del:
			// The 0 is ignored when isSingleMessage is false; the dialog then deletes every
			// message.
			showDelDataDialog(false, 0);
			break;
		default:
			break;
		}

	}

	private void deleteMessage(int postion) {
		// No-op when the list is missing, the position is past its end, or there is no user id;
		// the database row is removed before the list entry so both stay matched.
		if (messageList == null || messageList.size() <= postion || "".equals(TorneNexTool.getUserId()))
			return;

		NotificationMessage msg = messageList.get(postion);
		dataBase.DeleteNotificationMessage(TorneNexTool.getUserId(), msg);
		messageList.remove(postion);
		refreshView();
	}

	/**
	 * 功能：是否删除记录的提示
	 */
	private void showDelDataDialog(final boolean isSingleMessage, final int position) {
		// The prompt text depends on whether one message or all of them are to be deleted.
		String title = isSingleMessage ? getString(R.string.del_single_notifications) : getString(R.string.del_all_notifications);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(title).setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string)).setButtonLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSingleMessage) {
					deleteMessage(position);
				} else {
					delAllRecorder();
				}
				dialog.dismiss();
			}
		}).setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string)).setButtonRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width is the screen width minus 80 dp in pixels; at 1080 px and density 3 that is
		// 1080 - 240 = 840 px.
		lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);

		dialog.show();
	}

	private void refreshView() {
		// The list only shrinks on this screen, so once it is empty the empty-state view is shown
		// and delete-all is hidden and made unclickable for good.
		if (messageList == null || messageList.size() == 0) {
			rl_noMessage.setVisibility(View.VISIBLE);
			iv_del.setVisibility(View.GONE);
			iv_del.setClickable(false);
		}
		adapter.notifyDataSetChanged();
	}

	private void delAllRecorder() {
		// This overload takes only the user id and clears all of that user's stored notifications
		// before the in-memory list is emptied.
		dataBase.DeleteNotificationMessage(TorneNexTool.getUserId());
		messageList.clear();
		refreshView();
	}

	private void hasRead(int postion) {
		TrackerLog.e(TrackerLog.getFileLineMethod(), "" + postion);
		QQConnect user = QQConnectList.getInstance().activedUser;
		// Needs a valid active user, whose own ID keys the database update; out-of-range positions
		// are ignored.
		if (user != null && user.isValid()) {
			if (postion < messageList.size()) {
				NotificationMessage msg = messageList.get(postion);
				msg.setHasRead(1);
				dataBase.UpdateNotificationMessage(user.getUserID(), msg);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 功能：定位信息的地址显示
	 */
	public void showAddress(int postion) {
		// The buddy is looked up by the message's IMEI; if none matches, the message stays unread
		// and nothing else happens. Fence, low battery and SOS messages pass type 0, 3 and 4; any
		// other type still gets marked read.
		TrackerLog.e(TrackerLog.getFileLineMethod(), "" + postion);
		QQConnect user = QQConnectList.getInstance().activedUser;
		if (user != null && user.isValid()) {
			if (postion < messageList.size()) {
				NotificationMessage msgMessage = messageList.get(postion);
				if (msgMessage != null) {
					String imei = msgMessage.getImei();
					Buddy buddy = user.getBuddyWithID(imei);
					if (buddy != null) {
						MapPoint mappoint = new MapPoint();
						mappoint.setNickName(buddy.getNickName());
						mappoint.setPush(true);
						mappoint.setDateStamp(msgMessage.getDate());
						mappoint.setGcjLng(msgMessage.getLongitude());
						mappoint.setGcjLat(msgMessage.getLatitude());
						mappoint.setTimeStamp(msgMessage.getTime());
						mappoint.setVoltPersents(msgMessage.getVoltage());
						mappoint.setImei(imei);
						if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.BEYOND_FENCE) {// 越界
							TrackerLog.println(TrackerLog.getFileLineMethod(), "fence-----");
							mappoint.setFenceIndex(msgMessage.getFenceIndex());
							showPoint(mappoint, 0);

						} else if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.LOWBATTERY) {// 低电
							TrackerLog.println(TrackerLog.getFileLineMethod(), "low battery-----");
							showPoint(mappoint, 3);
						} else if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.SOS) {// sos
							TrackerLog.println(TrackerLog.getFileLineMethod(), "sos-----");
							showPoint(mappoint, 4);
						}

						msgMessage.setHasRead(1);

						hasRead(msgMessage);
						adapter.notifyDataSetChanged();
					}

				}
			}
		}
	}

	private void showPoint(MapPoint mappoint, int type) {
		TrackerLog.e(TrackerLog.getFileLineMethod(), "" + type);
		if (mappoint != null) {
			new LatLng(mappoint.getGcjLat(), mappoint.getGcjLng());
			mappoint.getDateStamp();
			mappoint.getTimeStamp();
			mappoint.getImei();
			mappoint.getNickName();
			mappoint.getVoltPersents();
			mappoint.getFenceIndex();
		}

	}

	private void hasRead(NotificationMessage msg) {
		// Marks the message read in memory, then writes it under the current user id; with an
		// empty user id nothing changes.
		if (!"".equals(TorneNexTool.getUserId())) {
			msg.setHasRead(1);
			dataBase.UpdateNotificationMessage(TorneNexTool.getUserId(), msg);
		}
	}

	// 按时间排序，从大到小
	private class MessageComparator implements Comparator {
		/**
		 * Sorts newest first: for values 5 and 9, compare returns 1, so 9 comes first; equal
		 * values return 0 and keep their order, since Collections.sort is stable.
		 */
		public int compare(Object o1, Object o2) {
			NotificationMessage u1 = (NotificationMessage) o1;
			NotificationMessage u2 = (NotificationMessage) o2;
			if (u1.convert2long() < u2.convert2long()) {
				return 1;
			} else if (u1.convert2long() > u2.convert2long()) {
				return -1;
			}
			return 0;
		}
	}

}
