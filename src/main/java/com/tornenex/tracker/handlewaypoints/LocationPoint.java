/*
 * Parses one point's JSON in the constructor, keeps the raw WGS-84 position and converts it once
 * to map coordinates, so later reads are plain getters. A missing date is taken from a full time
 * stamp. getMapPointForShown builds a MapPoint from the finished fields on first use and caches
 * it. getDistance is a standalone great-circle helper on CoordinationPoint values.
 */
package com.tornenex.tracker.handlewaypoints;

import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One raw point reported by the watch, as the server sends it in "lastpos" and in a day's
 * waypoint list:
 * {"I":index,"T":time,"LA":lat,"LN":lng,"A":accuracy,"V":battery,"S":signal,"SD":steps,"GS":speed,"BS":station,"M":method}.
 * LA/LN are WGS-84 micro-degrees (the fence encoding), A metres, V and S percent, SD the step
 * distance in metres, GS the GPS speed in centimetres per second, BS the cell station number and
 * M the locating method (1 station, 2 GPS, 3 WiFi). T is "HH:mm:ss" inside a day's list and
 * "yyyy-MM-dd HH:mm:ss" for the last position. Map coordinates are GCJ-02.
 */
public class LocationPoint {
	private static final double a = 6378245.0; //地球长半轴
	private static final double ee = 0.006693421622965943; //坐标纠正参数
	private static final double pi = 3.141592653589793;
	private static final double DEG_TO_RAD = 0.017453292519943295;
	private static final int EARTH_RADIUS = 6378137;

	public String TimeStamp = "";
	public String date = null;
	public boolean IsGPSLocated = false;
	public boolean IsWiFiLocated = false;
	public int GPSMeterSpeedPerSec = 0;
	public int stepDistance = 0;

	private String imei;
	private int pointIndex = 0;
	private double wgsLat = 0.0;
	private double wgsLng = 0.0;
	private double mapLat = 0.0;
	private double mapLng = 0.0;
	private int finalAcc = 0;
	private int voltPersents = 0;
	private int signalPersents = 0;
	private int stationNumber = 0;
	private MapPoint mapPointForShown = null;

	public LocationPoint(String json, String imei) {
		this(null, json, imei);
	}

	public LocationPoint(String date, String json, String imei) {
		this.imei = imei;
		try {
			JSONObject point = new JSONObject(json);
			// optInt gives 0 for a missing or non-numeric key, so an absent field leaves its value
			// at zero; only malformed JSON reaches the catch.
			pointIndex = point.optInt("I");
			TimeStamp = point.optString("T");
			// Integer micro-degrees become degrees; e.g. 22543210 gives 22.54321.
			wgsLat = point.optInt("LA") / 1000000.0;
			wgsLng = point.optInt("LN") / 1000000.0;
			finalAcc = point.optInt("A");
			voltPersents = point.optInt("V");
			signalPersents = point.optInt("S");
			stepDistance = point.optInt("SD");
			GPSMeterSpeedPerSec = point.optInt("GS");
			stationNumber = point.optInt("BS");
			// A point with no "M" counts as located by station, so both flags stay false.
			int method = point.optInt("M", MapPoint.getBSLocated());
			IsGPSLocated = method == MapPoint.getGPSLocated();
			IsWiFiLocated = method == MapPoint.getWiFiLocated();
		} catch (JSONException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "bad point: " + json);
		}
		// A full "yyyy-MM-dd HH:mm:ss" stamp carries its own date when none is given.
		if (date == null && TimeStamp.indexOf(' ') > 0) {
			// indexOf > 0 also rejects a stamp that starts with a space; a bare HH:mm:ss has no
			// space and leaves the date null unless one was passed in.
			date = TimeStamp.substring(0, TimeStamp.indexOf(' '));
		}
		this.date = date;

