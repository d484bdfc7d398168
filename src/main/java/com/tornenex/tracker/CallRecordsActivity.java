/*
 * Fetches the active buddy's call records over HTTPS and lists them. On creation it sets up the
 * views and the nickname title, then starts the request behind a progress dialog. It sends the
 * request only when an active buddy exists. The asynchronous callback dismisses the dialog and
 * reports failures with toasts. On success, it has the buddy parse the JSON and rebuilds the list
 * adapter from the buddy's stored records.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.CallRecordsAdapter;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.CallRecord;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 通話記錄
 */
public class CallRecordsActivity extends BaseActivity implements View.OnClickListener,HttpsComposer.HttpCallback{
	
	private ListView listView;
	private CallRecordsAdapter adapter;
	/**
	 * Starts as an empty list and is replaced by the buddy's own list in loadData, so the adapter
	 * shows the buddy's data directly.
	 */
	private ArrayList<CallRecord> callRecords;
	
	private TextView titleTv;
	private ImageButton backBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_recods);
		TorneNexApplication.getInstance().addActivity(this);
		InitViews();
		InitValues();
		GetCallRecords();
	}
	
	private void InitViews(){
		listView = (ListView)findViewById(R.id.call_records_listview);
		titleTv = (TextView)findViewById(R.id.tv_nickname);
		backBtn = (ImageButton)findViewById(R.id.iv_back);
		backBtn.setOnClickListener(this);
	}
	
	private void InitValues(){
		callRecords = new ArrayList<CallRecord>();
		// The title is left at its layout default when no nickname is available.
		if(TorneNexTool.getNicName() != null){
			titleTv.setText(TorneNexTool.getNicName());
		}
	}
	
	
	/**
	 * Without an active buddy, neither the dialog nor the request is started. The dialog is given
	 * the value 30 with a listener that shows a timeout toast.
	 */
	private void GetCallRecords(){
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(buddy != null){
			ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),  
					getString(R.string.getting_call_records), 30, new ProgressDialogUtils.OnTimeOutListener() {
				
				@Override
				public void onTimeOut(ProgressDialogUtils pDialog) {
					Toast.makeText(pDialog.getmCurContext(), R.string.get_call_records_timeout, Toast.LENGTH_SHORT).show();
				}
			});
			HttpsComposer.GetCallRecords(this,this);
		}
	}
	
	
	/**
	 * A new adapter is built on every successful response instead of updating the existing one.
	 */
	private void loadData(){
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if(buddy != null){
		callRecords = buddy.getCallRecords();
		adapter = new CallRecordsAdapter(this, callRecords, null);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

			
		@Override
		public void response(int cmd, int errorState, int error, Object status) {
			// The dialog is dismissed for every response, including command codes this screen does
			// not handle.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			switch (cmd) {
			case 49:
				// errorState 1 carries a server error code and 2 means a timeout. Only 0 with a
				// JSONObject payload is treated as data.
				if (errorState == 1) {
					// 246: no more records
					if(error == 246){
						Toast.makeText(this, getString(R.string.no_more_records),
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, getString(R.string.get_call_records_failed) + "(" + error +")",
								Toast.LENGTH_SHORT).show();
					}
				} else if (errorState == 2) {
					Toast.makeText(this, R.string.get_call_records_timeout,
							Toast.LENGTH_SHORT).show();
				} else if (errorState == 0
						&& (status instanceof JSONObject)) {
					JSONObject json = (JSONObject) status;
					TrackerLog.println(TrackerLog.getFileLineMethod(), "json:" + json.toString());
					Buddy buddy = TorneNexTool.getActiveBuddy();
					// The records are parsed into the buddy first, because loadData reads them
					// back from that same buddy.
					if (null != buddy) {
						buddy.decomposeCallRecordsJson(this, json);
						loadData();
					}
				}
				break;
			default:
			}
		}

		@Override
		public void onClick(View view) {
			if(view == backBtn){
				finish();
			}
		}
	
}
