/*
 * Lets the user view and edit a weekly class-disable schedule for the active buddy: a set of
 * weekdays plus a morning and an afternoon time range, each picked on its own range bar. onCreate
 * builds the views, then getClassDisable parses the buddy's stored schedule string into weekday
 * selections and thumb positions. Each edit to a weekday or a thumb rebuilds the command string
 * with createCommand, and Save is shown only when that string differs from the stored one. Saving,
 * or confirming the switch-off, sends a command through SendClassDisableAynsc with the activity's
 * Handler. Message 2 then applies the result to the buddy and the views, and message 3 shows a
 * failure toast. The literal "00 00:00-00:00 12:00-12:00" stands for a cleared schedule everywhere
 * it is written or compared.
 */
package com.tornenex.tracker;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendClassDisableAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;
import com.tornenex.tracker.view.rangebar.RangeBar;

public class ShangKeActivity extends AtttacBaseActivity implements
		View.OnClickListener, RangeBar.OnRangeBarChangeListener {
	/**
	 * Time labels loaded from resources. A range bar thumb index is an index into these arrays, so
	 * the arrays and the bars must stay the same length apart from the bar's extra tick.
	 */
	private String mornTimesArray[];
	private String noonTimesArray[];
	/**
	 * Comes from the "isOpen" intent extra. It sets the switch's starting state and also gates the
	 * weekday mask built in sumbitClassDisableSetting.
	 */
	private boolean isOpen = false;
	private TextView tv_week_time, tv_morning_time, tv_afternoon_time;
	private RangeBar rangeBar1, rangeBar2;
	private TextView tv_morning, tv_afternoon, tv_hide, tv_morn_start,
			tv_morn_end, tv_noon_start, tv_noon_end;
	/**
	 * Ordered Sunday through Saturday, so that position i matches bit i of the weekday mask used
	 * in createCommand and getClassDisable.
	 */
	private TextView[] weekTextViews;
	private LinearLayout ll_gray_bg, ll_set_time;
	private TextView tv_save;
	private ImageButton btn_back, ib_switch;
	private RelativeLayout rl_cover;
	private LinearLayout ll_result;
	private LinearLayout ll_set_container;
	private TextView tv_none_setting;

	/**
	 * Receives the outcome of SendClassDisableAynsc. Case 2 is success and case 3 is failure, and
	 * arg1 carries the same flag that was passed to sumbitClassDisableSetting.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shang_ke_activity);
		TorneNexApplication.addActivity(ShangKeActivity.this);
		// Must be read before ib_switch.setSelected below, because getClassDisable later branches
		// on the switch state.
		isOpen = getIntent().getBooleanExtra("isOpen", false);
		// Created before any click can start a submission, so the handler is never null when it is
		// passed to SendClassDisableAynsc.
		InitHandler();
		mornTimesArray = getResources().getStringArray(R.array.morn_time_array);
		noonTimesArray = getResources().getStringArray(R.array.noon_time_array);
		tv_week_time = (TextView) findViewById(R.id.submit_week_time);
		tv_morning_time = (TextView) findViewById(R.id.submit_morning_time);
		tv_afternoon_time = (TextView) findViewById(R.id.submit_afternoon_time);
		rangeBar1 = (RangeBar) findViewById(R.id.rangebar1_morning);
		rangeBar2 = (RangeBar) findViewById(R.id.rangebar2_afernoon);
		tv_morning = (TextView) findViewById(R.id.tv_morning);
		tv_afternoon = (TextView) findViewById(R.id.tv_afternoon);
		tv_hide = (TextView) findViewById(R.id.tv_hide);
		tv_morn_start = (TextView) findViewById(R.id.tv_morn_start);
		tv_morn_end = (TextView) findViewById(R.id.tv_morn_end);
		tv_noon_start = (TextView) findViewById(R.id.tv_noon_start);
		tv_noon_end = (TextView) findViewById(R.id.tv_noon_end);
		tv_save = (TextView) findViewById(R.id.function_tv_save);
		tv_none_setting = (TextView) findViewById(R.id.none_setting_tv);
		weekTextViews = new TextView[] {
				(TextView) findViewById(R.id.tv_sun),
				(TextView) findViewById(R.id.tv_mon),
				(TextView) findViewById(R.id.tv_tue),
				(TextView) findViewById(R.id.tv_wed),
				(TextView) findViewById(R.id.tv_thu),
				(TextView) findViewById(R.id.tv_fri),
				(TextView) findViewById(R.id.tv_sat) };
		// Every weekday starts selected, so before a stored schedule is loaded createCommand
		// reports all seven bits (mask 7f).
		for (int i = 0; i < weekTextViews.length; i++) {
			weekTextViews[i].setSelected(true);
			weekTextViews[i].setOnClickListener(this);
		}
		ll_gray_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		ll_result = (LinearLayout) findViewById(R.id.ll_result);
		ll_set_container = (LinearLayout) findViewById(R.id.ll_set_container);
		rl_cover = (RelativeLayout) findViewById(R.id.rl_cover);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		ib_switch = (ImageButton) findViewById(R.id.ib_switch);
		ib_switch.setSelected(isOpen);
		tv_morn_start.setText(mornTimesArray[0]);
		tv_morn_end.setText(mornTimesArray[mornTimesArray.length - 1]);
		tv_noon_start.setText(noonTimesArray[0]);
		tv_noon_end.setText(noonTimesArray[noonTimesArray.length - 1]);
		tv_morning.setText(mornTimesArray[0] + "-"
				+ mornTimesArray[mornTimesArray.length - 1]);
		tv_afternoon.setText(noonTimesArray[0] + "-"
				+ noonTimesArray[noonTimesArray.length - 1]);

		// One more tick than there are labels. onIndexChangeListener clamps any index past the
		// end: with 6 labels there are 7 ticks, and index 6 maps back to label 5.
		rangeBar1.setTickCount(mornTimesArray.length + 1);
		rangeBar2.setTickCount(noonTimesArray.length + 1);
		rangeBar1.setDrawLine(false);
		rangeBar2.setDrawLine(false);
		rangeBar1.setMconnectingLineColor(Color.rgb(0, 203, 199));
		rangeBar2.setMconnectingLineColor(Color.rgb(0, 203, 199));
		rangeBar1.setThumbImageNormal(R.drawable.seekbar_circle);
		rangeBar1.setThumbImagePressed(R.drawable.seekbar_circle);
		rangeBar2.setThumbImageNormal(R.drawable.seekbar_circle);
		rangeBar2.setThumbImagePressed(R.drawable.seekbar_circle);
		tv_morning.setOnClickListener(this);
		tv_afternoon.setOnClickListener(this);
		ll_gray_bg.setOnClickListener(this);
		tv_hide.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		ib_switch.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		rangeBar1.setOnRangeBarChangeListener(this);
		rangeBar2.setOnRangeBarChangeListener(this);

		// Runs last because it reads ib_switch, the week views and both range bars, all of which
		// are set up above.
		getClassDisable();
	}

	/**
	 * Returns true as soon as one weekday view is selected, and false when none are.
	 * setWeekTvSelectFlag uses it to refuse an empty week.
	 */
	private boolean checkAtLeastOneSelected() {
		boolean returnValue = false;
		for (int i = 0; i < weekTextViews.length; i++) {
			if (weekTextViews[i].isSelected()) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Fills the screen from the active buddy's stored schedule. It does nothing when there is no
	 * active user or buddy. With the switch off it hides the result, the editor and Save.
	 */
	private void getClassDisable() {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		Buddy buddy = null;
		if (qqConnect != null) {
			buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// The stored value has the form "<hex weekday mask> <morning start-end> <afternoon
				// start-end>". A null or empty value leaves the defaults from onCreate in place.
				if (ib_switch.isSelected()) {
					ib_switch.setImageResource(R.drawable.switch_on);
					ll_result.setVisibility(View.VISIBLE);

					ll_set_container.setVisibility(View.VISIBLE);
					tv_save.setVisibility(View.GONE);

					String classDisalbeTime = buddy.getClassDisableTime();
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"classDisalbeTime=" + classDisalbeTime);
					if (classDisalbeTime != null
							&& !classDisalbeTime.equals("")) {
						// The value is split on single spaces and must give exactly three parts.
						// Any other count is logged and the views are left as they were.
						String[] timeStrings = classDisalbeTime.split(" ");
						if (timeStrings.length != 3) {
							TrackerLog.e(TrackerLog.getFileLineMethod(),
									"Alarm clock value is error");
							return;
						}
						String week = timeStrings[0];
						// The mask is parsed as hex. For example "3e" is 62, which is binary
						// 0111110: bits 1 to 5 are set, so Monday to Friday are selected and
						// Sunday and Saturday are not.
						int weekTime = Integer.parseInt(week, 16);

						String[] days = {
								getString(R.string.fence_week_sun_string),
								getString(R.string.fence_week_mon_string),
								getString(R.string.fence_week_tue_string),
								getString(R.string.fence_week_wed_string),
								getString(R.string.fence_week_thu_string),
								getString(R.string.fence_week_fri_string),
								getString(R.string.fence_week_sat_string) };

						String weekString = "";
						// The same loop sets each weekday view and collects the selected day names
						// for the summary, joined with commas.
						for (int i = 0; i < 7; i++) {
							boolean isSet = ((1 << i) & weekTime) > 0 ? true
									: false;
							weekTextViews[i].setSelected(isSet);
							if (isSet) {
								weekString += days[i] + ",";
							}
						}
						// Drops the trailing comma. When no bit is set the summary stays empty.
						if (!weekString.equals(""))
							weekString = weekString.substring(0, weekString
									.length() - 1);
						tv_week_time.setText(weekString);

						tv_morning_time.setText(timeStrings[1]);
						tv_afternoon_time.setText(timeStrings[2]);
						tv_morning.setText(timeStrings[1]);
						tv_afternoon.setText(timeStrings[2]);

						// Each range is split on "-" and each end is looked up in the label array.
						// A label that is not found leaves index 0, and if a label appears twice,
						// the last match wins.
						String[] mon_times = timeStrings[1].split("-");
						int mon_left_index = 0, mon_right_index = 0;
						for (int i = 0; i < mornTimesArray.length; i++) {
							if (mornTimesArray[i].equals(mon_times[0])) {
								mon_left_index = i;
							}
						}
						for (int i = 0; i < mornTimesArray.length; i++) {
							if (mornTimesArray[i].equals(mon_times[1])) {
								mon_right_index = i;
							}
						}
						rangeBar1.setThumbIndices(mon_left_index,
								mon_right_index);

						// The afternoon range is matched the same way, against noonTimesArray.
						String[] noon_times = timeStrings[2].split("-");
						int noon_left_index = 0, noon_right_index = 0;
						for (int i = 0; i < noonTimesArray.length; i++) {
							if (noonTimesArray[i].equals(noon_times[0])) {
								noon_left_index = i;
							}
						}
						for (int i = 0; i < noonTimesArray.length; i++) {
							if (noonTimesArray[i].equals(noon_times[1])) {
								noon_right_index = i;
							}
						}
						rangeBar2.setThumbIndices(noon_left_index,
								noon_right_index);
					}
				} else {
					// The switch is off, so the result, the "no setting" hint, the editor and Save
					// are all hidden.
					ib_switch.setImageResource(R.drawable.switch_off);
					ll_result.setVisibility(View.GONE);
					tv_none_setting.setVisibility(View.GONE);
					ll_set_container.setVisibility(View.GONE);
					tv_save.setVisibility(View.GONE);
				}
			}
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		// Drops any pending results so the handler does not update views after the activity is
		// gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	private void InitHandler() {
		if (handler == null) {
			// Built on the thread that calls onCreate, so handleMessage runs there and can change
			// views directly.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					int what = msg.what;
					final int flag = msg.arg1;
					switch (what) {
					// Both cases dismiss the progress dialog that sumbitClassDisableSetting opened
					// before the request started.
					case 2:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						SetClassDisableSuccCallback(flag);
						break;
					case 3:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// A duration of 0 is Toast.LENGTH_SHORT. flag 1 picks the cancel-failure
						// text, and any other flag picks the set-failure text.
						Toast
								.makeText(
										ShangKeActivity.this,
										flag == 1 ? getString(R.string.cancle_class_disable_fail)
												: getString(R.string.set_class_disable_fail),
										0).show();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * Applies a confirmed server result to the active buddy and the views. On a cancel it stores
	 * the cleared literal. On a set it stores createCommand(), which is built from the views as
	 * they are now, not from the exact string that was sent.
	 */
	private void SetClassDisableSuccCallback(int flag) {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		Buddy buddy = null;
		if (qqConnect != null) {
			buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// flag 1 means the class-disable setting was cancelled
				if (flag == 1) {
					buddy.setClassDisableTime("00 00:00-00:00 12:00-12:00");
					ib_switch.setSelected(false);
					ib_switch.setImageResource(R.drawable.switch_off);
					ll_result.setVisibility(View.GONE);
					ll_set_container.setVisibility(View.GONE);
				} else {
					ib_switch.setSelected(true);
					ib_switch.setImageResource(R.drawable.switch_on);
					// The summary rows are copied from the editor's current text, so they match
					// what was just stored.
					buddy.setClassDisableTime(createCommand());
					ll_result.setVisibility(View.VISIBLE);
					tv_week_time.setText(createWeekString());
					tv_morning_time.setText(tv_morning.getText());
					tv_afternoon_time.setText(tv_afternoon.getText());
				}
				tv_none_setting.setVisibility(View.GONE);
				tv_save.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dismisses the progress dialog. The buddy lookup after that has no effect on any state.
	 */
	private void SetClassDisableFailCallback() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			qqConnect.getActiveBuddy();
		}
	}

	/**
	 * Handles a tap on the switch. Turning it on opens the editor. If the stored schedule is
	 * missing or is the cleared literal, the result row is hidden and the "no setting" hint and
	 * Save are shown in its place.
	 */
	private void updateView() {

		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			if (ib_switch.isSelected() == false) {
				ib_switch.setSelected(true);
				ib_switch.setImageResource(R.drawable.switch_on);
				ll_result.setVisibility(View.VISIBLE);
				ll_set_container.setVisibility(View.VISIBLE);
				if ((buddy.getClassDisableTime() == null)
						|| (buddy.getClassDisableTime()
								.equals("00 00:00-00:00 12:00-12:00"))) {
					ll_result.setVisibility(View.GONE);
					tv_none_setting.setVisibility(View.VISIBLE);
					tv_save.setVisibility(View.VISIBLE);
				}
			} else {
				// Turning the switch off needs confirmation and a server round trip when a real
				// schedule is stored. If only the sentinel is stored, the switch flips locally
				// with no request. A null stored value is treated like the sentinel.
				TrackerLog.println(TrackerLog.getFileLineMethod(), buddy
						.getClassDisableTime());
				if (buddy.getClassDisableTime() != null
						&& !buddy.getClassDisableTime().equals(
						"00 00:00-00:00 12:00-12:00")) {
					showDialog();
				} else {
					ib_switch.setSelected(false);
					ib_switch.setImageResource(R.drawable.switch_off);
					ll_result.setVisibility(View.GONE);
					tv_none_setting.setVisibility(View.GONE);
					ll_set_container.setVisibility(View.GONE);
					tv_save.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Routes every registered click. The morning and afternoon labels both open or close the same
	 * picker panel, and whether ll_gray_bg is showing is treated as whether that panel is open.
	 */
	@Override
	public void onClick(View v) {
		Animation topinAnimation;
		Animation topoutAnimation;
		Animation alphainAnimation;
		Animation alphaoutAnimation;
		switch (v.getId()) {
		case R.id.ib_switch:
			updateView();
			break;
		case R.id.function_tv_save:
			// Flag 0 means set, so a success stores the new schedule and turns the switch on.
			sumbitClassDisableSetting(createCommand(), 0);
			break;
		case R.id.btn_back:
			finish();
			break;
		// Closing the panel hides the gray background, the panel and the cover together. Opening
		// shows the cover first, then animates the panel and the background in.
		case R.id.tv_morning:
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
				break;
			} else {
				rl_cover.setVisibility(View.VISIBLE);
				alphainAnimation = AnimationUtils.loadAnimation(this,
						R.anim.alpha_in);
				topinAnimation = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_in);
				ll_set_time.startAnimation(topinAnimation);
				ll_gray_bg.startAnimation(alphainAnimation);
				ll_gray_bg.setVisibility(View.VISIBLE);
				ll_set_time.setVisibility(View.VISIBLE);

				TrackerLog.println(TrackerLog.getFileLineMethod(), "rangeBar2="
						+ rangeBar2.getHeight());
			}
			break;
		case R.id.tv_afternoon:
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				rl_cover.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
				break;
			} else {
				rl_cover.setVisibility(View.VISIBLE);
				alphainAnimation = AnimationUtils.loadAnimation(this,
						R.anim.alpha_in);
				topinAnimation = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_in);
				ll_set_time.startAnimation(topinAnimation);
				ll_gray_bg.startAnimation(alphainAnimation);
				ll_gray_bg.setVisibility(View.VISIBLE);
				ll_set_time.setVisibility(View.VISIBLE);
			}
			break;
		// tv_hide only closes the panel and does nothing when it is already closed.
		case R.id.tv_hide:
			if (ll_gray_bg.isShown()) {
				alphaoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.alpha_out);
				topoutAnimation = AnimationUtils.loadAnimation(this,
						R.anim.push_bottom_out);
				ll_set_time.startAnimation(topoutAnimation);
				rl_cover.startAnimation(alphaoutAnimation);
				ll_gray_bg.startAnimation(alphaoutAnimation);
				ll_gray_bg.setVisibility(View.GONE);
				ll_set_time.setVisibility(View.GONE);
				rl_cover.setVisibility(View.GONE);
			}
			break;
		// Each weekday view maps to its bit position, from 0 for Sunday through 6 for Saturday,
		// matching the order of weekTextViews.
		case R.id.tv_sun: {
			int buttonId = 0;
			setWeekTvSelectFlag(buttonId);
			break;
		}
		case R.id.tv_mon: {
			int buttonId = 1;
			setWeekTvSelectFlag(buttonId);
			break;
		}
		case R.id.tv_tue: {
			int buttonId = 2;
			setWeekTvSelectFlag(buttonId);
			break;
		}

		case R.id.tv_wed: {
			int buttonId = 3;
			setWeekTvSelectFlag(buttonId);
			break;
		}

		case R.id.tv_thu: {
			int buttonId = 4;
			setWeekTvSelectFlag(buttonId);
			break;
		}
		case R.id.tv_fri: {
			int buttonId = 5;
			setWeekTvSelectFlag(buttonId);
			break;
		}
		case R.id.tv_sat: {
			int buttonId = 6;
			setWeekTvSelectFlag(buttonId);
			break;
		}
		default:
			break;

		}
	}

	/**
	 * Toggles one weekday. If that would leave no day selected, the toggle is undone, so tapping
	 * the only selected day keeps it selected. It then re-checks Save.
	 */
	private void setWeekTvSelectFlag(int buttonId) {

		weekTextViews[buttonId].setSelected(!weekTextViews[buttonId]
				.isSelected());
		// keep at least one weekday selected
		if (checkAtLeastOneSelected()) {
			weekTextViews[buttonId].setSelected(weekTextViews[buttonId]
					.isSelected());
		} else {
			// Reverses the toggle made above, which restores the day that was just cleared.
			weekTextViews[buttonId].setSelected(weekTextViews[buttonId]
					.isSelected() ? false : true);
		}

		updateSaveBtnVisibility();
	}

	/**
	 * Save is hidden when the command built from the views equals the stored schedule string
	 * exactly, and shown otherwise. A null stored value never matches, so Save is then shown.
	 */
	private void updateSaveBtnVisibility() {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), createCommand());
			TrackerLog.println(TrackerLog.getFileLineMethod(),
					"buddy.getAlarmTime():" + buddy.getClassDisableTime());
			if (createCommand().equals(buddy.getClassDisableTime())) {
				tv_save.setVisibility(View.GONE);
			} else {
				tv_save.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Closes the picker if it is open and returns quietly when there is no active QQ or buddy.
	 * Otherwise it shows a progress dialog with a 60 second timeout and starts the request. flag 1
	 * means cancel, and any other value means set.
	 */
	public void sumbitClassDisableSetting(String submitCommand, final int flag) {
		if (ll_gray_bg.isShown()) {
			Animation alphaoutAnimation = AnimationUtils.loadAnimation(this,R.anim.alpha_out);
			Animation topoutAnimation = AnimationUtils.loadAnimation(this,R.anim.push_bottom_out);
			ll_set_time.startAnimation(topoutAnimation);
			rl_cover.startAnimation(alphaoutAnimation);
			ll_gray_bg.startAnimation(alphaoutAnimation);
			ll_gray_bg.setVisibility(View.GONE);
			ll_set_time.setVisibility(View.GONE);
			rl_cover.setVisibility(View.GONE);
		}

		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {
			return;
		}
		// The mask is built only when isOpen is true and is otherwise 0. Integer.toHexString then
		// gives at least two digits; for example a mask of 5 becomes "05".
		int week = 0;
		if (isOpen) {
			for (int i = 0; i < weekTextViews.length; i++) {
				week |= weekTextViews[i].isSelected() ? (1 << i) : 0;
			}
		}
		String weekTime = Integer.toHexString(week);
		if ((weekTime.length()) == 1) {
			weekTime = "0" + weekTime;
		}

		// flag 1 selects the cancelling texts for both the progress message and the timeout toast.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.wait_string),
				flag == 1 ? getString(R.string.cancling_class_disable)
						: getString(R.string.setting_class_disable), 60L,
				new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils dialog) {
						Toast
								.makeText(
										dialog.getmCurContext(),
										flag == 1 ? getString(R.string.cancle_class_disable_timeout)
												: getString(R.string.set_class_disable_timeout),
										0).show();
					}
				});
		
			// Sends the account credentials, the buddy's IMEI, index and role, and submitCommand.
			// The activity's handler is passed in with them.
			new SendClassDisableAynsc(activeQQ.getUserID(), activeQQ
					.getPassword(), activeBuddy.getImei(),
					activeBuddy.getIndex(), activeBuddy.getRole(),
					submitCommand, flag, handler, this).start();

	}

	/**
	 * The right thumb gives the end label and the left thumb the start label. Both indices are
	 * clamped to 0 through length-1 first, which absorbs the extra tick set in onCreate.
	 */
	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex,
			int rightThumbIndex) {
		String index1, index2;
		switch (rangeBar.getId()) {
		case R.id.rangebar1_morning:
			if (rightThumbIndex > mornTimesArray.length - 1) {
				rightThumbIndex = mornTimesArray.length - 1;
			}
			if (leftThumbIndex > mornTimesArray.length - 1) {
				leftThumbIndex = mornTimesArray.length - 1;
			}
			if (rightThumbIndex < 0) {
				rightThumbIndex = 0;
			}
			if (leftThumbIndex < 0) {
				leftThumbIndex = 0;
			}
			index1 = mornTimesArray[rightThumbIndex];
			index2 = mornTimesArray[leftThumbIndex];

			tv_morn_start.setText(index2);
			tv_morn_end.setText(index1);
			// The label text is the "start-end" range that createCommand and the stored schedule
			// string use.
			tv_morning.setText(index2 + "-" + index1);
			updateSaveBtnVisibility();
			break;

		case R.id.rangebar2_afernoon:
			if (rightThumbIndex > noonTimesArray.length - 1) {
				rightThumbIndex = noonTimesArray.length - 1;
			}
			if (leftThumbIndex > noonTimesArray.length - 1) {
				leftThumbIndex = noonTimesArray.length - 1;
			}
			if (rightThumbIndex < 0) {
				rightThumbIndex = 0;
			}
			if (leftThumbIndex < 0) {
				leftThumbIndex = 0;
			}
			index1 = noonTimesArray[rightThumbIndex];
			index2 = noonTimesArray[leftThumbIndex];

			tv_noon_start.setText(index2);
			tv_noon_end.setText(index1);
			tv_afternoon.setText(index2 + "-" + index1);
			updateSaveBtnVisibility();
			break;
		default:
			break;
		}
	}

	/**
	 * Finishes on Back and still passes the event to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds "<two-digit hex mask> <morning range> <afternoon range>" from the current views. For
	 * example, Mon, Wed and Fri set bits 1, 3 and 5, which is 2+8+32=42, written "2a". All seven
	 * days give "7f".
	 */
	private String createCommand() {

		int weekTime = 0;
		for (int i = 0; i < weekTextViews.length; i++) {

			weekTime |= weekTextViews[i].isSelected() ? (1 << i) : 0;

		}
		String weekTimeHexStr = String.format("%02x", weekTime);
		String returnString = weekTimeHexStr + " "
				+ tv_morning.getText().toString() + " "
				+ tv_afternoon.getText().toString();
		return returnString;
	}

	/**
	 * Joins the names of the selected days with commas in Sunday-to-Saturday order. It returns an
	 * empty string when none are selected.
	 */
	private String createWeekString() {
		String returnString = "";
		String[] days = {
				getString(R.string.fence_week_sun_string),
				getString(R.string.fence_week_mon_string),
				getString(R.string.fence_week_tue_string),
				getString(R.string.fence_week_wed_string),
				getString(R.string.fence_week_thu_string),
				getString(R.string.fence_week_fri_string),
				getString(R.string.fence_week_sat_string) };
		for (int i = 0; i < weekTextViews.length; i++) {

			if (weekTextViews[i].isSelected()) {
				returnString += days[i] + ",";
			}
		}
		if (!returnString.equals(""))
			returnString = returnString.substring(0,
					returnString.length() - 1);
		return returnString;
	}

	/**
	 * Asks the user to confirm turning the switch off. The left button sends the cleared literal
	 * with flag 1 and closes the dialog. The right button only closes it.
	 */
	private void showDialog() {

		String text1 = getString(R.string.ensure_close);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(
				TorneNexTool.getStringFromR(this, R.string.notification_string))
				.setText1(text1).setButtonLeftText(
						TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sumbitClassDisableSetting("00 00:00-00:00 12:00-12:00",
								1);
						dialog.dismiss();

					}

				}).setButtonRightClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes three quarters of the screen width, so a 1080-pixel-wide screen gives
		// 810. Its height wraps its content.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width
				+ "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}

}
