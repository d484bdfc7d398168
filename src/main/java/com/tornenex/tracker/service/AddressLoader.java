/*
 * Shows a readable address for a latitude/longitude pair in a TextView. It first looks in the
 * decomposed-address cache and, on a miss, starts an asynchronous reverse-geocode search. The
 * search callback builds the address from its parts, stores it in the cache and writes it to the
 * view. The loader puts itself in the view's tag in execute, and the callback writes only while
 * that tag still points to it.
 */
package com.tornenex.tracker.service;

import android.content.Context;
import android.widget.TextView;

import cache.DecomposeAddressCache;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * Each instance serves one lookup for one view and is also its own search listener, so the
 * coordinates given to the constructor are the cache key used later by the callback.
 */
public class AddressLoader implements GeocodeSearch.OnGeocodeSearchListener {

	double latitude;
	double longitude;
	TextView tv_address;
	Context context;

	public AddressLoader(double latitude, double longitude, TextView tv_address,
			Context context) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.tv_address = tv_address;
		this.context = context;
	}

	public void execute() {
		// The row's view may be bound again before the lookup ends: only its latest lookup writes.
		tv_address.setTag(this);
		String addraessData = DecomposeAddressCache.GetDecomposeAddressCache()
				.GetDecomposeAddress(latitude, longitude);

		// A null or empty cached string counts as a miss, so an empty address stored by the
		// callback sends the next lookup for that point to the network again.
		if (addraessData != null && !"".equals(addraessData)) {
			tv_address.setText(addraessData);
		} else {
			// A new search object is made for each miss, and its result arrives later in
			// onRegeocodeSearched on this same loader.
			GeocodeSearch  geocodeSearch = new GeocodeSearch(this.context);
			geocodeSearch.setOnGeocodeSearchListener(this);

			LatLonPoint latLonPoint = new LatLonPoint(this.latitude,
					this.longitude);

			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200.0F,
					"autonavi");// 第一个参数表示一个Latlng(经纬度)，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系

			geocodeSearch.getFromLocationAsyn(query);

			 
		}
	}

	/**
	 * Only reverse lookups are issued here, so the forward-geocode callback has nothing to do.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// The view is written only if it still carries this loader as its tag, the result code is
		// 0 and a formatted address exists; otherwise the view keeps its text and nothing is
		// cached.
		if (tv_address.getTag() == this && rCode == 0 && result != null && result.getRegeocodeAddress() != null
				&& result.getRegeocodeAddress().getFormatAddress() != null) {

			RegeocodeAddress mCurrRegeocodeAddress = result
					.getRegeocodeAddress();
			String mAddress = "";

			String province = "";
			String city = "";
			String district = "";
			String streetNumber = "";

			if (mCurrRegeocodeAddress != null) {
				if (mCurrRegeocodeAddress.getProvince().length() > 0) {
					province = mCurrRegeocodeAddress.getProvince();
				}

				if (mCurrRegeocodeAddress.getCity().length() > 0) {
					city = mCurrRegeocodeAddress.getCity();
				}

				if (mCurrRegeocodeAddress.getDistrict().length() > 0) {
					district = mCurrRegeocodeAddress.getDistrict();
				}

				// The title of the first POI fills the street part; with no POIs, or a blank first
				// title, that part stays empty.
				if (mCurrRegeocodeAddress.getPois() != null
						&& mCurrRegeocodeAddress.getPois().size() > 0
						&& mCurrRegeocodeAddress.getPois().get(0) != null
						&& !mCurrRegeocodeAddress.getPois().get(0).getTitle()
								.isEmpty()) {
					streetNumber = mCurrRegeocodeAddress.getPois().get(0)
							.getTitle();
				}
			}

			// Parts are joined with no separator and empty ones drop out, e.g. province "P", city
			// "", district "D" and POI "T" give "PDT".
			mAddress = province + city + district + streetNumber;

			TrackerLog.println(TrackerLog.getFileLineMethod(), result
					.getRegeocodeAddress().getFormatAddress());
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mAddress= "
					+ mAddress);

			// The cache key is the requested coordinates, not the point the search returned, so
			// the next execute for the same pair hits.
			DecomposeAddressCache.GetDecomposeAddressCache()
					.AddDecomposeAddress(latitude, longitude, mAddress);

			tv_address.setText(mAddress);
		} 
	}
}
