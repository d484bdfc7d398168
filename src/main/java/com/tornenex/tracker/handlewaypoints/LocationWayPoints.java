/*
 * Turns a device's raw waypoint JSON into the MapPoint list shown on the map. Each object in the
 * raw array becomes a LocationPoint. CleanUpWaypointsByMotion sorts these points and keeps the
 * first, plus each point that CalcPointMovement judges as moving, and records stay times.
 * CalculateDirectionForEachPoint then sets headings on the kept points. Both LocationWaypoints
 * overloads run this pipeline through the shared FinalPointList and DirectShowPointList fields,
 * which each run replaces, and the Handler overload also posts the result.
 */
package com.tornenex.tracker.handlewaypoints;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationWayPoints {
	private final double RAD2DEG = 180.0/Math.PI;
	/**
	 * Result of the latest run, rebuilt by CleanUpWaypointsByMotion; it is null when no raw point
	 * was kept.
	 */
	public ArrayList<MapPoint> DirectShowPointList = null;	//最终显示的地图点队列
	private ArrayList<LocationPoint> FinalPointList=null;
	private JSONObject WayPointsJsonObj = null;
	/**
	 * Set only by the one-argument constructor; when present it is passed into every LocationPoint
	 * built.
	 */
	private String date = null;
	private String imei = null;
	
	private Context mContext;
	
	public LocationWayPoints(){
		
	}
	
	public LocationWayPoints(String date){
		this.date = date;
	}
	
	/*
	 * 传入waypoints数据，得到地图上最终展示的数组和轨迹，并通过Handler发送结果
	 * @param WayPoints 原始waypoints的JSON对象
	 * @param mHandler 接收处理结果的Handler
	 */
	public ArrayList<MapPoint> LocationWaypoints(JSONObject WayPoints, Handler mHandler){
		long now = System.currentTimeMillis();
		try{
			//1.初始化waypoints
			WayPointsJsonObj = WayPoints;
			FinalPointList = new ArrayList<LocationPoint>();
			//2.解析出waypoints列表中原始数据数组WayPointsArray
			Iterator<String> DeviceNameList = WayPointsJsonObj.keys();
			String tmpKey;
			// Only the first key of the outer object is read; any other entries are ignored.
			if (DeviceNameList != null && DeviceNameList.hasNext()) {
				tmpKey = DeviceNameList.next();
			}else{
				// These early returns skip the Handler message, so the receiver gets nothing when
				// there is no key, no object or no "P" array.
				return null;
			}
			JSONObject waypointsObject = WayPointsJsonObj.getJSONObject(tmpKey);
			if (waypointsObject == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),"waypointsObject is null!");
				return null;
			}
			// The "SN" value becomes the imei of every point, which MapPoint later uses to find
			// fences.
			imei = Util.getStringFromJson(waypointsObject, "SN");
			
			JSONArray RawWayPointsArray = Util.getJSONArrayFromJson(waypointsObject, "P");
			if (RawWayPointsArray == null) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),"RawWayPointsArray is null");
				return null;
			}
			for ( int i = 0; i < RawWayPointsArray.length(); i++){
				if (RawWayPointsArray.get(i).getClass().equals(JSONObject.class)){  
					//获取每个原始点的JsonObject 
					LocationPoint EachRawPoint;
					JSONObject EachRawPointJsonObj = RawWayPointsArray.getJSONObject(i);
					if (date != null) {
						EachRawPoint = new LocationPoint(date, EachRawPointJsonObj.toString(), imei);
					}else{
						EachRawPoint = new LocationPoint(EachRawPointJsonObj.toString(), imei);
					}
					// Points with no displayable map point are dropped before sorting and motion
					// checks.
					if (EachRawPoint.getMapPointForShown() == null) continue;
					FinalPointList.add(EachRawPoint);
				}  
				else {  
					TrackerLog.println(TrackerLog.getFileLineMethod(),"waypointArray value at "+ i + " is not JSONObject.");
				}
			}
			
			now = System.currentTimeMillis();
			
			// Must run before the heading step, because it builds DirectShowPointList, which that
			// step reads.
			CleanUpWaypointsByMotion();
			
			//计算每个点的转向角度
			now = System.currentTimeMillis();
			
			CalculateDirectionForEachPoint();
			
			TrackerLog.println(TrackerLog.getFileLineMethod(),"count = " + (DirectShowPointList == null ? 0 : DirectShowPointList.size()));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		TrackerLog.println(TrackerLog.getFileLineMethod(),"DirectShowPointList=" + DirectShowPointList);
		// Also reached after a JSONException, so msg.obj holds whatever DirectShowPointList is at
		// that moment, possibly null.
		Message msg = mHandler.obtainMessage();
		msg.obj = DirectShowPointList;
		msg.what = 10;
		mHandler.sendMessage(msg);
		return DirectShowPointList;
	}
	
	/**
	 * Same pipeline for a bare point array with the imei passed in; nothing is posted and the
	 * context is only stored.
	 */
	public ArrayList<MapPoint> LocationWaypoints(JSONArray RawWayPointsArray, String imei , Context context){
		this.mContext = context;
		this.imei = imei;
		try{
			//1.初始化waypoints
			FinalPointList = new ArrayList<LocationPoint>();
			//2.解析出waypoints列表中原始数据数组WayPointsArray
			for ( int i = 0; i < RawWayPointsArray.length(); i++){
				if (RawWayPointsArray.get(i).getClass().equals(JSONObject.class)){  
					//获取每个原始点的JsonObject 
					LocationPoint EachRawPoint;
					JSONObject EachRawPointJsonObj = RawWayPointsArray.getJSONObject(i);
					if (date != null) {
						EachRawPoint = new LocationPoint(date, EachRawPointJsonObj.toString(), imei);
					}else{
						EachRawPoint = new LocationPoint(EachRawPointJsonObj.toString(), imei);
					}
					if (EachRawPoint.getMapPointForShown() == null) {
						continue;
					}
					FinalPointList.add(EachRawPoint);
				}else {
					TrackerLog.println(TrackerLog.getFileLineMethod(),"waypointArray value at "+ i + " is not JSONObject.");
				}
			}
			
			CleanUpWaypointsByMotion();
			//计算每个点的转向角度
			CalculateDirectionForEachPoint();
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		// The list is kept in a field. If no points survive, null is returned.
		TrackerLog.println(TrackerLog.getFileLineMethod(),"count = " + (DirectShowPointList == null ? 0 : DirectShowPointList.size()));
		return DirectShowPointList;
	}
	
	//获取两个时间点之相差的时间（秒数）
	private int getTimeInterval(String timeS,String timeE) throws PatternSyntaxException
	{    
		// Both strings must be exactly HH:mm:ss; null or other shapes give 0, since the
		// NullPointerException from matches is swallowed and the flag stays false. The result is
		// end minus start in seconds, e.g. 08:00:00 to 08:10:30 gives 630, and an earlier end
		// gives a negative count.
		int iTimeInterval = 0;
		boolean timeEmatch = false;
		boolean timeSmatch = false;
        try
        {
            //检查传入的时间字符串是否按照正确的格式排列
        	timeSmatch = timeS.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}"); 
        	timeEmatch = timeE.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}"); 
		}
        catch (Exception ex)
        { }//Do nothing

        if (timeS == null || !timeSmatch || timeE == null || !timeEmatch)
            return iTimeInterval;
        else
        {
        	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",Locale.CHINA);    
        	
        	Date aDateS;
        	Date aDateE;
			try {
				aDateS = sdf.parse(timeS);
				aDateE = sdf.parse(timeE);
				
	            long lTimeS = aDateS.getTime();
	            long lTimeE = aDateE.getTime();   
	            iTimeInterval = (int) (lTimeE - lTimeS) / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
			}   
        }
        return iTimeInterval;
    }
	
	
	/**
	 * Heading is atan2 of the latitude and longitude deltas to the next point, in degrees minus
	 * 90: due north gives 90 - 90 = 0, due east gives -90. The last point has no successor and
	 * keeps its current angle.
	 */
	private void CalculateDirectionForEachPoint(){
		//1.计算每个点的转向角度
		if ( DirectShowPointList == null || DirectShowPointList.size() == 0) {
			return;
		}
		MapPoint lastMapPoint = DirectShowPointList.get(0);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "DirectShowPointList size: " + DirectShowPointList.size());
		for (int i = 1; i < DirectShowPointList.size(); i++){
			MapPoint CurrentMapPoint = DirectShowPointList.get(i);
			double angleInRad = Math.atan2(CurrentMapPoint.getGcjLat() - lastMapPoint.getGcjLat() , CurrentMapPoint.getGcjLng() - lastMapPoint.getGcjLng());
			lastMapPoint.setRotateAngle(angleInRad * RAD2DEG - 90);
			lastMapPoint = CurrentMapPoint;
		}
	}
	
	//计算连续两个点的移动状态，如果在移动，返回true，否则返回false
	private boolean CalcPointMovement( LocationPoint Previous , LocationPoint Current){
		boolean IsMoving = false;
		if (Previous.getStationNumber() != 0 && Current.getStationNumber() != 0 && Previous.getStationNumber() == Current.getStationNumber()){
			IsMoving = false;
		}else{
			CoordinationPoint PreviousWGS = new CoordinationPoint();
			PreviousWGS.lat = Previous.GetWGSLat();
			PreviousWGS.lng = Previous.GetWGSLng();
			CoordinationPoint CurrentWGS = new CoordinationPoint();
			CurrentWGS.lat = Current.GetWGSLat();
			CurrentWGS.lng = Current.GetWGSLng();
			//1.计算前后两个点的GPS坐标距离（米）
			int DistanceInMeter = (int) LocationPoint.getDistance( PreviousWGS , CurrentWGS);
			int TimeInSec = getTimeInterval(Previous.TimeStamp, Current.TimeStamp);
			int StepDistanceInMeter = 0;
			// A growing step value is used as a difference, e.g. 120 then 150 gives 30, halved to
			// 15; a smaller or equal value is used whole.
			if (Previous.getStepDistance() < Current.getStepDistance()) {
				StepDistanceInMeter = Current.getStepDistance() - Previous.getStepDistance();
			}else{
				StepDistanceInMeter = Current.getStepDistance();
			}
			//步距减半
			StepDistanceInMeter = (int) (StepDistanceInMeter / 2.0);
			// Nonzero station numbers that share their upper 16 bits, with no step distance, count
			// as stationary before any speed check.
			if (Previous.getStationNumber() != 0 && Current.getStationNumber() != 0 && (Previous.getStationNumber() & 0xFFFF0000) == (Current.getStationNumber() & 0xFFFF0000)) {
				if (StepDistanceInMeter == 0) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "基站编码一致----");
					return false;
				}
			}
			//计算1秒钟内移动的米数（用来判断速度）
			double StepSpeedInMeterPerSec = 0;
			// A non-positive interval, including the 0 returned for bad timestamps, leaves both
			// speeds at 0.
			if (TimeInSec > 0) {
				StepSpeedInMeterPerSec = (double)StepDistanceInMeter / (double)TimeInSec;
			}
			
			double LocationSpeedInMeterPerSec = 0;
			if (TimeInSec > 0) {
				LocationSpeedInMeterPerSec = (double)DistanceInMeter / (double)TimeInSec;
			}
			
			int GPSSpeedInMeterPerSec = 0;
			if (Current.IsGPSLocated && Current.GetGPSMeterSpeedPerSec() > 0) {
				// The raw GPS value is divided by 100 before the threshold of 3, so 450 becomes 4
				// and 299 becomes 2.
				GPSSpeedInMeterPerSec = Current.GetGPSMeterSpeedPerSec() / 100;
			}
			
			
			// Worked cases: a GPS point with value 450 covering 200 m in 20 s hits rule 1; a
			// non-GPS point 600 m away in 10 s with no steps hits rule 3 and is stationary; 400 m
			// in 60 s with no steps hits rule 4 and moves.
			if ( Current.IsGPSLocated && GPSSpeedInMeterPerSec >= 3 && LocationSpeedInMeterPerSec < 50) {
				//1.GPS速度达到了3米每秒，并且前后两个点的定位时间内真的移动了
				IsMoving = true;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "1");
			}else if (Current.IsGPSLocated && GPSSpeedInMeterPerSec < 3 && StepSpeedInMeterPerSec > 0.5) {
				//2.GPS速度没超过3米每秒，但是有步数，并且超过了每秒0.5米
				IsMoving = true;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "2");
			}else if (GPSSpeedInMeterPerSec < 3 && StepSpeedInMeterPerSec > 0.3 && StepSpeedInMeterPerSec < 2.0f && DistanceInMeter > 10){
				IsMoving = true;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "2.1");
			}else if (LocationSpeedInMeterPerSec > 50) {
				//3.位置速度超过每秒50米，判为未移动
				IsMoving = false;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "3");
			}else if (DistanceInMeter > 300) {
				IsMoving = true;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "4");
			}else{
				IsMoving = false;
			}
		}
		return IsMoving;
	}
	
	/**
	 * The first sorted point is always kept; each later point is compared with the raw point just
	 * before it, not with the last kept one. A kept point's stay time runs to the next kept
	 * point's timestamp, e.g. 08:00:00 to 08:10:00 gives 600.
	 */
	private void CleanUpWaypointsByMotion(){
		// Reset first so an empty input yields null rather than the previous run's list.
		DirectShowPointList = null;
		if (FinalPointList == null || FinalPointList.size() == 0)
			return;

		DirectShowPointList = new ArrayList<MapPoint>();
		//先对原始数据排序
		Collections.sort(FinalPointList, new LocationPointSortCompare());
		//1.首先加入第一个位置点
		LocationPoint PrivousLocationPoint;
		MapPoint FirstPoint = new MapPoint();
		PrivousLocationPoint = FinalPointList.get(0);
		FirstPoint.InitWithLocationPoint(PrivousLocationPoint);
		FirstPoint.refineBeyondFenceTypeWithLatitude();
		DirectShowPointList.add(FirstPoint);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "FirstPoint: order="+FirstPoint.getIndex()+", lat=" + FirstPoint.getGcjLat() + ", lng=" + FirstPoint.getGcjLng() + ", time=" + FirstPoint.getTimeStamp());
		String LastMapPointTimeStamp = FirstPoint.getTimeStamp();
		//2.从第二个（含第二个）起，计算每两个相邻点之间的移动状态，将静止点丢弃
		MapPoint LastAddPoint = FirstPoint;
		for ( int i = 1; i < FinalPointList.size(); i++ ){
			LocationPoint CurrentLocationPoint = FinalPointList.get(i);
			if (CalcPointMovement(PrivousLocationPoint, CurrentLocationPoint)){
				MapPoint CurrentPoint = new MapPoint();
				CurrentPoint.InitWithLocationPoint(CurrentLocationPoint);
				CurrentPoint.refineBeyondFenceTypeWithLatitude();
				// The stay time goes to the previously kept point once the next moving point
				// arrives.
				int StayTime = getTimeInterval(LastMapPointTimeStamp, CurrentLocationPoint.TimeStamp);
				LastAddPoint.setStayTimeInSecond(StayTime);		//记录该点停留时间
				DirectShowPointList.add(CurrentPoint);
				LastAddPoint = CurrentPoint;
				
				LastMapPointTimeStamp = CurrentPoint.getTimeStamp();
			}
			PrivousLocationPoint = CurrentLocationPoint;
			// The last kept point gets time up to the final raw point, covering a trailing
			// stationary stretch; with one point the loop never runs and the stay time stays 0.
			if (i == FinalPointList.size() - 1){
				int StayTime = getTimeInterval(LastMapPointTimeStamp, CurrentLocationPoint.TimeStamp);
				LastAddPoint.setStayTimeInSecond(StayTime);		//记录该点停留时间
			}
		}
	}
}
