/*
 * Backs a list of Discover entries, each drawn as a cell with title, date, description, an image
 * and either a voice download area or a voice player. getView inflates one view per position and
 * keeps it in viewMap, so rows are reused by position rather than through convertView until Update
 * replaces the list. One MediaPlayer plays one entry's voice at a time. StartPlayVoice records the
 * playing row in inPlayingViewHolder and starts a one-second Timer whose task advances that
 * entry's play count and posts to OpreateInMainThreadHandler, which redraws the row. StopPlayVoice
 * and Clear reset this shared state, and Clear also releases the player.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Discover;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoverCellAdapter extends BaseAdapter {

	private Context context;

	private List<Discover> list;

	/**
	 * Views keyed by list position; each is inflated once and then reused for that same position,
	 * so the map has to be emptied whenever the list changes.
	 */
	private SparseArray<View> viewMap;
	/**
	 * Shared by every row; reset before each new data source and released by Clear.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Set to the row whose download icon was last tapped.
	 */
	private ViewHolder inDownloadingViewHolder;
	/**
	 * The row whose voice is currently playing, or null; the timer task and the handler both read
	 * it to update progress.
	 */
	private ViewHolder inPlayingViewHolder;
	private Timer playingTimer;

	/**
	 * The list is kept by reference; the player and the view cache are created once here.
	 */
	public DiscoverCellAdapter(Context context, List<Discover> list){
		this.context = context;
		this.list = list;
		mediaPlayer = new MediaPlayer();
		viewMap = new SparseArray<View>();
	}

	/**
	 * Clearing viewMap drops views bound to old positions, so the next layout pass inflates fresh
	 * cells for the new list.
	 */
	public void Update(List<Discover> newList){
		list = newList;

		viewMap.clear();
		notifyDataSetChanged();
	}

	/**
	 * Stops playback first so the playing row is reset while the player still exists, then
	 * releases the player and cancels the timer.
	 */
	public void Clear(){
		StopPlayVoice();
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(playingTimer != null){
			playingTimer.cancel();
			playingTimer = null;
		}
	}

	@Override
	public int getCount() {
		return list!=null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position at or past the end instead of throwing.
		if(list != null && list.size() > position)
			return list.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used; the view for this position comes from viewMap, or is inflated
		// and stored there.
		View view = viewMap.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder viewHolder;
		if(view == null){
			view = inflater.inflate(R.layout.discover_cell, null);
			viewHolder = new ViewHolder();
			viewHolder.downloadAreaRl = (RelativeLayout)view.findViewById(R.id.discover_download_area_rl);
			viewHolder.playAreaRl = (RelativeLayout)view.findViewById(R.id.discover_play_area_rl);
			viewHolder.titleTv = (TextView)view.findViewById(R.id.discover_title_tv);
			viewHolder.timeTv = (TextView)view.findViewById(R.id.discover_time_tv);
			viewHolder.descriptionTv = (TextView)view.findViewById(R.id.discover_description_tv);
			viewHolder.voiceDurationTv = (TextView)view.findViewById(R.id.discover_voice_time_tv);
			viewHolder.downloadProgressBar = (ProgressBar)view.findViewById(R.id.discover_download_progressbar);
			viewHolder.playProgressBar = (ProgressBar)view.findViewById(R.id.discover_play_progressbar);
			viewHolder.imageContentView = (ImageView)view.findViewById(R.id.discover_image_iv);
			viewHolder.descriptionMoreBtn = (Button)view.findViewById(R.id.discover_description_more_btn);
			viewHolder.downloadAnimateIv = (ImageView)view.findViewById(R.id.discover_download_indicator_iv);
			viewHolder.downloadIv = (ImageView)view.findViewById(R.id.discover_download_iv);
			viewHolder.playPauseIv = (ImageView)view.findViewById(R.id.discover_play_pause_iv);
			view.setTag(viewHolder);
			viewMap.put(position, view);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Cached views are still rebound to the current entry on every call, since a position may
		// hold new data after notifyDataSetChanged.
		Discover discover = list.get(position);
		viewHolder.discover = discover;
		if(discover != null){
			viewHolder.titleTv.setText(discover.title);
			viewHolder.timeTv.setText(Utils.sdf_yMdHm.format(discover.date));
			viewHolder.descriptionTv.setText(discover.description);

			///////////////////////////////////////////////////////////////////////////////////
			////// voice file present: show player, otherwise show download progress
			/////////////////////////////////////////////////////////////////////////////////
			if(discover.VoiceIsExist()){
				viewHolder.downloadAreaRl.setVisibility(View.GONE);
				viewHolder.playAreaRl.setVisibility(View.VISIBLE);
				// Remaining time as mm:ss, e.g. total 185 and current 60 give 125 seconds, shown
				// as 02:05.
				int restSeconds = discover.totalPlaySeconds - discover.currentPlaySeconds;
				viewHolder.voiceDurationTv.setText(String.format("%02d:%02d", restSeconds /60, restSeconds %60));
				viewHolder.playProgressBar.setMax(discover.totalPlaySeconds);
				viewHolder.playProgressBar.setProgress(discover.currentPlaySeconds);
			}else{
				viewHolder.downloadAreaRl.setVisibility(View.VISIBLE);
				viewHolder.playAreaRl.setVisibility(View.GONE);
				viewHolder.downloadProgressBar.setMax(discover.totalDownloadSize);
				viewHolder.downloadProgressBar.setProgress(discover.currentDownloadSize);
				discover.RefreshVoiceDownloadProgressBar(viewHolder.downloadProgressBar);
			}

			// download indicator：
			if(discover.inDownloadingAudio){
				viewHolder.downloadAnimateIv.setVisibility(View.VISIBLE);
				AnimationDrawable annim = (AnimationDrawable)viewHolder.downloadAnimateIv.getDrawable();
				annim.start();
			}else{
				viewHolder.downloadAnimateIv.setVisibility(View.GONE);
				AnimationDrawable annim = (AnimationDrawable)viewHolder.downloadAnimateIv.getDrawable();
				annim.stop();
			}

			///////////////////////////////////////////////////////////////////////////////////
			////// 刷新图片：
			/////////////////////////////////////////////////////////////////////////////////
			if(discover.ImageIsExist()){
				Bitmap temp = viewHolder.imageContentView.getDrawingCache();
				if(temp!=null){
					temp.recycle();
					System.gc();
				}
				Bitmap bitmap = GetBitmapFromLocalPath(discover.CreateImageLocalPath(), viewHolder.imageContentView.getMeasuredWidth(), Utils.dip2px(context, 300));
				// The image is replaced only when decoding succeeds; otherwise the view keeps what
				// it showed before.
				if(bitmap != null){
					viewHolder.imageContentView.setImageBitmap(bitmap);
				}
			}else{
				discover.RefreshImageContentView(viewHolder.imageContentView);
			}
			
			// Listeners capture this holder and are set again on every bind, so a click acts on
			// the entry bound to the row at that time.
			final ViewHolder finalHolder = viewHolder;
			viewHolder.downloadIv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					inDownloadingViewHolder = finalHolder;
					finalHolder.downloadAnimateIv.setVisibility(View.VISIBLE);
					AnimationDrawable annim = (AnimationDrawable)finalHolder.downloadAnimateIv.getDrawable();
					annim.start();
					finalHolder.discover.DownloadVoice();
				}
			});
			viewHolder.playPauseIv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The icon's selected state is the play/pause toggle: selecting starts this
					// row's voice, deselecting stops whatever is playing.
					v.setSelected(!v.isSelected());
					if(v.isSelected()){
						StartPlayVoice(finalHolder);
					}else{
						StopPlayVoice();
					}
				}
			});
			viewHolder.descriptionMoreBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
		}
		return view;
	}

	/**
	 * Returns null for an empty path or when the file cannot be opened or read; the stream is
	 * closed in finally even if decoding throws.
	 */
	private Bitmap GetBitmapFromLocalPath(String path, int width, int height){
		Bitmap bitmap = null;
		if(!path.isEmpty()){
			try {
				FileInputStream fileInputStream = new FileInputStream(path);
				try {
					bitmap = BitmapFactory.decodeStream(fileInputStream);
				} finally {
					fileInputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private void StartPlayVoice(final ViewHolder vh){
		if(vh == null){
			TrackerLog.e(TrackerLog.getFileLineMethod(), "star play void , but viewHolder is null : ");
			return;
		}

		// Stopping first resets the previously playing row and clears inPlayingViewHolder before
		// this row takes over.
		StopPlayVoice();

		try {
			File file = new File(vh.discover.CreateVoiceLocalPath());
			if(file != null){
				final FileInputStream fis = new FileInputStream(file);
				vh.discover.inPlayingAudio = true;
				inPlayingViewHolder = vh;

				// reset returns the player to its idle state so a new data source can be set after
				// an earlier playback.
				mediaPlayer.reset();

				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
				// On completion the row is reset and the stream opened for the data source is
				// closed; any failure above ends in the file error toast instead.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
					@Override
					public void onCompletion(MediaPlayer mp) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "voice playing completed...................");
						StopPlayVoice();
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						} 
					}
				}); 
				
				// The timer starts after start, so the first tick lands about one second into
				// playback.
				CreatePlayingTimer();
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.file_error, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	public void StopPlayVoice(){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "stop playing voice...................");
		// stop is called only while the player is actually playing.
		if(mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();


		if(inPlayingViewHolder != null){
			inPlayingViewHolder.discover.inPlayingAudio = true;
			// The counter goes back to zero and the label shows the full duration, e.g. 185
			// seconds as 03:05.
			inPlayingViewHolder.discover.currentPlaySeconds = 0;
			inPlayingViewHolder.playPauseIv.setSelected(false);
			
			int m = inPlayingViewHolder.discover.totalPlaySeconds / 60;
			int s = inPlayingViewHolder.discover.totalPlaySeconds % 60;
			inPlayingViewHolder.voiceDurationTv.setText(String.format("%02d:%02d", m, s));
			inPlayingViewHolder.playProgressBar.setProgress(0);
		}
		inPlayingViewHolder = null;
	}


	/**
	 * Bound to the looper of the thread that constructs the adapter, so the timer thread posts
	 * here instead of touching views itself; message 1 redraws the remaining time and progress of
	 * the playing row.
	 */
	Handler OpreateInMainThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(inPlayingViewHolder != null){
					Discover discover = inPlayingViewHolder.discover;
					if(discover != null){
						int restSeconds = discover.totalPlaySeconds - discover.currentPlaySeconds;
						inPlayingViewHolder.voiceDurationTv.setText(String.format("%02d:%02d", restSeconds /60, restSeconds %60));
						inPlayingViewHolder.playProgressBar.setProgress(discover.currentPlaySeconds);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Cancels any earlier timer so only one ticks; the task first runs after 1000 ms and then
	 * every 1000 ms, adding one second to the playing entry and posting message 1.
	 */
	private void CreatePlayingTimer(){
		DeletePlayingTimer();
		playingTimer = new Timer();
		playingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(inPlayingViewHolder != null){
					inPlayingViewHolder.discover.currentPlaySeconds ++;
				}
				Message msg = OpreateInMainThreadHandler.obtainMessage();
				msg.what = 1;
				OpreateInMainThreadHandler.sendMessage(msg);
			}
		}, 1000, 1000);
	}
	
	private void DeletePlayingTimer(){
		if(playingTimer != null){
			playingTimer.cancel();
			playingTimer = null;
		}
	}


	/**
	 * The views of one cell plus the entry it is bound to, stored as the cell view's tag.
	 */
	static class ViewHolder{
		public Discover discover;
		public RelativeLayout playAreaRl;
		public RelativeLayout downloadAreaRl;
		public TextView titleTv;
		public TextView timeTv;
		public TextView descriptionTv;
		public TextView voiceDurationTv;
		public ProgressBar downloadProgressBar;
		public ProgressBar playProgressBar;
		public ImageView imageContentView;
		public Button descriptionMoreBtn;
		public ImageView downloadAnimateIv;
		public ImageView downloadIv;
		public ImageView playPauseIv;
	}


}
