/*
 * Shows the signed-in user's stored notification records in a list, newest first, and lets the
 * user open or delete them. onCreate loads the current user's messages from DataBaseAdapter, sorts
 * them with MyComparator, and hands that same list and a Handler to RecordersAdapter. The adapter
 * reports row actions back through the Handler as message code 1 (open) or 2 (delete). Because the
 * activity and the adapter share one list object, every removal or read-flag change is made on
 * recordList and then followed by notifyDataSetChanged. Opening a fence, low-battery or SOS record
 * copies its location and details into the current* fields through showPoint.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.NotificationMessage.NotificationMessageType;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.RecordersAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordersActivity extends AtttacBaseActivity implements
		View.OnClickListener {
	private RecordersAdapter adapter;
	private List<NotificationMessage> recordList;
	private ImageButton iv_back;
	private ImageButton iv_del;
	private ListView record_listview;
	private TextView tv_nickname;

	// 通知数据库
	private DataBaseAdapter dataBase;

	// 逆地址解析
	private String mAddress = "";
	/**
	 * Built once by initHandler and passed to RecordersAdapter, which uses it to send row actions
	 * back to this activity.
	 */
	private Handler handler;
	// 显示标签
	private RelativeLayout mNoticeRl;
	Context mContext;
	private Marker currentMarker = null;
	private GeocodeSearch geocodeSearch = null;

	private Bitmap avatarBitmap;
	private LatLng currentPoint;
	private String currentImei;
	private String currentTime;
	private String currentDate;
	private Buddy currentBuddy;
	private String currentNickname;
	private int currentVolt;
	private int currentFenceIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder);
		// Must run before the adapter is constructed below, otherwise the adapter would receive a
		// null handler.
		initHandler();
		TorneNexApplication.addActivity(RecordersActivity.this);
		mContext = RecordersActivity.this;
		iv_back = (ImageButton) findViewById(R.id.iv_back);
		iv_del = (ImageButton) findViewById(R.id.iv_del);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		record_listview = (ListView) findViewById(R.id.record_listview);

		// 无通知记录显示的页面
		mNoticeRl = (RelativeLayout) findViewById(R.id.none_notification_rl);

		String nicName = TorneNexTool.getNicName();
		tv_nickname.setText(nicName);

		dataBase = DataBaseAdapter.GetDBAdapter(RecordersActivity.this);
		recordList = dataBase
				.GetAllNotificationMessages(TorneNexTool.getUserId());
		// Shows the empty-state panel when no records are stored; the list view is still set up
		// below.
		if (recordList.size() == 0 || recordList == null) {
			mNoticeRl.setVisibility(View.VISIBLE);
		}
		// MyComparator orders by convert2long descending, so row positions reported by the adapter
		// refer to this newest-first order.
		Collections.sort(recordList, new MyComparator());
		adapter = new RecordersAdapter(RecordersActivity.this, recordList,
				handler);
		record_listview.setAdapter(adapter);
		iv_back.setOnClickListener(this);
		iv_del.setOnClickListener(this);
	}

	/**
	 * Creates the handler only if it does not exist yet. For both codes msg.obj must carry an
	 * Integer row position; any other what value is ignored.
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					switch (what) {
					case 1: {
						// Code 1 opens the record at this position.
						int postion = (Integer) msg.obj;
						Manage(postion);
						break;
					}
					case 2: {
						// Code 2 deletes the record at this position.
						int pos = (Integer) msg.obj;
						deleteMessage(pos);
						break;
					}
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_back:

			finish();
			break;
		case R.id.iv_del:
			showDelDataDialog();
			break;
		default:
			break;
		}

	}

	/**
	 * Removes one record from both the database and the shared list. A position at or beyond the
	 * list size is ignored, and nothing happens when the user id is the empty string. With 3
	 * records, for example, position 3 is rejected while position 2 deletes the last, oldest row.
	 */
	private void deleteMessage(int postion) {
		if (recordList != null && recordList.size() > postion) {
			if (!"".equals(TorneNexTool.getUserId())) {
				NotificationMessage message = recordList.get(postion);
				// The message object is fetched before the list entry is removed, so the database
				// delete and the list removal refer to the same record.
				dataBase.DeleteNotificationMessage(TorneNexTool.getUserId(),
						message);
				recordList.remove(postion);
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Asks for confirmation before wiping every record; the left button deletes all and closes the
	 * dialog, the right button only closes it.
	 */
	private void showDelDataDialog() {
		final NoticeDialog dialog = NoticeDialog
				.getInstance(RecordersActivity.this);
		dialog.setText1(
				TorneNexTool.getStringFromR(RecordersActivity.this,
						R.string.del_all_talk))
				.setButtonLeftText(
						TorneNexTool.getStringFromR(RecordersActivity.this,
								R.string.ok_string))
				.setButtonLeftClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delAllRecorder();
						dialog.dismiss();
					}
				})
				.setButtonRightText(
						TorneNexTool.getStringFromR(RecordersActivity.this,
								R.string.cancel_string))
				.setButtonRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = getResources().getDisplayMetrics(); // 获取屏幕尺寸
		lp.width = d.widthPixels - Utils.dip2px(RecordersActivity.this, 80); // 宽度为屏幕宽度减去80dp
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER); // 设置为居中
		// The size and gravity are applied to the window before show is called.
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Deletes all of the current user's notifications through the single-argument
	 * DeleteNotificationMessage. It then empties recordList in place rather than replacing it, so
	 * the adapter, which holds the same reference, sees the change.
	 */
	private void delAllRecorder() {
		dataBase.DeleteNotificationMessage(TorneNexTool.getUserId());
		recordList.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Handles a tap on a row. It returns without changes when there is no valid active QQConnect
	 * user. For fence, low-battery and SOS records it looks up the Buddy by IMEI and stops
	 * silently if the IMEI is empty or no buddy matches. Otherwise it builds a MapPoint from the
	 * record and passes it to showPoint with 0, 3 or 4. Only records that pass these checks are
	 * marked read.
	 */
	public void Manage(int postion) {
		TrackerLog.e(TrackerLog.getFileLineMethod(), postion + "");
		QQConnect activeUser = QQConnectList.getInstance().activedUser;
		if (activeUser == null || !activeUser.isValid()) {
			return;
		}
		NotificationMessage msgMessage = recordList.get(postion);
		if (null != msgMessage) {
			// Only this branch copies the fence index into the MapPoint; the other types leave it
			// at MapPoint's default.
			if (msgMessage.getMessageType() == NotificationMessageType.BEYOND_FENCE) {
				String imei = msgMessage.getImei();
				if ("".equals(imei)) {
					return;
				}
				Buddy buddy2 = activeUser.getBuddyWithID(imei);
				if (buddy2 == null) {
					return;
				}
				currentBuddy = buddy2;
				MapPoint mapPoint = new MapPoint();
				mapPoint.setNickName(buddy2.getNickName());
				mapPoint.setPush(true);
				mapPoint.setDateStamp(msgMessage.getDate());
				mapPoint.setGcjLng(msgMessage.getLongitude());
				mapPoint.setGcjLat(msgMessage.getLatitude());
				mapPoint.setTimeStamp(msgMessage.getTime());
				mapPoint.setVoltPersents(msgMessage.getVoltage());
				mapPoint.setFenceIndex(msgMessage.getFenceIndex());
				mapPoint.setImei(imei);
				showPoint(mapPoint, 0);

			} else if (msgMessage.getMessageType() == NotificationMessageType.LOWBATTERY) {
				String imei = msgMessage.getImei();
				if (imei.equals("")) {
					return;
				}

				Buddy buddy2 = activeUser.getBuddyWithID(imei);// 根据设备号找到一个tracker
				if (buddy2 == null) {
					return;
				}
				currentBuddy = buddy2;
				MapPoint mapPoint = new MapPoint();

				mapPoint.setNickName(buddy2.getNickName());
				mapPoint.setPush(true);
				mapPoint.setDateStamp(msgMessage.getDate());
				mapPoint.setGcjLng(msgMessage.getLongitude());
				mapPoint.setGcjLat(msgMessage.getLatitude());
				mapPoint.setTimeStamp(msgMessage.getTime());
				mapPoint.setVoltPersents(msgMessage.getVoltage());
				mapPoint.setImei(imei);
				showPoint(mapPoint, 3);
			} else if (msgMessage.getMessageType() == NotificationMessageType.SOS) {
				String imei = msgMessage.getImei();
				if (imei.equals("")) {
					return;
				}

				Buddy buddy2 = activeUser.getBuddyWithID(imei);// 根据设备号找到一个tracker
				if (buddy2 == null) {
					return;
				}
				currentBuddy = buddy2;
				MapPoint mappoint = new MapPoint();
				mappoint.setNickName(buddy2.getNickName());
				mappoint.setPush(true);
				mappoint.setDateStamp(msgMessage.getDate());
				mappoint.setGcjLng(msgMessage.getLongitude());
				mappoint.setGcjLat(msgMessage.getLatitude());
				mappoint.setTimeStamp(msgMessage.getTime());
				mappoint.setVoltPersents(msgMessage.getVoltage());
				mappoint.setImei(imei);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sos-----");
				showPoint(mappoint, 4);

			}

			else if (msgMessage.getMessageType() == NotificationMessageType.BLEDISCONNECT) {

			}
			// 更新已读标签
			msgMessage.setHasRead(1);
			// hasRead saves the flag to the database unless the user id is empty; the in-memory
			// flag is set either way, and notifying the adapter redraws the row as read.
			hasRead(msgMessage);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Copies the point's GCJ coordinates into a LatLng, latitude first, and stores its date, time,
	 * IMEI, nickname, voltage and fence index in the current* fields. The index argument is only
	 * logged, and a null point leaves the fields unchanged.
	 */
	private void showPoint(MapPoint mappoint, int index) {
		TrackerLog.e(TrackerLog.getFileLineMethod(), index + "");
		if (mappoint != null) {
			currentPoint = new LatLng(mappoint.getGcjLat(),
					mappoint.getGcjLng());
			currentDate = mappoint.getDateStamp();
			currentTime = mappoint.getTimeStamp();
			currentImei = mappoint.getImei();
			currentNickname = mappoint.getNickName();
			currentVolt = mappoint.getVoltPersents();
			currentFenceIndex = mappoint.getFenceIndex();
		}
	}

	// 图片合成
	private Bitmap toConformBitmap(Bitmap background, Bitmap foreground) {
		if (background == null) {
			return null;
		}

		int bgWidth = background.getWidth();
		int bgHeight = background.getHeight();

		Bitmap bitmap = zoomImage(foreground, bgWidth - 11, bgWidth - 11);
		// 创建一个和背景长度宽度一样的位图
		Bitmap newbmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(newbmp);
		// draw bg into
		cv.drawBitmap(background, 0, 0, null);// 在 0，0坐标开始画入bg
		// draw fg into
		cv.drawBitmap(bitmap, 6, 6, null);// 在 6，6坐标开始画入fg
		// save all clip
		cv.save(Canvas.ALL_SAVE_FLAG);// 保存
		cv.restore();

		return newbmp;
	}

	/**
	 * 缩放图片
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象 Matrix 方法需要对图片进行处理时(如缩放、旋转)所须注意的变量矩阵。
		Matrix matrix = new Matrix();
		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) newWidth) / width;
		// Each axis is scaled on its own, so aspect ratio is not kept: a 100x50 image asked for
		// 60x60 gets factors 0.6 and 1.2.
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Copies the whole source through the scaling matrix with filtering on, so the result has
		// the requested size.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	/**
	 * Persists the read flag for the current user, and does nothing when the user id is the empty
	 * string.
	 */
	private void hasRead(NotificationMessage msg) {
		if (!("".equals(TorneNexTool.getUserId()))) {
			msg.setHasRead(1);
			if (dataBase == null) {
				dataBase = DataBaseAdapter.GetDBAdapter(RecordersActivity.this);
			}
			dataBase.UpdateNotificationMessage(TorneNexTool.getUserId(), msg);
		}
	}

	/**
	 * Declared on Object but casts both arguments to NotificationMessage, so the sorted list must
	 * hold only those. It returns 1 when the first value is smaller, which gives descending order:
	 * values 5 and 9 compare as 1, so 9 comes first.
	 */
	class MyComparator implements Comparator<Object> {
		public int compare(Object obj1, Object obj2) {
			NotificationMessage u1 = (NotificationMessage) obj1;
			NotificationMessage u2 = (NotificationMessage) obj2;
			if (u1.convert2long() < u2.convert2long()) {
				return 1;
			} else if (u1.convert2long() > u2.convert2long()) {
				return -1;
			}
			return 0;
		}
	}

}
