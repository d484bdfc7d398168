/*
 * Shows the active buddy's daily motion records in a list that supports pull-down refresh and
 * load-more paging. A pull-down starts a network fetch and hands it the fragment's handler. A
 * success message carrying a JSON string is parsed by DecomposeMotionDataTask, which stores past
 * days in the database and merges every parsed day into motionMap; refresh() then rebuilds the
 * adapter. Load-more instead reads up to ten more dates from the local database, in the
 * newest-first order built by GetMotionTimelist. Two flags keep the gestures from overlapping, and
 * two-second timers post fallback messages to end a gesture that nothing else closed.
 */
package com.tornenex.tracker.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mx.pushtorefresh.ptr.PtrFrameLayout;
import com.mx.pushtorefresh.ptr.PtrHandler;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.GetSportDataAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.model.AutoRefreshListviewAdapter;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.MotionData;
import com.tornenex.tracker.pullrefreshview.GetMoreListView;
import com.tornenex.tracker.pullrefreshview.WindmillHeader;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the list's load-more listener and the frame layout's pull-down handler, so both
 * gestures call back into this object and share its flags and maps.
 */
public class MotionFragment extends Fragment implements GetMoreListView.OnGetMoreListener, PtrHandler{

	/**
	 * Set in onAttach, so it is null until the fragment is attached. It is the context for the
	 * adapter, database, toasts and fetch task.
	 */
	private Activity mContext;

	private GetMoreListView mGetMoreListView;
	private AutoRefreshListviewAdapter listAdapter;
	private PtrFrameLayout mListMainFrameLayout;
	private Handler handler;
	
	/**
	 * The gesture callbacks start work only when both flags are false. The flags are cleared by
	 * refresh(), by several handler branches and by the two-second timers.
	 */
	private boolean isPullingDown = false;
	private boolean isPullingUp = false;

	
	/**
	 * Keyed by date, so a second record for the same day replaces the first. onGetMore counts how
	 * many stored dates it already holds to find where the next page starts.
	 */
	private HashMap<String,MotionData> motionMap  = new HashMap<String,MotionData>();
	/**
	 * Database dates, one per day, sorted newest first. onGetMore pages through this list by
	 * index.
	 */
	private ArrayList<String> motionTimeList = new ArrayList<String>();
	/**
	 * Used as a set: each date maps to itself, so a date read more than once collapses to one key.
	 */
	private HashMap<String,String> timeListMap = new HashMap<String,String>();
	
