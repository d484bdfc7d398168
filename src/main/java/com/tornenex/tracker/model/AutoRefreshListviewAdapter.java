/*
 * Backs a list of daily motion records, one row per MotionData, each showing date, steps,
 * calories, distance and percent of goal with a round progress bar. The list is held by reference
 * from the constructor and can be replaced as a whole through setMotionsGroupArray, which then
 * redraws. getCount and getItem guard against a null list, and getView reuses rows through a
 * ViewHolder kept in each row's tag. A date comparator for MotionsData.MotionsGroup is also
 * defined for ordering groups by day.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.RoundProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class AutoRefreshListviewAdapter extends BaseAdapter {

	
	private Activity mContext;
	private LayoutInflater mInflater;
	
	private ArrayList<MotionData> mMotionsGroupArray;
	
	/**
	 * Orders groups by their yyyy-MM-dd date string, earliest first; the format is rebuilt on each
	 * call, and Date.compareTo yields -1, 0 or 1, so the cast to int loses nothing.
	 */
	Comparator<MotionsData.MotionsGroup> MotionsGroupArrayComparator = new Comparator<MotionsData.MotionsGroup>() {
		@Override
		public int compare(MotionsData.MotionsGroup arg0, MotionsData.MotionsGroup arg1) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date dt1 = Utils.dateFromStringWithFormat(
					arg0.getDate(), dateFormat);
			Date dt2 = Utils.dateFromStringWithFormat(
					arg1.getDate(), dateFormat);
			long diff = dt1.compareTo(dt2);

			return (int) diff;
		}
	};
	
	public AutoRefreshListviewAdapter(Activity context, ArrayList<MotionData> aMotionGroupArray) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		
		this.mMotionsGroupArray = aMotionGroupArray;
	}

	/**
	 * Replaces the contents in place: it creates the list if there is none, otherwise clears it,
	 * then copies every given item and redraws.
	 */
	public void setMotionsGroupArray(ArrayList<MotionData> aMotionGroupArray){
		if(mMotionsGroupArray == null)
		{
			mMotionsGroupArray = new ArrayList<MotionData>();
		} 
		else
		{
			mMotionsGroupArray.clear();
		}
		mMotionsGroupArray.addAll(aMotionGroupArray);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mMotionsGroupArray == null ? 0 : mMotionsGroupArray.size();
	}

	@Override
	public MotionData getItem(int position) {
		MotionData aMotionsData = null;
		// Positions at or past the end give null instead of throwing.
		if(mMotionsGroupArray != null && mMotionsGroupArray.size() > position)
		{
			aMotionsData =  mMotionsGroupArray.get(position);
		}
		
		return aMotionsData;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and has its child views looked up; a recycled row brings
		// its ViewHolder back from the tag.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.autorefresh_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MotionData aMotionData = getItem(position);
		
		String key = aMotionData.getDate();
		holder.motionDateTextView.setText(key);
		holder.motionStepTextView.setText(mContext.getString(R.string.step_format, aMotionData.getStep()));
		holder.motionCaloriesTextView.setText(mContext.getString(R.string.calories_format, aMotionData.getCalories()));
		
		// Distances above 1000 are divided by 1000.0 for the kilometer format, so 2500 shows as
		// 2.5; 1000 and below go unscaled into the mile format.
		if(aMotionData.getDistance() > 1000)
		{
			double dis = aMotionData.getDistance() / 1000.0;
			holder.motionDistanceTextView.setText(mContext.getString(R.string.kilometer_format, dis));
		} else {
			holder.motionDistanceTextView.setText(mContext.getString(R.string.mile_format, aMotionData.getDistance()));
		}
		
		double overGoalPercent = aMotionData.getPercent();
		holder.motionPercentTextView.setText(String.format("%.2f", overGoalPercent) + "%");
		
		// The bar gets the percent truncated, so 87.96 shows as "87.96%" in text and as progress
		// 87.
		holder.progressBar.setProgress((int) overGoalPercent);
		
		holder.setPosition(position);
		return convertView;
	}
	
	class ViewHolder
	{
		int position;
		TextView motionDateTextView;
		TextView motionStepTextView;
		TextView motionCaloriesTextView;
		TextView motionDistanceTextView;
		
		TextView motionPercentTextView;
		RoundProgressBar progressBar;
		
		
		
	
		public ViewHolder(View view)
		{
			motionDateTextView = (TextView) view.findViewById(R.id.motion_date);
			
			motionStepTextView = (TextView) view.findViewById(R.id.motion_step_tv);
			motionCaloriesTextView = (TextView) view.findViewById(R.id.calories_tv);
			motionDistanceTextView = (TextView) view.findViewById(R.id.distance_tv);
			motionPercentTextView = (TextView) view.findViewById(R.id.percent_tv);
			progressBar = (RoundProgressBar) view.findViewById(R.id.roundProgressBar);
		}
		
		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}
	
	
}
