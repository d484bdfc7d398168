/*
 * Feeds an expandable list where each group is one inner list of notification messages and each
 * child row is one message from it. Group rows show the date of the group's first message. Child
 * rows show a sentence chosen by message type, the time, an unread dot and, for recordings, a
 * voice icon. The sentence uses the sender's nickname, looked up through the active user's
 * buddies, or the fence name for fence messages. Rows are recycled through holder objects kept in
 * each view's tag. The outer list is held by reference, so later edits to it are seen by the next
 * calls.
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
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

public class NotificationMessageListAdapter extends BaseExpandableListAdapter {

	/**
	 * The outer index is the group position and the inner index is the child position; a null
	 * inner list counts as zero children.
	 */
	private ArrayList<ArrayList<NotificationMessage>> MessagesSectionArray;
	/**
	 * Set only when a non-null Context is passed in, so a non-null Context is required before any
	 * row is drawn.
	 */
	private LayoutInflater LayoutInflater;
	private Context context;
	
	public NotificationMessageListAdapter(Context aContext, ArrayList<ArrayList<NotificationMessage>> aMessagesSectionArray)
	{
		MessagesSectionArray = aMessagesSectionArray;
		context = aContext;
		if(aContext != null)
		{
			LayoutInflater = android.view.LayoutInflater.from(aContext);
		}
	}
	
	@Override
	public int getGroupCount() {
		int groupCount = 0;
		if(MessagesSectionArray != null)
		{
			groupCount = MessagesSectionArray.size();
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Group Count is " + groupCount);
		return groupCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childrencount = 0;
		// Out-of-range group positions and null inner lists both yield 0 rather than throwing.
		if(MessagesSectionArray != null && MessagesSectionArray.size() > groupPosition)
		{
			ArrayList<NotificationMessage> childrenArray = MessagesSectionArray.get(groupPosition);
			if(childrenArray != null)
			{
				childrencount = childrenArray.size();
			}
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Children Count is " + childrencount);
		return childrencount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		ArrayList<NotificationMessage> object = null;
		if(MessagesSectionArray != null)
		{
			if(MessagesSectionArray.size() > groupPosition)
			{
				object = MessagesSectionArray.get(groupPosition);
			}
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Group Object is " + object);
		return object;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns a count, not a message: the group's size when childPosition is inside it, 0 when
		// it is past the end, and null when the group does not exist. For example, a group of 3
		// gives 3 for childPosition 1 and 0 for childPosition 5.
		Integer object = null;
		if(MessagesSectionArray != null && MessagesSectionArray.size() > groupPosition)
		{
			ArrayList<NotificationMessage> childrenArray = MessagesSectionArray.get(groupPosition);
			if(childrenArray.size() > childPosition)
			{
				object = childrenArray.size();
			}
			else
			{
				object = 0;
			}
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "Group Object is " + object);
		return object;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id, e.g. group 2, child 5 gives 20005; ids stay distinct
		// only while each group has fewer than 10000 children.
		return groupPosition * 10000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions and shift when messages are inserted or removed, and false tells
		// the list not to rely on them across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "---------mList size: " + MessagesSectionArray.get(groupPosition).size());
		GroupHolder gHolder;
		// A recycled row already carries its holder in the tag, so findViewById runs only when a
		// row is first inflated.
		if(convertView == null)
		{
			convertView = LayoutInflater.inflate(R.layout.recorder_group_list_item,null);
			gHolder = new GroupHolder();
			gHolder.DateTextView = (TextView) convertView.findViewById(R.id.recorder_date);
			convertView.setTag(gHolder);
		}
		else
		{
			gHolder = (GroupHolder) convertView.getTag();
		}
		
		if(MessagesSectionArray != null && MessagesSectionArray.size() > groupPosition)
		{
			ArrayList<NotificationMessage> messagesArray = MessagesSectionArray.get(groupPosition);
			// An empty group leaves whatever date text the recycled row showed before.
			if(messagesArray != null && messagesArray.size() > 0)
			{
				String date = messagesArray.get(0).getDate();
				gHolder.DateTextView.setText(date);
			}
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder cHolder;
		if(convertView == null)
		{
			convertView = LayoutInflater.inflate(R.layout.recorder_child_list_item,null);
			cHolder = new ChildHolder();
			cHolder.ContentTextView = (TextView) convertView.findViewById(R.id.recorder_imei);
			cHolder.TimeTextView = (TextView) convertView.findViewById(R.id.recorder_time);
			cHolder.UnreadIconImageView = (ImageView) convertView.findViewById(R.id.record_icon);
			cHolder.PlayingRecordImageView = (ImageView) convertView.findViewById(R.id.record_voice);
			
			convertView.setTag(cHolder);
		}
		else
		{
			cHolder = (ChildHolder) convertView.getTag();
		}
		
		if(MessagesSectionArray != null && MessagesSectionArray.size() > groupPosition)
		{
			ArrayList<NotificationMessage> messagesArray = MessagesSectionArray.get(groupPosition);
			if(messagesArray != null && messagesArray.size() > childPosition)
			{
				NotificationMessage message = messagesArray.get(childPosition);
				if(message != null)
				{
					// Looked up once per bind; with no active user or an unknown sender, the
					// nickname is empty.
					String nickname = getNicknameWithIMEI(message.getImei());
					String contentString = "";
					// Apart from fence messages, each listed type wraps the nickname in fixed
					// literal text; an unlisted type shows an empty line.
					switch (message.getMessageType()) {
					case BEYOND_FENCE:
					{
						// Fence type 0 selects the enter string and 1 the leave string, each
						// formatted with the fence name; other values leave the text empty, and
						// the nickname is not used.
						if(message.getFenceBeyondType() == 0)
						{
							contentString = context.getString(R.string.enter, message.getFenceName()) + "。";
						}
						else if(message.getFenceBeyondType() == 1)
						{
							contentString = context.getString(R.string.leave, message.getFenceName()) + "。";
						}
							
					}
						break;
					case SOS:
					{
						contentString = nickname + " 发出紧急求救信号。";
					}
						break;
					case LOWBATTERY:
					{
						contentString = nickname + " 的手表电量不足。";
					}
						break;
					case BLEDISCONNECT:
					{
						contentString = nickname + " 的随行连接已断开。";
					}
						break;
					case RECORD:
					{
						contentString = "来自 " + nickname + " 的录音。";
					}
						break;
					default:
						break;
					}
					
					cHolder.ContentTextView.setText(contentString);
					cHolder.TimeTextView.setText(message.getTime());
					// Only hasRead equal to 1 hides the unread dot; any other value shows it.
					cHolder.UnreadIconImageView.setVisibility(message.getHasRead() == 1?View.GONE:View.VISIBLE);
					cHolder.PlayingRecordImageView.setVisibility(message.getMessageType() == NotificationMessage.NotificationMessageType.RECORD?View.VISIBLE:View.GONE);
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// With false, child rows are not selectable, so the list delivers no child clicks.
		return false;
	}
	
	/**
	 * Resolves a device id to a buddy nickname and returns an empty string when there is no active
	 * user or no matching buddy.
	 */
	private String getNicknameWithIMEI(String imei)
	{
		String nickname = "";
		QQConnect activedUser = QQConnectList.getInstance().activedUser;
		if(activedUser != null)
		{
			Buddy buddy = activedUser.getBuddyWithID(imei);
			if(buddy != null)
			{
				nickname = buddy.getNickName();
			}
		}
		
		return nickname;
	}
	
	/**
	 * Caches the date view of a group row so that rebinding a recycled row skips the lookup.
	 */
	private class GroupHolder
	{
		TextView DateTextView;
	}
	
	/**
	 * Caches the four child-row views that getChildView fills on every bind.
	 */
	private class ChildHolder
	{
		TextView ContentTextView;
		TextView TimeTextView;
		ImageView UnreadIconImageView;
		ImageView PlayingRecordImageView;
	}
}
