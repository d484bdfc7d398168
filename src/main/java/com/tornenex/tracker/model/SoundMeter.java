/*
 * Records microphone audio to an AMR-NB file and reports a smoothed input level while recording.
 * StartRecord builds and starts a MediaRecorder and arms an 18-second timeout. The timeout, the
 * recorder's own duration and size limits, and callers all end a recording through stopRecrod.
 * stopRecrod waits 500 ms and then sends message 2 to the handler, which stops and releases the
 * recorder on the handler's thread. A null mRecorder means idle, and the callback hears a start
 * and an end around each recording.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.tornenex.tracker.utils.FileUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SoundMeter implements MediaRecorder.OnInfoListener{
	public interface MediaRecorderCallBack {
		public void MediaRecordStart();

		public void MediaRecordEnd();
	}

	private Timer recordingTimeoutTimer;
	/**
	 * Seconds; times 1000 gives the same 18000 ms as the recorder's own max duration.
	 */
	public final static int timeout = 18;
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	/**
	 * Weight of the newest sample in the moving average; older history keeps 0.4.
	 */
	private static final double EMA_FILTER = 0.6;
	private String recordFileName = "";
	private Date recordStartDate = null;
	private Date recordEndDate = null;
	public boolean willCancel = false;
	public boolean isGroup = false;

	private MediaRecorderCallBack callBack = null;

	public SoundMeter(MediaRecorderCallBack callback) {
		callBack = callback;
	}

	@SuppressWarnings("deprecation")
	public void StartRecord(String fileName, Context mContext) {
		willCancel = false;
		// A call made while a recorder exists only clears willCancel, so overlapping starts are
		// ignored.
		if (mRecorder == null) {
			recordStartDate = null;
			recordEndDate = null;
			recordFileName = fileName;

			String path = FileUtils.GetAmrAudioPath(mContext, fileName);
			TrackerLog.println(TrackerLog.getFileLineMethod(), "record file path : "
					+ path);
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder requires the output format before the encoder and all setters before
			// prepare, then prepare before start.
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setAudioSamplingRate(8000);
			mRecorder.setAudioEncodingBitRate(7950);
			mRecorder.setOutputFile(path);
			mRecorder.setOnInfoListener(this);
			// Reaching either 18000 ms or 19983 bytes triggers onInfo.
			mRecorder.setMaxDuration(18000);
			mRecorder.setMaxFileSize(19983);
			try {
				mRecorder.prepare();
				mRecorder.start();
				// Set only after start succeeds, so a failed start leaves both dates null and
				// GetDuration returns 0.
				recordStartDate = new Date();
				mEMA = 0.0;
				createRecordingTimeoutTimer();

				if (callBack != null) {
					callBack.MediaRecordStart();
				}
			} catch (IllegalStateException e) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						e.getMessage());
				// Sends MediaRecordEnd even though MediaRecordStart never fired, so the caller
				// still sees an end.
				releaseFailedRecorder();
			} catch (IOException e) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						e.getMessage());
				releaseFailedRecorder();
			}
		}
	}
	
	private void releaseFailedRecorder() {
		deleteRecordingTimeoutTimer();
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (callBack != null) {
			callBack.MediaRecordEnd();
		}
	}

	// Stops the recorder on the main thread after a short delay
	public void stopRecrod() {
		Timer recordingStopTimer = new Timer();
		recordingStopTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TrackerLog.println(TrackerLog.getFileLineMethod(), "Stop recording");
				Message msg = OpreateInMainThreadHandler.obtainMessage();
				msg.what = 2;
				OpreateInMainThreadHandler.sendMessage(msg);
			}
		}, 500);
	}

	private void createRecordingTimeoutTimer() {
		// Cancelling first keeps at most one pending timeout.
		deleteRecordingTimeoutTimer();
		recordingTimeoutTimer = new Timer();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "recording timeout start:" + timeout);
        recordingTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	TrackerLog.println(TrackerLog.getFileLineMethod(), "recording timeout");
            	Message msg = OpreateInMainThreadHandler.obtainMessage();
            	// Message 1 makes the handler call stopRecrod, adding 500 ms, so the stop lands at
            	// about 18.5 s.
            	msg.what = 1;
            	OpreateInMainThreadHandler.sendMessage(msg);
            }
        }, timeout * 1000);
	}
	
	private void deleteRecordingTimeoutTimer() {
        if (null != recordingTimeoutTimer) {
            recordingTimeoutTimer.cancel();
            recordingTimeoutTimer.purge();
            recordingTimeoutTimer = null;
        }
    }
	
    public void deleteRecordFile(Context mContext){
    	File file = new File(FileUtils.GetAmrAudioPath(mContext,recordFileName));
		if(file.exists()){
			file.delete();
		}
    }
    
	public int GetDuration(){
		int r=0;
		if(recordEndDate != null&&recordStartDate != null){
			// Whole seconds, truncated: 2.9 s gives 2. A negative result from a changed clock is
			// clamped to 0.
			r = (int) ((recordEndDate.getTime()-recordStartDate.getTime())/1000);
			if(r<0)
			r = 0;
		}
		return r;
	}

	public String getFileName(){
		return recordFileName;
	}
	
	public double getAmplitude() {
		if (mRecorder != null)
			return (mRecorder.getMaxAmplitude() / 1000.0);
		else
			return 0;

	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Starting from 0 with a steady amp of 10, this gives 6.0, then 8.4, then 9.36.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
	
	Handler OpreateInMainThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case(1):
				stopRecrod();
				break;
			case (2):
				// The timeout and onInfo can both schedule a stop, so the later message finds
				// mRecorder null and does nothing.
				if (mRecorder != null) {
					deleteRecordingTimeoutTimer();
					recordEndDate = new Date();
					mRecorder.setOnErrorListener(null);
					mRecorder.setPreviewDisplay(null);
					try {
						mRecorder.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					mRecorder.release();
					mRecorder = null;
					if (callBack != null)
						callBack.MediaRecordEnd();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
				what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ) {
			stopRecrod();
        }
	}
	

}
