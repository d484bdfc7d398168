/*
 * Holds one point as shown on the map, filled from a LocationPoint by InitWithLocationPoint and
 * then marked safe or not by refineBeyondFenceTypeWithLatitude. The fence check finds the buddy
 * with this point's imei under the active user of QQConnectList. It tests the point against at
 * most the first two valid fences, each only within its daily time window. InitWithLocationPoint
 * must run first, since the check reads the imei, coordinates, date and time that it sets.
 */
package com.tornenex.tracker.handlewaypoints;

import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.QQConnectList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MapPoint {
	
	static final byte BSLocated = 1;
	static final byte GPSLocated = 2;
	static final byte WiFiLocated = 3;
	
	private int Index = 0;
	private String imei = "";
	private double GcjLat = 0.0;
	private double GcjLng = 0.0;
	/**
	 * The field initializer of 300 is overwritten to 10 by the constructor.
	 */
	private int LocatedAccucy = 300;
	private int VoltPersents = 0;			//电量百分比值
	private int SignalPersents = 0;			//信号强度百分比值
	private int StayTimeInSecond = 0;		//本点停留时间（秒数）
	private int GPSMeterSpeedPerSec = 0;	//GPS定位方式下的移动速度
	private byte LocationMethod = 0;			//定位方式，1：基站；2：GPS；3：WiFi
	private boolean IsFenceSafe = true;		//是否脱离栅栏，安全为true
	private int fenceIndex = 0;             //信任区域
	private String Addr = null;
	private int stepDistance = 0; //距离上一个点的步数距离，以米为单位
	private String DateStamp = null;	//日期字符串，（yyyy-MM-dd格式）
	private String TimeStamp = null;
	private double rotateAngle = 0.0;
	private String nickName = "";
	private boolean isPush = false;
	
	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
	
	public int getFenceIndex() {
		return fenceIndex;
	}

	public void setFenceIndex(int fenceIndex) {
		this.fenceIndex = fenceIndex;
	}

	static public byte getWiFiLocated() {
		return WiFiLocated;
	}

	static public byte getGPSLocated() {
		return GPSLocated;
	}

	static public byte getBSLocated() {
		return BSLocated;
	}

	public MapPoint() {
		Index = 0;
		GcjLat = 0.0;
		GcjLng = 0.0;
		VoltPersents = 0;
		SignalPersents = 0;
		StayTimeInSecond = 0;
		// A fresh point counts as base-station located until InitWithLocationPoint picks GPS or
		// WiFi from the source.
		LocationMethod = BSLocated;
		LocatedAccucy = 10;
		stepDistance = 0;
		IsFenceSafe = true;
		Addr = null;
		DateStamp = null;
		TimeStamp = null;
		GPSMeterSpeedPerSec = 0;
		fenceIndex = 0;
	}
	
	public void InitWithLocationPoint(LocationPoint P){
		imei = P.GetIMEI();
		Index = P.GetPointIndex();
		GcjLat = P.GetMapLat();
		GcjLng = P.GetMapLng();
		// Accuracy is halved here, e.g. 200 becomes 100, while setLocatedAccucy divides by 5, so
		// the two paths store different scales for the same input.
		LocatedAccucy = P.GetFinalAcc() / 2;
		VoltPersents = P.GetVoltPersents();
		SignalPersents = P.GetSignalPersents();
		DateStamp = P.date;
		TimeStamp = P.TimeStamp;
		stepDistance = P.stepDistance;
		GPSMeterSpeedPerSec = P.GPSMeterSpeedPerSec;
		// GPS takes precedence over WiFi when both flags are set; if neither flag is set, the
		// point counts as base station.
		if (P.IsGPSLocated) {
			LocationMethod = GPSLocated;
		}else
			if (P.IsWiFiLocated){
				LocationMethod = WiFiLocated;
			}else{
				LocationMethod = BSLocated;
			}
	}
	
	/**
	 * 脱离信任区域类型
	 *
	 */
	public enum BeyondFenceMode {
		NONE(0), //在信任区域内
		OUT_SAFE_AREA(1), //出安全(不信任)区域
		IN_DANGEROUS_AREA(2);//进入危险区域

		private int index;

		private BeyondFenceMode(int index) {
			setIndex(index);
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

	}
	/**
	 * 根据当前用户的有效栅栏（最多前两个）判断该点是否处于安全状态
	 * 
	 */
	public void refineBeyondFenceTypeWithLatitude() {
		//判定经纬度在用户信任区域内
		BeyondFenceMode mode = BeyondFenceMode.NONE;
		// activedUser is read without a null check, so QQConnectList must have an active user when
		// points are built.
		Buddy buddy = QQConnectList.getInstance().activedUser.getBuddyWithID(imei);
		if (buddy != null && buddy.getFencesList() != null) {
			ArrayList<Fence> fences = buddy.getFencesList().getAllValidFences();
			if ( fences != null && fences.size() > 0) {
				// 1: 安全区内；2: 危险区外；3: 安全区外；4: 危险区内
				int typeOne = 0, typeTwo = 0;
				//first fence
				Fence fence = fences.get(0);
				// A fence outside its time window leaves its type at 0, which matches none of the
				// rules below, so it neither flags nor clears the point.
				boolean timePeriod = isTimeInFencePeroid(DateStamp, TimeStamp, fence);
				if (timePeriod == true) {
					// Distance is the plain Euclidean difference in degrees scaled by 100000 and
					// compared with the radius, e.g. a latitude offset of 0.002 gives 200.
					double dis = Math.sqrt(Math.pow((fence.getCenterLatitude() - GcjLat), 2) + Math.pow((fence.getCenterLongitude() - GcjLng) , 2)) * 100000;
					
					// In-out mode 1 marks a danger fence (2 outside, 4 inside); every other mode
					// is a safe fence (1 inside, 3 outside).
					switch (fence.getInOutMode()) {
					case 1:
						typeOne = dis > fence.getRadius() ? 2 : 4;
						break;
						
					default:
						typeOne = dis > fence.getRadius() ? 3 : 1;
						break;
					}
					
				}
				
				if (typeOne == 4) {
					mode = BeyondFenceMode.IN_DANGEROUS_AREA;
					String name = fence.getName();
				}
				
				if (fences.size() > 1) { //处理第2个栅栏
					// The second fence is consulted only if the first did not already put the
					// point inside a danger zone.
					if (mode == BeyondFenceMode.NONE) {
						//second fence
						fence = fences.get(1);
						timePeriod = isTimeInFencePeroid(DateStamp, TimeStamp, fence);
						if (timePeriod == true) {
							double dis = Math.sqrt(Math.pow((fence.getCenterLatitude() - GcjLat), 2) + Math.pow((fence.getCenterLongitude() - GcjLng) , 2)) * 100000;
							
							switch (fence.getInOutMode()) {
							case 1:
								typeTwo = dis > fence.getRadius() ? 2 : 4;
								break;
								
							default:
								typeTwo = dis > fence.getRadius() ? 3 : 1;
								break;
							}
						}
						
						if (typeTwo == 4) {
							mode = BeyondFenceMode.IN_DANGEROUS_AREA;
							String name = fence.getName();
						}else if((typeOne == 3 && typeTwo == 3)
							  || (typeOne == 2 && typeTwo == 3)){
							mode = BeyondFenceMode.OUT_SAFE_AREA;
							String name = fence.getName();
						}else if (typeOne == 3 && typeTwo == 2){
							mode = BeyondFenceMode.OUT_SAFE_AREA;
							String name = fences.get(0).getName();
						}
					}
				}else { //仅有一个栅栏
					if (mode == BeyondFenceMode.NONE) {
						// With a single fence, only being outside a safe fence marks the point
						// unsafe; being outside a danger fence is fine.
						if (typeOne == 3) {
							mode = BeyondFenceMode.OUT_SAFE_AREA;
							String name = fence.getName();
						}
					}
				}
			}
		}	
		// Only NONE counts as safe; both OUT_SAFE_AREA and IN_DANGEROUS_AREA set the point unsafe.
		setFenceSafe(mode == BeyondFenceMode.NONE);
	}
	
	/**
	 * 判断是否在栅栏的有效时间内
	 */
	private boolean isTimeInFencePeroid(String dateStr, String timeStr, Fence fence){
		// Parses the point's date and time as yyyy-MM-dd HH:mm:ss and checks whether its hour and
		// minute fall inside the fence window, whose indexes count half hours. For example,
		// indexes 16 and 36 cover 08:00 to 18:00 inclusive, and seconds are ignored. Any parse
		// failure, including a null time string, returns false.
		boolean isIn = false;
		String defaultDatePattern="yyyy-MM-dd HH:mm:ss";    //默认日期时间显示模式    

		if (dateStr != null && dateStr != null && fence != null) {
			SimpleDateFormat sdf=new SimpleDateFormat(defaultDatePattern);    
			Date date;
			try {
				date = sdf.parse(dateStr + " " + timeStr);
				Calendar cal = new GregorianCalendar();   
			    cal.setTime(date);   
				
			    int week_index = cal.get(Calendar.DAY_OF_WEEK);
			    if (week_index != 1) {
			    	week_index = week_index - 1;
			    }
			    
			    int hour = cal.get(Calendar.HOUR_OF_DAY);
			    int min = cal.get(Calendar.MINUTE);
			    if (hour * 3600 + min * 60 >= fence.getTimeFromIndex() * 30 * 60 && hour * 3600 + min * 60 <= fence.getTimeToIndex() * 30 * 60) {
			    	isIn = true;
				}
			    
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	    
		return isIn;
	}
	

	public int getIndex() {
		return Index;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public boolean getPush() {
		return isPush;
	}

	public void setPush(boolean isPush) {
		this.isPush = isPush;
	}

	public float getRotateAngle() {
		return (float) rotateAngle;
	}
	
	public void setRotateAngle(double rotateangle) {
		this.rotateAngle = rotateangle;
	}
	
	public double getGcjLat() {
		return GcjLat;
	}

	public void setGcjLat(double gcjLat) {
		GcjLat = gcjLat;
	}

	public double getGcjLng() {
		return GcjLng;
	}

	public void setGcjLng(double gcjLng) {
		GcjLng = gcjLng;
	}

	public int getLocatedAccucy() {
		return LocatedAccucy;
	}

	public void setLocatedAccucy(int locatedAccucy) {
		// Input is divided by 5 before storing, e.g. 500 becomes 100.
		this.LocatedAccucy = locatedAccucy / 5;
	}

	public int getVoltPersents() {
		return VoltPersents;
	}

	public void setVoltPersents(int voltPersents) {
		VoltPersents = voltPersents;
	}

	public int getSignalPersents() {
		return SignalPersents;
	}

	public void setSignalPersents(int signalPersents) {
		SignalPersents = signalPersents;
	}

	public int getStayTimeInSecond() {
		return StayTimeInSecond;
	}

	public void setStayTimeInSecond(int stayTimeInSecond) {
		StayTimeInSecond = stayTimeInSecond;
	}

	public byte getLocationMethod() {
		return LocationMethod;
	}

	public void setLocationMethod(byte locationMethod) {
		LocationMethod = locationMethod;
	}

	public boolean isFenceSafe() {
		return IsFenceSafe;
	}

	public void setFenceSafe(boolean isFenceSafe) {
		this.IsFenceSafe = isFenceSafe;
	}

	public String getAddr() {
		return Addr;
	}

	public void setAddr(String addr) {
		this.Addr = addr;
	}

	public int getStepDistance() {
		return stepDistance;
	}

	public void setStepDistance(int stepDistance) {
		this.stepDistance = stepDistance;
	}

	public String getTimeStamp() {
		return TimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		TimeStamp = timeStamp;
	}

	public int getGPSMeterSpeedPerSec() {
		return GPSMeterSpeedPerSec;
	}

	public String getDateStamp() {
		return DateStamp;
	}

	public void setDateStamp(String dateStamp) {
		DateStamp = dateStamp;
	}
	
}
