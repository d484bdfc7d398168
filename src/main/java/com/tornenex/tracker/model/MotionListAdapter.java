/*
 * Backs a list of daily motion summaries: the adapter holds an ArrayList of MotionsGroup, and the
 * Android list view calls getCount, getItem and getView to draw one row per group. Each row comes
 * from the health_list_item layout, and a ViewHolder is stored in the row's tag so a recycled row
 * reuses its looked-up widgets. getView turns each group's step and activity lists into text:
 * start times, totals, a step-completion percentage and a calorie rating string.
 * setMotionsGroupArray replaces the contents and redraws the list, and getOneWeekMotionDataList
 * gives callers a date-sorted slice of up to seven items near a given day.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MotionListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局
	// 建私有变量，存放上下文联系（其实就是调用适配器的Activity）
	private Activity mContext;
	// Model
	private ArrayList<MotionsData.MotionsGroup> mMotionsGroupArray;

	/**
	 * The list passed in is kept by reference, not copied, so a later setMotionsGroupArray clears
	 * and refills the caller's own list.
	 */
	public MotionListAdapter(Activity context,
			ArrayList<MotionsData.MotionsGroup> motionList) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMotionsGroupArray = motionList;
	}
	
	/**
	 * Sorts groups by their "yyyy-MM-dd" date, oldest first; Date.compareTo returns only -1, 0 or
	 * 1, so the cast to int keeps the sign.
	 */
	Comparator<MotionsData.MotionsGroup> MotionsGroupArrayComparator = 
			new Comparator <MotionsData.MotionsGroup>() {
		@Override
		public int compare(MotionsData.MotionsGroup s1, MotionsData.MotionsGroup s2) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date1 = Utils.dateFromStringWithFormat(s1.getDate(), sdf);
			Date date2 = Utils.dateFromStringWithFormat(s2.getDate(), sdf);
			
			long dateInterval = date1.compareTo(date2);
			return (int) dateInterval;
		}
		
	};
	
	// 更新页面元素
	public void setMotionsGroupArray(ArrayList<MotionsData.MotionsGroup> motionsGroupArray) {
		// A null list, which the constructor allows, is replaced by a new one so that addAll has a
		// target.
		if (mMotionsGroupArray == null) {
			mMotionsGroupArray = new ArrayList<MotionsData.MotionsGroup>();
		}
		else {
			mMotionsGroupArray.clear();
		}
		mMotionsGroupArray.addAll(motionsGroupArray);
        // Makes the list view ask again for getCount and getView, so the new contents appear.
        notifyDataSetChanged();
	}

	// 组件集合，对应health_list_item.xml中的控件
	class ViewHolder {
		TextView mMotionDateTextView;

		TextView mStepStartTimeTextView;
		TextView mCalrieStartTimeTextView;

		TextView mStepTargetTextView;
		TextView mCalorisTargetTextView;
		
		TextView mStepsCountTextView;
		TextView mCalrieCountTextView;
		
		LinearLayout mStepCellRelativeLayout;
		LinearLayout mCalireCellRelativeLayout;
		
		/**
		 * Row index and group are stored on the holder so that code reading a row's tag can tell
		 * which item the row shows.
		 */
		int position;
		
		RelativeLayout mStepRelativeLayout;

		MotionsData.MotionsGroup mMotionGroup;
		public ViewHolder(View base) {
			mMotionDateTextView = (TextView) base.findViewById(R.id.motion_date);

			mStepStartTimeTextView = (TextView) base.findViewById(R.id.motion_step_start_time);
			mCalrieStartTimeTextView = (TextView)
					base.findViewById(R.id.motion_calorie_start_time);

			mStepTargetTextView = (TextView) 
					base.findViewById(R.id.motion_step_target_complete);
			mCalorisTargetTextView = (TextView) 
					base.findViewById(R.id.motion_calorie_target_complete);
			
			mStepsCountTextView = (TextView) 
					base.findViewById(R.id.motion_step_count);
			mCalrieCountTextView = (TextView) 
					base.findViewById(R.id.motion_calorie_count);
			
			mStepCellRelativeLayout = (LinearLayout) 
					base.findViewById(R.id.motion_step_cell);
			mCalireCellRelativeLayout = (LinearLayout) 
					base.findViewById(R.id.motion_calorie_cell);
			
			mStepRelativeLayout = (RelativeLayout) base.findViewById(R.id.step_rl);

		}

		public MotionsData.MotionsGroup getmMotionGroup() {
			return mMotionGroup;
		}

		public void setmMotionGroup(MotionsData.MotionsGroup mMotionGroup) {
			this.mMotionGroup = mMotionGroup;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view draws no rows instead of failing.
		return (mMotionsGroupArray == null) ? 0 : mMotionsGroupArray.size();
	}

	@Override
	public MotionsData.MotionsGroup getItem(int position) {
		MotionsData.MotionsGroup motionGroup = null;
		
		if (mMotionsGroupArray != null) {
			// A position past the end gives null rather than an exception.
			if (mMotionsGroupArray.size() > position) {
				motionGroup = mMotionsGroupArray.get(position);
			}
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(), "motionGroup = " + motionGroup);
		return motionGroup;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means the list has no row to recycle, so one is inflated and its
		// widgets are looked up once; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.health_list_item, null);
			holder = new ViewHolder(convertView);
			// 为view设置标签
			convertView.setTag(holder); 
		} else {
			// 取出holder
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		// 设置文字
		String motionDate;
		
		String stepStartTime = "";
		String stepsCount;
		
		String activeTime = "";
		String caloriesNum = "";
		
		int caloriesTarget;
		
		MotionsData.MotionsGroup motionGroup = this.getItem(position);
		motionDate = motionGroup.getDate();

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		MotionsData.StepsList mStepsList = motionGroup.getStepsList();
		MotionsData.ActivitiesList mActivitiesList = motionGroup.getActivitiesList();
		stepsCount = String.valueOf(mStepsList.getTotalStepsValue());
		caloriesNum = String.valueOf(mActivitiesList.getTotalCalories());
		
		// Only the first step entry's time is shown; it is reparsed with Utils.sdf_Hms and printed
		// as "HH:mm". With no entries stepStartTime stays empty, which hides the step row further
		// down.
		if (mStepsList.getStepsArray().size() > 0) {
			stepStartTime = mStepsList.getStepsArray().get(0).getTime();
			stepStartTime = Utils.formatDateStr2DateStr(stepStartTime, 
					Utils.sdf_Hms, sdf);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"stepStartTime=" + stepStartTime);
		}
		
		if (mActivitiesList.getActivitiesArray().size() > 0) {
			activeTime = mActivitiesList.getActivitiesArray().get(0).getTime();
			activeTime = Utils.formatDateStr2DateStr(activeTime, 
					Utils.sdf_Hms, sdf);
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"activeTime=" + activeTime);
		}

		// Integer percentage, truncated: 4500 steps against a target of 6000 gives 450000 / 6000 =
		// 75, shown as "75%".
		int stepsComplete = (mStepsList.getTotalStepsValue() * 100)
				/ mStepsList.getStepTargetValue();
		
		// Rating by total calories: above 150 is full, above 50 nice, above 10 common, anything
		// else little; for example 80 calories gives exercise_nice.
		if (mActivitiesList.getTotalCalories() > 150) {
			caloriesTarget = R.string.exercise_full;
		} else if (mActivitiesList.getTotalCalories() > 50) {
			caloriesTarget = R.string.exercise_nice;
		} else if (mActivitiesList.getTotalCalories() > 10) {
			caloriesTarget = R.string.exercise_common;
		} else {
			caloriesTarget = R.string.exercise_little;
		}
		
		holder.mMotionDateTextView.setText(motionDate);
		// The step row is only shown when the day has at least one step entry.
		if (stepStartTime.equals("")) {
			holder.mStepRelativeLayout.setVisibility(View.GONE);
		} else {
			holder.mStepStartTimeTextView.setText(stepStartTime);
			holder.mStepRelativeLayout.setVisibility(View.VISIBLE);
		}
		holder.mCalrieStartTimeTextView.setText(activeTime);
		holder.mStepsCountTextView.setText(stepsCount);
		holder.mCalrieCountTextView.setText(caloriesNum);
		// Counts above the target are capped at "100%", so 9000 steps of 6000 shows 100% instead
		// of 150%.
		holder.mStepTargetTextView.setText((stepsComplete > 100) ? "100%" : (stepsComplete + "%"));
		holder.mCalorisTargetTextView.setText(caloriesTarget);
		
		holder.setmMotionGroup(motionGroup);
		holder.setPosition(position);

		return convertView;
	}

	/**
	 * Scans at most seven adapter items from motionDataPagePositon onward. It keeps those dated
	 * from seven days before todayStr up to todayStr, both ends included, and returns them sorted
	 * oldest first.
	 */
	public ArrayList<MotionsData.MotionsGroup> getOneWeekMotionDataList(int motionDataPagePositon,
												   String todayStr) {
		ArrayList<MotionsData.MotionsGroup> motionsOneWeekData = new ArrayList<MotionsData.MotionsGroup>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long dateTimeBegin = Utils.dateFromStringWithFormat(todayStr, sdf).getTime();
		// 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int. Both ends are parsed to
		// midnight, so the window spans eight calendar days.
		long dateTimeBefore7days = dateTimeBegin - 7*24*60*60*1000;
		MotionsData.MotionsGroup motionsGroup ;
		int len = motionDataPagePositon + 7;
		// Stops at the list end: starting at position 7 with 10 items, only indexes 7 to 9 are
		// checked.
		len = Math.min(len, getCount());
		for (int i = motionDataPagePositon; i < len; i++) {
			motionsGroup = getItem(i);
			long dateInterval = Utils.dateFromStringWithFormat(motionsGroup.getDate(), sdf).getTime();
			if (dateInterval <= dateTimeBegin && dateInterval >= dateTimeBefore7days) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "add date:"+ motionsGroup.getDate());
				motionsOneWeekData.add(motionsGroup);
			}
		}
		Collections.sort(motionsOneWeekData, MotionsGroupArrayComparator);
		return motionsOneWeekData;
	}

}
