/*
 * Edits the active watch's volume and alert settings and saves them through HttpsComposer.
 * onCreate copies the Buddy's values into two seek bars and two radio groups. submitVolume reads
 * them back into fields, shows a progress dialog and sends them along with the Buddy's watch-off
 * value. response closes the dialog and, on a successful reply, writes those same fields into the
 * Buddy. Because the fields hold what was sent, the Buddy changes only with values the server
 * accepted.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch's media and call volume and its call and message alerts (0 ring, 1 vibrate, 2 ring
 * and vibrate: the position of the choice). They go out in one request together with the
 * watch-off setting, which is passed through unchanged.
 */
public class VolumeSettingActivity extends BaseActivity implements View.OnClickListener,
		HttpsComposer.HttpCallback {

	private static final String TAG = "VolumeSettingActivity";
	private Button mBackBtn, mSaveBtn;
	private SeekBar mMediaSb, mCallingSb;
	private RadioGroup mCallAlertRg, mMessageAlertRg;
	/**
	 * A snapshot of the last values sent, which response reads to update the Buddy.
	 */
	private int mMediaVolume, mCallingVolume, mCalter, mMalter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_setting_activity);
		TorneNexApplication.getInstance().addActivity(this);

		mBackBtn = (Button) findViewById(R.id.volume_back);
		mSaveBtn = (Button) findViewById(R.id.volume_save);
		mMediaSb = (SeekBar) findViewById(R.id.volume_media_sb);
		mCallingSb = (SeekBar) findViewById(R.id.volume_calling_sb);
		mCallAlertRg = (RadioGroup) findViewById(R.id.volume_call_alert_rg);
		mMessageAlertRg = (RadioGroup) findViewById(R.id.volume_message_alert_rg);
		mBackBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			mMediaSb.setProgress(buddy.getMediaVolume());
			mCallingSb.setProgress(buddy.getCallingVolume());
			checkAlert(mCallAlertRg, buddy.getCalter());
			checkAlert(mMessageAlertRg, buddy.getMalter());
		}
	}

	@Override
	protected void onDestroy() {
		TorneNexApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private static void checkAlert(RadioGroup group, int alert) {
		// Out-of-range values fall back to the first choice; with three choices, an alert of 5
		// checks index 0.
		int index = alert >= 0 && alert < group.getChildCount() ? alert : 0;
		((RadioButton) group.getChildAt(index)).setChecked(true);
	}

	private static int checkedAlert(RadioGroup group) {
		// Maps the checked id back to the button's position in the group. With nothing checked, no
		// child is found, the index is -1, and 0 is used.
		int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		return index < 0 ? 0 : index;
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mSaveBtn) {
			submitVolume();
		}
	}

	private void submitVolume() {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy == null) {
			// With no active watch, the click does nothing and no dialog opens.
			return;
		}
		// The controls are read into the fields at click time, so later changes to them do not
		// affect what response stores.
		mMediaVolume = mMediaSb.getProgress();
		mCallingVolume = mCallingSb.getProgress();
		mCalter = checkedAlert(mCallAlertRg);
		mMalter = checkedAlert(mMessageAlertRg);
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(R.string.setting_volume), 30, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils pdu) {
						Toast.makeText(pdu.getmCurContext(), R.string.set_volume_timeout, Toast.LENGTH_SHORT).show();
					}
				});
		// The watch-off value is the Buddy's current one, so this screen never changes it.
		HttpsComposer.SetVolumeAndWatchOff(this, this, buddy.getWatchOff(), mMediaVolume, mCallingVolume,
				mCalter, mMalter);
	}

	/** httpsState 1 failure, 2 timeout, 0 a reply whose "spro" is 0 on success. */
	@Override
	public void response(int httpsType, int httpsState, int errorCode, Object object) {
		// Closed for every reply, including reply types this screen does not handle.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		TrackerLog.i(TAG, "httpType=" + httpsType + ",httpsState=" + httpsState + ",errorCode=" + errorCode);
		// Replies to any other request type are ignored once the dialog has closed.
		if (httpsType != 47) {
			return;
		}
		if (httpsState == 1) {
			Toast.makeText(this, R.string.set_volume_fail, Toast.LENGTH_SHORT).show();
		} else if (httpsState == 2) {
			Toast.makeText(this, R.string.set_volume_timeout, Toast.LENGTH_SHORT).show();
		} else if (httpsState == 0 && object instanceof JSONObject) {
			try {
				// When "spro" is 0, the Buddy is updated without a toast. A reply without an
				// integer "spro" only prints the stack trace.
				if (((JSONObject) object).getInt("spro") == 0) {
					Buddy buddy = TorneNexTool.getActiveBuddy();
					if (buddy != null) {
						buddy.setMediaVolume(mMediaVolume);
						buddy.setCallingVolume(mCallingVolume);
						buddy.setCalter(mCalter);
						buddy.setMalter(mMalter);
					}
				} else {
					Toast.makeText(this, R.string.set_volume_fail, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
