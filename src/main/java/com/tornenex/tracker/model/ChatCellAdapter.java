/*
 * Binds a list of Chat records to chat bubble rows, choosing a receive or send layout by direction
 * and showing text, voice or image content along with sending, receiving and unread markers.
 * getView builds or reuses one cached row per position, attaches the row's click and long-press
 * listeners, then calls RefreshLayout to fill it. Actions that need the rest of the app (delete,
 * copy, resend, download) are not done here; they are posted to the supplied Handler with a
 * CHAT_CELL_HANDLER_TYPE code in what and the list position in obj. Voice playback is shared
 * state: one MediaPlayer plus the chat and icon now playing, which StarPlayVoice sets and
 * StopPlayVoice clears.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.ImagePagerActivity;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.CustomDialog;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 
 * 功能说明: 聊天list适配器 英文： ListAdapter
 */

public class ChatCellAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater mInflater;
	private List<Chat> chatList;// 消息对象数组
	/**
	 * Caches one inflated row per list position; getView reads it instead of the recycled
	 * convertView, so a row keeps the send or receive layout it was inflated with. It is emptied
	 * whenever the list is replaced.
	 */
	private SparseArray<View> viewMap;
	/**
	 * Used to save the read flag when a received voice message is first played.
	 */
	private DataBaseAdapter dataBase;
	/**
	 * One player shared by all rows, so at most one voice message plays at a time; Clear releases
	 * it and sets it to null, after which taps no longer start playback.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();// 初始化播放器

	/**
	 * The voice icon whose animation is running and the chat it belongs to; both are null when
	 * nothing plays, and StopPlayVoice uses them to restore the static icon.
	 */
	private ImageView inPlayingAnimateIv;
	private Chat inPlayingChat;

	/**
	 * Receives every user action that needs work outside the adapter; each message carries the
	 * list position in obj.
	 */
	private Handler handler;

	public ChatCellAdapter(Context context, List<Chat> talklist, DataBaseAdapter dataBase, String userId, Handler handler)
	{
		this.context = context;
		this.chatList = talklist;
		this.mInflater = LayoutInflater.from(context);
		viewMap = new SparseArray<View>();
		this.dataBase = dataBase;
		this.handler = handler;
	}

	public int getCount()
	{
		return chatList.size();
	}

	public Object getItem(int pos)
	{
		return chatList.get(pos);
	}

	public long getItemId(int pos)
	{
		return pos;
	}

	/**
	 * Stops any playing voice first, since the playing icon belongs to a cached row that is about
	 * to be dropped, then empties the row cache so every position is rebuilt from the new list.
	 */
	public void update(List<Chat> chatList)
	{
		StopPlayVoice();
		this.chatList = chatList;
		viewMap.clear();
		notifyDataSetChanged();
	}

	/**
	 * Stops playback, releases the player and drops all cached rows; once the player is null,
	 * StarPlayVoice plays nothing, so voice cannot be played again through this adapter.
	 */
	public void Clear()
	{
		StopPlayVoice();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (viewMap != null) {
			viewMap.clear();
		}
	}

	/**
	 * Looks up each child view once per inflated row, so later refreshes use the held references
	 * instead of searching the view tree.
	 */
	private ViewHolder InitializeViewHolder(View convertView)
	{
		ViewHolder holder = new ViewHolder();
		holder.avatarIv = (CircleImageView) convertView.findViewById(R.id.avatar_iv);
		holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
		holder.tvNickname = (TextView) convertView.findViewById(R.id.nickname_tv);
		holder.rl_talk_content = (RelativeLayout) convertView.findViewById(R.id.rl_talk_content);
		holder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);
		holder.textContentTv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		holder.voiceDurationTv = (TextView) convertView.findViewById(R.id.tv_time);
		holder.voiceContentIv = (ImageView) convertView.findViewById(R.id.iv_voice);
		holder.photoCoverView = convertView.findViewById(R.id.iv_cover);
		holder.photoContentFl = (FrameLayout) convertView.findViewById(R.id.fl_pic);
		holder.photoContentIv = (ImageView) convertView.findViewById(R.id.iv_picture);
		holder.sendingFlagPb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
		holder.sendFailFlagIv = (ImageView) convertView.findViewById(R.id.iv_send_fail);
		holder.unreadFalgIv = (ImageView) convertView.findViewById(R.id.iv_unread);
		holder.sendOfflineFlagIv = (ImageView) convertView.findViewById(R.id.send_offline_iv);
		holder.downloadFlagIv = (ImageView) convertView.findViewById(R.id.download_iv);
		holder.receivingLl = (LinearLayout) convertView.findViewById(R.id.ll_loading);
		holder.receivingFalgIv = (ImageView) convertView.findViewById(R.id.iv_load_icon);
		holder.receivingPersentTv = (TextView) convertView.findViewById(R.id.tv_progress);
		holder.receivingProgressBar = (ProgressBar) convertView.findViewById(R.id.loadP_progressbar);

		return holder;
	}

	/**
	 * Builds the time header text. Both the message date and today are cut to midnight by a
	 * format-and-parse round trip, so the difference counts whole calendar days: same day gives
	 * just the time, e.g. 14:05; one day gives the yesterday string plus time; two to six days
	 * give the weekday name plus time; further gives the full date plus time. The difference is
	 * absolute, so a future date is labelled like one the same distance in the past.
	 */
	private String DecomposeDateToDetailDayInfo(Date date)
	{
		String weekString[] = {
				context.getString(R.string.fence_week_sun_string),
				context.getString(R.string.fence_week_mon_string),
				context.getString(R.string.fence_week_tue_string),
				context.getString(R.string.fence_week_wed_string),
				context.getString(R.string.fence_week_thu_string),
				context.getString(R.string.fence_week_fri_string),
				context.getString(R.string.fence_week_sat_string) };

		String originDayDateString = Utils.sdf_yMd.format(date);
		String originTimeString = Utils.sdf_Hm.format(date);

		String detailInfo;
		Date nowDate = new Date();
		nowDate = Utils.dateFromStringWithFormat(Utils.sdf_yMd.format(nowDate), Utils.sdf_yMd);
		Date originDate = Utils.dateFromStringWithFormat(Utils.sdf_yMd.format(date), Utils.sdf_yMd);

		// Milliseconds divided by 86400 and then by 1000 give days; the int cast truncates any
		// fraction.
		int dayBetween = (int) (Math.abs((originDate.getTime() - nowDate.getTime())) / 86400.00 / 1000);

		switch (dayBetween) {
			case 0:
			{
				detailInfo = "";
				break;
			}
			case 1:
			{
				detailInfo = context.getString(R.string.yesterday_string);
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(originDate);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the Sunday-first
				// order of weekString, hence the minus one.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK);
				if (weekday >= 1 && weekday <= weekString.length) {
					detailInfo = weekString[weekday - 1];
				}
				else {
					detailInfo = originDayDateString;
				}

				break;
			}
			default:
			{
				detailInfo = originDayDateString;

				break;
			}
		}
		// Only the same-day case leaves this empty, so that case ends up with the time alone.
		if (detailInfo != null && detailInfo.length() > 0) {
			detailInfo += (" " + originTimeString);
		}
		else {
			detailInfo = originTimeString;
		}
		return detailInfo;
	}

	/**
	 * Fills a row from the chat at position. Each view is set visible on one branch and gone on
	 * the other, because a cached row is redrawn after data changes and must not keep state from
	 * an earlier draw.
	 */
	private void RefreshLayout(final ViewHolder holder, final int position)
	{
		final Chat chat = (Chat) getItem(position);
		Buddy actBuddy = QQConnectList.getInstance().GetActivedBuddy();

		// A header is shown only when this message is far enough in time from the one before it;
		// see checkTimeShow.
		if (checkTimeShow(position)) {
			holder.tvSendTime.setText(DecomposeDateToDetailDayInfo(chat.localDate));
			holder.tvSendTime.setVisibility(View.VISIBLE);
		}
		else {
			holder.tvSendTime.setVisibility(View.GONE);
		}

		// direction: 1 发送, 2 接收
		if (chat.direction == 2) {
			// A positive role index means the sender is a known role with a built-in avatar;
			// otherwise the active buddy's own picture is used, and nothing is set when there is
			// no active buddy.
			if (chat.roleIndexReceived > 0) {
				holder.avatarIv.setImageResource(BuddyRole.getRole(chat.roleIndexReceived).getRoleAvatarId());
			}
			else {
				if (actBuddy != null) {
					holder.avatarIv.setImageBitmap(actBuddy.getAvatarBitmap());
				}
			}
		}
		else {
			// Sent messages show the avatar of the role recorded on the active buddy.
			if (actBuddy != null) {
				holder.avatarIv.setImageResource(BuddyRole.getRole(actBuddy.roleIndex).getRoleAvatarId());
			}
		}

		// Only received rows get a nickname; role indexes outside 1 to 6 fall back to the active
		// buddy's nickname.
		if (chat.direction == 2) {
			if (chat.roleIndexReceived > 0 && chat.roleIndexReceived <= 6) {
				holder.tvNickname.setText(BuddyRole.getName(chat.roleIndexReceived, context));
			}
			else {
				holder.tvNickname.setText(QQConnectList.getInstance().GetActivedBuddyNickname());
			}
		}

		if (chat.direction == 1) {
			// Group and single chats use different outgoing bubble backgrounds, for both text and
			// voice.
			if (chat.isGroup > 0) {
				holder.textContentTv.setBackgroundResource(R.drawable.chatto_bg_selector);
				holder.voiceContentIv.setBackgroundResource(R.drawable.chatto_bg_selector);
			}
			else {
				holder.textContentTv.setBackgroundResource(R.drawable.chatto_single_bg_selector);
				holder.voiceContentIv.setBackgroundResource(R.drawable.chatto_single_bg_selector);
			}
		}

		// 设置内容前，处理数据刷新显示对象
		// 当文件正在接收时，就设置进度信息
		if (chat.state == 3) {
			// State 3 means the file is still being received, so the progress block is shown.
			holder.receivingLl.setVisibility(View.VISIBLE);
			holder.receivingFalgIv.setVisibility(View.VISIBLE);
			holder.receivingPersentTv.setVisibility(View.VISIBLE);
			holder.receivingProgressBar.setVisibility(View.VISIBLE);

			// Segment counts give the percentage, with a total of zero treated as one to avoid
			// dividing by zero. For example 3 of 8 segments gives 300 / 8 = 37 percent; results
			// outside 0 to 100 are clamped.
			int curSegment = chat.currentSegment;
			int totalSegment = chat.totalSegment == 0 ? 1 : chat.totalSegment;
			int persent = curSegment * 100 / totalSegment;

			if (persent > 100) {
				persent = 100;
			}
			else if (persent < 0) {
				persent = 0;
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "persent = " + persent);
			holder.receivingPersentTv.setText(String.valueOf(persent) + "%");
			holder.receivingProgressBar.setProgress(persent);

			int resId = 0;
			// Type 3 is an image; any other receiving type shows the voice icon.
			if (chat.type == 3)
				resId = R.drawable.get_image_icon;
			else
				resId = R.drawable.get_voice_icon;
			holder.receivingFalgIv.setImageResource(resId);

			// Hands this row's progress bar and percent text to the chat, so later receiving
			// updates can reach the views now on screen.
			chat.RefreshReceivingController(holder.receivingProgressBar, holder.receivingPersentTv);
		}
		else {
			holder.receivingLl.setVisibility(View.GONE);
			holder.receivingFalgIv.setVisibility(View.GONE);
			holder.receivingPersentTv.setVisibility(View.GONE);
			holder.receivingProgressBar.setVisibility(View.GONE);
		}

		// Only a finished image (state 4) shows a picture. The thumbnail file is decoded on every
		// refresh and its pixel size becomes the view size; when it cannot be decoded, the
		// placeholder drawable's intrinsic size is used.
		if (chat.type == 3 && chat.state == 4) {
			holder.photoCoverView.setVisibility(View.VISIBLE);
			holder.photoContentFl.setVisibility(View.VISIBLE);
			holder.photoContentIv.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = holder.photoContentIv.getLayoutParams();
			// Both lookups return the picture view's own params object, so the cover view is given
			// that same object and ends up the same size as the picture.
			ViewGroup.LayoutParams lp2 = holder.photoContentIv.getLayoutParams();
			Bitmap bitmap = BitmapFactory.decodeFile(chat.content.imageNailPath);
			if (bitmap != null) {

				holder.photoContentIv.setImageBitmap(bitmap);
				lp.height = bitmap.getHeight();
				lp.width = bitmap.getWidth();
				lp2.height = bitmap.getHeight();
				lp2.width = bitmap.getWidth();
			}
			else {
				Drawable drawable = context.getResources().getDrawable(R.drawable.get_image);
				holder.photoContentIv.setImageDrawable(drawable);
				lp.height = drawable.getIntrinsicHeight();
				lp.width = drawable.getIntrinsicWidth();
				lp2.height = drawable.getIntrinsicHeight();
				lp2.width = drawable.getIntrinsicWidth();
			}

			holder.photoContentIv.setLayoutParams(lp);
			holder.photoCoverView.setLayoutParams(lp2);
		}
		else {
			holder.photoCoverView.setVisibility(View.GONE);
			holder.photoContentFl.setVisibility(View.GONE);
			holder.photoContentIv.setVisibility(View.GONE);
		}

		// Text, voice and image share the bubble containers; any other type hides them.
		if (chat.type == 1 || chat.type == 2 || chat.type == 3) {
			holder.rl_talk_content.setVisibility(View.VISIBLE);
			holder.ll_content.setVisibility(View.VISIBLE);
		}
		else {
			holder.rl_talk_content.setVisibility(View.GONE);
			holder.ll_content.setVisibility(View.GONE);
		}

		// ===========文字=============================//
		if (chat.type == 1) {
			holder.textContentTv.setVisibility(View.VISIBLE);
			holder.textContentTv.setText(chat.content.text);
		}
		else {
			holder.textContentTv.setVisibility(View.GONE);
		}
		// ===========语音=============================//
		if (chat.type == 2 && chat.state != 3) {
			// A voice bubble stays hidden while its file is still being received; the progress
			// block shows instead.
			holder.voiceDurationTv.setVisibility(View.VISIBLE);
			holder.voiceContentIv.setVisibility(View.VISIBLE);
			// The bubble widens with duration: padding of 20 dp plus 5 dp per second, so a 10
			// second clip gets 70 dp, goes on the left for sent and on the right for received,
			// while the other side keeps 15 dp.
			int length = chat.content.voiceDuration;
			int voice_padd = Utils.dip2px(context, 15f);
			if (chat.direction == 1) {
				holder.voiceContentIv.setPadding(Utils.dip2px(context, 20 + length * 5), 0, voice_padd, 0);
			}
			else if (chat.direction == 2) {
				holder.voiceContentIv.setPadding(voice_padd, 0, Utils.dip2px(context, 20 + length * 5), 0);
			}

			// Minutes are shown with a single quote only when there is at least one, then seconds
			// with a double quote: 75 gives 1'15" and 45 gives 45".
			String strLength = "";
			if ((length / 60) > 0) {
				strLength += (length / 60) + "'";
			}
			strLength += (length % 60) + "\"";
			holder.voiceDurationTv.setText(strLength);
		}
		else {
			holder.voiceDurationTv.setVisibility(View.GONE);
			holder.voiceContentIv.setVisibility(View.GONE);
		}
		// ================其他数据刷新================================= //
		holder.unreadFalgIv.setVisibility(chat.type == 2 && chat.direction == 2 && chat.hasRead == 0
				&& chat.state != 3 ? View.VISIBLE : View.GONE);
		// The unread dot above is only for received voice not yet played and not still receiving.
		// Here state 5 shows the offline mark, state 0 the sending spinner and state 1 the failure
		// mark.
		holder.sendOfflineFlagIv.setVisibility(chat.state == 5 ? View.VISIBLE : View.GONE);
		holder.sendingFlagPb.setVisibility(chat.state == 0 ? View.VISIBLE : View.GONE);
		holder.sendFailFlagIv.setVisibility(chat.state == 1 ? View.VISIBLE : View.GONE);

		// Covers received voice with zero duration and received images, once receiving is over.
		// When a server path exists but the local voice file or thumbnail is absent, the download
		// marker replaces the unread dot and duration so the file can be fetched again.
		if ((chat.type == 2 && chat.content.voiceDuration == 0 || chat.type == 3) && chat.direction == 2
				&& chat.state != 3) {// 下载完成，但是语音文件损坏，或图片文件丢失
			String filePath = null;
			if (chat.type == 2)
				filePath = chat.content.voicePath;
			else if (chat.type == 3)
				filePath = chat.content.imageNailPath;
			File afile = new File(filePath);
			if (chat.servicePath != null && !chat.servicePath.isEmpty() && (afile == null || !afile.exists())) {
				holder.unreadFalgIv.setVisibility(View.GONE);
				holder.voiceDurationTv.setVisibility(View.GONE);
				holder.downloadFlagIv.setVisibility(View.VISIBLE);
			}
			else {
				holder.downloadFlagIv.setVisibility(View.GONE);
			}
		}
		else {
			holder.downloadFlagIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Out-of-range positions are logged and yield null. The convertView passed in is ignored in
	 * favour of the per-position cache, since a recycled row may carry the other direction's
	 * layout. Listeners are attached on every call because each captures this call's position and
	 * chat; RefreshLayout then fills the content.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		if (position < 0 || position >= chatList.size()) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "position = " + position);
			return null;
		}

		final Chat chat = (Chat) getItem(position);

		convertView = viewMap.get(position);

		// 创建view
		ViewHolder holder;
		// A cache miss inflates the receive or send layout with a null parent and stores the
		// holder in the row's tag before caching the row.
		if (convertView == null) {
			// 设置UI
			convertView = mInflater.inflate(chat.direction == 2 ? R.layout.chat_cell_receive
					: R.layout.chat_cell_send, null);
			holder = InitializeViewHolder(convertView);
			convertView.setTag(holder);
			viewMap.put(position, convertView);

		}
		else {

			holder = (ViewHolder) convertView.getTag();
		}

		// 控件事件处理
		final ImageView iview = holder.voiceContentIv;
		final ImageView unreadview = holder.unreadFalgIv;

		holder.voiceContentIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				// Received voice with a server path but no local file is fetched first through a
				// DOWNLOAD_VOICE message. Otherwise tapping plays the file, first marking an
				// unread received clip as read in memory, on screen and in the database.
				if (!chat.content.voicePath.isEmpty() && chat.type == 2) {
					String filePath = chat.content.voicePath;
					File afile = new File(filePath);
					if (chat.direction == 2 && chat.servicePath != null && !chat.servicePath.isEmpty()
							&& (afile == null || !afile.exists())) {
						Message msg = handler.obtainMessage();
						msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DOWNLOAD_VOICE;
						msg.obj = position;
						handler.sendMessage(msg);
					}
					else {
						if (chat.direction == 2 && chat.hasRead == 0) {
							unreadview.setVisibility(View.GONE);
							chat.hasRead = 1;
							dataBase.SetChatUnreadState(QQConnectList.getInstance().activeUserID, chat);
						}
						StarPlayVoice(position, iview);
					}
				}
			}
		});

		// Reads the chat again from the list at click time. An existing original image opens the
		// viewer; a missing one is requested with the same DOWNLOAD_VOICE code used for voice when
		// a server path is known, and a file error toast is shown when it is not.
		holder.photoCoverView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Chat chat = chatList.get(position);

				if (chat != null) {
					File imagePath = new File(chat.content.imagePath);
					if (imagePath != null && imagePath.exists()) {
						ShowImageBrower(position, null);
					}
					else {
						// 未下载原始图片，发送下载请求
						if (chat.servicePath != null && !chat.servicePath.isEmpty()) {
							Message msg = handler.obtainMessage();
							msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DOWNLOAD_VOICE;
							msg.obj = position;
							handler.sendMessage(msg);
						}
						else {
							Toast.makeText(context, R.string.file_error, Toast.LENGTH_SHORT).show();
						}

					}
				}
			}
		});

		// Failed and offline markers both ask the handler to resend, and only for sent messages.
		holder.sendFailFlagIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chatList.get(position).direction == 1) {
					Message msg = handler.obtainMessage();
					msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.RESEND;
					msg.obj = position;
					handler.sendMessage(msg);
				}
			}
		});

		holder.sendOfflineFlagIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (chatList.get(position).direction == 1) {
					Message msg = handler.obtainMessage();
					msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.RESEND;
					msg.obj = position;
					handler.sendMessage(msg);
				}
			}
		});

		// Posts a download request for this position without further checks; RefreshLayout shows
		// this marker only when a file is missing.
		holder.downloadFlagIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Message msg = handler.obtainMessage();
				msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DOWNLOAD_VOICE;
				msg.obj = position;
				handler.sendMessage(msg);
			}
		});

		// 长按弹出复制/删除菜单
		View.OnLongClickListener listenter = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v)
			{
				// Text messages list Copy then Delete, others only Delete, so a chosen index of 0
				// maps to COPY only for text; every other choice maps to DELETE.
				List<Integer> mDilogList = new ArrayList<Integer>();

				if (chat.type == 1) {
					mDilogList.add(R.string.copy);
				}
				mDilogList.add(R.string.delete_string);

				final CustomDialog customDialog = new CustomDialog(context);
				customDialog.setList(mDilogList);
				customDialog.show();
				customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {

					@Override
					public void itemOnClick(int itemPosition)
					{
						Message msg = handler.obtainMessage();
						if (chat.type == 1) {
							if (itemPosition == 0) { // 拷贝
								msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.COPY;
							}
							else { // 删除
								msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DELETE;
							}
						}
						else {
							msg.what = ChatCellAdapter.CHAT_CELL_HANDLER_TYPE.DELETE;
						}
						msg.obj = position;
						handler.sendMessage(msg);
						customDialog.cancel();
					}
				});
				// Returning true consumes the long press, so a normal click does not also
				// fire afterwards.
				return true;
			}
		};
		// One listener serves all three content views, so a long press on any part of the bubble
		// opens the menu.
		holder.textContentTv.setOnLongClickListener(listenter);
		holder.photoCoverView.setOnLongClickListener(listenter);
		holder.voiceContentIv.setOnLongClickListener(listenter);

		// 设置内容，应该放在以上处理好后
		RefreshLayout(holder, position);

		return convertView;
	}

	// 查看原图方法
	private void ShowImageBrower(int position, String[] urls2)
	{
		// Opens the full-size image in ImagePagerActivity as a one-entry array of paths; a missing
		// file shows the file error toast.
		Chat chat = chatList.get(position);

		if (chat != null) {
			String imgurl = chat.content.imagePath;

			File imagePath = new File(imgurl);

			if (imagePath.exists()) {

				Intent intent = new Intent(context, ImagePagerActivity.class);

				String[] imgURL = new String[1];
				imgURL[0] = imgurl;

				intent.putExtra("image_urls", imgURL);
				intent.putExtra("image_index", position);

				context.startActivity(intent);
			}
			else {
				Toast.makeText(context, R.string.file_error, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Minimum gap in seconds between messages before a new time header is shown.
	 */
	private long intervalTime = 120;// 时间间隔（秒）

	/**
	 * The first row always shows its time. Later rows compare localDateInterval with the previous
	 * row, divided by 1000 so it is read as milliseconds: 10:00:00 then 10:01:30 is 90 seconds,
	 * under 120, so no header. A negative gap is also under the limit and hides the header.
	 */
	private boolean checkTimeShow(int pos)
	{
		if (pos > 0) {
			long time1 = chatList.get(pos).localDateInterval;
			long time2 = chatList.get(pos - 1).localDateInterval;
			if ((time1 - time2) / 1000 < intervalTime) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works as a toggle: tapping the clip already playing only stops it, tapping another stops the
	 * current one first. The file is opened and prepared synchronously, then started; on
	 * completion the icon is reset and the stream closed. Any failure, such as a missing file,
	 * shows the file error toast.
	 */
	private void StarPlayVoice(final int position, final ImageView voidAnimateIv)
	{

		if (position < 0 || position >= chatList.size()) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "star play void , but position is invalid value : " + position);
			return;
		}

		Chat chat = chatList.get(position);

		if (chat == null) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "star play void , but chat is null : " + position);
			return;
		}

		if (inPlayingChat != null && inPlayingChat.equals(chat)) {// 如果点击的语音正在播放，则停止播放
			TrackerLog.println(TrackerLog.getFileLineMethod(), "the voice is same...................");
			StopPlayVoice();
			return;
		}
		else {// 不是正在播放，则停止上一个播放
			StopPlayVoice();
		}

		try {
			File file = new File(chat.content.voicePath);

			if (file != null) {
				final FileInputStream fis = new FileInputStream(file);

				if (mMediaPlayer != null) {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(fis.getFD());
					mMediaPlayer.prepare();// 预先加载
					mMediaPlayer.start();// 如果prepare了，那么直接播放
																// 如果没有prepare哪么要用prepareAsync，等事件响应后在播放，这样避免了阻塞
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp)
						{
							TrackerLog.println(TrackerLog.getFileLineMethod(), "voice playing completed...................");
							StopPlayVoice();
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});

					// Direction picks a right or left animation resource, which must be an
					// AnimationDrawable for the cast below.
					if (chat.direction == 1) {
						voidAnimateIv.setImageResource(R.drawable.voice_right_anim);
					}
					else {
						voidAnimateIv.setImageResource(R.drawable.voice_left_anim);
					}

					// Recorded only after playback has started, so a failure above leaves no
					// playing state behind.
					inPlayingChat = chat;
					inPlayingAnimateIv = voidAnimateIv;

					AnimationDrawable anim = (AnimationDrawable) voidAnimateIv.getDrawable();
					anim.start();

				}
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.file_error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Can be called with nothing playing, since each step checks for null. The icon is reset to
	 * the static sent or received image, falling back to the sent image when the chat is unknown,
	 * and both playing fields are cleared.
	 */
	private void StopPlayVoice()
	{
		TrackerLog.println(TrackerLog.getFileLineMethod(), "stop playing voice...................");
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		if (inPlayingAnimateIv != null) {
			AnimationDrawable tempAnim = (AnimationDrawable) inPlayingAnimateIv.getDrawable();
			if (tempAnim != null) {
				tempAnim.stop();
			}
			if (inPlayingChat != null) {
				inPlayingAnimateIv.setImageResource(inPlayingChat.direction == 1 ? R.drawable.right_voice : R.drawable.left_voice);
			}
			else {
				inPlayingAnimateIv.setImageResource(R.drawable.right_voice);
			}
		}
		inPlayingAnimateIv = null;
		inPlayingChat = null;
	}

	/**
	 * Holds one row's child views, stored in the row's tag.
	 */
	static class ViewHolder
	{
		public CircleImageView avatarIv;
		public TextView tvNickname;
		public TextView tvSendTime;
		public TextView textContentTv;
		public TextView voiceDurationTv;
		public ImageView voiceContentIv;
		public ImageView photoContentIv;
		public FrameLayout photoContentFl;
		public View photoCoverView;
		public RelativeLayout rl_talk_content;
		public boolean isComMsg = true;
		public ProgressBar sendingFlagPb;
		public ProgressBar receivingProgressBar;

		public ImageView downloadFlagIv;
		public LinearLayout receivingLl;
		public TextView receivingPersentTv;
		public ImageView receivingFalgIv;
		public ImageView sendOfflineFlagIv;
		public ImageView sendFailFlagIv;
		public ImageView unreadFalgIv;

		public LinearLayout ll_content;
	}

	/**
	 * Codes placed in Message.what for the handler; every message this adapter sends carries the
	 * list position in obj.
	 */
	public static class CHAT_CELL_HANDLER_TYPE
	{
		public final static int DELETE = 1;// 删除item
		public final static int COPY = 2;// 复制item
		public final static int RESEND = 3;// 重新发送item
		public final static int PLAY_VOICE = 4;
		public final static int DOWNLOAD_VOICE = 5;
		public final static int SHOW_ORIGINAL_IMAGE = 6;
	}
}
