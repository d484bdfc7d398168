/*
 * Binds a flat list of notification records to rows that show a date header, time, type icon,
 * message text, unread dot and a resolved address. Taps and delete choices are not handled here.
 * They are posted to the caller's Handler with the row position, and whoever owns that Handler
 * acts on them. The active user is read once in the constructor and reused for nickname lookups on
 * every bind. A date header appears only where the date differs from the previous row, so rows
 * with equal dates must sit next to each other to share one header.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.AddressLoader;
import com.tornenex.tracker.view.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class RecordersAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The reference is read once at construction, so a later switch of active user is not seen by
     * this adapter.
     */
    private QQConnect activeUser;
    private LayoutInflater mLayoutInflater;
    private List<NotificationMessage> recordList;
    /**
     * Receives what=1 for a tap on a row and what=2 for a confirmed delete, each with the row
     * position as obj.
     */
    private Handler handler;

    public RecordersAdapter(Context context, List<NotificationMessage> recordList,Handler handler) {
        this.recordList = recordList;
        this.mContext = context;
        this.handler = handler;
        mLayoutInflater = LayoutInflater.from(context);
        activeUser = QQConnectList.getInstance().activedUser;
    }

    @Override
    public int getCount() {
        return recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final NotificationMessage msgMessage = recordList.get(position);
        ViewHolder viewHolder = null;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.records_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ll_time_container = (LinearLayout) view.findViewById(R.id.ll_time_container);
            viewHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.tv_data = (TextView) view.findViewById(R.id.tv_data);
            viewHolder.iv_record_icon = (ImageView) view.findViewById(R.id.iv_record_icon);
            viewHolder.iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
            viewHolder.tv_address = (TextView) view.findViewById(R.id.tv_address);
            viewHolder.tv_msg = (TextView) view.findViewById(R.id.tv_msg);
            viewHolder.rl_showpoint = (RelativeLayout) view.findViewById(R.id.rl_showpoint);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        
        // Shows the date header only at the start of a run of rows with the same date.
        if(checkTimeShow(position)){
            viewHolder.ll_time_container.setVisibility(View.VISIBLE);
        }else{
            viewHolder.ll_time_container.setVisibility(View.GONE);
        }
        
        String nickName = "";
        String content = "";
        // The nickname stays empty when there is no active user, the user is not valid, or the
        // sender is not a buddy.
        if (activeUser != null  && activeUser.isValid()) {
            Buddy buddy = activeUser.getBuddyWithID(msgMessage.getImei());
            nickName = buddy == null ? "" : buddy.getNickName();
        }
        
        viewHolder.tv_data.setText(msgMessage.getDate());
        viewHolder.tv_time.setText(msgMessage.getTime());
        // Each listed type sets its own icon and text; any other type keeps the recycled row's
        // icon and shows empty text.
        if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.BEYOND_FENCE) {
            viewHolder.iv_record_icon.setImageResource(R.drawable.recored_befence);
            if (msgMessage.getFenceIndex() == 1) {
                // For fences the nickname is joined in front of the formatted string. Fence index
                // 1 uses enter with the danger-fence name, 2 uses leave with the safe-fence name,
                // and other values leave only empty text.
                content = nickName + mContext.getString(R.string.enter, mContext.getString(R.string.fence_danger)) ;
            } else if (msgMessage.getFenceIndex() == 2) {
                content = nickName + mContext.getString(R.string.leave, mContext.getString(R.string.fence_safe));
            }
        } else if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.LOWBATTERY) {
            viewHolder.iv_record_icon.setImageResource(R.drawable.record_battery);
            content = " " + mContext.getString(R.string.rla_tv_volt, nickName);
        } else if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.SOS) {
            viewHolder.iv_record_icon.setImageResource(R.drawable.record_sos);
            content = " " + mContext.getString(R.string.rla_tv_sos, nickName);
        }else if (msgMessage.getMessageType() == NotificationMessage.NotificationMessageType.BLEDISCONNECT) {
            viewHolder.iv_record_icon.setImageResource(R.drawable.record_blooth);
            content =  mContext.getString(R.string.rla_tv_disconnect, nickName);
        }
        
        viewHolder.tv_msg.setText(content);
        // Here only hasRead equal to 0 shows the dot; any other value hides it.
        if(msgMessage.getHasRead() == 0){
            viewHolder.iv_unread.setVisibility(View.VISIBLE);
        }else{
            viewHolder.iv_unread.setVisibility(View.GONE);
        }
        
        // A new lookup starts on every bind; only the row's latest lookup writes into the TextView.
        AddressLoader loader = new AddressLoader(msgMessage.getLatitude(), msgMessage.getLongitude(), viewHolder.tv_address, mContext);
        loader.execute();
        
        // A new listener is set on each bind, so its captured position always matches the row now
        // shown.
        viewHolder.rl_showpoint.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = position;
                handler.sendMessage(msg);
            }
        });
        
        
        // Returning true consumes the long press, so no normal click fires on release.
        View.OnLongClickListener listenter = new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                // The dialog offers one delete entry, so a click on any item is treated as a
                // delete.
                List<Integer> mDilogList = new ArrayList<Integer>();
                mDilogList.add(R.string.delete_string);
                final CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.setList(mDilogList);
                customDialog.show();
            
                customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {
                    
                    @Override
                    public void itemOnClick(int itemPosition) {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = position;
                        handler.sendMessage(msg);
                        // The delete message is queued before the dialog closes.
                        customDialog.cancel();
                    }
                });
                return true;
            }
        };
        
        viewHolder.rl_showpoint.setOnLongClickListener(listenter);
        
        return view;
    }
    
    /**
     * Returns true for the first row and for each row whose date differs from the row above. For
     * example, dates A, A, B give true, false, true.
     */
    private boolean checkTimeShow(int pos){
        if(pos == 0){
            return true;
        }
        
        if(!recordList.get(pos).getDate().equals(recordList.get(pos - 1).getDate())){
            return true;
        }
        return false;
    }
    
    /**
     * Holds the row's views so that findViewById runs only when the row is first inflated.
     */
    class ViewHolder{
        public LinearLayout ll_time_container;
        public RelativeLayout rl_showpoint;
        public TextView tv_time;
        public TextView tv_data;
        public ImageView iv_record_icon;
        public ImageView iv_unread;
        public TextView tv_address;
        public TextView tv_msg;
    }
}
