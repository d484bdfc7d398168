/*
 * Feeds the list of Bluetooth devices found by a scan, keeping at most one entry per address. Scan
 * results arrive through addDevice and removeDevice, which change the list and redraw it. getView
 * shows each device's name and, when a contact user is active, tries to match that name to one of
 * the user's buddies so the buddy's avatar replaces the default picture. The active user is read
 * once, when the adapter is built.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.DrawCircular;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

public class BLEScanListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	public ArrayList<BLEDevice> mList;
	private QQConnect mQQConnect = null;
	
	public BLEScanListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = new ArrayList<BLEDevice>();
		mQQConnect = QQConnectList.getInstance().activedUser;
	}

	/**
	 * If the address is already listed, the existing entry is kept unchanged and the newly built
	 * one is dropped, so a changed name is not applied; a null list skips both adding and
	 * redrawing.
	 */
	public void addDevice(String deviceAddress, String deviceName) {
		
		BLEDevice addedDevice = new BLEDevice();
		addedDevice.SetDeviceAddress(deviceAddress);
		addedDevice.SetDeviceName(deviceName);
		if (mList != null) {
			if (mList.size() > 0) {// judge the device exist or not
				boolean exist = false;
				for (int i = 0; i < mList.size(); i++) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "raw mList size: "
							+ mList.size() + "        index  " + i + "   add:"
							+ mList.get(i).GetDeviceAddress());
					if (mList.get(i) != null
							&& mList.get(i).GetDeviceAddress() != null
							&& mList.get(i).GetDeviceAddress()
									.equals(deviceAddress)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					mList.add(addedDevice);
				}
			} else {
				mList.add(addedDevice);
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "mList size is: " + mList.size());
			notifyDataSetChanged();
		}
		
	}
	
	public BLEDevice getDevice(int index)
	{
        return mList.get(index);
    }
	
	public void removeDevice(String deviceAddress) {
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "removeDevice------ "
				+ deviceAddress);
		if (mList != null && mList.size() > 0) {

			int mListSize = mList.size();

			// Walks from the end so that a removal does not shift indexes still to be visited;
			// every entry with a matching address is removed, and the list is redrawn even if none
			// matched.
			for (int i = mListSize - 1; i >= 0; i--) {
				if (i < mList.size()) {
					BLEDevice device = mList.get(i);
					if (device != null && device.GetDeviceAddress() != null) {
						if (device.GetDeviceAddress().equals(deviceAddress)) {
							mList.remove(device);
						}
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike the add and remove methods, this empties the list without calling
	 * notifyDataSetChanged.
	 */
	public void clearDevice() {
		if (mList != null) {
			mList.clear();
		}
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ble_scan_listview_item,
					null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = mList.get(position).GetDeviceName();

		holder.mBleScanTv.setText(name);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "name: " + name);
		// Reset to the default picture first, so a recycled row never keeps the avatar of the
		// device it showed before.
		holder.mBleScanIv.setImageDrawable(holder.mDefaultDrawable);
		if( mQQConnect != null ){
			// Only 14-character names are matched: the first two characters are dropped and the
			// remaining 12 form the buddy id, so "AB123456789012" looks up "123456789012". A buddy
			// with no avatar string gets the bundled default avatar, still clipped to a circle.
			if( name != null && name.length() == 14){
				Buddy buddy = mQQConnect.getBuddyWithID(name.substring(2));
				if( buddy != null ){
					Bitmap bm;
					if( buddy.getAvatar() != null && buddy.getAvatar().length() > 0 ){
						bm = DrawCircular.drawInerCircular( Util.stringtoBitmap( buddy.getAvatar() ), 0.0F);
					}else{
						bm = DrawCircular.drawInerCircular( BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_default), 0.0F);
					}
					// Turns the view's drawing cache on just long enough to fetch and recycle any
					// cached bitmap before the new avatar is set, then turns it off again.
					holder.mBleScanIv.setDrawingCacheEnabled(true);
					Bitmap temp = holder.mBleScanIv.getDrawingCache();
					if (temp != null) {
						temp.recycle();
						System.gc();
					}
					holder.mBleScanIv.setDrawingCacheEnabled(false);
					holder.mBleScanIv.setImageBitmap(bm);
				}
			}
			
		}

		return convertView;
	}

	class ViewHolder {

		CircleImageView mBleScanIv;
		TextView mBleScanTv;
		Drawable mDefaultDrawable;

		public ViewHolder(View view) {
			mBleScanIv = (CircleImageView) view
					.findViewById(R.id.ble_scan_item_iv);
			// Captured at inflate time, this is the picture the layout defines, kept for the reset
			// in getView.
			mDefaultDrawable = mBleScanIv.getDrawable();
			mBleScanTv = (TextView) view.findViewById(R.id.ble_scan_item_tv);
		}
	}
}
