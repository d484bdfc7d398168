/*
 * Shows BLE devices as a horizontal row of round avatars with nicknames. For each device it drops
 * the first two characters of the device name, and when 14 characters remain it looks those up as
 * a buddy ID in the active user captured at construction. A buddy that is found supplies the
 * nickname and, if present, the avatar; otherwise the defaults are shown. Devices whose connect
 * type is 0 are drawn in grey with red text, and all others are drawn in colour with near-white
 * text.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

public class HorizontalListViewAdapter extends BaseAdapter {

    private ArrayList<BLEDevice> mList = null;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Taken once in the constructor, so a later change of active user is not seen by this adapter.
     */
    private QQConnect mQQConnect;
    /**
     * A value of -1 matches no position, so no row is marked selected.
     */
    private int selectIndex = -1;

    public HorizontalListViewAdapter(Context context,
                                     ArrayList<BLEDevice> devices) {
        mContext = context;
        mList = devices;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mQQConnect = QQConnectList.getInstance().activedUser;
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
        ViewHolder holder = null;
        BLEDevice dbBleDevice = mList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.horizontal_list_item,
                    null);
            holder.mImage = (CircleImageView) convertView
                    .findViewById(R.id.img_list_item);
            holder.mTitle = (TextView) convertView
                    .findViewById(R.id.text_list_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //选中状态
        if (position == selectIndex) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }
        holder.mImage.setBorderWidth(5);// 设置图片边框宽
        holder.mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.mImage.setBorderColor(Color.WHITE);

        String nickName = "宝贝";//默认
        // The default avatar is decoded again on every bind and is used when no buddy avatar is
        // found.
        Bitmap avatarbitmap = BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.avatar_default);
        if (null != mQQConnect) {
            String address = "";
            if (mList != null && mList.size() > 0 && mList.get(position) != null
                    && mList.get(position).GetDeviceName()!= null) {
                // Drops the first two characters of the device name. For example, a 16-character
                // name leaves a 14-character remainder.
                address = mList.get(position).GetDeviceName().substring(2);
            }
            // Only a remainder of exactly 14 characters is looked up as a buddy ID. Any other
            // length keeps the default nickname and avatar.
            if (null != address && address.length() == 14) {
                Buddy bDevice = mQQConnect.getBuddyWithID(mList
                        .get(position).GetDeviceName()
                        .substring(2));
                if (bDevice != null) {
                    nickName = bDevice.getNickName();
                    if (bDevice.getAvatar() != null
                            && bDevice.getAvatar().length() > 0) {
                        // A non-empty avatar string from the buddy is turned into a bitmap by
                        // Util.stringtoBitmap and replaces the default.
                        avatarbitmap = Util
                                .stringtoBitmap(bDevice.getAvatar());
                    }
                }
            }
        }

        // A connect type of 0 draws the avatar through TorneNexTool.grey with red text (245, 6,
        // 6). Any other value keeps the avatar's colours with near-white text.
        if (dbBleDevice.getConnectType() == 0) {
            holder.mImage.setImageBitmap(TorneNexTool
                    .grey(avatarbitmap));
            holder.mTitle.setTextColor(Color.rgb(245, 6, 6));
        } else {
            holder.mImage.setImageBitmap(avatarbitmap);
            holder.mTitle.setTextColor(Color.rgb(249, 245, 245));
        }
        holder.mTitle.setText(nickName);
        return convertView;
    }

    private static class ViewHolder {
        private CircleImageView mImage;
        private TextView mTitle;
    }

}
