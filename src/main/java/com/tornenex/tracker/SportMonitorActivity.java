/*
 * Shows the active buddy's exercise summary for today or for the stored week, switched by two
 * buttons. onCreate takes today's motion group and the week array from the active buddy (or empty
 * ones if there is none), sums the week totals once and builds the week chart lists. It then sets
 * text sizes, binds the views and shows today's data. showTodayData and showWeekData rewrite the
 * same text views, rebuild the rate circle inside mLLRate and redraw the one shared
 * CoordinateView, with the day lists or the week lists.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.CoordinateView;
import com.tornenex.tracker.view.LineChartView;
import com.tornenex.tracker.view.SportRateCircular;

import java.util.ArrayList;
import java.util.List;

public class SportMonitorActivity extends AtttacBaseActivity implements View.OnClickListener {

	private Display display;
	private int displayWidth;
	/**
	 * Colour for the unselected tab's text; whiteColor marks the selected one.
	 */
	private int blueColor = Color.rgb(0, 202, 200);
	private int whiteColor = Color.WHITE;
	private LinearLayout mLLRate;
	private LinearLayout mLLSportLineChart;
	/**
	 * Day chart labels (times) and values, built on the first showTodayData that finds motion
	 * data, then reused.
	 */
	private ArrayList<String> timeList1;
	private ArrayList<Integer> lineList1;
	private LinearLayout view_container; 
	private CoordinateView coorview;
	/**
	 * Week chart values, one per entry in the week array, each that day's total calories;
	 * timeList7 holds the matching labels.
	 */
	private ArrayList<Integer> lineList7;
	private ArrayList<String> timeList7;
	private Button mBtnSportBack;
	private Button mBtnSportSteps;
	private Button mBtnSportToday;
	private Button mBtnSportWeek;
	private TextView mTvSportTimeTitle;
	private TextView mTvFreeTimeTitle;
	private TextView mTvSportConsumeTitle;
	private TextView mTvFreeConsumeTitle;
	
	
	private TextView mTvSportTime;
	private TextView mTvFreeTime;
	private TextView mTvSportConsume;
	private TextView mTvRestConsume;
	private TextView mTvRateText1;
	private TextView mTvRateRate;
	private TextView mTvRateText2;
	
	private TextView mTvSportTimeUnit;
	private TextView mTvFreeTimeUnit;
	private TextView mTvSportConsumeUnit;
	private TextView mTvFreeConsumeUnit;
	private TextView mTvRateUnit;
	
	private TextView mTvSportTime1;
	private TextView mTvSportTimeUnit1;

	private TextView mTvFreeTime1;
	private TextView mTvFreeTimeUnit1;
	private TextView tv_today;
	/**
	 * Week totals, summed once in onCreate and read by showWeekData; they are not recomputed
	 * later.
	 */
	private int totalMotionActivityDuration;
	private int totalMotionRestDuration;
	private int totalMotionCalories;
	private int totalMotionActivityCalories;
	private int totalMotionRestCalories;
	/**
	 * Counts entries in the week array, not calendar days; it scales week free time and the
	 * average-day comment.
	 */
	private int daysInWeek;
	private MotionsData.MotionsGroup motionGroupOneDay;
	private ArrayList<MotionsData.MotionsGroup> motionGroupOnWeekArray;
	private int textSize1;
	private int rateSize;
	private int textSize2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sport_monitor_layout);
		TorneNexApplication.addActivity(this);

		display = this.getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		timeList1 = new ArrayList<String>();
		lineList1 = new ArrayList<Integer>();
		timeList7 = new ArrayList<String>();
		lineList7 = new ArrayList<Integer>();
		// With no active buddy, empty groups are used, so motionGroupOneDay and
		// motionGroupOnWeekArray are never null afterwards.
		Buddy activeBuddy = TorneNexTool.getActiveBuddy();
		if (activeBuddy != null) {

			motionGroupOneDay = activeBuddy.getmMotionGroup();
			motionGroupOnWeekArray = activeBuddy.getMotionGroupOneWeekArray();

		} else {

			motionGroupOneDay = new MotionsData.MotionsGroup();
			motionGroupOnWeekArray = new ArrayList<MotionsData.MotionsGroup>();
			
		}
	
		for (MotionsData.MotionsGroup oneDayData : motionGroupOnWeekArray) {

			daysInWeek ++;
			
			totalMotionActivityDuration += oneDayData.getActivitiesList().getTotalActivitiesDuration();
			totalMotionCalories += oneDayData.getActivitiesList().getTotalCalories();
			totalMotionActivityCalories += oneDayData.getActivitiesList().getTotalActivitiesCalories();
			lineList7.add(oneDayData.getActivitiesList().getTotalCalories());
			// The label keeps the text after the first hyphen; with no hyphen, indexOf gives -1
			// and the whole string is kept.
			timeList7.add(oneDayData.getDate().substring(oneDayData.getDate().indexOf("-") + 1));
		}
	
		// Order matters: initView applies the sizes set by initTextSize, and showTodayData writes
		// into views that initView binds.
		initTextSize();
		initView();
		showTodayData();
	}
	
		private void initView() {
	
			mBtnSportBack = (Button) findViewById(R.id.sport_btn_back);
			mBtnSportSteps = (Button) findViewById(R.id.sport_btn_move);
			mBtnSportToday = (Button) findViewById(R.id.sport_btn_today);
			mBtnSportWeek = (Button) findViewById(R.id.sport_btn_week);
			mTvSportTimeTitle = (TextView) findViewById(R.id.sport_data_title_1);
			tv_today = (TextView) findViewById(R.id.tv_today);
			mTvFreeTimeTitle = (TextView) findViewById(R.id.sport_data_title_2);
			mTvSportConsumeTitle = (TextView) findViewById(R.id.sport_data_title_3);
			mTvFreeConsumeTitle = (TextView) findViewById(R.id.sport_data_title_4);
			
			mTvSportTime = (TextView) findViewById(R.id.sport_data_1);
			mTvFreeTime = (TextView) findViewById(R.id.sport_data_2);
			mTvSportConsume = (TextView) findViewById(R.id.sport_data_3);
			mTvRestConsume = (TextView) findViewById(R.id.sport_data_4);
			mTvRateText1 = (TextView) findViewById(R.id.sport_data_rate_text_1);
			mTvRateRate = (TextView) findViewById(R.id.sport_data_rata);
			mTvRateText2 = (TextView) findViewById(R.id.sport_data_rate_text_2);
			
			mTvSportTimeUnit = (TextView) findViewById(R.id.sport_data_unit_1);
			mTvFreeTimeUnit = (TextView) findViewById(R.id.sport_data_unit_2);
			mTvSportConsumeUnit = (TextView) findViewById(R.id.sport_data_unit_3);
			mTvFreeConsumeUnit = (TextView) findViewById(R.id.sport_data_unit_4);
			mTvRateUnit = (TextView) findViewById(R.id.sport_data_rate_unit);
			
			mTvSportTime1 = (TextView) findViewById(R.id.sport_data_11);
			mTvSportTimeUnit1 = (TextView) findViewById(R.id.sport_data_unit_11);
			
			mTvFreeTime1 = (TextView) findViewById(R.id.sport_data_21);
			mTvFreeTimeUnit1 = (TextView) findViewById(R.id.sport_data_unit_21);

			view_container = (LinearLayout) findViewById(R.id.view_container); // 坐标轮廓容器
			// One CoordinateView serves both the day and the week charts; each view mode redraws
			// it with its own lists.
			coorview = new CoordinateView(this, "卡里路", null, null);
			// The chart takes the container's own layout params.
			ViewGroup.LayoutParams params = view_container.getLayoutParams();
			view_container.addView(coorview, params);
			
			mTvSportTime1.setVisibility(View.VISIBLE);
			mTvSportTimeUnit1.setVisibility(View.VISIBLE);
			mTvFreeTime1.setVisibility(View.VISIBLE);
			mTvFreeTimeUnit1.setVisibility(View.VISIBLE);
			
			mTvRateText1.setTextSize(textSize1);
			mTvRateRate.setTextSize(rateSize);
			mTvRateText2.setTextSize(textSize2);
			mTvRateUnit.setTextSize(textSize1);
			// The rate unit stays hidden in both modes; no other code here shows it.
			mTvRateUnit.setVisibility(View.GONE);
			
			mLLRate = (LinearLayout) findViewById(R.id.sport_ll_rate);
			
			mBtnSportToday.setOnClickListener(this);
			mBtnSportBack.setOnClickListener(this);
			mBtnSportWeek.setOnClickListener(this);
			mBtnSportSteps.setOnClickListener(this);
		}
		@Override
		public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sport_btn_back:
			
			finish();
			break;
			
		// Opens the step screen and finishes this one, so going back from there does not return
		// here.
		case R.id.sport_btn_move:
			Intent intent2 = new Intent(this, RecordStepsActivity.class);
			startActivity(intent2);
			finish();
			break;

		case R.id.sport_btn_today:
			
			showTodayData();
			break;

		case R.id.sport_btn_week:
		
			showWeekData();
			break;
	
		default:
			break;
		}
	}
		
		private void showTodayData() {
		
			// Today becomes the highlighted tab.
			mBtnSportWeek.setTextColor(blueColor);
			mBtnSportToday.setTextColor(whiteColor);
			
			mTvFreeConsumeUnit.setText(getString(R.string.unit_karl));
			mTvSportConsumeUnit.setText(getString(R.string.unit_karl));
			
			mTvSportTimeTitle.setText(getString(R.string.sport_time_toady));
			mTvFreeTimeTitle.setText(getString(R.string.sport_free_time_today));
			mTvSportConsumeTitle.setText(getString(R.string.sport_consume_sport_today));
			mTvFreeConsumeTitle.setText(getString(R.string.sport_consume_rest_today));
			
			//主数值处理
			mTvSportTime.setText(Utils.formatTimeLength(motionGroupOneDay.getActivitiesList().getTotalActivitiesDuration(), this));
			// The unit views are hidden, so only the string from formatTimeLength is shown.
			mTvSportTimeUnit.setVisibility(View.GONE); 
			
			// 86400 is the number of seconds in a day, so the duration is taken as seconds: 3600
			// active seconds leaves 82800 free.
			mTvFreeTime1.setText(Utils.formatTimeLength(86400L - 
					motionGroupOneDay.getActivitiesList().getTotalActivitiesDuration(), this)); 
			mTvFreeTimeUnit.setVisibility(View.GONE);
			
			
			// Free time is shown in mTvFreeTime1; the original free-time view stays hidden.
			mTvFreeTime.setVisibility(View.GONE);
			
			mTvSportConsume.setText(""+motionGroupOneDay.getActivitiesList().getTotalActivitiesCalories());
			
			// Rest calories are total minus activity calories: 120 total with 80 from activity
			// gives 40.
			mTvRestConsume.setText(""+(motionGroupOneDay.getActivitiesList().getTotalCalories() - 
					motionGroupOneDay.getActivitiesList().getTotalActivitiesCalories()));
			
			
			//评价设置
			String commentString = ""; 
			mTvRateText1.setText(getString(R.string.sport_rate_today_text1));
			tv_today.setText(motionGroupOneDay.getDate());
			// Bands: above 150 is full, 51 to 150 nice, 11 to 50 common, 10 or less little.
			// Exactly 150 falls into nice.
			if (motionGroupOneDay.getActivitiesList().getTotalCalories() > 150) {
				
				commentString = TorneNexTool.getStringFromR(this, R.string.exercise_full);
				
			}else if (motionGroupOneDay.getActivitiesList().getTotalCalories() > 50) {
				
				commentString = TorneNexTool.getStringFromR(this, R.string.exercise_nice);
				
			}else if (motionGroupOneDay.getActivitiesList().getTotalCalories() > 10) {
				
				commentString = TorneNexTool.getStringFromR(this, R.string.exercise_common);
				
			}else {
				
				commentString = TorneNexTool.getStringFromR(this, R.string.exercise_little);
			}
			
			mTvRateRate.setText(""+motionGroupOneDay.getActivitiesList().getTotalCalories());
			mTvRateText2.setText(commentString);
			
			// The old circle is removed first, so switching modes does not stack circles.
			mLLRate.removeAllViews();
			// Percentage of 150 calories, capped at 100. For example, 75 calories gives 50 and
			// anything from 150 up gives 100.
			SportRateCircular sportRateCircular = new SportRateCircular(this, displayWidth, Math.min(
					motionGroupOneDay.getActivitiesList().getTotalCalories()*100/150,100));
			
			mLLRate.addView(sportRateCircular);

			// The day lists are only built while empty. Once filled, later Today clicks reuse them
			// as they are.
			if (timeList1 == null || timeList1.size() == 0 || lineList1 == null || lineList1.size() == 0) {
				List<MotionsData.Motion> motionArray = motionGroupOneDay.getActivitiesList().getActivitiesArray();
				timeList1 = new ArrayList<String>();
				lineList1 = new ArrayList<Integer>();
				if (motionArray != null && motionArray.size() > 0) {
					
					int count = motionArray.size();
					
					// newest entries first; "HH:mm:ss" is shortened to "HH:mm"
					for (int i = count -1; i >= 0; i--) {
						String time = motionArray.get(i).getTime();
						// "08:30:15" becomes "08:30". A time whose first colon is at index 0 or 1,
						// such as "8:30:15", or that has no colon, is kept whole.
						timeList1.add(time.indexOf(":") > 1 ? time.substring(0, time.lastIndexOf(":")):time);
						// The plotted value for each motion is its getSleepCount.
						lineList1.add(motionArray.get(i).getSleepCount());
					}
				}
			}
			if (coorview != null) {
				coorview.onDarw(timeList1, lineList1);
			}
			

		}
		// one day line chart
		private  void drawLineOneday(){
			
			
				// Replaces whatever the line-chart container holds with a new LineChartView fed
				// the day lists.
				mLLSportLineChart.removeAllViews();
				LineChartView mLineView=new LineChartView(this);
				mLineView.getData(timeList1, lineList1);
		
				mLLSportLineChart.addView(mLineView);
			
		}
	 /**
	  * 显示周数据
	  */
		private void showWeekData() {
		
			// Week becomes the highlighted tab.
			mBtnSportToday.setTextColor(blueColor);
			mBtnSportWeek.setTextColor(whiteColor);
			
			mTvFreeConsumeUnit.setText(getString(R.string.unit_karl));
			mTvSportConsumeUnit.setText(getString(R.string.unit_karl));
			
			
			mTvSportTimeTitle.setText(getString(R.string.sport_time_week));
			mTvFreeTimeTitle.setText(getString(R.string.sport_free_time_week));
			mTvSportConsumeTitle.setText(getString(R.string.sport_consume_sport_week));
			mTvFreeConsumeTitle.setText(getString(R.string.sport_consume_rest_week));
			
			mTvSportTime.setText(Utils.formatTimeLength(totalMotionActivityDuration, this)); 
			// Free time over the week is a full day per entry minus active time: 3 entries with
			// 7200 active seconds gives 259200 − 7200 = 252000.
			mTvFreeTime1.setText(Utils.formatTimeLength(86400L * daysInWeek - totalMotionActivityDuration, this));
			mTvSportTimeUnit.setVisibility(View.GONE); 
			mTvFreeTimeUnit.setVisibility(View.GONE);
			
			mTvFreeTime.setVisibility(View.GONE);
			
			mTvSportConsume.setText(""+totalMotionActivityCalories);
			// Rest calories for the week are the summed totals minus the summed activity calories.
			mTvRestConsume.setText(""+(totalMotionCalories - totalMotionActivityCalories));
			
			mTvRateText1.setText(getString(R.string.sport_rate_week_text1));
			mTvRateRate.setText(""+totalMotionCalories);
			// The week comment puts the average day (of the days with data) into the day's bands.
			int dayCalories = daysInWeek > 0 ? totalMotionCalories / daysInWeek : 0;
			// For example, 700 calories over 5 entries averages 140, which falls into the nice
			// band.
			mTvRateText2.setText(getString(dayCalories > 150 ? R.string.exercise_full : dayCalories > 50 ? R.string.exercise_nice
					: dayCalories > 10 ? R.string.exercise_common : R.string.exercise_little));
			// The week view sets both comment lines to 14; initView first set them to 18 and 12.
			mTvRateText1.setTextSize(14);
			mTvRateText2.setTextSize(14);
			
			mLLRate.removeAllViews();
			// Integer division runs first: 450 calories gives 3 × 7 = 21, and 2250 or more gives
			// at least 105, which is capped at 100.
			SportRateCircular sportRateCircular = new SportRateCircular(this, displayWidth, Math.min(
					(totalMotionCalories/150)*7,100));
			
			mLLRate.addView(sportRateCircular);
			coorview.onDarw(timeList7, lineList7);
		
		}
	
		/**
		 * TextView.setTextSize with a bare number uses scaled pixels (sp).
		 */
		private void initTextSize(){
			
			textSize1 = 18;
			rateSize = 40;
			textSize2 = 12;
		}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	} 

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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	class Loading extends AsyncTask<Void, Integer, Object> {

		/**
		 * The date and time passed to the constructor are kept in these fields.
		 */
		private String date ;
		private long datetime;
		Loading(String mdate,long mdatetime){
			date = mdate;
			datetime = mdatetime;
		}
		@Override
		protected Object doInBackground(Void... params) {
		
			QQConnectList.getInstance().activedUser.getUserID();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			// A non-null result replaces the day values and redraws the one-day line chart.
			if (result != null) {
				lineList1.clear();
				lineList1.addAll((ArrayList<Integer> )result);
				drawLineOneday();
			}
		}
	}
}
