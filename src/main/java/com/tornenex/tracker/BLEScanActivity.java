/*
 * Drives the Bluetooth LE tracker screen. It shows a scan page with a ripple animation, a list of
 * devices found by the scan, and a horizontal strip of devices from BLEService.mList. It also
 * shows a second page with the connection state of one chosen device. Clicks and key presses do
 * not connect devices themselves: they send broadcasts or call BLEService. Broadcasts coming back
 * into BLEBroadcast then update the two pages. The isFirstPage flag and mCurrentShowDevice are
 * shared by the click handlers, the receiver and the page-flip helpers, so the second page only
 * follows updates for the device last picked from the strip.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.BLEDevice;
import com.tornenex.tracker.model.BLEScanListAdapter;
import com.tornenex.tracker.model.HorizontalListViewAdapter;
import com.tornenex.tracker.service.BLEService;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.AnimationFrameLayout;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

/**
 * A two-page activity. The page flipper mVF holds the scan page and the device-status page. The
 * flag isFirstPage is the only record of which page is showing.
 */
public class BLEScanActivity extends AtttacBaseActivity implements
		View.OnClickListener {
	private ImageButton mBtnScan = null;
	private ImageButton mBtnBack = null;
	private Button mBtnStopPlay = null;
	private ImageButton mBtnBackScan = null;
	private Button mBtnDisconnect = null;
	private AnimationFrameLayout afl = null;
	private AnimationFrameLayout afl1 = null;
	private AnimationFrameLayout afl2 = null;
	private ViewFlipper mVF = null;
	private TextView mTvSearch = null;
	private TextView mTvBLEState = null;
	private RelativeLayout mRlBg = null;
	private RelativeLayout mRlScan = null;
	private ListView mScanListView = null;
	/**
	 * Holds devices added one by one from ACTION_SCAN_DEV_FOUND broadcasts. A device is removed by
	 * its mac when a GATT connection succeeds.
	 */
	private BLEScanListAdapter mBLEScanListAdapter = null;// mScanListView的适配器
	private HorizontalListView mHorizontalListView = null;// 横向listview
	private HorizontalListViewAdapter mHorizontalListViewAdapter = null;// mHorizontalListView的适配器
	/**
	 * Fully qualified class name that checkServiceStatus compares against each running service to
	 * decide whether BLEService needs starting.
	 */
	private static final String SERVICE_NAME = "com.tornenex.tracker.service.BLEService";
	/**
	 * Name and mac of the last device touched. Both are overwritten by a strip click and by the
	 * GATT connected and disconnected broadcasts, so they hold whatever happened last.
	 */
	private String DevNameScaned = null;// 设备列表项中,device某一项的name
	private String DevMacScaned = null;// 设备列表项中,device某一项的mac地址
	/**
	 * Set to false by vfToRight and back to true by vfToLeft. The back key and back button use it
	 * to choose between finishing and flipping back.
	 */
	private boolean isFirstPage = true;// true第一页，false第二页
	/**
	 * Assigned only by a click in the horizontal strip. Until then it stays null, and the
	 * broadcast branches that compare device names against it leave the status page alone.
	 */
	private BLEDevice mCurrentShowDevice = null;// 界面上当前显示的设备
	private Handler handler;
	/**
	 * Counts the staggered ripple messages sent by startSearchAnim. The value 0 is the only state
	 * in which a new animation thread is started.
	 */
	private int animIndex = 0;
	private ImageButton mBackFirst;
	private CircleImageView ble_set_avatar;// 对应宝贝的头像
	private Bitmap bitmap = null;

	/**
	 * Returns a new ARGB_8888 bitmap of the same size as the input. It draws the source through a
	 * colour matrix with saturation 0, so every pixel becomes a grey value. The input bitmap
	 * itself is not changed.
	 */
	public static final Bitmap grey(Bitmap bitmap) {

		int width = bitmap.getWidth();

		int height = bitmap.getHeight();

		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,

		Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(faceIconGreyBitmap);

		Paint paint = new Paint();

		ColorMatrix colorMatrix = new ColorMatrix();

		colorMatrix.setSaturation(0);

		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(
				colorMatrix);

		paint.setColorFilter(colorMatrixFilter);

		canvas.drawBitmap(bitmap, 0, 0, paint);

		return faceIconGreyBitmap;

	}

	/**
	 * Builds the screen, registers for the service's broadcasts, makes sure BLEService is running
	 * when Bluetooth is on, and opens the status page directly if the active buddy's device is
	 * already connected or connecting.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble);
		// The handler must exist before startSearchAnim runs, because the background thread posts
		// its messages through it. It is created here on the main thread, so its messages run
		// where the views can be touched.
		initHandler();
		TorneNexApplication.addActivity(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Every action that BLEBroadcast handles is listed here. An action missing from this
		// filter never reaches the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tornenex.tracker.ACTION_GATT_CONNECTED");
		filter.addAction("com.tornenex.tracker.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED");
		filter.addAction("tracker.action.blescanning");
		filter.addAction("tracker.action.blesnocanning");
		filter.addAction("tracker.action.bleconnecting");
		filter.addAction("tracker.action.blestoppedscan");
		filter.addAction("tracker.action.blestartedscan");
		filter.addAction("tracker.action.blesnocaneddevice");
		filter.addAction("tracker.action.bleconnectfailure");
		filter.addAction("com.tornenex.tracker.ACTION_STOPPLAYSOUND");
		filter.addAction("com.tornenex.tracker.ACTION_STARTSCAN");
		filter.addAction("com.tornenex.tracker.ACTION_SCAN_DEV_FOUND");
		filter.addAction("com.tornenex.tracker.ACTION_SRVKILLED");
		// The receiver reads views and adapters, so those fields need to be assigned before any
		// matching broadcast is delivered.
		GlobalAction.registerAppReceiver(this, BLEBroadcast, filter);
		mBtnScan = (ImageButton) findViewById(R.id.ble_btn);
		mBtnBack = (ImageButton) findViewById(R.id.ble_back);
		mBtnStopPlay = (Button) findViewById(R.id.ble_stop_play_btn);
		mBtnBackScan = (ImageButton) findViewById(R.id.ble_scan_btn);
		mBtnDisconnect = (Button) findViewById(R.id.ble_disconnect_btn);
		afl = (AnimationFrameLayout) findViewById(R.id.search_animation_wf_main);
		afl1 = (AnimationFrameLayout) findViewById(R.id.search_animation_wf_main1);
		afl2 = (AnimationFrameLayout) findViewById(R.id.search_animation_wf_main2);
		mVF = (ViewFlipper) findViewById(R.id.ble_vf);
		mTvSearch = (TextView) findViewById(R.id.ble_tv_search);
		mTvBLEState = (TextView) findViewById(R.id.ble_connect_status_tv);
		mRlBg = (RelativeLayout) findViewById(R.id.ble_bg);
		mRlScan = (RelativeLayout) findViewById(R.id.ble_button_scan);
		mHorizontalListView = (HorizontalListView) findViewById(R.id.ble_horizontallistview);
		mBackFirst = (ImageButton) findViewById(R.id.ble_back_first);
		ble_set_avatar = (CircleImageView) findViewById(R.id.ble_set_avatar);
		mBackFirst.setOnClickListener(this);
		
		
		// Read once here. It decides which device, if any, the status page opens with.
		QQConnect curUser = QQConnectList.getInstance().activedUser;
		// 初始化设备扫描列表
		mScanListView = (ListView) findViewById(R.id.ble_scan_listview);
		mBLEScanListAdapter = new BLEScanListAdapter(this);
		mScanListView.setAdapter(mBLEScanListAdapter);
		mScanListView.setOnItemClickListener(ScanListViewOnItemClickListener);
		// 设置背景区域大小
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mRlBg
				.getLayoutParams();
		rlParams.width = screenWidth;
		// The background area is sized from the screen. For example, a 1920-pixel-high screen
		// gives 1920 * 47 / 64 = 1410 pixels of height, at full width.
		rlParams.height = screenHeight * 47 / 64;
		mRlBg.setLayoutParams(rlParams);
		// 设置搜索按钮
		RelativeLayout.LayoutParams rlParams2 = (RelativeLayout.LayoutParams) mRlScan
				.getLayoutParams();
		// The scan button is a square one third of the screen width, with a bottom margin of 7
		// percent of the width. On a 1080-pixel-wide screen that is 360 x 360 pixels with a margin
		// of (int) 75.6 = 75.
		rlParams2.width = screenWidth / 3;
		rlParams2.height = screenWidth / 3;
		rlParams2.bottomMargin = (int) (screenWidth * 0.07);
		mRlScan.setLayoutParams(rlParams2);

		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"BLEService is not start----");
		/** 判断设备硬件是否支持BLE功能，如果不支持，则强制退出BLE界面 **/
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this,
					TorneNexTool.getStringFromR(this,R.string.device_not_support_bluetooth),
					Toast.LENGTH_SHORT).show();
			// finish() does not return from onCreate, so the rest of the setup below still runs on
			// devices without BLE support.
			finish();
		} else {

			// With Bluetooth off, the service is not started here. The user only gets the notice
			// dialog.
			if (!BLEService.getIntance(this).isBtEnabled()) {
				showDialog();
			} else {
				// 如果没开启service
				startBLEService(this);
			}

		}

		// 界面初始化更新
		if (curUser != null) {
			Buddy activeUser = curUser.getActiveBuddy();
			if (activeUser != null) {
				// Device names are formed as "BB" followed by the buddy's IMEI. Other code
				// recovers the IMEI by dropping the first two characters with substring(2).
				String devName = "BB"
						+ activeUser.getImei();
				BLEDevice device = BLEService.GetMListObjectByDevName(devName);
				if (device != null) {
					TrackerLog.println(
							TrackerLog.getFileLineMethod(),
							"BLEService state: "
									+ device.GetDeviceConnectionState()
									+ "  isPlaying "
									+ BLEService.isPlayingSound);
					// A device that is already connected opens the status page with only the
					// disconnect button shown.
					if (device.GetDeviceConnectionState() == BLEService.connected_state) {
						vfToRight();
						mTvBLEState.setText(R.string.ble_connect_baby);
						mBtnBackScan.setVisibility(View.GONE);
						mTvSearch.setVisibility(View.GONE);
						mBtnDisconnect.setVisibility(View.VISIBLE);
					} else {
						// A device that is not connected but sits in the service's scan-connecting
						// list also opens the status page. Whether a sound is playing then chooses
						// between the stop-play button and the rescan controls.
						BLEDevice device2 = BLEService
								.GetScanConnectingListObjectByDevName(devName);
						if (device2 != null) {
							vfToRight();
							mTvBLEState.setText(R.string.ble_connecting);
							mBtnDisconnect.setVisibility(View.GONE);
							if (BLEService.isPlayingSound) {
								mTvSearch.setVisibility(View.GONE);
								mBtnStopPlay.setVisibility(View.VISIBLE);
								mBtnBackScan.setVisibility(View.GONE);
							} else {
								mTvSearch.setVisibility(View.VISIBLE);
								mBtnStopPlay.setVisibility(View.GONE);
								mBtnBackScan.setVisibility(View.VISIBLE);
							}
						}
					}

				}

			}
		}
		// 初始化横向scrollView
		// 创建适配器
		mHorizontalListViewAdapter = new HorizontalListViewAdapter(this,
				BLEService.mList);
		// The strip's adapter shares BLEService.mList, so its click handler indexes that same list
		// by position.
		mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
		mHorizontalListView
				.setOnItemClickListener(HorizontalListViewOnItemClickListener);

		mBtnBack.setOnClickListener(this);
		mBtnScan.setOnClickListener(this);
		mBtnDisconnect.setOnClickListener(this);
		mBtnStopPlay.setOnClickListener(this);
		mBtnBackScan.setOnClickListener(this);
		// This listener replaces the activity set as the scan button's listener a few lines above,
		// so onClick never receives mBtnScan.
		mBtnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (BLEService.getIntance(BLEScanActivity.this).isBtEnabled()) {
					// Clearing the list before asking the service to scan means only devices
					// reported by this scan are listed.
					mBLEScanListAdapter.clearDevice();
					sendBroadcast(new Intent()
							.setAction("com.tornenex.tracker.ACTION_STARTSCAN")
							.putExtra("scan", true));
					startSearchAnim();
				} else {
					Toast.makeText(
							BLEScanActivity.this,
							TorneNexTool.getStringFromR(BLEScanActivity.this,
									R.string.bluetooth_isnot_open),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void initHandler() {
		if (handler == null) {
			// Message what values 0, 1 and 2 start the three ripple layers afl, afl1 and afl2 in
			// turn. Any other value is ignored.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					switch (what) {
					case 0:
						afl.startAnim(true);
						break;
					case 1:
						afl1.startAnim(true);
						break;
					case 2:
						afl2.startAnim(true);
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}

			};
		}
	}

	/**
	 * Starts the three ripple layers 1800 ms apart from a background thread. The views themselves
	 * are only touched on the handler's thread.
	 */
	private void startSearchAnim() {
		if (animIndex == 0) {
			new Thread() {

				@Override
				public void run() {
					// Trace of the loop: send 0, index becomes 1, sleep; send 1, index becomes 2,
					// sleep; send 2, index becomes 3, sleep, then break. The layers start at about
					// 0, 1800 and 3600 ms.
					while (true) {
						Message msg = handler.obtainMessage();
						msg.what = animIndex;
						handler.sendMessage(msg);
						animIndex++;
						try {
							sleep(1800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (animIndex >= 3) {
							break;
						}
					}

				}

			}.start();
		}
	}

	/**
	 * 显示蓝牙未开启的提示
	 */
	private void showDialog() {
		String msg = TorneNexTool.getStringFromR(BLEScanActivity.this,
				R.string.bluetooth_isnot_open);
		// The dialog comes from NoticeDialog.getInstance, and the setters below configure that
		// instance before it is shown.
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setText1(msg)
				.setButtonText(
						TorneNexTool
								.getStringFromR(BLEScanActivity.this,R.string.ok_string))
				.setButtonClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				})

				.setCanceledOnTouchOutside(false);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		// The dialog window is two thirds of the screen width. For example, 1080 pixels gives 720,
		// with the height following the content.
		layoutParams.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(layoutParams);
		dialog.show();
	}

	/**
	 * Picking a device in the strip makes it the device shown on the status page and fills in its
	 * nickname, avatar and state.
	 */
	private AdapterView.OnItemClickListener HorizontalListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position indexes BLEService.mList directly, because the strip's adapter was
			// built on that list.
			DevNameScaned = BLEService.mList.get(position).GetDeviceName();
			DevMacScaned = BLEService.mList.get(position).GetDeviceAddress();
			mCurrentShowDevice = BLEService.mList.get(position);

			// The page only flips when the scan page is showing, because vfToRight always advances
			// the flipper.
			if (isFirstPage) {
				vfToRight();
			}

			// 根据IMEI获取对象
			String nickName = TorneNexTool.getStringFromR(BLEScanActivity.this,R.string.baby);
			QQConnect curUser = QQConnectList.getInstance().activedUser;
			// The default avatar and the R.string.baby nickname stay in place when there is no
			// active user, no matching buddy, or an empty avatar string.
			bitmap=BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_default);
			if(curUser != null){
			// For example, a device named "BB123" looks up the buddy with ID "123".
			Buddy buddy = curUser.getBuddyWithID(DevNameScaned.substring(2));
			if (buddy != null) {
				nickName = buddy.getNickName();
				if (buddy.getAvatar() != null
						&& buddy.getAvatar().length() > 0) {
					bitmap = Util.stringtoBitmap(buddy.getAvatar());
				}
			}
			}
			ble_set_avatar.setImageBitmap(bitmap);
			mTvBLEState.setText(nickName
					+ TorneNexTool.getStringFromR(BLEScanActivity.this,R.string.ble_connect_baby));
			// A connect type of 1 is treated as connected and shows only the disconnect button.
			// Any other value shows the connecting text with the stop-play button.
			if (1 == mCurrentShowDevice
					.getConnectType()) {
				mBtnBackScan.setVisibility(View.GONE);
				mTvSearch.setVisibility(View.GONE);
				mBtnDisconnect.setVisibility(View.VISIBLE);
				mBtnStopPlay.setVisibility(View.GONE);
			} else {

				mTvBLEState.setText(TorneNexTool.getStringFromR(BLEScanActivity.this,R.string.connectting)
						+ "...");
				mTvSearch.setVisibility(View.GONE);
				mBtnStopPlay.setVisibility(View.VISIBLE);
				mBtnBackScan.setVisibility(View.GONE);
				mBtnDisconnect.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Tapping a scanned device only broadcasts its name and mac to ACTION_CONNECTING_DIRECTLY. The
	 * connection itself is made by whoever receives that broadcast.
	 */
	private AdapterView.OnItemClickListener ScanListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Intent tempIntent = new Intent();
			tempIntent.setAction("com.tornenex.tracker.ACTION_CONNECTING_DIRECTLY");
			tempIntent.putExtra("DevName",
					mBLEScanListAdapter.mList.get(position).GetDeviceName());
			tempIntent.putExtra("mac",
					mBLEScanListAdapter.mList.get(position).GetDeviceAddress());
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"mac: "
							+ mBLEScanListAdapter.mList.get(position)
									.GetDeviceAddress() + "  name "
							+ mBLEScanListAdapter.mList.get(position)
									.GetDeviceName());

			sendBroadcast(tempIntent);

		}
	};

	/**
	 * Maps each service broadcast to changes in the lists, the animation and the status-page
	 * buttons. Branches that touch the status page act only when the broadcast's device name
	 * equals mCurrentShowDevice's name.
	 */
	private BroadcastReceiver BLEBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "action: "
					+ action);
			if (action.equals("com.tornenex.tracker.ACTION_GATT_CONNECTED")) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"connect success");

				// A newly connected device leaves the scan list. The strip is refreshed because it
				// shows the service's device list.
				mBLEScanListAdapter.removeDevice(intent
						.getStringExtra("mac"));
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"List size " + BLEService.mList.size());
				mHorizontalListViewAdapter.notifyDataSetChanged();

				// The status text and buttons are only updated while the status page is showing.
				// On the scan page, only the lists change.
				if (!isFirstPage) {
					DevNameScaned = intent.getStringExtra("name");
					DevMacScaned = intent
							.getStringExtra("mac");
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"Disconnected device name " + DevNameScaned);

					mHorizontalListViewAdapter.notifyDataSetChanged();

					if (DevNameScaned != null) {
						if (DevNameScaned != null) {
							if (mCurrentShowDevice != null) {

								// Only the device chosen in the strip updates the page. Broadcasts
								// for other devices are ignored here.
								if (DevNameScaned.equals(mCurrentShowDevice
										.GetDeviceName())) {
									TrackerLog.println(
											TrackerLog.getFileLineMethod(),
											"mCurrentShowDevice is not null ");
									String name = TorneNexTool
											.getStringFromR(BLEScanActivity.this,R.string.baby);
									QQConnect curUser = QQConnectList
											.getInstance().activedUser;
									TrackerLog.println(
											TrackerLog.getFileLineMethod(),
											"qqConnect " + curUser);
									if (curUser != null) {
										TrackerLog.println(
												TrackerLog.getFileLineMethod(),
												"qqConnect is not null ");
										Buddy buddy = curUser
												.getBuddyWithID(DevNameScaned.substring(2));
										TrackerLog.println(
												TrackerLog.getFileLineMethod(),
												"qqConnect " + buddy);
										if (buddy != null) {
											TrackerLog.println(
													TrackerLog
															.getFileLineMethod(),
													"buddy is not null ");
											name = buddy.getNickName();
											TrackerLog.println(
													TrackerLog.getFileLineMethod(),
													"name is   " + name);
										}
									}
									// The buddy's nickname is used when found; otherwise the
									// R.string.baby default is shown.
									mTvBLEState.setText("与" + name + "在一起");
									mTvSearch.setVisibility(View.GONE);
									mBtnStopPlay.setVisibility(View.GONE);
									mBtnBackScan.setVisibility(View.GONE);
									mBtnDisconnect.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			} else if (action.equals("tracker.action.bleconnectfailure")) {
				// A failed connection hides the disconnect button and offers the rescan button.
				mTvBLEState.setText(getString(R.string.ble_find_not));
				mBtnDisconnect.setVisibility(View.GONE);
				mBtnBackScan.setVisibility(View.VISIBLE);
			} else if (action.equals("com.tornenex.tracker.ACTION_GATT_DISCONNECTED")) {
				// |name,mac|
				DevNameScaned = intent.getStringExtra("name");
				// An automatic disconnect of the shown device puts the page back into the
				// connecting state with the stop-play button. The manual disconnect branch below
				// shows the rescan controls instead.
				DevMacScaned = intent
						.getStringExtra("mac");
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"Disconnected device name " + DevNameScaned);

				mHorizontalListViewAdapter.notifyDataSetChanged();

				if (DevNameScaned != null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"devname" + DevNameScaned);
					if (mCurrentShowDevice != null) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"mCurrentShowDevice"
										+ mCurrentShowDevice.GetDeviceName());
						if (DevNameScaned.equals(mCurrentShowDevice
								.GetDeviceName())) {
							mTvBLEState.setText(TorneNexTool.getStringFromR(context,
									R.string.connectting) + "...");
							mTvSearch.setVisibility(View.GONE);
							mBtnStopPlay.setVisibility(View.VISIBLE);
							mBtnBackScan.setVisibility(View.GONE);
							mBtnDisconnect.setVisibility(View.GONE);
						}

					}
				}

			} else if (action
					.equals("com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED")) {
				// |name,mac|
				DevNameScaned = intent.getStringExtra("name");
				// A manual disconnect of the shown device shows the cut-connection text and the
				// rescan controls, not the stop-play button.
				DevMacScaned = intent
						.getStringExtra("mac");
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"Disconnected device name " + DevNameScaned);

				mHorizontalListViewAdapter.notifyDataSetChanged();

				if (DevNameScaned != null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"devname" + DevNameScaned);
					if (mCurrentShowDevice != null) {
						TrackerLog.println(TrackerLog.getFileLineMethod(),
								"mCurrentShowDevice"
										+ mCurrentShowDevice.GetDeviceName());
						if (DevNameScaned.equals(mCurrentShowDevice
								.GetDeviceName())) {
							mTvBLEState.setText(TorneNexTool.getStringFromR(context,
									R.string.cut_connect));
							mTvSearch.setVisibility(View.VISIBLE);
							mBtnStopPlay.setVisibility(View.GONE);
							mBtnBackScan.setVisibility(View.VISIBLE);
							mBtnDisconnect.setVisibility(View.GONE);
						}

					}
				}

			}

			else if (action.equals("tracker.action.blescanning")) {
				// The scanning and stop-play-sound broadcasts leave the page in the same state:
				// connecting text, with rescan controls and no stop-play or disconnect buttons.
				mTvBLEState.setText(TorneNexTool.getStringFromR(context, R.string.connectting) + "...");
				mBtnStopPlay.setVisibility(View.GONE);

				mBtnBackScan.setVisibility(View.VISIBLE);
				mTvSearch.setVisibility(View.VISIBLE);
				mBtnDisconnect.setVisibility(View.GONE);

			} else if (action.equals("tracker.action.blesnocanning")) {
				// 不需要更新界面

			} else if (action.equals("com.tornenex.tracker.ACTION_STOPPLAYSOUND")) {
				mTvBLEState.setText(TorneNexTool.getStringFromR(context,R.string.connectting)
						+ "...");
				mBtnStopPlay.setVisibility(View.GONE);
				mBtnBackScan.setVisibility(View.VISIBLE);
				mTvSearch.setVisibility(View.VISIBLE);
				mBtnDisconnect.setVisibility(View.GONE);

			} else if (action.equals("tracker.action.blestoppedscan")) {
				// The scan-stopped and scan-started broadcasts only toggle the first ripple layer,
				// afl.
				afl.startAnim(false);
			} else if (action.equals("tracker.action.blestartedscan")) {
				afl.startAnim(true);
			} else if (action.equals("com.tornenex.tracker.ACTION_SCAN_DEV_FOUND")) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"Scan device name:  " + DevNameScaned);
				// Each found device is appended with the mac and name taken from the broadcast
				// extras.
				mBLEScanListAdapter.addDevice(
						intent.getStringExtra("mac"),
						intent.getStringExtra("name"));
			} else if (action.equals("com.tornenex.tracker.ACTION_SRVKILLED")) {
				// When the service reports that it has been killed, this screen closes.
				finish();
			}

		}
	};

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the service to stop scanning, stops all three ripple layers, and removes the
		// receiver registered in onCreate, so no broadcast reaches views after this point.
		sendBroadcast(new Intent().setAction("com.tornenex.tracker.ACTION_STOPSCAN"));
		afl.stopAnimation();
		afl1.stopAnimation();
		afl2.stopAnimation();
		unregisterReceiver(BLEBroadcast);
	}

	/**
	 * @param context
	 * @return
	 *         <p>
	 *         判断服务是否启动
	 *         </p>
	 */
	private boolean checkServiceStatus(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service, so BLEService is found wherever it
		// sits in the list.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (SERVICE_NAME.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts BLEService only when checkServiceStatus finds no running service with that class
	 * name. This avoids a second startService call when it is already running.
	 */
	public void startBLEService(Activity context) {
		boolean serviceIsRunning = false;
		serviceIsRunning = checkServiceStatus(context);
		if (!serviceIsRunning) {
			Intent tempIntent = new Intent(this, BLEService.class);
			context.startService(tempIntent);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key mirrors the back button: it finishes on the scan page and flips back from
		// the status page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFirstPage) {
				finish();
			} else {
				vfToLeft();
			}
		}
		// False is returned for every key, including back after it has been handled here.
		return false;
	}
	
	private String getActiveDevImei(){
		// Returns an empty string when there is no active user or active buddy. It is only used
		// for the log line in the disconnect branch.
		String ret = "";
		QQConnect curUser = QQConnectList.getInstance().activedUser;
		if(curUser != null){
			Buddy buddy = curUser.getActiveBuddy();
			if(buddy != null){
				ret = buddy.getImei();
			}
		}
		
		return ret;
	}// end getActiveDevImei()

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored buttons. The scan button never reaches
		// here, because its own listener replaced this one.
		if (v == mBtnBack) {
			if (isFirstPage) {
				finish();
			} else {
				vfToLeft();
			}
		} else if (v == mBtnBackScan) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"click mBtnBackScan-----");
			vfToLeft();
		} else if (v == mBtnDisconnect) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), " -----------"
					+ mCurrentShowDevice);
			// Disconnecting needs a shown device with an address. Without one, the click does
			// nothing.
			if (mCurrentShowDevice != null
					&& mCurrentShowDevice.GetDeviceAddress() != null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"click disconnect button:  BB" + getActiveDevImei());
				BLEService.getIntance(BLEScanActivity.this)
						.disconnectingBLEDevice(
								mCurrentShowDevice.GetDeviceAddress());
			}
		} else if (v == mBtnStopPlay) {
			// The same action is registered by this activity's receiver, so this broadcast also
			// resets the buttons there.
			sendBroadcast(new Intent().setAction("com.tornenex.tracker.ACTION_STOPPLAYSOUND"));
		} else if (v == mBackFirst) {
			vfToLeft();
		}
	}

	/**
	 * Moves to the status page with right-in and left-out animations and hides the device strip.
	 */
	private void vfToRight() {
		isFirstPage = false;
		mVF.setInAnimation(getApplicationContext(), R.anim.push_right_in);
		mVF.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
		mHorizontalListView.setVisibility(View.GONE);
		// Both page helpers call showNext. Only the animations, the strip visibility and
		// isFirstPage tell the two directions apart.
		mVF.showNext();
	}

	/**
	 * Returns to the scan page with left-in and right-out animations and shows the device strip
	 * again.
	 */
	private void vfToLeft() {
		isFirstPage = true;
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				"click mBtnBackScan****--");
		mVF.setInAnimation(getApplicationContext(), R.anim.push_left_in);
		mVF.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
		mHorizontalListView.setVisibility(View.VISIBLE);
		mVF.showNext();
	}
};
