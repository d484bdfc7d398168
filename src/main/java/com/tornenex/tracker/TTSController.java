/*
 * Speech output for navigation. A process-wide singleton receives instruction texts from AMapNavi
 * and queues them on a TextToSpeech engine. Three conditions must hold at once: init has created
 * the engine, onInit has reported success, and startSpeaking has set the flag. Otherwise each text
 * is dropped, not kept for later. Only onGetNavigationText has any effect.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.tornenex.tracker.utils.TrackerLog;

/**
 * Speaks the navigation instructions. It is set as the AMapNavi listener and reads out each text
 * that onGetNavigationText brings, through the system TextToSpeech, once startSpeaking has been
 * called; stopSpeaking silences it again.
 */
public class TTSController implements AMapNaviListener, TextToSpeech.OnInitListener {

	private static TTSController ttsManager;

	/**
	 * Kept as the application context, so the singleton does not hold on to an activity.
	 */
	private final Context mContext;
	private TextToSpeech mTextToSpeech;
	private boolean isReady = false;
	private boolean isSpeaking = false;
	private int utteranceCount = 0;

	private TTSController(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so two callers cannot create two controllers. The context from the first call
	 * is the one kept.
	 */
	public static synchronized TTSController getInstance(Context context) {
		if (ttsManager == null) {
			ttsManager = new TTSController(context);
		}
		return ttsManager;
	}

	/** Starts the speech engine once; later calls keep the engine already started. */
	public void init() {
		if (mTextToSpeech == null) {
			mTextToSpeech = new TextToSpeech(mContext, this);
		}
	}

	@Override
	public void onInit(int status) {
		// The engine calls this once after init. Until then isReady stays false and speak drops
		// every text.
		isReady = status == TextToSpeech.SUCCESS;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "TextToSpeech ready=" + isReady);
	}

	public void startSpeaking() {
		isSpeaking = true;
	}

	public void stopSpeaking() {
		isSpeaking = false;
		if (mTextToSpeech != null) {
			// stop discards queued utterances as well as the one playing, so a later startSpeaking
			// begins with an empty queue.
			mTextToSpeech.stop();
		}
	}

	private void speak(String text) {
		if (!isSpeaking || !isReady || text == null || text.length() == 0) {
			return;
		}
		// QUEUE_ADD plays texts in arrival order without cutting off the current one. Each text
		// gets a fresh id, such as "navi0", then "navi1".
		mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "navi" + (utteranceCount++));
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "navigation text: " + text);
		speak(text);
	}

	/**
	 * The remaining navigation events need no speech and are left empty.
	 */
	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onArrivedWayPoint(int wayPointIndex) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
	}
}