		CoordinationPoint wgs = new CoordinationPoint();
		wgs.lat = wgsLat;
		wgs.lng = wgsLng;
		CoordinationPoint gcj = new CoordinationPoint();
		transform_coordinate(wgs, gcj);
		mapLat = gcj.lat;
		mapLng = gcj.lng;
	}

	/**
	 * The point as drawn on the map, or null when it has no position (both coordinates 0). The
	 * fence state is worked out against the active user's fences.
	 */
	public MapPoint getMapPointForShown() {
		// A zero position is what a point without LA and LN, or one that failed to parse, ends up
		// with.
		if (wgsLat == 0.0 && wgsLng == 0.0) {
			return null;
		}
		// Built and cached on the first call, so the fence state is worked out only then.
		if (mapPointForShown == null) {
			mapPointForShown = new MapPoint();
			mapPointForShown.InitWithLocationPoint(this);
			// The map point keeps the date and the time apart.
			if (TimeStamp.indexOf(' ') > 0) {
				mapPointForShown.setTimeStamp(TimeStamp.substring(TimeStamp.indexOf(' ') + 1));
			}
			// Without an active account the fence step is skipped and the map point keeps whatever
			// fence type InitWithLocationPoint gave it.
			if (QQConnectList.getInstance().activedUser != null) {
				mapPointForShown.refineBeyondFenceTypeWithLatitude();
			}
		}
		return mapPointForShown;
	}

	public String GetIMEI() {
		return imei;
	}

	public int GetPointIndex() {
		return pointIndex;
	}

	public double GetWGSLat() {
		return wgsLat;
	}

	public double GetWGSLng() {
		return wgsLng;
	}

	public double GetMapLat() {
		return mapLat;
	}

	public double GetMapLng() {
		return mapLng;
	}

	public int GetFinalAcc() {
		return finalAcc;
	}

	public int GetVoltPersents() {
		return voltPersents;
	}

	public int GetSignalPersents() {
		return signalPersents;
	}

	public int GetGPSMeterSpeedPerSec() {
		return GPSMeterSpeedPerSec;
	}

	public int getStepDistance() {
		return stepDistance;
	}

	public int getStationNumber() {
		return stationNumber;
	}

	/**
	 * Rough bounding box in degrees. Points outside it pass through transform_coordinate
	 * unchanged.
	 */
	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(pi * y) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320.0 * Math.sin(pi * y / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(pi * x) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * WGS84坐标转GCJ02坐标
	 */
	private static void transform_coordinate(CoordinationPoint in, CoordinationPoint out) {
		// Outside the box the value is copied through, so an unparsed point at 0,0 stays 0,0.
		if (outOfChina(in.lat, in.lng)) {
			out.lat = in.lat;
			out.lng = in.lng;
			return;
		}
		// Both helpers take the offsets from the point (105, 35) in lng, lat order.
		double dLat = transformLat(in.lng - 105.0, in.lat - 35.0);
		double dLon = transformLon(in.lng - 105.0, in.lat - 35.0);
		double radLat = in.lat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// magic * sqrtMagic is magic to the power 1.5, giving the meridian radius
		// a(1-ee)/magic^1.5; dLon uses the radius of the parallel, a/sqrt(magic)·cos(lat).
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
		out.lat = in.lat + dLat;
		out.lng = in.lng + dLon;
	}

	/**
	 * 计算两点间的球面距离，单位：米
	 */
	public static float getDistance(CoordinationPoint Pa, CoordinationPoint Pb) {
		double radLat1 = Pa.lat * DEG_TO_RAD;
		double radLat2 = Pb.lat * DEG_TO_RAD;
		double radLatDiff = radLat1 - radLat2;
		double radLngDiff = Pa.lng * DEG_TO_RAD - Pb.lng * DEG_TO_RAD;
		// Haversine form; e.g. two points 0.001 degrees of latitude apart give about 111 metres.
		double dst = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(radLatDiff / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(radLngDiff / 2), 2)));
		return (float) (dst * EARTH_RADIUS);
	}
}
