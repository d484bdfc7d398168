package com.tornenex.tracker.fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.adapter.CalendarGridViewAdapter;
import com.tornenex.tracker.config.GlobalAction;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.manager.DataBaseManager;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.Fence;
import com.tornenex.tracker.model.FenceList;
import com.tornenex.tracker.model.LocationWayPoints;
import com.tornenex.tracker.model.MapPoint;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.CalculatePoint;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.utils.WpTimeListSortCompare;
import com.tornenex.tracker.view.FenceEditCoverView;
import com.tornenex.tracker.view.RangeBar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements View.OnClickListener, HttpsComposer.HttpCallback,
		IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener, TrackerActivity.MapViewCallback,
		SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener,
		AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener,
		AMapNaviListener, Runnable {
	private TrackerActivity mContext;
	// 地图相关变量
	private AMap mAMap;
	private ArrayList<DateTime> timeList = new ArrayList<DateTime>(); // 存储每个轨迹中时间点列表()
	private ArrayList<Calendar> calendars = new ArrayList<Calendar>();
	protected boolean isOnMapView;

	public static boolean isFenceMode;
	private boolean isEditFence = false;
	private Fence mSettingFence = null;
	private int currentViewIndex = 0;// 当前页码
	private CalendarGridViewAdapter currentGridAdapter;
	private CalendarGridViewAdapter firstGridAdapter;
	private CalendarGridViewAdapter lastGridAdapter;

	/*
	 * UI控件
	 */
	private ImageView mIVAnimationLine; // 动画线
	private LinearLayout mMainBottomLl;
	private RelativeLayout mMainTopRl;
	private LinearLayout mMarkerInfoLl;
	private Button mBtnGps;
	private Button locateToolbarBtn;
	private Button phoneToolbarBtn;
	private ImageButton mSaveButton;
	private SeekBar mRadiusSeekBar;
	private TextView mRadiusTextView;
	private RadioButton mRadioSafe;
	private RadioButton mRadioDanger;
	private TextView mTimeEditText;
	private TextView mNameEditText;
	private RadioGroup mFenceTypeSwitchRadioGroup;
	private RelativeLayout mFenceTopRl;
	private LinearLayout mFenceBottomLl;
	private TextView mFenceTitleTv;
	private ImageView mFenceAnnotationCoverView;
	private FrameLayout mFenceCoverView;
	private FenceEditCoverView mFenceRadiusCoverView;
	/*
	 * end
	 */

	private Fence sendFence;
	private Bitmap avatarBitmap;

	private void logoutSucc() {
		UserConnect connect = UserConnectList.getInstance().activedUser;
		if (connect != null) {
			ArrayList<Buddy> buddyArray = connect.getAllValidBuddies();
			if (buddyArray != null && buddyArray.size() > 0) {
				int size = buddyArray.size();
				for (int i = 0; i < size; i++) {
					Buddy buddy = buddyArray.get(i);
					if (buddy != null) {
						buddy.setOnlineState(false);
					}
				}
			}
			if (!connect.hasOnlineBuddy()) {
				Intent intent = new Intent(GlobalAction.ActionCreator(mContext, "receiver.logout.action"));
				mContext.sendBroadcast(intent);
			}

		}
	}

	// 处理返回的JSON()结点,并将其封装成LocationWayPoint对象
	private void decomposeWayPointsByJSON(JSONObject json) {

		UserConnect activeUse = UserConnectList.getInstance().activedUser;
		if (activeUse == null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "activeUse is null!");
			return;
		}
		Buddy activeBuddy = activeUse.getActiveBuddy();
		if (activeBuddy == null || !activeBuddy.isValid()) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy is null!");
			return;
		}

		Iterator<?> iterator = json.keys();
		if (iterator == null || !iterator.hasNext()) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "receive json has no 'wp....'.");
			return;
		}
		// Only the first key of the object is read; any further keys in the same JSON are ignored.
		String key = (String) iterator.next();
		if (key == null || key.length() <= 2) {
			return;
		} else {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "key: " + key);
		}

		try {
			JSONObject waypointObject = json.getJSONObject(key);
			if (waypointObject == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointObject is null!");
				return;
			}

			TrackerLog.println(TrackerLog.getFileLineMethod(), "---" + waypointObject.getString("SN") + " -- JSONObject: "
					+ waypointObject.toString());
			final String imei = waypointObject.getString("SN");
			final JSONArray waypointArray = waypointObject.getJSONArray("P");

			if (waypointArray == null || waypointArray.length() <= 0) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointArray is null!");
				return;
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "waypointArray length=" + waypointArray.length());

			//当前轨迹具体日期
			final String date = key.substring(2);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "key time=" + key + " currentTime="
					+ Utils.getCurrentDate() + " key length: " + key.length() + " tiem length: "
					+ Utils.getCurrentDate().length());
			//轨迹不属于当前显示的设备
			if (!imei.equals(activeBuddy.getImei())) {
				return;
			}
			// Parsing and storing run off the UI thread; the map is refreshed only through
			// mHandler with what=110601 and the date as obj, so UI code must stay in the handler,
			// not here.
			new Thread() {

				@Override
				public void run() {
					LocationWayPoints locationWaypoints = new LocationWayPoints(date);
					// 一个waypoint点的封装对象
					ArrayList<MapPoint> wayPointList = locationWaypoints.LocationWaypoints(waypointArray,
							imei, mContext);
					Buddy buddy = activeBuddy;
					buddy.insertWaypoints(date, wayPointList);

					Message message = mHandler.obtainMessage();
					message.what = 110601;
					message.obj = date;
					mHandler.sendMessage(message);

					// Only days before yesterday are written to the database, since their track
					// can no longer grow; today's and yesterday's stay in memory only.
					boolean isFinished = Utils.dateIsYesterdayAgoFromCurrentDate(date);

					// 如果是前天的任务和历史,存储DB
					if (isFinished) {
						// The whole received JSON is stored, not the parsed points.
						DataBaseManager.getInstance().AddWaypoints(json);
					}
				}

			}.start();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void displayTimeListPopoverView(JSONArray timeListObject) {
		// The list is cleared before the empty check, so an empty or null input leaves an empty
		// list but does not refresh the calendars.
		timeList.clear();
		if (timeListObject == null || timeListObject.length() <= 0) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListArray is null!");
			return;
		}

		JSONObject listObj = null;
		DateTime dateTime = null;
		int index = 0;
		String timeString = null;
		int timeLen = timeListObject.length();
		// Walks the array from the end; order does not matter in the end because the list is
		// sorted right after.
		for (int i = timeLen - 1; i >= 0; i--) {
			try {
				// Entries that are not JSON objects are skipped, but a null object ends the whole
				// parse and leaves the calendar adapters untouched.
				if (!timeListObject.get(i).getClass().equals(JSONObject.class)) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "timeListObject is not 'JSONObject'!");
					continue;
				}
				listObj = timeListObject.getJSONObject(i);
				if (listObj == null) {
					return;
				}
				// Entries missing either the id "I" or the time "T" are skipped rather than
				// failing the loop.
				if (!listObj.has("I") || !listObj.has("T")) {
					continue;
				}
				index = listObj.getInt("I");
				timeString = listObj.getString("T");
				dateTime = new DateTime();
				dateTime.setDateTime(timeString);
				dateTime.setId(index);
				timeList.add(dateTime);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "timeList:" + timeList.size() + " ,time: "
						+ timeString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(timeList, new WpTimeListSortCompare());

		if (calendars != null && calendars.size() > 0) {
			calendars.clear();
		}
		timeLen = timeList.size();
		Calendar c;
		// A time that fails to convert is logged and skipped, so calendars may hold fewer entries
		// than timeList.
		for (int i = 0; i < timeLen; i++) {
			try {
				Date d = ConverToDate(timeList.get(i).getDateTime());
				c = Calendar.getInstance();
				c.setTime(d);
				calendars.add(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// All three calendar pages share the same date list so switching pages shows the same
		// marked days.
		currentGridAdapter.setPointDates(calendars);
		currentGridAdapter.notifyDataSetChanged();
		firstGridAdapter.setPointDates(calendars);
		firstGridAdapter.notifyDataSetChanged();
		lastGridAdapter.setPointDates(calendars);
		lastGridAdapter.notifyDataSetChanged();
	}

	private void sendFenceFetchSuccCallback(int modifyIndex) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sendFenceFetchSuccCallback...");

		if (isFenceMode) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), "int FenceMode");

			UserConnect activeUser = UserConnectList.getInstance().activedUser;
			if (activeUser != null) {
				Buddy activeBuddy = activeUser.getActiveBuddy();
				if (activeBuddy != null) {
					FenceList fenceList = activeBuddy.getFencesList();
					if (fenceList != null) {
						// 更新本地的Fence
						Fence modifyFence = fenceList.getWillModifiedFence();
						// The local fence is replaced only if the fence awaiting modification has
						// the index the device confirmed; in every case fence mode is then left.
						if (modifyFence != null && modifyFence.getIndex() == modifyIndex) {
							fenceList.saveModifyFence(sendFence);
						}
					}
				}
			}
			exitFenceMode(true);
		}
	}

	/*
	 * 下发指令状态变化回调
	 */

	@Override
	public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		// Each status callback returns early when the fragment is detached, since it uses
		// getString and views that need an attached fragment.
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		// Callbacks for commands sent to a device other than the currently active one are ignored.
		if (currentBuddy == null ||
				!manager.imei.equals(currentBuddy.imei)) {
			return;
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "receive manager.commandStatus: "
				+ manager.commandStatus);
		// Status 0 starts the locate animation: the line is stretched twelvefold horizontally
		// around its centre, repeating every second until the finish callback cancels it.
		if (manager.commandStatus == 0) {

			if (manager.packageType == -59) {
				mIVAnimationLine.setVisibility(View.VISIBLE);
				ScaleAnimation sac = new ScaleAnimation(1.0f, 12.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sac.setDuration(1000l);
				sac.setRepeatCount(Animation.INFINITE);
				sac.setInterpolator(new DecelerateInterpolator());
				mIVAnimationLine.startAnimation(sac);
			} else if (manager.packageType == -56) {
			}

		} else if (manager.commandStatus == 3) {
			if (manager.packageType == -59) {

				ProgressDialogUtils.getInstance().createProgressDialog(
						mContext, mContext
								.getString(R.string.wait_string),
						getString(R.string.getting_lastway_positon),
						30L,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(mContext, mContext.getString(R.string.get_lastway_positon_timeout),
										Toast.LENGTH_SHORT).show();
							}
						});
				fetchLastWaypoint();
			} else if (manager.packageType == -56) {
				switchCallWay();
			}

		} else if (manager.commandStatus == 4) {
			String promtp = "";
			if (manager.packageType == -59) {
				promtp = mContext.getString(R.string.device_locating_prompt, currentBuddy.getNickName());
			} else if (manager.packageType == -56) {
				promtp = mContext.getString(R.string.device_monitoring_prompt, currentBuddy.getNickName());
			}
			Toast.makeText(mContext, promtp, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("static-access")
	@Override
	public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null || !manager.imei.equals(currentBuddy.imei)) {
			return;
		}
		if (manager.packageType == -59) {
			Toast.makeText(mContext, mContext.getString(R.string.get_lastway_positon_failed),
					Toast.LENGTH_SHORT).show();
		} else if (manager.packageType == -56) {
			Toast.makeText(mContext, mContext.getString(R.string.function_failed_formate,
					mContext.getString(R.string.listener_label)),
					Toast.LENGTH_SHORT).show();
		}

	}

	//---------- PK Status ------------//
	@Override
	public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null) {
			return;
		}
		// Buttons are re-enabled only for the active device, but the manager is cleared from the
		// queue for any device so finished commands never remain.
		if (manager.imei.equals(currentBuddy.imei)) {
			if (manager.packageType == -59) {
				locateToolbarBtn.setEnabled(true);
				locateToolbarBtn.setText(mContext.getString(R.string.position_label));
				Animation mAnimation = mIVAnimationLine.getAnimation();
				if (mIVAnimationLine != null && mAnimation != null) {
					mAnimation.cancel();
					mIVAnimationLine.setVisibility(View.GONE);
				}

			} else if (manager.packageType == -56) {
				phoneToolbarBtn.setEnabled(true);
				phoneToolbarBtn.setText(mContext.getString(R.string.telephone_label));
			}
		}
		IOPackageStatusManagerQueue.getInstance(mContext).clearManager(manager.sequence);
	}

	@Override
	public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		Buddy currentBuddy = TorneNexTool.getActiveBuddy();
		if (currentBuddy == null) {
			return;
		}
		if (manager.imei.equals(currentBuddy.imei)) {
			Toast.makeText(this.mContext, mContext.getString(R.string.offline_prompt, currentBuddy.getNickName()),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager manager) {
		if (!isAdded()) {
			return;
		}
		if (manager == null) {
			return;
		}
		// Unlike the other callbacks, the timeout looks the buddy up by the command's imei, so the
		// timeout toast is shown even for a device that is not active.
		UserConnect user = UserConnectList.getInstance().activedUser;
		if (user != null) {
			Buddy buddy = user.getBuddyWithID(manager.imei);
			if (buddy != null) {
				if (manager.packageType == -59) {
					// In the "com.xinke.tracker" package a locate timeout is not reported; if it
					// came from the GPS button the last waypoint is fetched instead.
					if (!mContext.getPackageName().equals("com.xinke.tracker")) {

						String tip = buddy.getNickName() + mContext.getString(R.string.get_lastway_positon_timeout);
						Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
					} else {
						if (manager.btnParentController.getTag() != null) {
							Button button = (Button) manager.btnParentController.getTag();
							if (button == mBtnGps) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "GPS定位超时！");
								fetchLastWaypoint();
							}
						}
					}

				} else if (manager.packageType == -56) {
					Toast.makeText(mContext, buddy.getNickName()
							+ mContext.getString(R.string.function_timeout_formate,
									mContext.getString(R.string.listener_label)),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	//---------- end PK Status ------------//

	// 在地图上标出指定位置并移动到该位置
	public void getAddressByLatLng(LatLng latLng) {
		if (!isAdded()) {
			return;
		}
		// The map is cleared first so only this one marker is shown.
		clearMap();
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.map_waypoint_safe);
		// The marker icon is the avatar combined with the safe-waypoint background.
		Bitmap markerBitmap = Utils.toConformBitmap(background, avatarBitmap);
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
		// The anchor at 0.5, 0.5 centres the icon on the position rather than pointing with its
		// bottom edge.
		mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).title("").icon(bitmapDescriptor)
				.draggable(false));
		new LatLngBounds.Builder().include(latLng).build();
		mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
	}

	// 进入围栏编辑状态
	public void enterEidtFence(Fence fence) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFenceMode-----------------------");
		clearMap();
		isFenceMode = true;
		isEditFence = true;
		currentViewIndex = 1;
		mMainTopRl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mMainBottomLl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mIVAnimationLine.setVisibility(View.GONE);
		mFenceTopRl.setVisibility(View.VISIBLE);
		mFenceBottomLl.setVisibility(View.VISIBLE);
		mFenceCoverView.setVisibility(View.VISIBLE);
		mFenceTitleTv.setText(getString(R.string.set_fence_prompt_string));
		mSaveButton.setVisibility(View.VISIBLE);
		mSaveButton.setBackgroundResource(R.drawable.complete_selector);
		mNameEditText.setEnabled(true);
		mTimeEditText.setEnabled(true);
		mRadiusSeekBar.setEnabled(true);
		mFenceTypeSwitchRadioGroup.setEnabled(true);
		mRadioSafe.setClickable(true);
		mRadioDanger.setClickable(true);
		if (fence != null) {
			mNameEditText.setText(fence.getName());
			mTimeEditText.setText(fence.getPeriodPlaceHolder());
			mRadiusSeekBar.setProgress(toProgress(fence.getRadius()));
			mRadiusTextView.setText(String.valueOf(fence.getRadius()));
			// Mode 1 is the danger fence; any other value is treated as safe.
			mFenceTypeSwitchRadioGroup.check(fence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);
			TrackerLog.println(TrackerLog.getFileLineMethod(), " Testedit Latitude=" + fence.getCenterLatitude());
			TrackerLog.println(TrackerLog.getFileLineMethod(), " Testedit Longitude=" + fence.getCenterLongitude());
			LatLng center = new LatLng(fence.getCenterLatitude(), fence.getCenterLongitude());
			LatLngBounds bounds = new LatLngBounds.Builder().include(center).build();
			// The camera is first zoomed to 18 on the centre, then fitted to bounds of just the
			// centre, padded by the radius shown in the text view.
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18.0f));
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					Integer.valueOf(mRadiusTextView.getText().toString())));
			if (fence.getInOutMode() == 1) {
				mFenceAnnotationCoverView.setImageResource(R.drawable.marker_danger);
			} else {
				mFenceAnnotationCoverView.setImageResource(R.drawable.marker_safe);
			}
			mFenceRadiusCoverView.setCenterAnnotationType(fence.getInOutMode());
			// The cover circle is sized after the camera moves because the pixel radius depends on
			// the current zoom.
			mFenceRadiusCoverView.setCircleRadius(CalculatePoint.radiusToPixel(mAMap, fence.getRadius()));
		}
	}

	// 查看围栏，仅管理员可进入编辑
	private void enterFence(Fence fence) {
		isOnMapView = false;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "enterFence---------------------");
		clearMap();
		currentViewIndex = 1;
		mMainTopRl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mMainBottomLl.setVisibility(View.GONE);
		mMarkerInfoLl.setVisibility(View.GONE);
		mIVAnimationLine.setVisibility(View.GONE);
		mFenceTopRl.setVisibility(View.VISIBLE);
		mFenceBottomLl.setVisibility(View.VISIBLE);
		mFenceCoverView.setVisibility(View.GONE);
		mNameEditText.setEnabled(false);
		mTimeEditText.setEnabled(false);
		mRadiusSeekBar.setEnabled(false);
		mFenceTypeSwitchRadioGroup.setEnabled(false);
		mRadioDanger.setClickable(false);
		mRadioSafe.setClickable(false);
		mFenceTitleTv.setText(R.string.check_fence);
		mSaveButton.setBackgroundResource(R.drawable.edit_fence_title_selector);
		UserConnect activeUser = UserConnectList.getInstance().activedUser;
		if (activeUser != null) {
			Buddy buddy = activeUser.getActiveBuddy();
			if (buddy != null) {
				// If there is no active user or buddy the save button keeps whatever visibility it
				// had.
				if (!buddy.isAdmin()) {
					mSaveButton.setVisibility(View.GONE);
				} else {
					mSaveButton.setVisibility(View.VISIBLE);
				}
			}
		}
		// The viewed fence is kept so it can be edited later from this screen.
		mSettingFence = fence;
		isFenceMode = true;
		if (fence != null) {
			mNameEditText.setText(fence.getName());
			mTimeEditText.setText(fence.getPeriodPlaceHolder());
			mRadiusSeekBar.setProgress(toProgress(fence.getRadius()));
			mRadiusTextView.setText(String.valueOf(fence.getRadius()));
			mFenceTypeSwitchRadioGroup.check(fence.getInOutMode() == 1 ? R.id.fence_danger : R.id.fence_safe);
			LatLng latlng = new LatLng(fence.getCenterLatitude(), fence.getCenterLongitude());
			drawFenceMaskerAndCircle(latlng);
		}
	}
}