	/**
	 * Values for Message.what; each one picks a branch in the handler built by InitHandler.
	 */
	private final int MESSAGE_GET_MOTION_FAIL = 1;
	private final int MESSAGE_NETWORK_ERROR = 2;
	private final int MESSAGE_REFRESH_FINISH = 3;
	private final int MESSAGE_GETMORE_ERROR = 4;
	private final int MESSAGE_GETMORE_FINISH = 5;
	private final int MESSAGE_PULLUP_START = 6;
	private final int MESSAGE_GET_MOTION_DATA_FINISH = 8;
	private final int MESSAGE_GET_MOTION_DATA_SUCCESS = 10;
	private final int MESSAGE_GET_MOTION_DATA_FAIL = 11;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_health, null);

		mGetMoreListView = (GetMoreListView)rootView.findViewById(R.id.refreshable_view);
		mGetMoreListView.setOnGetMoreListener(this);
		// The adapter starts empty; refresh() supplies the sorted records later.
		listAdapter = new AutoRefreshListviewAdapter(mContext, null);
		mGetMoreListView.setAdapter(listAdapter);
		
		mListMainFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.ptr_main);
		WindmillHeader header = new WindmillHeader(mContext);
		mListMainFrameLayout.setHeaderView(header);
		mListMainFrameLayout.addPtrUIHandler(header);
		mListMainFrameLayout.setPtrHandler(this);
		InitHandler();
		//下拉刷新
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListMainFrameLayout.autoRefresh();
			}
		}, 100);
		
		// The fetch also starts directly here, and the date list is loaded from the database so
		// load-more has dates to page through.
		GetMotionData();
		GetMotionTimelist();
		return rootView;
	}
	
	private void InitHandler() {
		// Created on the main thread during onCreateView, so it uses the main looper. Messages
		// from Timer threads and from the fetch task are handled here, where views and toasts can
		// be touched.
		handler = new Handler() {
		
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MESSAGE_GET_MOTION_FAIL:
					mListMainFrameLayout.refreshComplete();
					Toast.makeText(mContext, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
					break;
				// Sent by onRefreshBegin when there is no connection.
				case MESSAGE_NETWORK_ERROR:
					mListMainFrameLayout.refreshComplete();
					Toast.makeText(mContext, R.string.is_last_data, Toast.LENGTH_SHORT).show();
					break;
				// Also sent from onGetMore while a pull-down is active, which closes it before any
				// load-more starts.
				case MESSAGE_REFRESH_FINISH:
					TrackerLog.println(TrackerLog.getFileLineMethod(), "Dwon:"+isPullingDown);
					mListMainFrameLayout.refreshComplete();
					isPullingDown = false;
					break;
				case MESSAGE_GETMORE_ERROR:
					mGetMoreListView.getMoreComplete();
					Toast.makeText(mContext, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
					break;
				// Sent only by the onGetMore timer, which means a load-more found no dates left to
				// read.
				case MESSAGE_GETMORE_FINISH:
					mGetMoreListView.getMoreComplete();
					Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
					isPullingUp = false;
					break;
				// Sent when a pull-down begins while a load-more is active. It ends the load-more
				// instead of starting a fetch.
				case MESSAGE_PULLUP_START:
					TrackerLog.println(TrackerLog.getFileLineMethod(), "Up:"+isPullingUp);
					mGetMoreListView.getMoreComplete();
					isPullingUp = false;
					break;
				// Posted at the start of DecomposeMotionDataTask.onPostExecute. It is handled
				// after that method's own refresh(), because it waits in the queue.
				case MESSAGE_GET_MOTION_DATA_FINISH:
					isPullingDown = false;
					isPullingUp = false;
					stopRefresh();
					break;
					
				case MESSAGE_GET_MOTION_DATA_SUCCESS:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					String sportList = (String)msg.obj;
					TrackerLog.println(TrackerLog.getFileLineMethod(), "get sportList success-----"+sportList);
					if(sportList != null) {
						// Parsing and database writes go to an AsyncTask so the main thread does
						// not block. A null payload only dismisses the dialog and closes the refresh.
						DecomposeMotionDataTask decomposeMotionDataTask = new DecomposeMotionDataTask(sportList);
						decomposeMotionDataTask.execute();
					} else {
						isPullingDown = false;
						stopRefresh();
					}
					break;
					
				case MESSAGE_GET_MOTION_DATA_FAIL:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					isPullingDown = false;
					isPullingUp = false;
					stopRefresh();
					break;
					
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Does nothing if no QQConnect is active or it has no active buddy. Otherwise it starts
	 * GetSportDataAynsc with the account credentials, the buddy's IMEI, index and role, and the
	 * handler for the result.
	 */
	public void GetMotionData(){
		QQConnect mActiveQQ = TorneNexTool.fetchActiveQQ();
		if(mActiveQQ != null){
			Buddy mBuddy = mActiveQQ.getActiveBuddy();
			if(mBuddy != null){
				new GetSportDataAynsc(mActiveQQ.getUserID(), mActiveQQ.getPassword(), mBuddy.getImei(), mBuddy.getIndex(), mBuddy.getRole(), handler, mContext).start();
			}
		}
	}
	
	/**
	 * Merges the database dates into timeListMap and rebuilds motionTimeList from its keys, so
	 * repeated calls keep one entry per date. With no active buddy, the list stays as it was.
	 */
	public void GetMotionTimelist(){
		ArrayList<String> timelist;
		Buddy mBuddy = TorneNexTool.getActiveBuddy();
		
		if(mBuddy != null){
			timelist = DataBaseAdapter.GetDBAdapter(mContext).GetMotionTimeList(mBuddy.getImei());
			TrackerLog.println(TrackerLog.getFileLineMethod(), "DataBase Size:"+timelist.size());
			for(int i = 0; i < timelist.size(); i++) {
				timeListMap.put(timelist.get(i), timelist.get(i));
			}
			motionTimeList = new ArrayList<String>(timeListMap.keySet());
			Collections.sort(motionTimeList, MotionsComparator);
		}
		
	}
	
	/**
	 * Ends both indicators, so callers need not know which gesture is running.
	 */
	private void stopRefresh(){
		mGetMoreListView.getMoreComplete();
		mListMainFrameLayout.refreshComplete();
	}
	
	@Override
	public void onGetMore() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onLoadMore--------Down:"+isPullingDown+", Up:"+isPullingUp);
		if(Utils.isNetworkConnected(mContext)){
			final int MAX_LENGTH = 10;
			// A pull-down still in progress is closed through the handler. Its flag clears only
			// when that message is handled, so this call loads nothing.
			if (isPullingDown) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "onGetMore 3...");
				sendMessage(MESSAGE_REFRESH_FINISH);
			}
			
			if(!isPullingDown && !isPullingUp)
			{
				TrackerLog.println(TrackerLog.getFileLineMethod() , "既没有上拉也没有下拉才能执行");
				isPullingUp=true;
				// Counts how many listed dates are already in motionMap and treats them as the
				// leading entries, so the next page starts at that count. Example: 25 dates with
				// 12 loaded leaves 13, which is capped at 10, so indices 12 to 21 are read.
				int jsonArrayLength = motionTimeList.size() ;
				int activeMapLength = 0;
				for (String shownDate : motionTimeList) {
					if (motionMap.containsKey(shownDate)) {
						activeMapLength++;
					}
				}
				int restTimeLength = jsonArrayLength - activeMapLength;
				int list_length = MAX_LENGTH;
				if (restTimeLength < MAX_LENGTH) {
					list_length = restTimeLength;
				} 
				Buddy mBuddy = TorneNexTool.getActiveBuddy();
				
				if(mBuddy != null){
					String mImeiCode = mBuddy.getImei();
					if (restTimeLength > 0) {
						for (int i = activeMapLength; i < activeMapLength + list_length; i++) {
							if (i < motionTimeList.size()) {
								// 从本地数据库读取
								JSONObject json = DataBaseAdapter.GetDBAdapter(mContext).GetMotionsJSON(mImeiCode, motionTimeList.get(i));
								MotionData mGroup = new MotionData(json);
								motionMap.put(mGroup.getDate(), mGroup);
							}
						}
						// refresh() clears isPullingUp, so the timer below then finds it false and
						// does nothing.
						refresh();
					}
					
					// When no dates were left, isPullingUp is still true after two seconds, and
					// the timer reports "no more data" through the handler.
					new Timer().schedule(new TimerTask(){
						public void run() {
							if (isPullingUp == true){
								isPullingUp = false;
								sendMessage(MESSAGE_GETMORE_FINISH);
							}
						}
					}, 2 * 1000);
				}
			}
		}else{
			// 网络有问题
			TrackerLog.println(TrackerLog.getFileLineMethod(), "onGetMore 4...");
			// The load-more indicator is closed and a network error toast is shown.
			sendMessage(MESSAGE_GETMORE_ERROR);		
		}
	}
	
	/**
	 * Sorts yyyy-MM-dd strings newest first by comparing the second date to the first. A string
	 * that fails to parse compares as equal to anything. Date.compareTo returns -1, 0 or 1, so the
	 * int cast keeps the sign.
	 */
	Comparator<String> MotionsComparator=new Comparator<String>(){
		public int compare(String obj1, String obj2) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long date_obj2 = 0;

			Date date1 = Utils.dateFromStringWithFormat(obj1, format);
			Date date2 = Utils.dateFromStringWithFormat(obj2, format);
			if (date1 != null && date2 != null) {
				date_obj2 = date2.compareTo(date1);
			}
			return (int)(date_obj2);
		}
	};

	
	/**
	 * Same newest-first ordering as MotionsComparator, applied to each record's date.
	 */
	Comparator<MotionData> MotionDataComparator=new Comparator<MotionData>(){
		public int compare(MotionData obj1, MotionData obj2) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			long date_obj2 = 0;

			Date date1 = Utils.dateFromStringWithFormat(obj1.getDate(), format);
			Date date2 = Utils.dateFromStringWithFormat(obj2.getDate(), format);
			if (date1 != null && date2 != null) {
				date_obj2 = date2.compareTo(date1);
			}
			return (int)(date_obj2);
		}
	};
	
	/**
	 * Rebuilds the adapter's list from every record in motionMap, newest first and one per date,
	 * so network and database records appear together. It then clears both flags and ends both
	 * indicators.
	 */
	public void refresh(){
        Iterator<String> iterator = motionMap.keySet().iterator();
        ArrayList<MotionData> mList = new ArrayList<MotionData>();
		while (iterator.hasNext()){
			String key = iterator.next().toString();
			MotionData groups = motionMap.get(key);
			mList.add(groups);
		} 
		Collections.sort(mList, this.MotionDataComparator);
		listAdapter.setMotionsGroupArray(mList);
	
		isPullingDown = false;
		isPullingUp = false;
		stopRefresh();
	}
	
	/**
	 * Callable from Timer threads because the handler delivers the message on the main thread.
	 * Only what is set, with no obj attached.
	 */
	private void sendMessage(int what){
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout arg0, View arg1, View arg2) {
		return !mGetMoreListView.canScroll(-1);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout arg0) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onRefresh--------Dwon:"+isPullingDown+", Up:"+isPullingUp);
		if (Utils.isNetworkConnected(mContext)) {
			// An active load-more is ended through the handler instead. Its flag clears only when
			// that message is handled, so this call starts no fetch.
			if (isPullingUp) {
				sendMessage(MESSAGE_PULLUP_START);
			}

			if (!isPullingDown && !isPullingUp) {
				TrackerLog.println(TrackerLog.getFileLineMethod() , "既没有上拉也没有下拉才能执行");
				// The flag is set before the fetch so that a load-more arriving meanwhile is
				// refused. The timer ends the refresh after two seconds if nothing cleared the
				// flag first.
				isPullingDown = true;
				GetMotionData();
				new Timer().schedule(new TimerTask() {
					public void run() {
						if (isPullingDown == true) {
							isPullingDown = false;
							sendMessage(MESSAGE_REFRESH_FINISH);
						}
					}
				}, 2 * 1000);
			}

		} else {
			// The refresh is closed and a toast is shown.
			sendMessage(MESSAGE_NETWORK_ERROR);
		}
	}
	
	/**
	 * @title: 异步执行解析数据 
	 */
	class DecomposeMotionDataTask extends AsyncTask<Object , Void ,Void>
	{
		/**
		 * Stays null when the payload is not valid JSON. The task then parses nothing, but
		 * onPostExecute still ends the refresh.
		 */
		private JSONObject motionDataJSONObject = null;
		/**
		 * Filled in doInBackground and read only in onPostExecute, which AsyncTask runs after
		 * doInBackground has finished.
		 */
		private final ArrayList<MotionData> parsedMotions = new ArrayList<MotionData>();
		
		DecomposeMotionDataTask(String motionSportData) {
			if(motionSportData != null) {
				try {
					// Parsing runs in the constructor, on the thread that creates the task, which
					// is the handler's main thread.
					motionDataJSONObject = new JSONObject(motionSportData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			try{
				if(motionDataJSONObject != null) {
					// Records come from the "md" array; a missing or empty array leaves
					// parsedMotions empty.
					JSONArray sportList = Util.getJSONArrayFromJson(motionDataJSONObject, "md");
					if(sportList != null && sportList.length() > 0) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "size of json array:"+sportList.length());
						for(int i = 0; i < sportList.length(); ++i) {
							// A JSONException from any element ends the loop. Records parsed
							// before it stay in parsedMotions and are still shown.
							JSONObject motionDataJson = (JSONObject) sportList.get(i);
							MotionData motionData = new MotionData(motionDataJson);
							parsedMotions.add(motionData);
							
							boolean saveToDb = Utils.dateIsYesterdayAgoFromCurrentDate(motionData.getDate());
							// 保存记录到数据库
							// 如果今天的日期就不保存
							if(saveToDb == true) {
								Buddy mBuddy = TorneNexTool.getActiveBuddy();
								String mImeiCode = mBuddy.getImei(); 
								DataBaseAdapter.GetDBAdapter(mContext).AddMotions(motionDataJson, mImeiCode, motionData.getDate());
							}
						}
					}
				}
				
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			//发送消息
			sendMessage(MESSAGE_GET_MOTION_DATA_FINISH);
			// Runs on the main thread after the background task has parsed, so motionMap is filled
			// here and the adapter sees every record parsed in this batch.
			for (MotionData motionData : parsedMotions) {
				motionMap.put(motionData.getDate(), motionData);
				// Dates are added to timeListMap here, but motionTimeList is rebuilt from it only
				// when GetMotionTimelist runs.
				timeListMap.put(motionData.getDate(), motionData.getDate());
			}
			refresh();
			super.onPostExecute(result);
		}

	}
}
