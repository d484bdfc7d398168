/*
 * Runs the camera preview while the surface exists and the screen is resumed, and decodes one
 * preview frame at a time with ZXing's QR reader. The surface callbacks set hasSurface and open
 * the camera; onResume reopens it and onPause closes it, so the camera is held only while the
 * screen is in front. A frame with no watch code asks for the next frame. The first valid code
 * closes the camera and starts the next screen, passing on the IMEI, the password, the watch type
 * and, for a normal watch, the phone number from the intent.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

/**
 * Scans the watch's QR code from the camera preview. The code holds the same text as the binding
 * code the watch shows, read by BindingCodeActivity's rule into the IMEI and the device password.
 * A normal watch (its number already sent the binding message) goes on to RoleSetActivity; a
 * touch-screen watch goes to BuddyPhoneActivity for its number.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener,
		SurfaceHolder.Callback, Camera.PreviewCallback {

	private Button mBackBtn;
	private SurfaceView mPreviewView;
	private Camera mCamera;
	/**
	 * Set by the surface callbacks; onResume opens the camera only when a surface already exists,
	 * because the preview needs a display.
	 */
	private boolean hasSurface = false;
	private final QRCodeReader mReader = new QRCodeReader();
	/**
	 * The last non-watch code that was toasted, so a code held in view is not toasted again on
	 * every frame.
	 */
	private String mLastWrongCode;

	private String device_phone;
	private int watchType;
	private boolean fromLeftMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		TorneNexApplication.getInstance().addActivity(this);
		// These extras are read once here and passed on to whichever screen follows the scan.
		watchType = getIntent().getIntExtra("watchType", Constants.NORMAL_WATCH);
		device_phone = getIntent().getStringExtra("device_phone");
		fromLeftMenu = getIntent().getBooleanExtra("fromLeftMenu", false);

		mBackBtn = (Button) findViewById(R.id.capture_back);
		mBackBtn.setOnClickListener(this);
		mPreviewView = (SurfaceView) findViewById(R.id.capture_preview);
		mPreviewView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera(mPreviewView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		// The camera is released while the screen is paused; onResume or surfaceCreated opens it
		// again.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here; onPause closes it.
		hasSurface = false;
	}

	private void openCamera(SurfaceHolder holder) {
		// Both surfaceCreated and onResume can call this, so a camera that is already open is
		// kept.
		if (mCamera != null) {
			return;
		}
		try {
			// Null when the device has no back camera.
			mCamera = Camera.open();
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				// One frame at a time: the next is asked for only after this one failed to decode.
				mCamera.setOneShotPreviewCallback(this);
				return;
			}
		} catch (Exception e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "camera: " + e);
		}
		// Reached when there is no camera or opening fails; a partly set-up camera is released
		// before the toast.
		closeCamera();
		Toast.makeText(this, R.string.capture_camera_fail, Toast.LENGTH_SHORT).show();
	}

	private void closeCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read for every frame, because the buffer layout depends on it.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decodeFrame(data, size.width, size.height);
		// A watch code ends scanning; no code, or a different code, asks for one more frame.
		if (text != null && handleCode(text)) {
			return;
		}
		// Skipped once the camera has been closed, so no callback is set on a released camera.
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(this);
		}
	}

	/** The text of a QR code in the frame (NV21, the luminance plane first), or null. */
	private String decodeFrame(byte[] data, int width, int height) {
		// NV21 puts width*height luminance bytes first, so a 640x480 frame needs at least 307200
		// bytes; a shorter buffer is refused.
		if (data == null || data.length < width * height) {
			return null;
		}
		// The crop is the whole frame, and the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reset after every attempt, so one frame's state does not carry into
			// the next.
			mReader.reset();
		}
	}

	/** Goes on with a watch code and returns true; any other code is told once and skipped. */
	private boolean handleCode(String text) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "QR code: " + text);
		String[] imeiAndPassword = parseWatchCode(text);
		if (imeiAndPassword == null) {
			if (!text.equals(mLastWrongCode)) {
				mLastWrongCode = text;
				Toast.makeText(this, R.string.capture_wrong_code, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		// Closed before the next screen starts, so no more frames arrive.
		closeCamera();
		Intent intent;
		if (watchType == Constants.TOUCHABLE_WATCH) {
			intent = new Intent(this, BuddyPhoneActivity.class);
			intent.putExtra("numberchange", false);
			intent.putExtra("isFromBindingCode", false);
		} else {
			intent = new Intent(this, RoleSetActivity.class);
			intent.putExtra("device_phone", device_phone);
		}
		intent.putExtra("imei", imeiAndPassword[0]);
		intent.putExtra("password", imeiAndPassword[1]);
		intent.putExtra("watchType", watchType);
		startActivity(intent);
		finish();
		return true;
	}

	/**
	 * The binding code rule of BindingCodeActivity: Base32 (padded with '=' to whole groups of
	 * eight), bytes 0..3 the IMEI digits after its fixed beginning, bytes 4..7 the password as a
	 * little-endian int. Returns {imei, password}, or null when the text is no valid watch code.
	 */
	static String[] parseWatchCode(String text) {
		// The text is trimmed and upper-cased, then padded: a 13-character code becomes 16
		// characters with three '='.
		String bindingCode = Util.StringToUppserCase(text.trim());
		while (bindingCode.length() % 8 != 0) {
			bindingCode = bindingCode + "=";
		}
		byte[] base32Bytes = BindingCodeActivity.base32Decode(bindingCode.getBytes());
		// A failed decode, or fewer than 8 bytes, means the text is not a watch code.
		if (base32Bytes == null || base32Bytes.length < 8) {
			return null;
		}
		byte[] imeiBytes = new byte[4];
		System.arraycopy(base32Bytes, 0, imeiBytes, 0, imeiBytes.length);
		// The first two characters of bytesToIMEI are dropped, and the fixed beginning takes their
		// place.
		String imei = BindingCodeActivity.imeiBegining
				+ BindingCodeActivity.bytesToIMEI(imeiBytes).substring(2);
		byte[] passwordBytes = new byte[4];
		System.arraycopy(base32Bytes, 4, passwordBytes, 0, passwordBytes.length);
		String password = String.valueOf(BindingCodeActivity.bytesToInt(passwordBytes));
		// Both values must pass their format checks, so QR text that happens to decode is still
		// refused.
		if (!Util.isIMEI(imei) || !Util.isValidPassword(password)) {
			return null;
		}
		return new String[] {imei, password};
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			clickBack();
		}
	}

	@Override
	public void onBackPressed() {
		clickBack();
	}

	/**
	 * Back to the step before scanning: the number screen for a normal watch, the watch type
	 * screen for a touch-screen watch (the genius build, which has no type screen, goes back to
	 * the no-watch screen when the account has no watch). Opened from the map it just closes.
	 */
	private void clickBack() {
		if (!fromLeftMenu) {
			if (watchType == Constants.TOUCHABLE_WATCH) {
				if (getPackageName().equals("com.genius.tracker")) {
					QQConnect userConnect = QQConnectList.getInstance().activedUser;
					// If the account already has a watch, the genius build only closes this
					// screen.
					if (null != userConnect && !userConnect.hasValidBuddy()) {
						startActivity(new Intent(this, SycBuddyListActivity.class));
					}
				} else {
					startActivity(new Intent(this, WatchTypeSelectActivity.class));
				}
			} else {
				Intent intent = new Intent(this, BuddyPhoneActivity.class);
				intent.putExtra("numberchange", false);
				intent.putExtra("watchType", watchType);
				startActivity(intent);
			}
		}
		finish();
	}
}
