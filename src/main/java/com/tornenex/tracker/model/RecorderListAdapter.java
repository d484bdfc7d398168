/*
 * Drives an expandable list of notification messages held as inner lists, one list per group.
 * Group rows show the first message's date, and child rows show a sentence built from resource
 * strings, the time, an unread dot and a voice icon. The sentence is picked by the numeric index
 * of the message type and formatted with the sender's nickname. When the sender has no nickname, a
 * default resource string is used instead. Callers swap data with updateView, which also redraws,
 * or with getList, which only replaces the reference.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

public class RecorderListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ArrayList<ArrayList<NotificationMessage>> mList = null;
    private int mIndex = 0;
    private LayoutInflater mLayoutInflater;

    public RecorderListAdapter(Context context, ArrayList<ArrayList<NotificationMessage>> l, int index) {
    	this.mList = l;
    	this.mIndex = index;
    	mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * A null argument is ignored here, and unlike updateView no change notification is sent.
     */
    public void getList(ArrayList<ArrayList<NotificationMessage>> l) {
    	if(l != null) {
    		this.mList = l;
    	}
    }

	@Override
	public int getGroupCount() {
		return mList == null?0:mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		// Out-of-range groups and null inner lists count as zero children.
		if(mList != null && groupPosition < mList.size()) {
			ArrayList<NotificationMessage> currElement = mList.get(groupPosition);
			childrenCount = currElement == null?0:currElement.size();
		}
		
		return childrenCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object obj = null;
		// Only the group index is checked, so childPosition must lie inside that group.
		if(mList!= null && groupPosition < mList.size()) {
			ArrayList<NotificationMessage> currElement = mList.get(groupPosition);
			obj = currElement.get(childPosition);
		}
		
		return obj;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id, e.g. group 3, child 7 gives 30007; ids stay distinct
		// only while groups hold fewer than 10000 children.
		return groupPosition * 10000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Unlike getList, this also accepts null, after which both counts report 0, and it asks the
	 * list to redraw.
	 */
	public void updateView(ArrayList<ArrayList<NotificationMessage>> l) {
		mList = l;
		this.notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "---------mList size: " + mList.get(groupPosition).size());
		
		GroupHolder holder = null;
		if(null == convertView) {
			convertView = mLayoutInflater.inflate(R.layout.recorder_group_list_item, null);
			holder = new GroupHolder();
			holder.mTVData = (TextView) convertView.findViewById(R.id.recorder_date);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		ArrayList<NotificationMessage> mRecorderList = mList.get(groupPosition);
		// The date is written only when the first message has a non-empty date; otherwise a
		// recycled row keeps its old text.
		if(mRecorderList.size() > 0 && mRecorderList.get(0).getDate().length() > 0){
			holder.mTVData.setText(mRecorderList.get(0).getDate());
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolder holder = null;
		if(null == convertView) {
			convertView = mLayoutInflater.inflate(R.layout.recorder_child_list_item, null);
			holder = new ChildHolder();
			holder.mTVImei = (TextView) convertView.findViewById(R.id.recorder_imei);
			holder.mTVTime = (TextView) convertView.findViewById(R.id.recorder_time);
			holder.mIVIcon = (ImageView) convertView.findViewById(R.id.record_icon);
			holder.mIvRecorder = (ImageView) convertView.findViewById(R.id.record_voice);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		
		ArrayList<NotificationMessage> mRecorderList = mList.get(groupPosition);
		NotificationMessage recorder = mRecorderList.get(childPosition);
		String content = ""; // 多语言
		// The default name from resources is replaced only by a buddy nickname that is not empty.
		String nicName = TorneNexTool.getStringFromR(mContext, R.string.baby);
		QQConnect activeUser = QQConnectList.getInstance().activedUser;
		if(activeUser != null){
		    Buddy buddy = activeUser.getBuddyWithID(recorder.getImei());
		    if(buddy != null && !buddy.getNickName().equals("")){
		        nicName = buddy.getNickName();
		    }
		}
		
		// Index 2 builds the recording sentence and is the only one that shows the voice icon.
		// Index 1 builds a fence sentence from fenceIndex, and 3, 4 and 5 pick the disconnect,
		// voltage and SOS strings. Any other index leaves the text empty.
		int type = recorder.getMessageType().getIndex();
		if(type == 2){
			content = mContext.getString(R.string.rla_tv_recoder, nicName);
		}else if(type == 1){
			// Fence index 1 formats enter with the danger-fence name and 2 formats leave with the
			// safe-fence name; other values leave the text empty.
			if(recorder.getFenceIndex() == 1){
				content = mContext.getString(R.string.enter, mContext.getString(R.string.fence_danger)) ;
			}else if(recorder.getFenceIndex() == 2){
				content = mContext.getString(R.string.leave, mContext.getString(R.string.fence_safe));
			}
		}else if(type == 3){
			content = mContext.getString(R.string.rla_tv_disconnect, nicName);
		}else if(type == 4){
			content = " " + mContext.getString(R.string.rla_tv_volt, nicName);
		}else if(type == 5){
			content = " " + mContext.getString(R.string.rla_tv_sos, nicName);
		}
		
		holder.mTVImei.setText(content);
		holder.mTVTime.setText(recorder.getTime());
		// Only hasRead equal to 1 hides the unread dot.
		if(recorder.getHasRead() == 1){
			holder.mIVIcon.setVisibility(View.GONE);
		}else{
			holder.mIVIcon.setVisibility(View.VISIBLE);
		}
		
		if(type == 2){
		    holder.mIvRecorder.setVisibility(View.VISIBLE);
		}else{
		    holder.mIvRecorder.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// With true, child rows can be selected, so child clicks reach the list's listeners.
		return true;
	}

	class GroupHolder {
		TextView mTVData;
	}
	
	class ChildHolder {
		TextView mTVImei;
		TextView mTVTime;
		ImageView mIVIcon;
		ImageView mIvRecorder;
	}

}
