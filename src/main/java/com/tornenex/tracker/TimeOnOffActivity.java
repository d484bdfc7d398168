/*
 * Edits the watch's timed power-on/off. The intent's "isOpen" extra says whether the watch has a
 * timing; if it does, the stored Buddy value fills the two pickers. The switch and the save button
 * both go through submitTiming, which records the command in mSentCommand and sends it. On success
 * the handler writes that command to the Buddy and redraws the switch, so mSentCommand must be set
 * before every request. isOpen is the one state that says whether the watch currently has a
 * timing.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendTimingPowerOffAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Locale;

/**
 * Timed power on/off of the watch, sent as "HH:MM HH:MM": the time it powers on, then the time it
 * powers off. "ff:ff ff:ff" turns the timing off.
 */
public class TimeOnOffActivity extends AtttacBaseActivity implements View.OnClickListener {

	/**
	 * This is also what the Buddy stores after a successful turn-off, since mSentCommand is saved
	 * whatever its value.
	 */
	private static final String TIMING_OFF = "ff:ff ff:ff";

	private boolean isOpen = false;
	private Button mBackBtn, mSaveBtn;
	private ImageButton mSwitchIb;
	private LinearLayout mSetLl;
	private TimePicker mOnPicker, mOffPicker;
	private Handler handler;
	/** The timing string of the request under way, kept by the watch once it succeeds. */
	private String mSentCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_on_off_activity);
		TorneNexApplication.addActivity(this);
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		InitHandler();

		mBackBtn = (Button) findViewById(R.id.time_on_off_back);
		mSaveBtn = (Button) findViewById(R.id.time_on_off_save);
		mSwitchIb = (ImageButton) findViewById(R.id.time_on_off_switch);
		mSetLl = (LinearLayout) findViewById(R.id.time_on_off_set_ll);
		mOnPicker = (TimePicker) findViewById(R.id.time_on_picker);
		mOffPicker = (TimePicker) findViewById(R.id.time_off_picker);
		mOnPicker.setIs24HourView(true);
		mOffPicker.setIs24HourView(true);
		mBackBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mSwitchIb.setOnClickListener(this);

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (isOpen && buddy != null) {
			// Read only when the intent says the timing is on; otherwise the pickers keep their
			// default time.
			readTiming(buddy.getTimingPowerOff());
		}
		// The switch state alone decides whether the editor with the pickers is visible.
		setSwitch(isOpen);
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		TorneNexApplication.removeActivity(this);
		super.onDestroy();
	}

	private void InitHandler() {
		// SendTimingPowerOffAynsc answers what 2 on success and what 3 on failure, flag in arg1.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// flag repeats the value passed to submitTiming, so 1 means a turn-off request.
				int flag = msg.arg1;
				switch (msg.what) {
				case 0x2:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					setTimingSuccCallback(flag);
					break;
				case 0x3:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// A message from the request is shown as it is. Without one, the error text
					// depends on which request failed.
					String error = msg.obj != null ? msg.obj.toString()
							: getString(flag == 1 ? R.string.close_timing_poweroff_fail
									: R.string.set_timing_poweroff_fail);
					Toast.makeText(TimeOnOffActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/** Shows a stored "HH:MM HH:MM"; a value of another form leaves the pickers as they are. */
	private void readTiming(String timing) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "timing=" + timing);
		// A null value counts as having no parts. "07:05 22:30" gives two parts, and each goes to
		// setPicker.
		String[] parts = timing == null ? new String[0] : timing.split(" ");
		if (parts.length != 2) {
			return;
		}
		setPicker(mOnPicker, parts[0]);
		setPicker(mOffPicker, parts[1]);
	}

	private void setPicker(TimePicker picker, String time) {
		// "ff:ff" splits into two parts, but parseInt throws, so the error is logged and the
		// picker stays unchanged. The same happens for the off value.
		String[] hourMinute = time.split(":");
		if (hourMinute.length != 2) {
			return;
		}
		try {
			int hour = Integer.parseInt(hourMinute[0]);
			int minute = Integer.parseInt(hourMinute[1]);
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minute);
		} catch (NumberFormatException e) {
			TrackerLog.e(TrackerLog.getFileLineMethod(), "timing value is error: " + time);
		}
	}

	private void setSwitch(boolean on) {
		// The selected state holds the switch position that onClick reads, alongside the image it
		// shows.
		mSwitchIb.setSelected(on);
		mSwitchIb.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
		mSetLl.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private String createCommand() {
		// Zero-pads each field with Locale.US digits; on at 7:05 and off at 22:30 give "07:05
		// 22:30".
		return String.format(Locale.US, "%02d:%02d %02d:%02d", mOnPicker.getCurrentHour(),
				mOnPicker.getCurrentMinute(), mOffPicker.getCurrentHour(), mOffPicker.getCurrentMinute());
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mSwitchIb) {
			// Switching on only opens the editor; switching off sends the "off" value when the
			// watch has a timing.
			if (!mSwitchIb.isSelected()) {
				setSwitch(true);
			} else if (isOpen) {
				submitTiming(TIMING_OFF, 1);
			} else {
				// The editor was opened but nothing was sent, so it just closes without a request.
				setSwitch(false);
			}
		} else if (v == mSaveBtn) {
			// Saving always sends the picker times, whether or not the watch already has a timing.
			submitTiming(createCommand(), 0);
		}
	}

	/** flag 0 sets the timing, 1 turns it off. */
	private void submitTiming(String command, final int flag) {
		// Without an account or an active watch, nothing is sent and mSentCommand keeps its
		// previous value.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		// Stored before sending because the reply carries only the flag, and the success path
		// saves this string.
		mSentCommand = command;
		// The handler closes this dialog on either reply. If no reply comes in time, the listener
		// shows the timeout text that matches the flag.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(flag == 1 ? R.string.closing_timing_poweroff : R.string.setting_timing_poweroff), 60L,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(),
								flag == 1 ? R.string.close_timing_poweroff_timeout
										: R.string.set_timing_poweroff_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		new SendTimingPowerOffAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
				activeBuddy.getIndex(), activeBuddy.getRole(), command, flag, handler, this).start();
	}

	private void setTimingSuccCallback(int flag) {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			buddy.setTimingPowerOff(mSentCommand);
		}
		// A turn-off sets isOpen to false, so the next switch click only opens the editor again; a
		// successful set makes it true.
		isOpen = flag != 1;
		setSwitch(isOpen);
	}
}
