package com.tornenex.tracker.fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNaviListener;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datamanager.UserConnect;
import com.tornenex.tracker.datamanager.UserConnectList;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.manager.DataBaseManager;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.LocationWayPoints;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.DateTime;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.NumberHelper;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.RangeBar;
import com.tornenex.tracker.widget.CircleImageView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;

public class MapViewFragment extends Fragment implements View.OnClickListener,
		HttpsComposer.HttpCallback, IOPackageStatusManagerQueue.PackageStatusManagerCallBack, View.OnTouchListener,
		TrackerActivity.MapViewCallback, SeekBar.OnSeekBarChangeListener, RangeBar.OnRangeBarChangeListener,
		RadioGroup.OnCheckedChangeListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapLongClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener,
		AMapNaviListener, Runnable {
	// 当前日期的哪一月
	private int mMonthViewCurrentMonth = 0;
	// 当前日期的年份
	private int mMonthViewCurrentYear = 0;
	// 开始日期（对应日历的头）
	private Calendar calStartDate = Calendar.getInstance();
	// 被选中的日期
	private Calendar calSelected = Calendar.getInstance();
	// 今日日期
	private Calendar calToday = Calendar.getInstance();
	// 手势识别
	GestureDetector mGesture = null;
	// 第一天的星期（是星期一/日的哪一天）
	private int iFirstDayOfWeek = Calendar.MONDAY;
	// 日历对象
	private ViewFlipper viewFlipper;
	// 显示当前日期
	private TextView mTvToday;
	// 是否有历史点的标记列表
	private ArrayList<DateTime> timeList = new ArrayList<DateTime>();

	private CircleImageView mBuddyAvaterIv;

	private Bitmap avatarBitmap;
	private TrackerActivity mContext;
	private List<ImageView> dotlist;
	private String requestDate;

	private AMap mAMap;

	private void initCalendarView(RelativeLayout view) {

		viewFlipper = new ViewFlipper(mContext);
		viewFlipper.setId(55);
		// 初始化日期、周的名字对象
		calStartDate = getCalendarStartDate();
		// calStartDate must be set before the grid is built, because the grid reads it.
		CreateGirdView(true);

		// 设置布局大小
		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 把日历添加到布局
		view.addView(viewFlipper, params_cal);
		LinearLayout br = new LinearLayout(mContext);
		RelativeLayout.LayoutParams params_br = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		// This rule ties the one-pixel divider to the flipper's id 55 set above, so both values
		// must change together.
		params_br.addRule(RelativeLayout.BELOW, 55);
		br.setBackgroundColor(getResources().getColor(R.color.calendar_background));

		view.addView(br, params_br);
	}

	/**
	 * 获取日历的开始日期
	 * 
	 */
	private Calendar getCalendarStartDate() {
		// 获取当前时间戳
		calToday.setTimeInMillis(System.currentTimeMillis());
		// 设置第一天的星期
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		// 未选择日期时使用当前时间
		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		// 给开始日历对应日期赋值
		else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}

	/**
	 * 初始化月份显示，日期
	 */
	private void initDateForMonth() {
		calStartDate.set(Calendar.DATE, 1);
		// 取当前月值
		mMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		// 带入取当前年值
		mMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
		// The label shows the 1st of the month in yyyy-MM-dd form, taken before the shift back to
		// the week start.
		String s = calStartDate.get(Calendar.YEAR) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.MONTH) + 1) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(calStartDate.get(Calendar.DATE));
		mTvToday.setText(s);

		int iDay = 0;
		int iFirstDayOfWeek = Calendar.MONDAY;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0)
				iDay = 6;
		}
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0)
				iDay = 6;
		}
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}

	/**
	 * 上一天，下一天
	 */
	private void showNearlyDayItem(int y) {
		Calendar curDate = Calendar.getInstance();
		curDate.setTime(calSelected.getTime());
		/* 日期加减y天,如果跨月,会将月变动 */
		curDate.add(Calendar.DAY_OF_MONTH, y);
		/* 更新日期 */
		requestDate = curDate.get(Calendar.YEAR)
				+ "-"
				+ NumberHelper.LeftPad_Tow_Zero(curDate.get(Calendar.MONTH) + 1)
				+ "-"
				+ NumberHelper.LeftPad_Tow_Zero(curDate.get(Calendar.DATE));
		requestWayPointByDate(requestDate);
	}

	/***
	 * 
	 * 请求轨迹为前台用户
	 * 
	 */

	private void requestWayPointByDate(final String clickDate) {
		long time = System.currentTimeMillis();
		TrackerLog.println(TrackerLog.getFileLineMethod(),
				System.currentTimeMillis() + "");
		if (hasWayPoint(clickDate)) {
			TrackerLog.println(
					TrackerLog.getFileLineMethod(),
					"判断轨迹 消耗:"
							+ (System.currentTimeMillis() - time));
			// The dialog is shown before the lookup and is closed by the handler, or by the
			// 30-second timeout.
			ProgressDialogUtils.getInstance().createProgressDialog(mContext,
					mContext.getString(R.string.wait_string),
					mContext.getString(R.string.getting_waypoints_failed_string),
					30L, new ProgressDialogUtils.OnTimeOutListener() {

						@Override
						public void onTimeOut(ProgressDialogUtils dialogInstance) {
							TrackerLog.println(TrackerLog.getFileLineMethod(),
									"query waypoint timelist timeout!");
							Toast.makeText(dialogInstance.getmCurContext(),
									R.string.get_waypoints_timeout_string,
									Toast.LENGTH_SHORT).show();
						}
					});

			UserConnect activeQQ = UserConnectList.getInstance().activedUser;
			Buddy buddy = activeQQ.getActiveBuddy();
			if (buddy != null && buddy.isValid()) {
				time = System.currentTimeMillis();
				final JSONObject waypointsJSON = DataBaseManager.getInstance()
						.GetWaypointsJSON(buddy.getImei(), clickDate);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "从数据库获取轨迹 消耗:"
						+ (System.currentTimeMillis() - time));
				// Parsing the waypoints runs on a worker thread, and the results come back through
				// mHandler.
				if (waypointsJSON != null) {
					new Thread() {
						public void run() {
							LocationWayPoints wayPoints = new LocationWayPoints(
									clickDate);
							wayPoints.LocationWaypoints(waypointsJSON, mHandler);
						};
					}.start();
				} else {
					// With no stored JSON for this day, the handler receives message 110201
					// instead of waypoints.
					mHandler.sendEmptyMessage(110201);
				}

			}

		} else {
			Toast.makeText(mContext, getString(R.string.no_history_record),
					Toast.LENGTH_SHORT).show();
		}
	}

	// 匹配日期在timeList中的索引
	private int timeIndex = -1;

	/**
	 * 重置图形上一个月的日历数据
	 */
	private void setPrevViewItem() {
		mMonthViewCurrentMonth--;// 当前选择月--
		if (mMonthViewCurrentMonth == -1) {
			mMonthViewCurrentMonth = 11;
			mMonthViewCurrentYear--;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	/**
	 * 重置图形下一个月的日历数据
	 */
	private void setNextViewItem() {
		// This wraps from 11 to 0 and adds one to the year. Setting the day to 1 first prevents
		// the same rollover as in the previous-month step.
		mMonthViewCurrentMonth++;
		if (mMonthViewCurrentMonth == 12) {
			mMonthViewCurrentMonth = 0;
			mMonthViewCurrentYear++;
		}
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		calStartDate.set(Calendar.MONTH, mMonthViewCurrentMonth);
		calStartDate.set(Calendar.YEAR, mMonthViewCurrentYear);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	/**
	 * As a side effect, this records the index of the first matching entry in timeIndex. On a
	 * miss, timeIndex keeps its old value. An empty or null list always returns false.
	 */
	private boolean hasWayPoint(String timeStr) {
		if (timeList != null && timeList.size() > 0) {
			int len = timeList.size();
			for (int i = 0; i < len; i++) {
				if (timeStr.equals(timeList.get(i).getDateTime())) {
					timeIndex = i;
					return true;
				}
			}
		}
		return false;

	}

	// 半径转换为进度值
	private int toProgress(int radius) {
		float max = 18;
		// This is integer division, so the step count is whole before it is scaled. For example,
		// radius 350 gives 250 / 50 = 5, then 5 * 5.55 = 27.7, which becomes 27.
		float per = (radius - 100) / 50;
		float progress = per * (100 / max);
		return (int) progress;
	}

	// 进度值转换为半径
	private int toRadius(int progress) {
		float max = 18;
		// Each step of 50 covers about 5.56 progress units, and the result is truncated. For
		// example, progress 28 gives 5.04, so 5 steps, giving 5 * 50 + 100 = 350.
		int per = (int) (progress / ((float) 100 / max));
		return per * 50 + 100;

	}

	public void setAvatar() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "set avatar-------");
		UserConnect qqConnect = UserConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// An empty avatar string falls back to the bundled default image.
				if (buddy.getAvatar() != null && buddy.getAvatar().length() > 0) {
					avatarBitmap = DrawCircular.drawInerCircular(
							Util.stringtoBitmap(buddy.getAvatar()), 0.0F);
				} else {
					avatarBitmap = DrawCircular.drawInerCircular(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.avatar_default), 0.0F);
				}
				// The previous bitmap is recycled before the new one is assigned.
				mBuddyAvaterIv.recycleBitmap();
				mBuddyAvaterIv.setImageBitmap(avatarBitmap);
				mBuddyAvaterIv.setBorderWidth(2);
				mBuddyAvaterIv.setBorderColor(getResources().getColor(R.color.avatar_circle_color));
				mBuddyAvaterIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
	}

	/**
	 * 
	 * 设置图层
	 * 
	 * @param index 1、标准图 2、卫星图
	 */

	private void setLayer(int index) {
		// 1、普通图 2、卫星图
		switch (index) {
		// Only 1 and 2 change the map type. Any other value leaves the current layer as it is.
		case 1:
			mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
			break;
		case 2:
			mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Only the dot at dotIndex turns blue. An index outside the list turns every dot gray.
	 */
	private void changeDotSelect(int dotIndex) {
		if (dotlist != null && dotlist.size() >= 1) {

			int len = dotlist.size();
			for (int i = 0; i < len; i++) {
				if (i == dotIndex) {
					dotlist.get(i).setImageResource(R.drawable.dot_blue);
				} else {
					dotlist.get(i).setImageResource(R.drawable.dot_gray);
				}
			}
		}
	}

}
