/*
 * Edits the watch's single alarm. onCreate shows the stored alarm when the intent says one is on.
 * The switch and Save buttons build a "WW HH:MM" string from the picker and day views and hand it
 * to SendAlarmAynsc. The handler's success message saves that string on the active buddy and
 * updates the switch. mSentCommand carries the string from the submit to that reply, so one
 * request at a time is expected.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendAlarmAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.Locale;

/**
 * The watch's alarm clock. The alarm is sent as "WW HH:MM": WW the two-digit hex mask of the
 * weekdays it rings on (bit 0 Sunday to bit 6 Saturday, as for the class time), then the time.
 * A mask of "00" is an alarm that is off, which is how it is deleted.
 */
public class AlarmActivity extends AtttacBaseActivity implements View.OnClickListener {

	/**
	 * True while the watch is known to have an alarm on; it starts from the isOpen extra and
	 * changes only after a successful request.
	 */
	private boolean isOpen = false;
	private Button mBackBtn, mSaveBtn;
	private ImageButton mSwitchIb;
	private LinearLayout mSetLl;
	private TimePicker mTimePicker;
	private TextView[] weekTextViews;
	private Handler handler;
	/** The alarm string of the request under way, kept by the watch once it succeeds. */
	private String mSentCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_activity);
		TorneNexApplication.addActivity(this);
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		InitHandler();

		mBackBtn = (Button) findViewById(R.id.alarm_back);
		mSaveBtn = (Button) findViewById(R.id.alarm_save);
		mSwitchIb = (ImageButton) findViewById(R.id.alarm_switch);
		mSetLl = (LinearLayout) findViewById(R.id.alarm_set_ll);
		mTimePicker = (TimePicker) findViewById(R.id.alarm_time_picker);
		mTimePicker.setIs24HourView(true);
		weekTextViews = new TextView[] {
				(TextView) findViewById(R.id.alarm_sun),
				(TextView) findViewById(R.id.alarm_mon),
				(TextView) findViewById(R.id.alarm_tue),
				(TextView) findViewById(R.id.alarm_wed),
				(TextView) findViewById(R.id.alarm_thu),
				(TextView) findViewById(R.id.alarm_fri),
				(TextView) findViewById(R.id.alarm_sat) };
		// Every day is chosen until a stored alarm says otherwise.
		for (int i = 0; i < weekTextViews.length; i++) {
			weekTextViews[i].setSelected(true);
			weekTextViews[i].setOnClickListener(this);
		}
		mBackBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mSwitchIb.setOnClickListener(this);

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (isOpen && buddy != null) {
			// The stored value is read only when the switch starts on; otherwise the picker keeps
			// its current time and every day stays chosen.
			readAlarm(buddy.getAlarmTime());
		}
		setSwitch(isOpen);
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Replies still queued are dropped, so the handler does not touch the views of a
			// destroyed screen.
			handler.removeCallbacksAndMessages(null);
		}
		TorneNexApplication.removeActivity(this);
		super.onDestroy();
	}

	private void InitHandler() {
		// SendAlarmAynsc answers what 2 on success and what 3 on failure, with its flag in arg1.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				int flag = msg.arg1;
				switch (msg.what) {
				case 2:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// flag is the one given to submitAlarm, passed back unchanged in arg1.
					setAlarmSuccCallback(flag);
					break;
				case 3:
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					// An error text from the request is shown as it is; without one, flag picks
					// the set or the delete message.
					String error = msg.obj != null ? msg.obj.toString()
							: getString(flag == 0 ? R.string.set_alarm_fail : R.string.delete_alarm_fail);
					Toast.makeText(AlarmActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/** Shows a stored "WW HH:MM" alarm; a value of another form leaves the defaults. */
	private void readAlarm(String alarmTime) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "alarmTime=" + alarmTime);
		// A null value gives no parts, and a value without exactly one space gives no time, so
		// both return before parsing; "7f 07:30" splits into "7f" and then "07", "30".
		String[] parts = alarmTime == null ? new String[0] : alarmTime.split(" ");
		String[] hourMinute = parts.length == 2 ? parts[1].split(":") : new String[0];
		if (hourMinute.length != 2) {
			return;
		}
		try {
			// The mask is read as hex: "7f" is 127, every day; "3e" is 62, bits 1 to 5, Monday to
			// Friday.
			int week = Integer.parseInt(parts[0], 16);
			mTimePicker.setCurrentHour(Integer.parseInt(hourMinute[0]));
			mTimePicker.setCurrentMinute(Integer.parseInt(hourMinute[1]));
			for (int i = 0; i < weekTextViews.length; i++) {
				weekTextViews[i].setSelected(((1 << i) & week) != 0);
			}
		} catch (NumberFormatException e) {
			// Fields set before the failing parse keep their new values; for example, a bad minute
			// leaves the hour already changed.
			TrackerLog.e(TrackerLog.getFileLineMethod(), "Alarm clock value is error");
		}
	}

	private void setSwitch(boolean on) {
		mSwitchIb.setSelected(on);
		mSwitchIb.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
		// The day and time editor is visible only while the switch is on.
		mSetLl.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private String createCommand(int week) {
		// Mask 62 at 7:05 gives "3e 07:05"; mask 0 gives "00 07:05", the off value.
		return String.format(Locale.US, "%02x %02d:%02d", week, mTimePicker.getCurrentHour(),
				mTimePicker.getCurrentMinute());
	}

	private int selectedWeek() {
		int week = 0;
		for (int i = 0; i < weekTextViews.length; i++) {
			// Bit i is set for day view i, so Sunday and Saturday alone give 1 + 64 = 65.
			week |= weekTextViews[i].isSelected() ? (1 << i) : 0;
		}
		return week;
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		} else if (v == mSwitchIb) {
			// Switching on only opens the editor; switching off deletes an alarm the watch has.
			if (!mSwitchIb.isSelected()) {
				setSwitch(true);
			} else if (isOpen) {
				// The delete keeps the picker's time with mask 0; the switch stays on until the
				// success reply turns it off.
				submitAlarm(createCommand(0), 1);
			} else {
				// The watch has no alarm, so closing the editor needs no request.
				setSwitch(false);
			}
		} else if (v == mSaveBtn) {
			// Save always sends at least one day, because the day toggles keep one chosen.
			submitAlarm(createCommand(selectedWeek()), 0);
		} else {
			for (int i = 0; i < weekTextViews.length; i++) {
				if (v == weekTextViews[i]) {
					// The last chosen day cannot be taken away.
					weekTextViews[i].setSelected(!weekTextViews[i].isSelected());
					if (selectedWeek() == 0) {
						weekTextViews[i].setSelected(true);
					}
				}
			}
		}
	}

	/** flag 0 sets the alarm, 1 deletes it. */
	private void submitAlarm(String command, final int flag) {
		// Without an active account or watch, nothing is sent and no dialog is shown.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		// Stored before sending, so the success reply saves exactly the string that was sent.
		mSentCommand = command;
		// The dialog waits up to 60L, then shows the set or delete timeout toast chosen by flag; a
		// handler reply dismisses it earlier.
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string),
				getString(flag == 1 ? R.string.deleting_alarm : R.string.setting_alarm), 60L,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast.makeText(dialog.getmCurContext(),
								flag == 1 ? R.string.delete_alarm_timeout : R.string.set_alarm_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		new SendAlarmAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
				activeBuddy.getIndex(), activeBuddy.getRole(), command, flag, handler, this).start();
	}

	private void setAlarmSuccCallback(int flag) {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			// After a delete this saves the "00 HH:MM" off value, so the stored alarm also reads
			// as off.
			buddy.setAlarmTime(mSentCommand);
		}
		// Only a successful set leaves the switch on; a successful delete turns it off.
		isOpen = flag == 0;
		setSwitch(isOpen);
	}
}
