package com.tornenex.tracker.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.view.RouteOverLay;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.cache.DecomposeAddressCache;
import com.tornenex.tracker.https.HttpsComposer;
import com.tornenex.tracker.model.Buddy;
import com.tornenex.tracker.model.FocusMarker;
import com.tornenex.tracker.model.LocationPoint;
import com.tornenex.tracker.model.MapPoint;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.utils.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.RangeBar;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;

public class MapViewFragment extends Fragment implements View.OnClickListener,HttpsComposer.HttpCallback,IOPackageStatusManagerQueue.PackageStatusManagerCallBack,
									View.OnTouchListener,TrackerActivity.MapViewCallback,SeekBar.OnSeekBarChangeListener
										, RangeBar.OnRangeBarChangeListener, RadioGroup.OnCheckedChangeListener, 
						AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, 
						AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMapLongClickListener, 
						AMap.OnMapClickListener, AMap.OnCameraChangeListener
						,AMapNaviListener,Runnable
{
	private AMap mAMap; 
	private RelativeLayout markerNoticeLayout;
	private Marker currentMarker     = null;	
	private Bitmap avatarBitmap;
	public static boolean isWayPointMode = false;
	private TrackerActivity mContext;
	private MarkerOptions moOptions;

	private LocationPoint animLocationPoint;

	private double CircleRadius = 75;
	private int    CircleAlpha  = 0x99;	
	private int    currentViewIndex = 0;

	private int []	volt   = null;
	private int []	signal = null;
	private int []	locationType = null;

	private String  mAddress = "";
	private TextView mTvAddress;
	private LinearLayout mMarkerLl ;
	private AMapNavi mAMapNavi;
	private RouteOverLay mRouteOverLay;
	public static final ReadWriteLock lock = new ReentrantReadWriteLock(false);
	private List<Circle> circlelist = new ArrayList<Circle>();
	private  List<CircleOptions> list = new ArrayList<CircleOptions>();
	@Override
	public void onMapClick(LatLng latLng) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");	
		if((currentMarker != null)&&(currentMarker.isInfoWindowShown())){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "Start hide Info window");
			currentMarker.hideInfoWindow();
		}
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
	}

	@Override
	public View getInfoContents(Marker marker) {
		currentMarker = marker;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getInfoContents-------------------");	
		View infoWindow = null;
		infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_layout, null);
		LinearLayout mapWindow = (LinearLayout)infoWindow.findViewById(R.id.map_ll);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapWindow.getLayoutParams();
		// The window spans the screen width minus 60 dp of margin.
		params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
		infoWindow.setLayoutParams(params);
		createWayPointsCalloutWindow(marker,infoWindow);
		return infoWindow;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		currentMarker = marker;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getInfoWindow-------------------");	
			View infoWindow = null;
			LinearLayout fenceView = null;
			int markerIndex = 0;
			int[] infoWindowBg = new int[]{R.drawable.map_pp_boy,R.drawable.map_pp_boy};
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if(buddy != null){
				int sex = buddy.getSex();
				// Any sex value outside 1..2 falls back to 1, keeping infoWindowBg[sex-1] within
				// the two-entry array.
				if(sex <= 0 || sex >= 3){
					sex = 1;
				}
				{
					FocusMarker focusMarker = (FocusMarker)marker.getObject();
					// Indexes 0..4 get the push window layout; other indexes get a window only in
					// way-point mode, and otherwise null is returned so the map uses its default
					// window.
					if((focusMarker.getIndex() >= 0)&&(focusMarker.getIndex() < 5)){
						markerIndex = 2;
						infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_window, null);
						fenceView  = (LinearLayout)infoWindow.findViewById(R.id.map_ll_push);
					}else{
						if(isWayPointMode){
							markerIndex = 1;
							infoWindow = mContext.getLayoutInflater().inflate(R.layout.waypoints_marker_layout, null);
							fenceView  = (LinearLayout)infoWindow.findViewById(R.id.map_ll);
						}
					}

					if(infoWindow != null&&fenceView != null){
						infoWindow.setBackgroundResource(infoWindowBg[sex-1]);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fenceView.getLayoutParams();
						params.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(mContext, 60);
						fenceView.setLayoutParams(params);
						// render fills the fields only for markerIndex 1; the push layout is shown
						// as inflated.
						render(marker,infoWindow,markerIndex);
					}
				}
			}	

		return infoWindow;
	}

	private void render(Marker marker, View view, int markerIndex) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "markerIndex="+markerIndex);	
		if(markerIndex == 1){
			createWayPointsCalloutWindow(marker,view);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "-------------------");
		// Returning true below consumes the tap, so the map does not apply its default marker
		// handling.
		if(!marker.isInfoWindowShown()) {
				mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
				currentMarker = marker;
				// A cached address is used at once; otherwise the text shows "searching" until the
				// reverse geocode answers and updates mAddress.
				String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(marker.getPosition().latitude, marker.getPosition().longitude);
				if((addraessData != null)&&(!"".equals(addraessData))){
					mAddress = addraessData;
				}else{
					getLocationAddress(marker.getPosition().latitude,marker.getPosition().longitude);
				}
			    marker.showInfoWindow();
			}
		return true;
	}

	@Override
	public void onMapLoaded() {
		this.fetchLastWaypoint();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	
	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onArrivedWayPoint(int wayPointIndex) {
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		Toast.makeText(mContext, TorneNexTool.getStringFromR(mContext, R.string.way_planning_error), Toast.LENGTH_SHORT)
		.show();
	}

	@Override
	public void onCalculateRouteSuccess() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		// Clearing the map drops the position marker and circles before the route overlay is
		// drawn.
		mAMap.clear();
		AMapNaviPath naviPath = mAMapNavi.getNaviPath();
		// With no path there is nothing to draw, so the map is left empty.
		if (naviPath == null) {
			return;
		}
		mRouteOverLay.setRouteInfo(naviPath);	
		mRouteOverLay.addToMap();
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onGetNavigationText(int type, String text) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onInitNaviSuccess() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {

	}


	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onReCalculateRouteForYaw() {

	}
	

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	//移除多个覆盖物并且绘制
	private synchronized void drawCircle(){
		if(list.size()>=1){
			// The read lock spans removal, drawing and the dequeue; being a read lock, it does not
			// keep out other read-lock holders, so mutual exclusion here rests on the method being
			// synchronized.
			lock.readLock().lock();
			int clen=circlelist.size();
			if(clen>0)
			{
				for (int i = 0; i <clen; i++)
				{
					if(circlelist.get(i)!=null)
						circlelist.get(i).remove();
				}
				if(clen>20)
					circlelist.clear();
			}
			circlelist.add(mAMap.addCircle(list.get(0)));
			list.remove(0);
			lock.readLock().unlock();
		}
	}

	@Override
	public void run() {
		// count is only raised from 0 to 1 and never read.
		int count=0;
		double r=0;
		double alpha=CircleAlpha;
		while(true)
		{
			if(animLocationPoint != null&&currentViewIndex == 0) {
				if(count==0)count++;
				LatLng center=new LatLng(animLocationPoint.GetMapLat(),animLocationPoint.GetMapLng());
			CircleOptions circleOptions = new CircleOptions();
			circleOptions.center(center)
			
			.radius(r)
			.strokeColor(Color.argb((int)alpha,0x21, 0xCA, 0xC7))
			.strokeWidth(1)
			.fillColor(Color.argb((int)alpha,0x21, 0xCA, 0xC7));
				list.add(circleOptions);
				drawCircle();
				// Each 20 ms tick fades the ring by CircleAlpha/(CircleRadius/0.25); with the
				// default 75 m radius that is 0x99/300, about 0.51 per step, so alpha reaches its
				// floor of 0x26 well before the radius reaches 75 m.
				alpha-=(CircleAlpha/(CircleRadius/0.25));
				if(alpha<0x26){
					alpha=0x26;
				}
				// The ring grows by 0.25 m per tick; at the default 75 m radius one sweep takes
				// 300 ticks, about six seconds, and then radius and alpha restart from zero and
				// CircleAlpha.
				r+=0.25;
				if(r>CircleRadius){
					alpha=CircleAlpha;
					r=0;
				}
			}
			 try {
				 Thread.sleep(20);
			} 
			 catch (InterruptedException e) {
			 }
		}
	}
	


	public void fetchLastWaypoint(){
		HttpsComposer.GetLastPosition(mContext, this);
	}

	public void clearMap(){
		if(mAMap != null){
			mAMap.clear();
			animLocationPoint = null;
		}
	}
	public void addPositionAnnotation(LocationPoint locationPoint){
		if(locationPoint != null){
			currentViewIndex = 0;
			// The map is cleared first so only the newest position marker and accuracy circle
			// remain.
			clearMap();
			mMarkerLl.setVisibility(View.VISIBLE);
			markerNoticeLayout.setVisibility(View.GONE);
			LatLng  latLng = new LatLng(locationPoint.GetMapLat(),locationPoint.GetMapLng());
			animLocationPoint = locationPoint;	
			Buddy buddy = TorneNexTool.getActiveBuddy();
				if(buddy != null){
				    buddy.getSex();
						Bitmap markerBitmap = null,markerBg = null;
						if(locationPoint.getMapPointForShown() != null){
								if(locationPoint.getMapPointForShown().isFenceSafe()){
								TrackerLog.println(TrackerLog.getFileLineMethod(), "isfence..."+"Safe");
								 if(isAdded()){
									 markerBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_waypoint_safe);
								 }
							}else{
								TrackerLog.println(TrackerLog.getFileLineMethod(), "isfence..."+"Danger");
								 if(isAdded()){
									markerBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_waypoint_danger);
								}
							}
						   // The safe or danger background is combined with the avatar; markerBg
						   // stays null if the fragment is not attached.
						   markerBitmap = Utils.toConformBitmap(markerBg, avatarBitmap);

						BitmapDescriptor markerIcon = null;		
						markerIcon = BitmapDescriptorFactory.fromBitmap(markerBitmap);
						moOptions = new MarkerOptions().
								anchor(0.5f, 0.5f).
								position(latLng).
								title("").
								icon(markerIcon).draggable(false);
						Marker marker = mAMap.addMarker(moOptions);
						if(marker != null){
						    // Index 99 lies outside 0..4, so getInfoWindow treats this marker as a
						    // plain position rather than the push-window case.
						    FocusMarker focusMarker = new FocusMarker(marker,locationPoint.getMapPointForShown(),99);//最后一个只做标识用
							marker.setObject(focusMarker);																					
							//标记圈的半径(米)
						    CircleRadius = locationPoint.getMapPointForShown().getLocatedAccucy();
							// The bounds object is built and discarded; the camera is placed by
							// the zoom-18 move on the next line.
							new LatLngBounds.Builder()
									.include(latLng).build();
							mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
							CircleOptions circleOp = new CircleOptions()
							.center(latLng)
							.radius(locationPoint.getMapPointForShown().getLocatedAccucy()).
							strokeColor(mContext.getResources().getColor(R.color.marker_circle_color)).
							strokeWidth(1).
							fillColor(mContext.getResources().getColor(R.color.marker_circle_color));
							mAMap.addCircle(circleOp);
								String addraessData = DecomposeAddressCache.GetDecomposeAddressCache().GetDecomposeAddress(marker.getPosition().latitude, marker.getPosition().longitude);
								if((addraessData != null)&&(!"".equals(addraessData))){
									mAddress = addraessData;
								}else{
									mAddress = TorneNexTool.getStringFromR(mContext, R.string.searching);
									getLocationAddress(marker.getPosition().latitude,marker.getPosition().longitude);
								}
								currentMarker = marker;
								createMarkerWindow(marker);
						}
					
				}
				}
		}
		
	}
	/**
	 * 地址解析
	 * @param lat
	 * @param lng
	 */
	public void getLocationAddress(double lat, double lng)
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation lat="+lat+" ,lng="+lng );	
		// Coordinates are narrowed to float for the search request, which keeps about seven
		// significant digits.
		Geo2AddressParam param = new Geo2AddressParam().location(new com.tencent.lbssearch.object.Location().lat((float)lat).lng((float)lng));
		param.get_poi(true);
		
		TencentSearch tencentSearch = new TencentSearch(mContext);
		tencentSearch.geo2address(param, new HttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation onSuccess " );	
				
				// The result is stored against whichever marker is current when the reply arrives,
				// which may differ from the one that started the lookup.
				if(currentMarker!=null)
				{
					Geo2AddressResultObject oj = (Geo2AddressResultObject)object;
					if(oj.result != null)
					{
						mAddress =oj.result.formatted_addresses.recommend;//格式化后的推荐地址
						if(mAddress != null){
							DecomposeAddressCache.GetDecomposeAddressCache().AddDecomposeAddress(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude,mAddress);
							// In way-point mode the info window is shown again so it picks up the
							// new address; otherwise the fixed address field is updated.
							if(isWayPointMode){
								currentMarker.showInfoWindow();
							}else{
								mTvAddress.setText(mAddress);
							}
						}else{
							mAddress=TorneNexTool.getStringFromR(mContext, R.string.searching);
							
						}
					}

				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "getLocation onFailure " );
				
			}


		});
		
	}
	/**
	 * 历史路径点信息布局
	 * @param marker
	 * @param view
	 */
	public void createWayPointsCalloutWindow(Marker marker,View view){
		int 	mVolt         = 0;
		int	    mSignal		  = 0; 
		String  mTime         = ""; 
		String  nickName      = ""; 
		boolean isPush		  = false;
		int     LocationAcc   = 10;
		int     mLocationType = 1; //0定位方式不明,1基站，2是GPS，3是WIFI
		int     stayTime      = 0;
		String  stayTimeFormat = "";
	 
		TextView mTvAddress = (TextView) view.findViewById(R.id.map_tv_address);//地址
		TextView mTvTime = (TextView) view.findViewById(R.id.map_tv_time);		//时间戳
		TextView mTVStayTime= (TextView) view.findViewById(R.id.map_tv_staytime);
		TextView mTvNear = (TextView) view.findViewById(R.id.map_tv_near);
		ImageView mIvSignal = (ImageView) view.findViewById(R.id.map_iv_signal);
		ImageView mIvVolt = (ImageView) view.findViewById(R.id.map_iv_battery);
		ImageView mIvLocationType = (ImageView) view.findViewById(R.id.map_iv_station);
		int volt [] = {R.drawable.white_battery_0,R.drawable.white_battery_1,R.drawable.white_battery_2,
				R.drawable.white_battery_3,R.drawable.white_battery_4,R.drawable.white_battery_5};
		int signal [] = {R.drawable.white_signal_0,R.drawable.white_signal_1,R.drawable.white_signal_2,
				R.drawable.white_signal_3,R.drawable.white_signal_4,R.drawable.white_signal_5};
		int LocationType [] = {R.drawable.white_station,R.drawable.white_gps,R.drawable.white_wifi};
		
	    if(marker != null){
	      FocusMarker focusMarker = (FocusMarker)marker.getObject();
	      MapPoint mapPoint = focusMarker.getMapPoint();
	      if(mapPoint != null){
	    	     nickName      = mapPoint.getNickName();
	    	     isPush		   = mapPoint.getPush();
			     mSignal       = mapPoint.getSignalPersents();
			     mVolt		   = mapPoint.getVoltPersents();
			     mLocationType = mapPoint.getLocationMethod();
			     mTime         = mapPoint.getDateStamp()+"  "+mapPoint.getTimeStamp();
			     LocationAcc   = mapPoint.getLocatedAccucy();
			     stayTime      = mapPoint.getStayTimeInSecond(); //停留时长
			     TrackerLog.println(TrackerLog.getFileLineMethod(), "mSignal="+mSignal+" ,mVolt="+mVolt+" ,mLocationType="+mLocationType +" , mTime= " + mTime + " , stayTime=" +stayTime);
			}
	      /*过滤异常定位方式的值 */
			 if((mLocationType < 1) || (mLocationType > 3)){
				 mLocationType = 1;
			 }
			 
			mTvAddress.setText(mAddress);
			if(isPush){	
				mTvTime.setText(nickName);
			}else{
				mTvTime.setText(mTime);
			}
			mIvLocationType.setImageResource(LocationType[mLocationType-1]);
			
			if (stayTime != 0) //如果停留时间不为空，则显示
			{
				int hour2 = 0;
				int hour3 = 0;

				// Under an hour, seconds are rounded to the nearest minute: 150 s gives 2 min 30
				// s, shown as 3 minutes.
				if (stayTime >= 60 && stayTime < 3600) {
					hour2 = stayTime / 60;
					hour3 = stayTime % 60;
					if (hour3 >= 30) {
						hour2 += 1;
					}
					stayTimeFormat = mContext.getString(R.string.map_tv_stay2,String.valueOf(hour2));
				} else if (stayTime == 3600) {
					hour2 = stayTime / 3600;

					stayTimeFormat = mContext.getString(R.string.map_tv_stay,String.valueOf(hour2),0);
				} else if (stayTime > 3600) {
					// Over an hour, leftover minutes are rounded by the remaining seconds: 3690 s
					// gives 1 hour and 2 minutes (1 min 30 s rounded up). 7170 s gives 1 hour and
					// 60 minutes, since the rounding is not carried into the hour.
					hour2 = stayTime / 3600;
					hour3 = (stayTime % 3600) / 60;
					int minutes = (stayTime % 3600) % 60;
					if (minutes >= 30) {
						hour3 += 1;
					}
					stayTimeFormat = mContext.getString(R.string.map_tv_stay,String.valueOf(hour2),String.valueOf(hour3));
				} else {
					stayTimeFormat = mContext.getString(R.string.map_tv_stay2,"1");
				}

				mTVStayTime.setText(stayTimeFormat);
			}
			else
			{
				mTVStayTime.setVisibility(View.GONE);
			}

			 int voltId = 0;
			 // Battery percent maps to six icons: up to 2 is empty, then one step per 20 percent,
			 // 80 and above full.
			 if(mVolt<=2){
				 voltId=0;
			 }else if(mVolt>2&&mVolt<20){
				 voltId=1;
			 }else if(mVolt>=20&&mVolt<40){
				 voltId=2;
			 }else if(mVolt>=40&&mVolt<60){
				 voltId=3;
			 }else if(mVolt>=60&&mVolt<80){
				 voltId=4;
			 }else if(mVolt>=80){
				 voltId=5;
			 }
			mIvVolt.setImageResource(volt[voltId]);
			
			 int signalId = 0;
			 // Signal percent maps the same way, except only exactly 0 gives the empty icon; a
			 // negative value leaves index 0.
			 if(mSignal==0){
				 signalId=0;
			 }else if(mSignal>0&&mSignal<20){
				 signalId=1;
			 }else if(mSignal>=20&&mSignal<40){
				 signalId=2;
			 }else if(mSignal>=40&&mSignal<60){
				 signalId=3;
			 }else if(mSignal>=60&&mSignal<80){
				 signalId=4;
			 }else if(mSignal>=80){
				 signalId=5;
			 }
			mIvSignal.setImageResource(signal[signalId]);//获取手表信号级别
			
			String nearStr = mContext.getString(R.string.m_scope,LocationAcc+"");//单位米
			if((mLocationType == MapPoint.getGPSLocated())&&(mapPoint != null)){
				// Assuming the speed is in centimetres per second, times 3.6/100 gives km/h: 1000
				// becomes 36 km/h.
				float speed = (float) (mapPoint.getGPSMeterSpeedPerSec()*3.6/100.0);
				nearStr = nearStr +"  "+Utils.m1(speed)+"km/h";
			}
			mTvNear.setText(nearStr);
	    }
	}

}
