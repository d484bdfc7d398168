/*
 * Runs as an Android background service that connects to BLE tracker devices, keeps them
 * connected, sounds an alarm when one drops and records where the phone was at that moment. Most
 * work starts from broadcast intents handled by MyBroadcastReceiver, which start or stop LE scans,
 * connect directly, or queue a device to connect once a scan sees it. The scan callback matches
 * advertised names against the active user's buddies and connects any match waiting in
 * mScanConnectList. GATT events arrive in mBleCallback and drive a per-device state machine (idle,
 * scanned, connecting, connected) kept in BLEDevice objects in the static lists mList and
 * mScanConnectList. A timer asks for a rescan every 3000 ms, and DeviceScan throttles scan
 * restarts through LastLEScanTimeInMillSeconds and isLEScaning. onCreate must run before any of
 * this, because it sets mContext and creates connectingHandler, which every callback and scan step
 * is posted to.
 */
package com.tornenex.tracker.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.BLEDevice;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.utils.CustomLog;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BLEService extends Service {
	
	/**
	 * Devices that have connected at least once. Each entry holds its live BluetoothGatt, its
	 * state-machine state and its reconnect flag. The list is static, so other classes read the
	 * same entries, for example through GetMListObjectByDevName.
	 */
	public  static ArrayList<BLEDevice> mList = new ArrayList<BLEDevice>();      //Connectable list
	private boolean LEScanResultNeedBrocasting=false;
	/**
	 * Addresses waiting to be reconnected. The scan callback connects only devices listed here,
	 * and a successful connection removes the device again.
	 */
	public static ArrayList<BLEDevice> mScanConnectList = new ArrayList<BLEDevice>();    //ScanRetryConnecting list

	/**
	 * Context used for system services and connectGatt. onCreate sets it to the application
	 * context, and getIntance overwrites it with whatever context its caller passes.
	 */
	public static Context mContext;
	public static String SettingCurrentDeviceName=null;
	/**
	 * Copied into the device type of each new mList entry by InitLEDeviceStates, so
	 * SetCurrentDeviceSetting must run before a first connection if the type is to be set.
	 */
	public static String SettingCurrentDeviceType=null; 	
	
	/**
	 * Set in onCreate to the running service and returned by getIntance.
	 */
	private static BLEService mBlekpService;	
	
    private static BluetoothManager mBluetoothManager = null;
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Drives the repeating rescan. TaskForReConnecting replaces it each time it runs.
     */
    private static Timer BackGroundScanTimer = null;
    /**
     * Created in onCreate, which Android runs on the main thread. runOnUiThread posts to it, so
     * scan starts and stops and all scan and GATT callback work run one after another on that
     * thread.
     */
    static Handler connectingHandler;
    /**
     * Minimum gap in milliseconds between scan restarts while a scan is running. It is also the
     * delay before a deferred restart runs.
     */
    private static final int LESCAN_DELAY_TIME = 20000;
    /**
     * Period of the background rescan timer in milliseconds.
     */
    private final int BACKGROUND_LESCAN=3000;
    /**
     * The timer task posts RepeatScanAndConnectTask through this handler, so the rescan logic does
     * not run on the Timer's own thread.
     */
    private static Handler ScanHandle = new Handler();
    /**
     * Holds the delayed disconnect alarm. BrocastingDeviceConnectedEvt clears it on every
     * connection, so a device that reconnects within the 3000 ms delay never triggers the sound.
     */
    private static Handler AlertDelayPlayHandle = new Handler();
    private LocationManagerProxy mLocationManagerProxy;
    LocationManager lm;
    /**
     * Last saved longitude and latitude. A value of 0 means no fix yet: saveDisconnectLocation
     * refuses to store a record while either is 0, but the offline path in initLocation stores
     * whatever they hold.
     */
    private static double lon=0;
    private static double lat=0;
    
    /**
     * One player shared by the ring sound and the disconnect alarm. Starting either sound first
     * stops and releases the current player.
     */
    private static MediaPlayer mp=null;
    /**
     * True from the start of the disconnect alarm until it completes or stopPlaySound stops it.
     */
    public static  boolean isPlayingSound=false;
    
    /**
     * Set only after startLeScan succeeds and cleared when a posted stop runs. DeviceScan combines
     * it with the last start time to decide whether to defer a restart.
     */
    private static boolean isLEScaning=false;
    private static long LastLEScanTimeInMillSeconds = 0;
    /**
     * Created lazily by DeviceScan. Any DeviceScan(false, ...) call clears its pending restart.
     */
    private static Handler DelayedLEScaning = null;
    
		
    /**
     * The four states are ordered so that a value above connecting_state means connected.
     * RemoveDeviceFromMyList and closeAllGatt close a GATT only in that case.
     */
    public static final int idle_state=0;
    public static final int scaned_state=1;
    public static final int connecting_state=2;
    public static final int connected_state=3;

    /**
     * Events passed to MyListDeviceStateFSM. Each one is applied according to the device's current
     * state.
     */
    private final int EVT_WAS_SCANED=0;
    private final int EVT_SCAN_FAILED=1;
    private final int EVT_CONNECTING_GATT=2;
    private final int EVT_CONNECTED_FAILED=3;
    private final int EVT_CONNECTED_SUCC=4;
    private final int EVT_DISCONNECTED=5;
    
    /**
     * Name of the device that dropped most recently. It is set on each disconnect broadcast and
     * must be non-empty for saveDisconnectLocation to store a record.
     */
    private String disconnectName=null;
    /**
     * Only written to the log in the location callback.
     */
    private int isFindOtherLostDevice = 0;

	/**
	 * Handles broadcasts by comparing the action string. Several handled actions are also sent by
	 * this service itself, for example LOWLEVELSCANON, ACTION_LOCATION and ACTION_STOPPLAYSOUND,
	 * so some work passes through a broadcast round trip.
	 */
	private BroadcastReceiver MyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	if(action.equals("com.tornenex.tracker.ACTION_STOPPLAYSOUND")){
            	stopPlaySound();

            }else
        	if(action.equals("com.tornenex.tracker.ACTION_LOCATION")){
            	initLocation();
            }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){	
            	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            	switch (state){
            		case BluetoothAdapter.STATE_OFF:
            			CustomLog.d("Bluetooth Receiver", "State-off");
            			CheckServerEnv();
            			break;
            		case BluetoothAdapter.STATE_TURNING_OFF:
            			CustomLog.d("Bluetooth Receiver", "State turning off");
            			break;
            		case BluetoothAdapter.STATE_ON:
            			CustomLog.d("Bluetooth Receiver", "State-on");
            			break;
            		case BluetoothAdapter.STATE_TURNING_ON:
            			CustomLog.d("Bluetooth Receiver", "State turning on");
            			break;
            	}
            }
        	else if(action.equals(GpsStatus.GPS_EVENT_STARTED)){
        			intent.setAction("com.tornenex.tracker.ACTION_STARTGPS");
        			sendBroadcast(intent);
        	}else if(action.equals(GpsStatus.GPS_EVENT_STOPPED)){
        		intent.setAction("com.tornenex.tracker.ACTION_STOPGPS");
   			 	sendBroadcast(intent);
        	}else if(action.equals("com.tornenex.tracker.ACTION_STARTSCAN")){
        		boolean isScanOn=intent.getBooleanExtra("scan",false);
        		boolean isNeedBrocasting=intent.getBooleanExtra("brocast",false);
        		CloseConnectingDeviceState();
        		DeviceScan(false,isNeedBrocasting);
        		DeviceScan(isScanOn,isNeedBrocasting);	
            }
        	else if(action.equals("com.tornenex.tracker.ACTION_CONNECTING_AFTER_SCAN")){
            	String DevMac=intent.getStringExtra("mac");
            	ScanThenConnectingDev(DevMac);	
            }
            else if(action.equals("com.tornenex.tracker.ACTION_CONNECTING_DIRECTLY")){
            	String DevMac=intent.getStringExtra("mac");
            	DirectlyConnectBleDevice(DevMac);	
            }
            else if(action.equals("com.tornenex.tracker.BACKGOUNDRECONNECT")){
            }   
            else if(action.equals("com.tornenex.tracker.LOWLEVELSCANON")){
            	StartLEScanOnUIThread();
            }
            else if(action.equals("com.tornenex.tracker.LOWLEVELSCANOFF")){
            	StopLEScanOnUIThread();
            }         
        }
	};
	
	/**
	 * Runs on the Timer thread and only posts the rescan to ScanHandle.
	 */
	class TimeDisplayTimerTask extends TimerTask {

		@Override
		public void run() {
			ScanHandle.post(new Runnable(){

			
			@Override
			public void run() {
				RepeatScanAndConnectTask();
			}
			
			
		    });
		  
		}

	}
	/**
	 * Returns the caller's source file name in brackets. Index 0 of a new Exception's stack trace
	 * is this method, so index 1 is the method that called it, and inner runnables still report
	 * the same file, for example "[BLEService.java]".
	 */
	static String getFileName() {
        StackTraceElement[] steArr = new Exception().getStackTrace();
        StackTraceElement st = steArr[1];
        StringBuffer sb = new StringBuffer("[").append(st.getFileName()).append(
                "]");
        return sb.toString();
   }
	
    /**
     * Returns the caller's method name and source line, in the form "[DeviceScan | N] -> ". Index
     * 1 of the stack trace is used for the same reason as in getFileName.
     */
    static String getMethodAndLine() {
        StackTraceElement[] steArr = new Exception().getStackTrace();
        StackTraceElement st = steArr[1];
        StringBuffer sb = new StringBuffer("[").append(st.getMethodName()).append(
                " | ").append(st.getLineNumber()).append("] -> ");
        return sb.toString();
    }
	/**
	 * Requests at most one scan per tick: the loop body breaks after the first element, so three
	 * queued devices still give a single DeviceScan(true,false), and an empty list gives none.
	 * With a tick every 3000 ms, the 20000 ms throttle in DeviceScan decides whether a scan
	 * actually restarts.
	 */
	private void RepeatScanAndConnectTask(){
		
		CustomLog.e(getFileName(), getMethodAndLine() + "repeat LE scan");
		
		if(mScanConnectList!=null){
			CustomLog.e(getFileName(), getMethodAndLine() + "Scan connect list size: "+mScanConnectList.size());
			for(BLEDevice item:mScanConnectList){
				CustomLog.e(getFileName(), getMethodAndLine() + "Dev: "+item.GetDeviceAddress()+" Need Reconnect");
				DeviceScan(true,false);
				break;
			}		
		}
		else{
			CustomLog.e(getFileName(), getMethodAndLine() + "Scan connect list is null");
		}
	}
    /**
     * Cancels any previous timer, so only the newest repeating task stays live. The task first
     * runs at once, then every 3000 ms.
     */
    private void TaskForReConnecting(){
    	if(BackGroundScanTimer!=null){
    		BackGroundScanTimer.cancel();
    		BackGroundScanTimer = new Timer();
    	}
    	else{
    		BackGroundScanTimer = new Timer();
    	}
    	BackGroundScanTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, BACKGROUND_LESCAN);
    }   
	/**
	 * Enables or disables LE Device discovery.
	 *
	 * @param on true to start scanning, false to stop
	 * @param IsNeedBrocast whether scan results need broadcasting
	 */     
    final void DeviceScan(boolean on,boolean IsNeedBrocast) {    
    	// Current time, compared with the last successful scan start for throttling.
    	long NowTime=Calendar.getInstance().getTimeInMillis();
    	// Stored on every call, whether starting or stopping.
    	LEScanResultNeedBrocasting = IsNeedBrocast; 
    	
    	// A stop request cancels any deferred restart, so a restart already waiting cannot reopen
    	// the scan after the stop.
    	if(!on){
    		if(DelayedLEScaning!=null){
    			DelayedLEScaning.removeCallbacksAndMessages(null);
    		}
    	}
    	
    	CustomLog.e(getFileName(), getMethodAndLine() + "last: "+(LastLEScanTimeInMillSeconds)+" Now: "+NowTime);
        // A start that arrives while a scan is running and less than 20000 ms after the last start
        // is deferred. For example, last start 100000, now 105000: the gap is 5000 < 20000, so
        // DeviceScan(true) is reposted 20000 ms later. Removing earlier callbacks first means
        // repeated requests collapse into one pending restart that moves later each time. Stops
        // always take the else branch.
        if (NowTime-LastLEScanTimeInMillSeconds < LESCAN_DELAY_TIME && on && isLEScaning) {
        	if(DelayedLEScaning==null){
        		DelayedLEScaning= new Handler();
        	}
        	DelayedLEScaning.removeCallbacksAndMessages(null);   		
			DelayedLEScaning.postDelayed(new Runnable() {
		      @Override 
		      public void run() {
		            CustomLog.e(getFileName(), getMethodAndLine() + "Scaning, After 10s start Scan");
		            DeviceScan(true,IsNeedBrocast);
		      }
		    }, LESCAN_DELAY_TIME);     	
        } else {
            // When initialize found no adapter, nothing happens in either direction. A start goes
            // out as the LOWLEVELSCANON broadcast, which the receiver turns into
            // StartLEScanOnUIThread; a stop is posted directly.
            if(mBluetoothAdapter != null){
            	if(on){
            		Intent intent=new Intent();
            		intent.setAction("com.tornenex.tracker.LOWLEVELSCANON");
            		sendBroadcast(intent);
            	}
            	else{
            		StopLEScanOnUIThread();          	
            	}
            }
        }     
    }
    
    /**
     * Logs a transition the state machine rejects. The device's state is left as it was.
     */
    private void FSMErrorMsg(int state,int evt){
    	CustomLog.d(getFileName(), getMethodAndLine() + "FSM Error: current state:"+state+" evt:"+evt);
    }
    /**
     * Applies one event to a device in mList. For example, a connected device that drops goes to
     * idle; a later sighting moves it to scanned, DirectlyConnectBleDevice moves it to connecting,
     * and a successful connection moves it to connected. An address that is not in mList is logged
     * and ignored, so a device seen for the first time is not tracked until AddDeviceToMyList
     * creates its entry on connection.
     */
    private void MyListDeviceStateFSM(String mac,int evt){

		BLEDevice CurrentDev=GetMListObject(mac);
		if(CurrentDev==null){
			CustomLog.e(getFileName(), getMethodAndLine() + "Error in mList-> "+mac);
			return;
		}
		
		int current_state=CurrentDev.GetDeviceConnectionState();
		CustomLog.e(getFileName(), getMethodAndLine() + "FSM: current state:"+current_state+" evt:"+evt);
		switch(current_state){
			case idle_state:{
				if(evt==EVT_WAS_SCANED){
					CurrentDev.SetDeviceConnectionState(scaned_state);
				}
				else{
					FSMErrorMsg(current_state,evt);
				}
			}break;
			case scaned_state:{
				if(evt==EVT_SCAN_FAILED){
					CurrentDev.SetDeviceConnectionState(idle_state);
				}
				else if(evt==EVT_CONNECTING_GATT){
					CurrentDev.SetDeviceConnectionState(connecting_state);
				}
				else{
					FSMErrorMsg(current_state,evt);
				}
			}break;
			case connecting_state:{
				// A failed attempt and a disconnect both return the device to idle, so it can be
				// scanned and connected again.
				if((evt==EVT_DISCONNECTED)||(evt==EVT_CONNECTED_FAILED)){
					CurrentDev.SetDeviceConnectionState(idle_state);
				}
				else if(evt==EVT_CONNECTED_SUCC){
					CurrentDev.SetDeviceConnectionState(connected_state);
				}
				else{
					// A repeated sighting while a connection is pending is ignored without
					// logging, because the scan callback can report the device several times
					// before the GATT result arrives.
					if(evt!=EVT_WAS_SCANED){
						FSMErrorMsg(current_state,evt);
					}
				}
			}break;
			case connected_state:{
				if(evt==EVT_DISCONNECTED){
					CurrentDev.SetDeviceConnectionState(idle_state);
				}
				else{
					FSMErrorMsg(current_state,evt);
				}	
			}break;
			default:
				FSMErrorMsg(current_state,evt);
				break;
		}
    }
           
	/**
	 * Queues an address for reconnection and always broadcasts bleconnecting first. An address
	 * already queued is only reset to idle and no scan is started. A new entry gets only its
	 * address and idle state, and a scan is requested if none is running.
	 */
	private void AddDeviceToScanConnectList(String mac){
	       	
       	BLEDevice CurrentDev=GetScanConnectingListObject(mac);
        sendBroadcast(new Intent("tracker.action.bleconnecting"));
       	if(CurrentDev!=null){
       		CurrentDev.SetDeviceConnectionState(idle_state);
       		CustomLog.e(getFileName(), getMethodAndLine() + "Already In ScanConnectList "+mac);
       	}
       	else{
       		CurrentDev=new BLEDevice();
       		CurrentDev.SetDeviceAddress(mac);  
       		CurrentDev.SetDeviceConnectionState(idle_state);
       		if(mScanConnectList==null){
       			mScanConnectList=new ArrayList<BLEDevice>();
       		}
       		mScanConnectList.add(CurrentDev);
       		CustomLog.e(getFileName(), getMethodAndLine() + "Add New In ScanConnectList "+ mac);
       		if(!isLEScaning){
       			DeviceScan(true,false);
       		}
       	}    	 	 	    	    	
    }
    /**
     * Removes the first entry with this address from the queue. An unknown address changes
     * nothing.
     */
    private void RemoveDeviceFromScanConnectList(String mac){
    	BLEDevice CurrentDev=GetScanConnectingListObject(mac);
       	if(CurrentDev!=null){ 		     		
       		mScanConnectList.remove(CurrentDev);	       		
       	}    			  	    	    	
    }    
	
	/**
	 * Stores a connected GATT in mList and does nothing when Gatt is null. An existing entry gets
	 * connect type 1 and the new GATT, while its state is left to the state machine. A new entry
	 * is built in connected_state by InitLEDeviceStates.
	 */
	private void AddDeviceToMyList(String mac,BluetoothGatt Gatt){
	 
        if(Gatt!=null){ 
        	BLEDevice bd=GetMListObject(mac);
        	if(bd!=null){
        		int len=mList.size();
        		// Searches the same address again to set connect type 1 on the matching entry.
        		for(int i=0;i<len;i++){
        			if(mac.equals(mList.get(i).GetDeviceAddress())){
        				mList.get(i).setConnectType(1);
        				break;
        			}
        		}
        		bd.SetConnectedGatt(Gatt);
        		return;
        	}
        	
        	BLEDevice CurrentDev=GetMListObject(mac);
        	if(CurrentDev==null){
        		BLEDevice DeviceConnectable = new BLEDevice();
        		InitLEDeviceStates(DeviceConnectable,mac,Gatt);
        		if(mList==null){
        			mList=new ArrayList<BLEDevice>();
        		}
        		mList.add(DeviceConnectable); 
        		CustomLog.e(getFileName(), getMethodAndLine() + "Add New In mList "+ mac);
        	}
        	else{       		
        		ReInitLEDeviceConnectionStates(CurrentDev,Gatt);
        		CustomLog.e(getFileName(), getMethodAndLine() + "Reinit Device Connection State In mList "+ mac);
        	}
	        	                
        } 	    	    	
    }
    /**
     * Closes the GATT only when the device counts as connected, then drops it from mList and
     * always from the reconnect queue, so the scan callback will not reconnect it.
     */
    private void RemoveDeviceFromMyList(String mac){
    	BLEDevice CurrentDev=GetMListObject(mac);
       	if(CurrentDev!=null){ 		
       		if((CurrentDev.GetConnectedGatt()!=null)&&(CurrentDev.GetDeviceConnectionState()>connecting_state)){
       			CurrentDev.GetConnectedGatt().close();
       		}  
       		CustomLog.e(getFileName(), getMethodAndLine() + "After delete mList size :  "+mList.size());
       		mList.remove(CurrentDev);
       			       		
       	}  
       	RemoveDeviceFromScanConnectList(mac);		  	    	    	
    }    
    
    /**
     * AddDeviceToScanConnectList may already have requested a scan. isLEScaning changes only when
     * the posted start runs, so this can send a second start broadcast. StartLEScanOnUIThread
     * handles a failed start by stopping and retrying once.
     */
    private void ScanThenConnectingDev(String DevMac){

    	CustomLog.e(getFileName(), getMethodAndLine() + "ScanConnectDev "+DevMac);  
    	AddDeviceToScanConnectList(DevMac);
    	if(!isLEScaning){
    		CustomLog.e(getFileName(), getMethodAndLine() + "Immediatlly start Scan"); 
    		DeviceScan(true,false);
    	}
    	
    }
    /**
     * Posts to connectingHandler, which is null until onCreate has run.
     */
    private void runOnUiThread(Runnable runnable) {
    	connectingHandler.post(runnable);
    }
    private void StartDiscoverOnUIThread(final BluetoothGatt Gatt){

    	runOnUiThread(new Runnable(){  
    	    @Override
    	    public void run() {
    		}   
    	});
        
    }
    
    private LocationListener locationListener = new LocationListener() {
    	public void onLocationChanged(Location location) {

    	}
    	public void onStatusChanged(String provider, int status, Bundle extras) {
    		// 位置提供者状态发生改变
    		switch (status) {
    		case LocationProvider.AVAILABLE:             // GPS状态为可见时
    			break;
    			// GPS状态为服务区外时
    		case LocationProvider.OUT_OF_SERVICE:
    			// GPS状态为暂停服务时
    		case LocationProvider.TEMPORARILY_UNAVAILABLE:
    		}
    	}
    	public void onProviderEnabled(String provider) {
    		Location location = lm.getLastKnownLocation(provider);  // 当GPS打开时
    	}
    	public void onProviderDisabled(String provider) {
    		// 当GPS关闭时
    	}
    };
    /**
     * Turns GPS start and stop events into ACTION_STARTGPS and ACTION_STOPGPS broadcasts.
     * LocationByGPS registers it.
     */
    GpsStatus.Listener listener = new GpsStatus.Listener() {
    	public void onGpsStatusChanged(int event) {
    		switch (event) {
    		case GpsStatus.GPS_EVENT_STARTED: // GPS启动
    			CustomLog.e(getFileName(), getMethodAndLine() + "gps started");
    			Intent intent=new  Intent();
        		intent.setAction("com.tornenex.tracker.ACTION_STARTGPS");
        		sendBroadcast(intent);
    			break;
    		case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // GPS卫星状态变化
    			GpsStatus gpsStatus = lm.getGpsStatus(null);
    			int maxval = gpsStatus.getMaxSatellites();
    			Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
    			int count = 0;
    			while (iters.hasNext() && count <= maxval) {
    				count++;
    				GpsSatellite gs = iters.next();
    			}
    			break;
    		case GpsStatus.GPS_EVENT_STOPPED: // GPS停止
    			CustomLog.e(getFileName(), getMethodAndLine() + "gps stoped");
    			Intent i=new  Intent();
        		i.setAction("com.tornenex.tracker.ACTION_STOPGPS");
        		sendBroadcast(i);
    			break;
    			default:
    				break;
    		}
    	}
    };
    /**
     * Starts the LE scan with ScanForDirectConnectingCB and records the time and the scanning flag
     * only on success. If startLeScan fails, it stops the same callback and tries once more. If
     * that also fails, isLEScaning and the timestamp stay as they were, so a later DeviceScan can
     * try again without being throttled.
     */
    private void StartLEScanOnUIThread(){
    	runOnUiThread(new Runnable(){  
    	    @Override
    	    public void run() {
    	    	boolean leScanRet = mBluetoothAdapter.startLeScan(ScanForDirectConnectingCB); 	        		 		     	    	
    	    	CustomLog.e(getFileName(), getMethodAndLine() + "start LE scan "+leScanRet);
    	    	if(leScanRet){
    	    		
    	    		LastLEScanTimeInMillSeconds=Calendar.getInstance().getTimeInMillis();
    	    		isLEScaning=true;
    	    	}
    	    	else{
    	    				    	    			
    	    	    mBluetoothAdapter.stopLeScan(ScanForDirectConnectingCB);
    	    		CustomLog.e(getFileName(), getMethodAndLine() + "stop LE scan for start scan");
    	    			    	    			    	    			
    	    		leScanRet = mBluetoothAdapter.startLeScan(ScanForDirectConnectingCB);
        	    	CustomLog.e(getFileName(), getMethodAndLine() + "restart LE scan "+leScanRet);
        	    	if(leScanRet){
        	    		LastLEScanTimeInMillSeconds=Calendar.getInstance().getTimeInMillis();
        	    		isLEScaning=true;
        	    	}  	    		    			
    	    	}
     		
    		}   
    	});
    }
    /**
     * Clears isLEScaning as soon as stopLeScan is called, so the next start request goes straight
     * through without throttling.
     */
    private void StopLEScanOnUIThread(){
    	runOnUiThread(new Runnable(){  
    	    @Override
    	    public void run() {
	    	    mBluetoothAdapter.stopLeScan(ScanForDirectConnectingCB); 
	    	    CustomLog.e(getFileName(), getMethodAndLine() + "stop LE scan");
	    	    isLEScaning=false;
    		}   
    	});
    }
    
    /**
     * Handles each scan result on connectingHandler's thread. It keeps only names of 16 characters
     * that start with "BB"; the 14 characters after the prefix are used as a buddy ID in the
     * active user's buddy list and as the "imei" extra.
     */
    private BluetoothAdapter.LeScanCallback ScanForDirectConnectingCB=new BluetoothAdapter.LeScanCallback(){ 						       
		 @Override
		 public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {  	
			 // Read on the thread that delivers the scan callback, before the result is posted on.
			 final QQConnect qqConnect = QQConnectList.getInstance().activedUser;
			 
			 runOnUiThread(new Runnable(){  
	    	    @Override
	    	    public void run() {
            		if (device != null) {
            			String ScanDeviceName=device.getName(); 
            			CustomLog.e(getFileName(), getMethodAndLine() + "ScanDeviceName:  "+ScanDeviceName); 
            			/** 广播 */
            			if(ScanDeviceName == null) {
            				return;
            			}
                    	if(ScanDeviceName.startsWith("BB")&&(ScanDeviceName.length()==16)){
                    		CustomLog.e(getFileName(), getMethodAndLine() + "Scan Found LE Dev:  "+device.getAddress());           			
                    		           			
                    		Buddy buddy = qqConnect.getBuddyWithID(ScanDeviceName.substring(2));
                        	TrackerLog.println(TrackerLog.getFileLineMethod(), "buddy :  " + buddy + "  "+ScanDeviceName.substring(2));
                        	
                        	// An unknown ID ends processing, so only the active user's buddies are
                        	// reported or connected. Each sighting of a known buddy broadcasts
                        	// ACTION_SCAN_DEV_FOUND, whether or not it is waiting to be connected.
                        	if (buddy != null) {
                        		Intent scanRetIntent = new Intent();
                        		scanRetIntent.setAction("com.tornenex.tracker.ACTION_SCAN_DEV_FOUND");
                        		scanRetIntent.putExtra("name", buddy.getNickName());
                        		scanRetIntent.putExtra("mac", device.getAddress());
                        		scanRetIntent.putExtra("imei", device.getName().substring(2));
                        		sendBroadcast(scanRetIntent);
                        	}else {
                        		return;
                        	}
                    		
                    	 	// Connects only addresses waiting in the reconnect queue. The scanned
                    	 	// event is ignored for devices not in mList, and
                    	 	// DirectlyConnectBleDevice stops the scan before connecting.
                    	 	if(mScanConnectList!=null){
                    			for(BLEDevice item:mScanConnectList){
                    				if(device.getAddress().equals(item.GetDeviceAddress())){
                    					CustomLog.e(getFileName(), getMethodAndLine() + "Scan Callback Connect Dev:  "+device.getAddress()); 
                    					MyListDeviceStateFSM(item.GetDeviceAddress(),EVT_WAS_SCANED);
                    					DirectlyConnectBleDevice(device.getAddress());
                    				}
                    			}   			
                    		}       	
                    	}      			          			
            		}		
	    		}   
	    	});
		 }
    };
    
    /**
     * 更新手表连接状态
     * 
     */  
    private void BrocatsingDeviceDisconnectedEvt(String DevMac){
    	// Does nothing for an address missing from mList, so no broadcast, alarm, location request
    	// or requeue happens.
    	BLEDevice dev=GetMListObject(DevMac);
    	if(dev!=null){
    		String action="";
    		// A device still marked for reconnection counts as an unexpected drop: it gets
    		// ACTION_GATT_DISCONNECTED and the alarm 3000 ms later. Otherwise the
    		// manual-disconnect action is sent and no sound plays.
    		if(dev.GetIsNeedReconnecting()){
    			action="com.tornenex.tracker.ACTION_GATT_DISCONNECTED";
    			disconnectPlaySound(DevMac);
    		}
    		else{
    			action="com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED";
    		}
    		
    		// Connect type returns to 0; AddDeviceToMyList sets it back to 1 when the device
    		// reconnects.
    		dev.setConnectType(0);
    		disconnectName=dev.GetDeviceName();
    		TrackerLog.println(TrackerLog.getFileLineMethod(),"Disconnected device name "+disconnectName);
    		Intent DisconnectIntent=new Intent();
    		DisconnectIntent.setAction(action);
    		DisconnectIntent.putExtra("mac", DevMac);
    		DisconnectIntent.putExtra("name", disconnectName);
    		sendBroadcast(DisconnectIntent);
    		
    		// This service's own receiver handles ACTION_LOCATION by calling initLocation, which
    		// records where the drop happened.
    		Intent locationIntent = new Intent();
    		locationIntent.setAction("com.tornenex.tracker.ACTION_LOCATION");
    		sendBroadcast(locationIntent);
    	}    	
    	
    	// Requeues the device for reconnection. mBleCallback queues it again right after this
    	// call, and that second call only resets the entry to idle and rebroadcasts bleconnecting.
    	if(dev!=null && dev.GetIsNeedReconnecting()){  		
            AddDeviceToScanConnectList(DevMac);
    	}
 
    }
    /**
     * Sends only the manual-disconnect broadcast, with the name taken from mList. An unknown
     * address sends nothing.
     */
    private void BrocatsingDeviceDisconnectedManually(String DevMac){
    	BLEDevice dev=GetMListObject(DevMac);
    	if(dev!=null){
    		String action="com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED";
    		Intent DisconnectIntent=new Intent();
    		DisconnectIntent.setAction(action);
    		DisconnectIntent.putExtra("mac", DevMac);
    		DisconnectIntent.putExtra("name", dev.GetDeviceName());
    		sendBroadcast(DisconnectIntent);
    	}    	
    }
    
    /**
     * Linear search by address. An entry whose address is null ends the search with null, even if
     * a later entry matches.
     */
    private BLEDevice GetMListObject(String mac){
    	if(mList!=null&&(mList.size()>0)){
			for(BLEDevice device:mList){
				if(device.GetDeviceAddress()==null) {
					break;
				}				
				if(device.GetDeviceAddress().equals(mac)){
					return device;
				}
			}
        }			
		return null;  	    	    	
    }
    /**
     * Same search over the reconnect queue, with no guard for null addresses.
     */
    private BLEDevice GetScanConnectingListObject(String mac){
    	if(mScanConnectList!=null&&(mScanConnectList.size()>0)){
            for(BLEDevice device:mScanConnectList){
                if(device.GetDeviceAddress().equals(mac)){
                    return device;
                }
            }
        }           
        return null;                    
    }
    
    /**
     * Search by name. The first entry with a null name ends the search with null.
     */
    public static BLEDevice GetMListObjectByDevName(String DevName){
    	TrackerLog.println(TrackerLog.getFileLineMethod(), "DevName: "+DevName);
    	if(mList!=null && mList.size()>0){
    		TrackerLog.println(TrackerLog.getFileLineMethod(), "mList: "+mList.size());
    		for(BLEDevice dev:mList){
    			TrackerLog.println(TrackerLog.getFileLineMethod(), "dev: "+dev.GetDeviceName());
    			if(dev.GetDeviceName() == null){
    				return null;
    			}
    			if(dev.GetDeviceName().equals(DevName)){
    				return dev;
    			}
    		}
    	}
    	return null;
    }
    
    public static BLEDevice GetScanConnectingListObjectByDevName(String DevName){
    	if(mScanConnectList!=null&&(mScanConnectList.size()>0)){
            for(BLEDevice dev:mScanConnectList){
                if(dev.GetDeviceName().equals(DevName)){
                    return dev;
                }
            }
        }           
        return null;
    }
    /**
     * Attaches the new GATT, marks the device connected and eligible for reconnection, and keeps
     * its name, address and type.
     */
    private void ReInitLEDeviceConnectionStates(BLEDevice dev,BluetoothGatt Gatt){
    	dev.SetConnectedGatt(Gatt);   	    	    	   			       			
		dev.SetDeviceConnectionState(connected_state);
		dev.SetIsNeedReconnecting(true);  
		
    }
    /**
     * Takes the name from the GATT's remote device, sets a fixed RSSI of -40, takes the type from
     * SettingCurrentDeviceType, and marks the device connected and eligible for reconnection by
     * default.
     */
    private void InitLEDeviceStates(BLEDevice dev,String mac,BluetoothGatt Gatt){
    	dev.SetConnectedGatt(Gatt);   	    	    	   			       			
		dev.SetDeviceConnectionState(connected_state);
		dev.SetDeviceName(Gatt.getDevice().getName());
		dev.SetDeviceAddress(mac);
		dev.SetDeviceRssi(-40); 
		dev.SetDeviceType(SettingCurrentDeviceType);
		dev.SetDisconnectNoticePlaying(false);
		dev.SetIsNeedReconnecting(true);  	    	
    }
    
    private void BrocastingDeviceConnectedEvt(String DevMac,BluetoothGatt devGatt){

		// Cancels any pending disconnect alarm for any device, so a quick reconnection silences
		// the alarm.
		AlertDelayPlayHandle.removeCallbacksAndMessages(null);

		// A GATT without a remote device gives no list update and no broadcast.
		if(devGatt!=null && devGatt.getDevice()!=null) {
			AddDeviceToMyList(DevMac,devGatt);
			MyListDeviceStateFSM(DevMac,EVT_CONNECTED_SUCC); 
			
			Intent ConnectedIntent=new Intent();
			ConnectedIntent.putExtra("mac", DevMac);
			ConnectedIntent.putExtra("name", devGatt.getDevice().getName());
			ConnectedIntent.setAction("com.tornenex.tracker.ACTION_GATT_CONNECTED");
			sendBroadcast(ConnectedIntent);
		}

    }
    
    /**
     * Stores the caller's context in the shared mContext, replacing the application context set by
     * onCreate. It returns the instance recorded in onCreate, or constructs a new object with new
     * when there is none.
     */
    public static synchronized BLEService getIntance(Context context) {
    	mContext = context;
    	if(mBlekpService==null){
    		mBlekpService=new BLEService();
    	}    	
     	return mBlekpService;
     } 
    
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Does nothing while Bluetooth is on. Otherwise it closes connected GATTs, announces
     * ACTION_SRVKILLED and stops the service.
     */
    private void CheckServerEnv(){
		if(!isBtEnabled()){
			CustomLog.e(getFileName(), getMethodAndLine() + "BT disabled");
			closeAllGatt();
			Intent intent=new Intent();
			intent.setAction("com.tornenex.tracker.ACTION_SRVKILLED");
			sendBroadcast(intent);
			stopSelf();
		}
	}
    
    /**
     * Gets the manager and adapter once and keeps them in static fields. It returns false when
     * Bluetooth is off (after broadcasting ACTION_SRVKILLED, without stopping), when there is no
     * manager, or when there is no adapter. onCreate ignores the result; with no adapter,
     * DeviceScan and DirectlyConnectBleDevice do nothing.
     */
    public boolean initialize() {
    	
    	CustomLog.e(getFileName(), getMethodAndLine() + " initialize");
    	if(!isBtEnabled()) {
			CustomLog.e(getFileName(), getMethodAndLine() + " initialize BT disabled");
			closeAllGatt();
			Intent intent=new Intent();
			intent.setAction("com.tornenex.tracker.ACTION_SRVKILLED");
			sendBroadcast(intent);
			return false;
    	}
    	
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
              
        return mBluetoothAdapter != null;
    }
	/**
     * Check bt enabled
     */
    public boolean isBtEnabled() {

        // Reads mContext, so onCreate or getIntance must have set it first.
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter.isEnabled();

    }
  
    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param deviceAddress The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */            
    private boolean DirectlyConnectBleDevice(final String deviceAddress) {	
    	CustomLog.e(getFileName(), getMethodAndLine() + " DirectlyConnectBleDevice"+deviceAddress);
    	boolean ret=false;
        if (mBluetoothAdapter == null || deviceAddress == null) {
        	CustomLog.e(getFileName(), getMethodAndLine() + " DirectlyConnectBleDevice mBleAdapter is null ");
        	return false;
        }

        // Only mList state is checked, so a device that has never connected always gets a new
        // connectGatt, even if one is already pending.
        BLEDevice dev= GetMListObject(deviceAddress);
        if((dev!=null)&&(dev.GetDeviceConnectionState()==connecting_state)){
        	CustomLog.e(getFileName(), getMethodAndLine() + " DirectlyConnectBleDevice gatt Already ");
        }
        else{          		         	       		
            // Stops scanning before connecting, then moves the device to connecting. That move is
            // ignored for devices not yet in mList.
            DeviceScan(false,false);   
            MyListDeviceStateFSM(deviceAddress,EVT_CONNECTING_GATT);
	        
	        CustomLog.e(getFileName(), getMethodAndLine() + " DirectlyConnectBleDevice need get connectGatt");
	        
	        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);                    
	
	        // connectGatt runs on the main looper with autoConnect false. The returned GATT is
	        // only logged; mBleCallback receives the same object and stores it through
	        // AddDeviceToMyList.
	        Handler mHandler = new Handler(mContext.getMainLooper()); 
	        mHandler.post(new Runnable(){ 
	             public void run(){ 
	            	 final BluetoothGatt finalGatt=device.connectGatt(mContext, false, mBleCallback);	
	         		 CustomLog.e(getFileName(), getMethodAndLine() + " DirectlyConnectBleDevice gatt return "+finalGatt);
	             }	 
	        });
	        // True means only that the connection attempt was posted. The result arrives in
	        // mBleCallback.
	        ret= true;
	             	   	  
        }
        return ret;  
    }
    /**
     * Returns 0, the value of idle_state, for an unknown address, so an unknown device and an idle
     * one look the same to callers.
     */
    private int GetDeviceConnectionState(String mac){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(mac.equals(DeviceItem.GetDeviceAddress())){	    	
	    	    	int i=DeviceItem.GetDeviceConnectionState();
	    	    	CustomLog.e(getFileName(), getMethodAndLine() + "Device "+mac+" Connection State: "+i);
	    	    	return i;
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In List: "+mac);
    	return 0; 
    }
    private boolean ResetDeviceReconnectingTimes(String mac){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(mac.equals(DeviceItem.GetDeviceAddress())){	    	    	
	    	    	CustomLog.e(getFileName(), getMethodAndLine() + "Reset reconnect times: "+mac);
	    	    	DeviceItem.ResetReconnectTime();
	    	    	return true;
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In List: "+mac);
    	return false; 	
    }
    /**
     * Returns -1 for an unknown address, which no stored counter value uses.
     */
    private int GetDeviceReconnectingTimes(String mac){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(mac.equals(DeviceItem.GetDeviceAddress())){	    	    	
	    	    	int i=DeviceItem.GetReconnectTime();
	    	    	CustomLog.e(getFileName(), getMethodAndLine() + "Device "+mac+" Connection State: "+i);
	    	    	return i;
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In List: "+mac);
    	return -1; 
    }
    private boolean IncreaseDeviceReconnectingTimes(String mac){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(mac.equals(DeviceItem.GetDeviceAddress())){	    	    	
	    	    	CustomLog.e(getFileName(), getMethodAndLine() + "Reset reconnect times: "+mac);
	    	    	DeviceItem.IncreaseReconnectTime();
	    	    	return true;
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In List: "+mac);
    	return false; 
    }
    private boolean isAnyDeviceInConnectingState(){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(DeviceItem.GetDeviceConnectionState()==connecting_state){	    	    	
	    			return true;
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In Connecting state");
    	return false; 
    }    
    /**
     * Puts every device in connecting back to idle so new connection attempts are not blocked. It
     * returns false and logs "Not Found" in every case.
     */
    private boolean CloseConnectingDeviceState(){
    	if(mList!=null){
	    	for(BLEDevice DeviceItem:mList){
	    		if(DeviceItem.GetDeviceConnectionState()==connecting_state){	    	    	
	    			DeviceItem.SetDeviceConnectionState(idle_state);
	    		}	    		
	    	}
    	}
    	CustomLog.e(getFileName(), getMethodAndLine() + "Not Found Device In Connecting state");
    	return false; 
    }
    
    /**
     * Receives GATT events on a Bluetooth thread and posts them to connectingHandler, so they run
     * in order with scan handling.
     */
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {    	    		
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        	runOnUiThread(new Runnable(){
        	@Override
        	public void run() {
        	final String EventDeviceAddr=gatt.getDevice().getAddress();
        	if (newState == BluetoothProfile.STATE_CONNECTED) 
        	{
            	// On success, removes the device from the reconnect queue, advances its state,
            	// stores the GATT and broadcasts ACTION_GATT_CONNECTED, then stops any playing
            	// alarm and clears the device's notice flag.
            	if(status==BluetoothGatt.GATT_SUCCESS){
        			CustomLog.e(getFileName(), getMethodAndLine() + "Mac: "+EventDeviceAddr+" onConnectionStateChange connected");	            		
            		RemoveDeviceFromScanConnectList(EventDeviceAddr); 
            		MyListDeviceStateFSM(EventDeviceAddr,EVT_CONNECTED_SUCC);	            		  		           
            		BrocastingDeviceConnectedEvt(gatt.getDevice().getAddress(),gatt); 
            		
					stopPlaySound();
					
					BLEDevice dev=GetMListObject(EventDeviceAddr);
					if(dev!=null) {
						dev.SetDisconnectNoticePlaying(false);
					}
            	}
            	else{  
        			// A connection with a non-success status returns the device to idle; the GATT
        			// is not closed here.
        			CustomLog.e(getFileName(), getMethodAndLine() + " onConnectionStateChange failed");	        				
        			MyListDeviceStateFSM(EventDeviceAddr,EVT_CONNECTED_FAILED);
            	}            
            } 
        	else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
        		CustomLog.e(getFileName(), getMethodAndLine() + " onConnectionStateChange: "+EventDeviceAddr+" disconnected"); 
        		// Looked up before the broadcast and state change, because the reconnect flag read
        		// afterwards decides whether the device is requeued.
        		BLEDevice dev = GetMListObject(EventDeviceAddr);
        	 	BrocatsingDeviceDisconnectedEvt(EventDeviceAddr);        			
	    		MyListDeviceStateFSM(EventDeviceAddr,EVT_DISCONNECTED); 	    		
        		// Repeats the requeue already done in BrocatsingDeviceDisconnectedEvt; the second
        		// call only resets the queued entry to idle.
        		if(dev!=null){
        			if(dev.GetIsNeedReconnecting()){
        				TrackerLog.println(TrackerLog.getFileLineMethod(), "need reconnect-----");
        				AddDeviceToScanConnectList(EventDeviceAddr);
                	}
        			else{
        				CustomLog.e(getFileName(), getMethodAndLine() + " disconnect: "+EventDeviceAddr+" don't need reconnect"); 
        			}
        		}

        		// Closing the GATT on every disconnect means each reconnection gets a fresh GATT
        		// from connectGatt.
        		gatt.disconnect();
        		gatt.close();

            }  
        	}
        	});
        } 
    };

    /**
     * Disconnects the device, stops reconnecting to it and broadcasts a manual disconnection.
     */
    public boolean disconnectingBLEDevice(String mac) {
    	CustomLog.e(getFileName(), getMethodAndLine() + " disconnectingBLEDevice");
    	
    	// The name comes from mList, and stays empty for an unknown address.
    	String DevMac=mac;
    	String name="";
    	BLEDevice dev=GetMListObject(DevMac);
    	if(dev!=null){
    		name=dev.GetDeviceName();
    	}
    	// Leaving the reconnect queue first means the scan callback can no longer reconnect this
    	// device.
    	RemoveDeviceFromScanConnectList(mac);
    	
    	if(dev!=null){
    		// Clearing the flag makes any later disconnect handling take the manual branch, with
    		// no alarm and no requeue.
    		dev.SetIsNeedReconnecting(false); 		   		      		
    		BluetoothGatt Gatt=dev.GetConnectedGatt();
    		if(Gatt==null){
    			CustomLog.e(getFileName(), getMethodAndLine() + "Gatt Null error");   		
        	}
        	else{
            	Gatt.disconnect();
            	Gatt.close();
            	dev.SetConnectedGatt(null);
            	MyListDeviceStateFSM(mac,EVT_DISCONNECTED);
        	}	
    		
    		// Forgets the device entirely; its GATT is already closed and set to null above.
    		RemoveDeviceFromMyList(mac);
    	}

    	// Sent even for an unknown address, then with an empty name. The method returns false in
    	// every case.
    	Intent DisconnectIntent=new Intent();	
		DisconnectIntent.setAction("com.tornenex.tracker.ACTION_GATT_MANUL_DISCONNECTED");
		DisconnectIntent.putExtra("mac", DevMac);
		DisconnectIntent.putExtra("name", name);
		sendBroadcast(DisconnectIntent);
    	
    	return false;	
    }
    
    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    
    public void closeAllGatt() {
    	// Closes only GATTs of devices counted as connected; GATTs still connecting stay open.
    	// Entries remain in mList with their GATT set to null.
    	if(mList!=null){
	        for(BLEDevice DeviceItem:mList){
	        	BluetoothGatt gatt = DeviceItem.GetConnectedGatt();
	            if(gatt!=null){
	            	int state= DeviceItem.GetDeviceConnectionState();
	            	if(state>connecting_state){
	            		gatt.disconnect();
	                	gatt.close();
	                	DeviceItem.SetConnectedGatt(null);
	            	}
	            }
	            
	        }
    	}
    }   
    /**
     * Releases any current player, then plays the ring sound once. The completion listener
     * releases the shared player and sets it to null.
     */
    private void palySound() {

   	if(mp!=null){
    	       		TrackerLog.println(TrackerLog.getFileLineMethod(), "stop");

    	       		mp.stop();
    	       		mp.release();
    	       		mp=null;

    	       	}

    	       	mp=MediaPlayer.create(this, R.raw.ring);

    	       	if(mp!=null){
    	       		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	    			@Override
    	    			public void onCompletion(MediaPlayer currentmp) {
    	       				TrackerLog.println(TrackerLog.getFileLineMethod(), "release");
    	       				mp.release();
    	       				mp=null;
    	    			}
    	    		});
    	       		if(!mp.isPlaying()){
    	       			mp.start();            			
    	       		}
    	       	}
	}
    
    private void disconnectPlaySound(String mac) {
    		// Delayed 3000 ms on AlertDelayPlayHandle so that a reconnection inside that window
    		// cancels the alarm through BrocastingDeviceConnectedEvt.
    		AlertDelayPlayHandle.postDelayed(new Runnable(){

               @Override
               public void run() {
               	// stopPlaySound releases the old player only if it is playing; otherwise the
               	// reference is simply replaced below.
               	if(mp!=null)
               	{
               		stopPlaySound();
               	}
            	mp=MediaPlayer.create(getApplicationContext(), R.raw.vector_30s);
               	
               	if(mp!=null){
               		// When the alarm ends, the player is released and ACTION_STOPPLAYSOUND is
               		// broadcast. This service's receiver maps that to stopPlaySound, which then
               		// finds no player.
               		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            			@Override
            			public void onCompletion(MediaPlayer currentmp) {
            				mp.release();
            				mp=null;
            				isPlayingSound=false;
            				sendBroadcast(new Intent().setAction("com.tornenex.tracker.ACTION_STOPPLAYSOUND"));
            			}
            		});
               		
               		// Starting the alarm marks the device's notice as playing and broadcasts
               		// ACTION_PLAYSOUND.
               		if(!mp.isPlaying()){
               			mp.start();
               			isPlayingSound=true;
               			
               			BLEDevice dev = GetMListObject(mac);
               			if(dev!=null){
               				dev.SetDisconnectNoticePlaying(true);
               			}
               			
               			Intent intent=new Intent();
               			intent.setAction("com.tornenex.tracker.ACTION_PLAYSOUND");
               			sendBroadcast(intent);
               		}
               	}
               }	   
           }, 3000);  
    }
    
    /**
     * Acts only on a player that is currently playing, and then releases it and clears
     * isPlayingSound.
     */
    private void stopPlaySound() {
    	if(mp!=null)
    	{
    		if(mp.isPlaying())
        	{
    			TrackerLog.println(TrackerLog.getFileLineMethod(), "stop");
        		mp.stop();
        		mp.release();
        		mp=null;
        		
        		isPlayingSound=false;
        	}
    	}
    	
    }
    
    /**
     * Closes the connected GATT and drops the device from both lists, then broadcasts
     * ACTION_DELETEDEVICE without extras.
     */
    public void deleteDeviceFromList(String mac){
    	
    	CustomLog.e(getFileName(), getMethodAndLine() + " deleteDeviceFromList: "+mac);
    	RemoveDeviceFromMyList(mac);
    	Intent deleteIntent=new Intent();
    	deleteIntent.setAction("com.tornenex.tracker.ACTION_DELETEDEVICE");
    	sendBroadcast(deleteIntent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
   	
    	// mContext must be set before initialize, because isBtEnabled reads it.
    	mBlekpService=this;
	    mContext = getApplicationContext();
	    this.initialize();
    	TaskForReConnecting();
    	// Created on the main thread, which makes runOnUiThread post there.
    	connectingHandler = new Handler();
    	
	    // Many of these actions match no branch in the receiver and are ignored. Only the
	    // stop-sound, location, Bluetooth-state, scan and connect actions do any work.
	    IntentFilter mIntentFilter = new IntentFilter();

	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_DATA_AVAILABLE");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_GATT_CONNECTED");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_GATT_DISCONNECTED");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_GATT_SERVICES_DISCOVERED");
	    mIntentFilter.addAction("com.tornenex.tracker.RSSI");
	    mIntentFilter.addAction("com.tornenex.tracker.RSSI_UPDATA");
	    mIntentFilter.addAction("com.tornenex.tracker.START_APP");
	    mIntentFilter.addAction("com.tornenex.tracker.AUTO_DISCONNETED");
	    mIntentFilter.addAction("com.tornenex.tracker.MANUAL_DISCONNETED");
	    mIntentFilter.addAction("com.tornenex.tracker.AUTO_CONNETED");
	    mIntentFilter.addAction("com.tornenex.tracker.MANUAL_CONNETED");
	    mIntentFilter.addAction("com.tornenex.tracker.NOTIFICATION_BUTTON_ACTION");
	    mIntentFilter.addAction("com.tornenex.tracker.SENDLOSTSUCCESS");
	    mIntentFilter.addAction("com.tornenex.tracker.action.cameraclose");
	    mIntentFilter.addAction("com.tornenex.tracker.action.cameraopen");
	    mIntentFilter.addAction("com.tornenex.tracker.action.takepicture");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_DELETEDEVICE");
	    mIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
	    mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
	    mIntentFilter.addAction("com.tornenex.tracker.action.zoomin");
	    mIntentFilter.addAction("com.tornenex.tracker.action.zoomout");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_SRVKILLED");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_PLAYSOUND");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_STOPPLAYSOUND");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_LOCATION");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_RECORD");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_STOPGPS");
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_STARTGPS");
	    
	    mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);	    	    
	    
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_STARTSCAN");	
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_CONNECTING_AFTER_SCAN");	
	    mIntentFilter.addAction("com.tornenex.tracker.ACTION_CONNECTING_DIRECTLY");
	    mIntentFilter.addAction("com.tornenex.tracker.LOWLEVELSCANON");
	    mIntentFilter.addAction("com.tornenex.tracker.LOWLEVELSCANOFF");
	    mIntentFilter.addAction("com.tornenex.tracker.BACKGOUNDRECONNECT");
	    
	    GlobalAction.registerAppReceiver(this, MyBroadcastReceiver, mIntentFilter);
    }
 
    @Override  
    public void onDestroy() {  
        // Closes connected GATTs before unregistering the receiver.
        super.onDestroy();
        closeAllGatt();
	    unregisterReceiver(MyBroadcastReceiver);

    }

    /**
     * The avatar argument is not used. The type is used for mList entries created afterwards.
     */
    public void SetCurrentDeviceSetting(String name,String type,int avatar){
    	SettingCurrentDeviceName=name;
    	SettingCurrentDeviceType=type;
    }
  
    public String getDate()
    {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return sDateFormat.format(new Date());
    }

    public String getTime()
    {
        // "hh" gives the hour on a 12-hour clock, and there is no AM/PM marker.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("hh:mm:ss");
        return sDateFormat.format(new Date());
    }

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Also true while a connection is still being set up.
		return ni != null && ni.isConnectedOrConnecting();
	}
    
    private void saveDisconnectLocation(AMapLocation amaplocation) {
    	// Stored before the checks, so even a rejected fix updates the static coordinates used by
    	// the offline path in initLocation.
    	lon=amaplocation.getLongitude();
    	lat=amaplocation.getLatitude();
    	
    	// The date and time checks always pass, since both formats give non-empty text. In
    	// practice a record needs a non-empty disconnectName and both coordinates non-zero; a
    	// rejected fix keeps location updates running, so the next fix tries again.
    	if(disconnectName.length()>0&&getDate().length()>0&&getTime().length()>0&&lon!=0&&lat!=0){
    	
    		CustomLog.e(getFileName(), getMethodAndLine() + "saveDisconnectLocation lon: "+lon+" lat: "+lat);
    		
    		// The record carries the active user's ID and the IMEI of that user's active buddy,
    		// with the date and time from Utils.
    		String number = QQConnectList.getInstance().activedUser.getUserID();
            String imei = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();

            NotificationMessage message;
            message = new NotificationMessage(imei, 
            		  Utils.getNowDate(), 
                      Utils.getNowTime(), 
                      NotificationMessage.NotificationMessageType.BLEDISCONNECT, 
                      0,
                      lat,
                      lon,
                      "");
            DataBaseAdapter.GetDBAdapter(mContext).AddNotificationMessage(number, message);
            // Stopping after the first stored record gives one location record per drop.
            stopLocation();
    	}
	}
    
    public boolean LocationByGPS(Context context,boolean open) { 
    	
      	// With open true, a disabled GPS opens the location settings, which requires context to be
      	// an Activity, and returns false. Otherwise it registers the GPS status listener and GPS
      	// updates with a minimum distance of 10 m. With open false, it removes both listeners if
      	// lm was set. It returns true in both cases.
      	if(open){
        	lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        	boolean gps_enabled = lm
    				.isProviderEnabled(LocationManager.GPS_PROVIDER);
    		if (!gps_enabled) {
    			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
    			((Activity) context).startActivityForResult(intent, 0); 
    			return false;
    		} 
    		String bestProvider = lm.getBestProvider(getCriteria(), true);
    		Location location = lm.getLastKnownLocation(bestProvider);
    		
    		lm.addGpsStatusListener(listener);
    		lm.requestLocationUpdates(
    				LocationManager.GPS_PROVIDER, -1,
    				10, locationListener);
        }
        else {
        	if(lm!=null){
        		lm.removeGpsStatusListener(listener);
        		lm.removeUpdates(locationListener);
        	}
        }
      	
      	return true;
    }
    /**
     * True if any entry in the queue or in mList with this name is in a state other than idle. The
     * queue is checked first.
     */
    public boolean isDeviceNotIdle(String DevName){
    	if(mScanConnectList!=null){
			for(BLEDevice eachDev:mScanConnectList){
				if(eachDev.GetDeviceName().equals(DevName)){
					if(eachDev.GetDeviceConnectionState()!=idle_state){
						return true;
					}
				}
			}
    	}
    	if(mList!=null){
			for(BLEDevice eachDev:mList){
				if(eachDev.GetDeviceName().equals(DevName)){
					if(eachDev.GetDeviceConnectionState()!=idle_state){
						return true;
					}
				}
			}
    	}  

    	return false;
    	
    }
    private Criteria getCriteria() {
		// Asks for fine accuracy at low power, without speed, bearing or altitude, and with no
		// provider that may cost money.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求速度
		criteria.setSpeedRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(false);
		// 设置是否需要方位信息
		criteria.setBearingRequired(false);
		// 设置是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}
    
    private void initLocation()
    {
//    	wifi、gps和网络都没开时，直接保存断开记录
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean wifiStatus = wifiManager.isWifiEnabled();
		LocationManager alm = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean GPS_status = alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With Wi-Fi, GPS and the network all off, no fix can come, so the disconnect record is
		// stored at once with the last saved coordinates, which are 0 if there was never a fix.
		if(!wifiStatus && !GPS_status && !isNetworkConnected())
		{
			String number = QQConnectList.getInstance().activedUser.getUserID();
            String imei = QQConnectList.getInstance().activedUser.getActiveBuddy().getImei();

            NotificationMessage message;
            message = new NotificationMessage(imei, 
            		  Utils.getNowDate(), 
                      Utils.getNowTime(), 
                      NotificationMessage.NotificationMessageType.BLEDISCONNECT, 
                      0,
                      lat,
                      lon,
                      "");
            DataBaseAdapter.GetDBAdapter(mContext).AddNotificationMessage(number, message);
		}
		else
		{
			// 初始化定位
			mLocationManagerProxy = LocationManagerProxy.getInstance(BLEService.this);
			// 设置定位监听
//			定位方式使用基站定位
			mLocationManagerProxy.requestLocationUpdates(
				"lbs", -1, 1, amapLocationListener);
					
			mLocationManagerProxy.setGpsEnable(false);
			mLocationManagerProxy.setGpsEnable(false);
			
			CustomLog.e(getFileName(), getMethodAndLine() + "initLocation");
		}

    }

	/**

	* 辅助定位监听
	*/
	private AMapLocationListener amapLocationListener = new AMapLocationListener() {
		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			CustomLog.e(getFileName(), getMethodAndLine() + "isFindOtherLostDevice: "+isFindOtherLostDevice);
			// A null fix is ignored, and updates keep running until a usable one arrives.
			if (aMapLocation != null) {
				saveDisconnectLocation(aMapLocation);
			}
		}
	};

	// 销毁定位
	private void stopLocation() {
		// Removes the listener and destroys the proxy. The field is cleared in any case, so the
		// next initLocation gets a fresh instance.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(amapLocationListener);
			mLocationManagerProxy.destory();

			CustomLog.e(getFileName(), getMethodAndLine() + "stopLocation");
		}
		mLocationManagerProxy = null;
	}

}
