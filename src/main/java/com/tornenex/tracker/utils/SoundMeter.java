/*
 * Records microphone audio to an AMR narrowband file and reports its level and length. StartRecord
 * builds and starts a MediaRecorder and arms an 18-second timer. The timer, the recorder's own
 * limits (through onInfo) and callers all go through StopRecrod, which after half a second posts
 * message 2 to OpreateInMainThreadHandler, where the recorder is actually stopped and released.
 * Only one recorder exists at a time: mRecorder is non-null from start until that handler releases
 * it.
 */
package com.tornenex.tracker.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SoundMeter implements MediaRecorder.OnInfoListener{
	private MediaRecorder mRecorder = null;
	private MediaRecorderCallBack callBack;
	/**
	 * Weight of the newest reading in getAmplitudeEMA; the previous average keeps the remaining
	 * 0.4.
	 */
	private static final double EMA_FILTER = 0.6;
	private double mEMA = 0.0;
	private String recordFileName = "";
	/**
	 * Start and end dates are set only on a successful start and on the handler's stop, so
	 * GetDuration is 0 until a recording has ended.
	 */
	private Date recordStartDate = null;
	private Date recordEndDate = null;
	public boolean willCancel = false;
	public boolean isGrouop = false;
	/**
	 * In seconds; used both as the recorder's max duration and as the backup timer's delay, so
	 * either may trigger the stop first.
	 */
	public static final int timeout = 18; 
	private Timer recordingTimeoutTimer;

	public void SetCallBack(MediaRecorderCallBack callback)
	{
		callBack = callback;
	}

	public void StartRecord(String fileName,Context mContext) 
	{
		willCancel = false;
		// A call while recording is ignored; mRecorder returns to null only in the handler's stop
		// case.
		if (mRecorder == null)
		{
			recordStartDate = null;
			recordEndDate = null;
			recordFileName = fileName;
			String filepath = FileUtils.GetAmrAudioPath(mContext, fileName);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "record file path : " + filepath);
			// Without a path no recorder is created and no callback fires.
			if(filepath != null)
			{
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setAudioSamplingRate(8000);
				mRecorder.setAudioEncodingBitRate(7950);
				mRecorder.setOutputFile(filepath);
				// 设置所有 MediaRecorder 需要得到通知的事件监听器

				mRecorder.setOnInfoListener(this);
				//设置录制最大时长
				mRecorder.setMaxDuration(1000 * timeout);
				//录制的音频文件不能大于指定的字节数, 达到指定字节数录音会自动停止, 单位为字节
				mRecorder.setMaxFileSize(1024 * 19 + 527);
				// The limits set above are 1000 * 18 = 18000 ms and 1024 * 19 + 527 = 19983 bytes;
				// reaching either is reported through onInfo.
				try {

					mRecorder.prepare();
					mRecorder.start();
					// The EMA is reset so the new recording's level does not blend with the
					// previous one.
					recordStartDate = new Date();
					mEMA = 0.0;
					
					CreateRecordingTimeoutTimer();
					if (callBack != null) {					
						callBack.MediaRecordStart();
					}
				}
				catch (IllegalStateException e) {

					TrackerLog.println(TrackerLog.getFileLineMethod(), e.getMessage());

				} catch (IOException e) {

					TrackerLog.println(TrackerLog.getFileLineMethod(), e.getMessage());

				}
			}


		}
	}

	

	/**
	 * Does not stop at once: a separate Timer waits 500 ms, then sends message 2 so the stop runs
	 * on the handler's thread. A second call is harmless because its message finds mRecorder null.
	 */
	public void StopRecrod()
	{

		new Timer().schedule(new TimerTask() {

			 @Override
			  public void run()
			  {  
			  	TrackerLog.println(TrackerLog.getFileLineMethod(), "Stop recording");
				Message msg = OpreateInMainThreadHandler.obtainMessage();
				msg.what = 2;//录音停止
				OpreateInMainThreadHandler.sendMessage(msg);
			  }  
			}, 500);		

	}
	/**
	 * Resumes a paused recording; despite its name it never creates or starts a recorder.
	 */
	public void start() {
		// MediaRecorder can pause and resume from API 24 on; below that both do nothing.
		if (mRecorder != null && Build.VERSION.SDK_INT >= 24) {
			mRecorder.resume();
		}
	}

	public void pause() {
		if (mRecorder != null && Build.VERSION.SDK_INT >= 24) {
			mRecorder.pause();
		}
	}
	
	
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this SoundMeter. Message 1 is the timeout and only routes through StopRecrod, adding the 500
	 * ms delay; message 2 performs the stop.
	 */
	Handler OpreateInMainThreadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 1:
					RecordingTimeoutTimer();
				break;
				case 2:
					if (mRecorder != null)
					{
					
						// Cancelling the timeout first keeps it from sending a second stop after a
						// caller-driven one.
						DeleteRecordingTimeoutTimer();
						recordEndDate = new Date();
						mRecorder.setOnErrorListener(null);  
				        mRecorder.setPreviewDisplay(null);
						try
						{
							// stop() throws when no valid audio was captured, for example right
							// after start; ignoring it lets release still run.
							mRecorder.stop();
						}
						catch (Exception e) {
						}
						mRecorder.release();
						// Clearing the field lets StartRecord build a new recorder and makes
						// getAmplitude return 0.
						mRecorder = null;
						if (callBack != null) 
						{

							callBack.MediaRecordEnd();
							
						}
						
					}
				break;
				default:
				break;
			}


			super.handleMessage(msg);
		}

	};
	
	private void CreateRecordingTimeoutTimer()
	{
		//n秒后停止录音并通知处理
		DeleteRecordingTimeoutTimer();
		recordingTimeoutTimer = new Timer();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "recording timeout start:" + timeout);
		recordingTimeoutTimer.schedule(new TimerTask() {

			@Override
			public void run()
			{  
				TrackerLog.println(TrackerLog.getFileLineMethod(), "recording timeout");
				Message msg = OpreateInMainThreadHandler.obtainMessage();
				msg.what = 1;
				OpreateInMainThreadHandler.sendMessage(msg);
			}  
		}, 1000 * timeout);		
	}
	private void DeleteRecordingTimeoutTimer()
	{
		if (recordingTimeoutTimer != null)
		{
			recordingTimeoutTimer.cancel();
			recordingTimeoutTimer = null;
		}
	}
	private void RecordingTimeoutTimer()
	{
		StopRecrod();
	}
	

	

	public void deleteRecordFile(Context mContext) {
		String filepath = FileUtils.GetAmrAudioPath(mContext, recordFileName);
		if(filepath != null)
		{
			File recordFile = new File(filepath);
			if(recordFile.exists())
			{
				recordFile.delete();
			}
		}
	}

	/**
	 * Whole seconds, truncated: 5900 ms gives 5; a negative difference is clamped to 0.
	 */
	public int GetDuration() {

		int result = 0;
		if(recordEndDate != null && recordStartDate != null)
		{
			result = (int) ((recordEndDate.getTime() - recordStartDate.getTime())/1000);
			result = result < 0 ? 0 : result;
		}
		return result;
	}

	public String GetFileName() {

		return recordFileName;
	}

	/**
	 * getMaxAmplitude gives the peak since its previous call, 0 to 32767, so results run from 0 to
	 * about 32.77.
	 */
	public double getAmplitude() {

		if (mRecorder != null)
			return (mRecorder.getMaxAmplitude() / 1000.0);
		else
			return 0;

	}

	/**
	 * Example: starting from 0, two readings of 10 give 0.6 * 10 = 6, then 6 + 0.4 * 6 = 8.4.
	 */
	public double getAmplitudeEMA() {

		double amp = getAmplitude();
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}

	public interface MediaRecorderCallBack
	{
		void MediaRecordStart();
		void MediaRecordEnd();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
		{
			StopRecrod();
		}
		
	}
}
