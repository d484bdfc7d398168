/*
 * Shows the active buddy's step record in two views, one day or one week, on a screen with a step
 * count, distance, average and fastest speed, a goal-rate circle and a line chart. onCreate binds
 * the views, takes today's group and the week's groups from the active buddy (empty ones when
 * there is none), and sums the week's totals once into fields. The day and week tab buttons then
 * call showTodayData or showWeekData. Each of these rewrites the same text views, rebuilds the
 * rate circle and redraws the shared CoordinateView with its own time and value lists.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.CoordinateView;
import com.tornenex.tracker.view.SportRateCircular;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RecordStepsActivity extends AtttacBaseActivity implements
		View.OnClickListener {
	private TextView mTvStepsTitle;
	private TextView tv_today;
	private TextView mTvSteps;
	private TextView mTvDistance;
	private TextView mTvSpeedAverage;
	private TextView mTvSpeedFastest;
	private TextView mTvSpeedAverageUnit;
	private TextView mTvSpeedMaxUnit;
	private TextView mTvSportRateText1;
	private TextView mTvSportRate;
	private TextView mTvSportRateText2;
	private TextView mTvSportRateUnit;
	/**
	 * Text sizes are set by initTextSize and read by initView, so initTextSize must run first.
	 */
	private int textSize1;
	private int rateSize;
	private int textSize2;
	private Button mBtnRecordBack;
	private Button mBtnRecordMove;
	private Button mBtnRecordDay;
	private Button mBtnRecordWeek;
	private LinearLayout mRecordLineChart;
	private LinearLayout mRecordRate;
	// 周的数据
	private int totalStepCountOneWeek = 0;
	private int totalStepDistanceOneWeek = 0;
	private int totalActivityDurationOneWeek = 0;
	/**
	 * Counts the groups in the week array, which is the number of days the week rate is measured
	 * against.
	 */
	private int daysInWeek = 0;
	// 当天对象
	private MotionsData.MotionsGroup motionGroupOneDay;
	// 周的step对象
	private ArrayList<MotionsData.MotionsGroup> motionGroupOnWeekArray;

	// 目标值
	private int targetStep;

	/**
	 * Chart lists for the day view, built from today's step entries on the first showTodayData
	 * call and reused on later calls.
	 */
	private List<String> timeList1;
	private List<Integer> lineList1;

	/**
	 * Chart lists for the week view: one label and one step total per week group, in array order.
	 */
	private ArrayList<String> timeList7;
	private ArrayList<Integer> lineList7;
	/**
	 * Counts the week groups whose step total is at least targetStep.
	 */
	private int daysInWeek2;
	/**
	 * Largest fastest-speed value among the week groups, in the same raw unit as getFastestSpeed.
	 */
	private int mSpeedMax = 0;
	private LinearLayout view_container;
	private CoordinateView coorview;
	private int displayWidth;
	/**
	 * Holds the same total as totalStepCountOneWeek; the week rate is computed from this one.
	 */
	private int stepCountSum = 0;
	/** 文本的颜色 **/
	private int blueColor = Color.rgb(0, 202, 200);
	private int whiteColor = Color.WHITE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_steps_layout);
		TorneNexApplication.addActivity(this);
		Display display = getWindowManager().getDefaultDisplay();

		initTextSize();
		initView();
		// displayWidth is set before showTodayData runs below, because the rate circle is built
		// with it.
		displayWidth = display.getWidth();

		// The lists must exist before showTodayData, which checks them to decide whether to build
		// the day chart.
		timeList1 = new ArrayList<String>();
		lineList1 = new ArrayList<Integer>();
		timeList7 = new ArrayList<String>();
		lineList7 = new ArrayList<Integer>();

		Buddy buddyOfActived = null;
		buddyOfActived = TorneNexTool.getActiveBuddy();

		if (buddyOfActived != null) {
			motionGroupOneDay = buddyOfActived.getmMotionGroup();
			motionGroupOnWeekArray = buddyOfActived.getMotionGroupOneWeekArray();
		} else {
			motionGroupOneDay = new MotionsData.MotionsGroup();
			motionGroupOnWeekArray = new ArrayList<MotionsData.MotionsGroup>();
		}

		// targetStep is read here before the week loop because the loop counts goal days against
		// it; showTodayData then fills the screen, so the day view shows first.
		if (null != motionGroupOneDay) {
			targetStep = motionGroupOneDay.getStepsList().getStepTargetValue();
			showTodayData();
		}

		if (null != motionGroupOnWeekArray) {
			// Each group adds to every weekly total, so if the array has no groups, all sums and
			// counters stay 0.
			for (MotionsData.MotionsGroup motionsGroup7 : motionGroupOnWeekArray) {
				daysInWeek++;
				// 算出一周里有几天是达到目标的
				if (motionsGroup7.getStepsList().getTotalStepsValue() >= targetStep) {
					daysInWeek2++;
				}
				mSpeedMax = Math.max(motionsGroup7.getStepsList()
						.getFastestSpeed(), mSpeedMax);

				stepCountSum += motionsGroup7.getStepsList()
						.getTotalStepsValue();

				TrackerLog.println(TrackerLog.getFileLineMethod(), "stepCountSum: "
						+ stepCountSum);

				totalStepDistanceOneWeek += motionsGroup7.getStepsList()
						.getTotalDistance();
				totalActivityDurationOneWeek += motionsGroup7
						.getActivitiesList().getTotalActivitiesDuration();

				lineList7.add(motionsGroup7.getStepsList()
						.getTotalStepsValue());
				totalStepCountOneWeek += motionsGroup7.getStepsList()
						.getTotalStepsValue();

				// 日期去掉年份部分
				timeList7.add(motionsGroup7.getDate().substring(
						motionsGroup7.getDate().indexOf("-") + 1));

			}
		}

	}

	private void initView() {
		mTvStepsTitle = (TextView) findViewById(R.id.sport_data_title_1);
		tv_today = (TextView) findViewById(R.id.tv_today);
		mTvSteps = (TextView) findViewById(R.id.sport_data_1);
		mTvDistance = (TextView) findViewById(R.id.sport_data_2);
		mTvSpeedAverage = (TextView) findViewById(R.id.sport_data_3);
		mTvSpeedFastest = (TextView) findViewById(R.id.sport_data_4);
		mTvSpeedAverageUnit = (TextView) findViewById(R.id.sport_data_unit_3);
		mTvSpeedMaxUnit = (TextView) findViewById(R.id.sport_data_unit_4);
		mTvSportRateText1 = (TextView) findViewById(R.id.sport_data_rate_text_1);
		mTvSportRate = (TextView) findViewById(R.id.sport_data_rata);
		mTvSportRateText2 = (TextView) findViewById(R.id.sport_data_rate_text_2);
		mTvSportRateUnit = (TextView) findViewById(R.id.sport_data_rate_unit);
		mBtnRecordBack = (Button) findViewById(R.id.record_btn_back);
		mBtnRecordMove = (Button) findViewById(R.id.record_btn_move);
		mBtnRecordDay = (Button) findViewById(R.id.record_btn_today);
		mBtnRecordWeek = (Button) findViewById(R.id.record_btn_week);
		mTvSportRateText1.setTextSize(textSize1);
		mTvSportRate.setTextSize(rateSize);
		mTvSportRateText2.setTextSize(textSize2);
		mTvSportRateUnit.setTextSize(textSize1);
		mRecordLineChart = (LinearLayout) findViewById(R.id.record_ll_line_chart);
		mRecordRate = (LinearLayout) findViewById(R.id.sport_ll_rate);
		view_container = (LinearLayout) findViewById(R.id.view_container);
		// The chart view is made in code and added to view_container using the container's own
		// layout params.
		coorview = new CoordinateView(this, "步数", null, null);
		ViewGroup.LayoutParams params = view_container.getLayoutParams();
		view_container.addView(coorview, params);
		mBtnRecordDay.setOnClickListener(this);
		mBtnRecordWeek.setOnClickListener(this);
		mBtnRecordBack.setOnClickListener(this);
		mBtnRecordMove.setOnClickListener(this);
	}

	private void initTextSize() {
		textSize1 = 18;
		rateSize = 60;
		textSize2 = 10;
	}

	@Override
	public void onClick(View v) {
		// The move button opens SportMonitorActivity and finishes this screen, so Back from there
		// does not come here.
		switch (v.getId()) {
		// 返回
		case R.id.record_btn_back:
			finish();
			break;
		// 运动
		case R.id.record_btn_move:
			Intent intent2 = new Intent(RecordStepsActivity.this,
					SportMonitorActivity.class);
			startActivity(intent2);
			finish();
			break;
		// 单天
		case R.id.record_btn_today:
			showTodayData();
			break;
		// 周
		case R.id.record_btn_week:
			showWeekData();
			break;
		default:
			break;
		}
	}

	private void showTodayData() {
		mBtnRecordDay.setTextColor(whiteColor);
		mBtnRecordWeek.setTextColor(blueColor);
		if (motionGroupOneDay != null) {
			tv_today.setText(motionGroupOneDay.getDate());
			mTvStepsTitle.setText(getString(R.string.move));
			mTvSteps.setText("" + motionGroupOneDay.getStepsList()
					.getTotalStepsValue());
			mTvSportRateText1
					.setText(getString(R.string.record_rate_today_text1));
			// The goal rate is the percentage of targetStep reached, truncated: 4500 steps against
			// 6000 gives 75. The text is capped at 100, but the circle gets the uncapped value.
			int rate = (int) (motionGroupOneDay.getStepsList()
					.getTotalStepsValue()
					* 100.0f / targetStep);
			mTvSportRate.setText("" + Math.min(rate, 100));
			// Below the goal, the remaining step count is put into the text; 4500 of 6000 fills in
			// 1500.
			if (motionGroupOneDay.getStepsList().getTotalStepsValue() < targetStep) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "target = "
						+ targetStep
						+ ", totalSteps = "
						+ motionGroupOneDay.getStepsList().getTotalStepsValue());
				mTvSportRateText2.setText(getString(
						R.string.record_rate_today_text2,
						targetStep - motionGroupOneDay.getStepsList().getTotalStepsValue()));
			} else {
				mTvSportRateText2
						.setText(getString(R.string.record_rate_today_text3));
			}
			mTvDistance.setText(""
					+ motionGroupOneDay.getStepsList().getTotalDistance());
			mRecordRate.removeAllViews();
			SportRateCircular sportRateCircular = new SportRateCircular(this,
					displayWidth, rate);
			mRecordRate.addView(sportRateCircular);
			String speedAverage = "0.0";
			// With no activity duration, the average speed stays "0.0" and no division is done.
			if (motionGroupOneDay.getActivitiesList()
					.getTotalActivitiesDuration() != 0) {

				// Average speed is distance divided by 3.6 times duration, then formatted to one
				// decimal by m1.
				speedAverage = m1(motionGroupOneDay
						.getStepsList().getTotalDistance()
						/ (motionGroupOneDay.getActivitiesList()
								.getTotalActivitiesDuration() * 3.6));
			}
			mTvSpeedAverage.setText(speedAverage);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "speed average: "
					+ motionGroupOneDay.getStepsList().getTotalDistance()
					+ "   "
					+ motionGroupOneDay.getActivitiesList()
							.getTotalActivitiesDuration());
			mTvSpeedAverageUnit
					.setText(getString(R.string.record_kilometer_per));
			mTvSpeedMaxUnit.setText(getString(R.string.record_kilometer_per));
			// The fastest speed is divided by 3600.0 and formatted by m1.
			mTvSpeedFastest.setText(String.valueOf(m1(motionGroupOneDay
					.getStepsList().getFastestSpeed() / 3600.0)));

			// The day lists are built only when empty, so later clicks on the day tab reuse them.
			if (timeList1 == null || timeList1.size() == 0 || lineList1 == null
					|| lineList1.size() == 0) {
				List<MotionsData.Motion> step = motionGroupOneDay.getStepsList()
						.getStepsArray();
				timeList1 = new ArrayList<String>();
				lineList1 = new ArrayList<Integer>();
				if (step != null && step.size() > 0) {
					int m = step.size();
					String steps_time = "";
					// Entries are read from the last to the first, so the chart gets them in
					// reverse of the array's order.
					for (int j = m-1; j >=0; j--) {
						steps_time = step.get(j).getTime();
						// Only the part before the last colon is kept, so a time with seconds
						// loses its seconds.
						steps_time = steps_time.substring(0,
								steps_time.lastIndexOf(":"));
						timeList1.add(steps_time);
						lineList1.add(step.get(j).getSleepCount());
					}
				}
			}
			if (coorview != null) {
				coorview.onDarw(timeList1, lineList1);
			}
		}
	}

	/**
	 * Formats a value to one decimal place with DecimalFormat "0.0"; 1.26 gives "1.3". The decimal
	 * separator follows the default locale.
	 */
	public String m1(double value) {
		DecimalFormat df = new DecimalFormat("0.0");
		return (String.valueOf(df.format(value)));
	}

	private void showWeekData() {
		mBtnRecordWeek.setTextColor(whiteColor);
		mBtnRecordDay.setTextColor(blueColor);
		mTvStepsTitle.setText(getString(R.string.record_week_steps));
		// Shows the week total divided by 7 with integer division, whatever the number of groups;
		// 35000 steps shows 5000.
		mTvSteps.setText("" + totalStepCountOneWeek / 7);
		mTvSportRateText1.setText(getString(R.string.record_rate_week_text1));
		// The goal here comes from the active user's buddy, or from the day's targetStep when
		// there is none.
		Buddy activeBuddy = TorneNexTool.getActiveBuddy();
		int stepTarget = activeBuddy != null ? activeBuddy.getStepTargetValue() : targetStep;
		// The week rate compares the summed steps with the goal times the number of days: 21000
		// steps over 7 days at 6000 gives 50. It is capped at 100 before it reaches both the text
		// and the circle.
		int rate = (int) (stepCountSum * 100.0f / (daysInWeek * stepTarget));
		if (rate > 100)
			rate = 100;

		TrackerLog.println(TrackerLog.getFileLineMethod(), "stepTarget: " + stepTarget
				+ " stepCountSum: " + stepCountSum + " daysInweek: "
				+ daysInWeek);

		mTvSportRate.setText("" + rate);
		// The text is filled with the day count and the number of days that reached the goal.
		mTvSportRateText2.setText(getString(
				R.string.record_rate_week_text2, daysInWeek, daysInWeek2));
		mTvDistance.setText("" + totalStepDistanceOneWeek);
		String speedAverage = "0.0";
		// As in the day view, the average speed stays "0.0" when the week has no activity
		// duration.
		if (totalActivityDurationOneWeek != 0) {
			speedAverage = m1(totalStepDistanceOneWeek
					/ (totalActivityDurationOneWeek * 3.6));
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "speed: " + speedAverage);
		mTvSpeedAverage.setText(speedAverage);
		mTvSpeedAverageUnit.setText(getString(R.string.record_kilometer_per));
		mRecordRate.removeAllViews();
		SportRateCircular sportRateCircular = new SportRateCircular(this,
				displayWidth, rate);
		mRecordRate.addView(sportRateCircular);
		// The week's fastest speed uses the same /3600.0 scaling as the day view, applied to the
		// largest value found in onCreate.
		mTvSpeedFastest.setText(String.valueOf(m1(mSpeedMax/3600.0)));
		// The week chart reuses the same CoordinateView as the day view, so each tab redraws it
		// with its own lists.
		coorview.onDarw(timeList7, lineList7);
	}

	/**
	 * The lifecycle overrides below only call the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen. The method returns false for every key, so no key is reported
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
