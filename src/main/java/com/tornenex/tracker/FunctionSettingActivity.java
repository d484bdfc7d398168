/*
 * Shows and edits the active Buddy's device settings: the report interval, the no-shutdown,
 * watch-off and shield-friendship switches, the remote find and power-off commands, and summary
 * rows that open the class-disable, alarm and timed power on/off screens. initView binds the views
 * and hides or greys rows by package name and admin rights. It then sends a device-config request;
 * response decodes the reply into the Buddy and getSettingSuccCallback paints it, and that painter
 * also runs on every onResume. Each switch sends its inverted value and flips the stored Buddy
 * field and switch image only when response sees a success code, so failure texts are still chosen
 * from the pre-toggle state. Remote commands go out through IOLoader, and their progress returns
 * through the PackageStatusManager callbacks, which recognise each button by the tags set in
 * initView.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.SetVoltAdapter;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.socket.IOPackageStatusManagerQueue;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.SetVoltGallery;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能设置
 *
 */
public class FunctionSettingActivity extends BaseActivity implements View.OnClickListener,
        IOPackageStatusManagerQueue.PackageStatusManagerCallBack, HttpsComposer.HttpCallback {

    /**
     * Log tag used only by the trace line in response; it does not match the class name.
     */
    private static final String TAG = "SettingActivity";
    private ImageButton mBtnBack;
    private TextView mTvTitle;
    /**
     * Clickable rows. onClick tells them apart by reference identity, so each must be assigned
     * from findViewById before initView registers it as a listener.
     */
    private RelativeLayout rl_telecontrol, rl_volume_setting, rl_watch_number, rl_clock, rl_timing, rl_class_disable, mRlFunctionSaveVolt, rl_watch_off, rl_shield_friendship;
    /**
     * Labels that initView greys for non-admin users. The three *_switch_tv labels show open or
     * disabled, using the rules applied in getSettingSuccCallback.
     */
    private TextView shangeke_switch_tv, timing_switch_tv, clock_switch_tv, telecontrol_tv, volume_setting_tv, save_volt_tv, watch_off_tv, shield_friendship_tv,
            tv_watch_number, clock_tv, shangeke_tv, timing_tv, admin_request_tv, tv_volt_time, function_notice_tv, tv_shutdown_disable;

    /**
     * Arrow icons. The expandable rows swap them between next and next_down as their panel opens
     * or closes, and most are hidden for non-admin users.
     */
    private ImageView iv_timing, iv_clock, iv_watch_number, iv_telecontrol_expand, iv_volume_setting, iv_interval, iv_shanke;
    /**
     * Switches drawn through their background resource (switch_on or switch_off) rather than their
     * checked state. The image changes only after a successful server reply, never directly on the
     * tap.
     */
    private CheckBox mCbNoShutDown, mCkSaveVolt, mCbWatchOff, mCbShieldFriendship;
    private LinearLayout ll_telecontrol, ll_shangke, ll_gallery, ll_save_volt;
    private SetVoltGallery volt_gallery;
    private SetVoltAdapter voltAdapter;
    /**
     * Set to false in initView and copied into the save-volt checkbox once; nothing else reads it.
     */
    private boolean isSaveVolt = true;
    /**
     * 表示是否有上课禁用设置
     */
    private boolean classDisable;
    /**
     * 表示是否有开关机设置
     */
    private boolean powerDisable;
    /**
     * 表示是否有闹钟设置
     */
    private boolean alarmDisable;
    /**
     * Report-interval choices in seconds, filled by initTime. The adapter, the gallery listener
     * and getVoltTimeIndex all index into this one list, so a list position equals a gallery
     * position.
     */
    private List<Integer> timeList = null;

    /**
     * Remote-command buttons. Their tags identify which button a PackageStatusManager callback is
     * about.
     */
    private Button findWatchBtn, powerOffWatchBtn;

    /**
     * Interval in seconds last picked in the gallery, even when no request was sent.
     * submitReportInterval sends it and saveModifyReportSuccCallback stores it into the Buddy;
     * saveModifyReportFailCallback resets it to the stored interval.
     */
    private int setVoltTime = 0;
    /**
     * Counts gallery selections that sent nothing. While it is zero, a selection that differs from
     * the stored interval is swallowed instead of submitted; after that, any differing selection
     * sends a request.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function_setting);
        // Registers this screen in the application's activity list; onDestroy removes it again, so
        // the two calls must stay paired.
        TorneNexApplication.getInstance().addActivity(this);

        // Only builds the screen and starts the config request; the Buddy values are painted later
        // by onResume and by the config reply.
        initView();
    }

    /**
     * Fills the choices in ascending order: 30 seconds, then 1, 3, 5, 10, 15, 30 and 60 minutes.
     * It must run before the SetVoltAdapter is built, because initView passes this list to the
     * adapter's constructor.
     */
    private void initTime() {
        timeList = new ArrayList<Integer>();
        timeList.add(30);
        timeList.add(60);
        timeList.add(180);
        timeList.add(300);
        timeList.add(600);
        timeList.add(900);
        timeList.add(1800);
        timeList.add(3600);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        TorneNexApplication.getInstance().removeActivity(this);
    }

    /**
     * Paints the cached Buddy settings onto the screen. It runs on each onResume and after a
     * successful config reply. With no active user or Buddy it changes nothing, so the labels keep
     * their layout defaults.
     */
    private void getSettingSuccCallback() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "getSettingSuccCallback------");
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                // Exactly 30 uses the seconds text; any other value is shown in whole minutes by
                // integer division, so 600 gives 10 and a stored 90 would give 1.
                if (currentBuddy.getReportInterval() == 30)
                    tv_volt_time.setText(getString(R.string.volt_second_time, "" + currentBuddy.getReportInterval()));
                else
                    tv_volt_time.setText(getString(R.string.volt_time, "" + currentBuddy.getReportInterval() / 60));
                // Moves the gallery to the stored interval. If the gallery reports this to its
                // listener, the position matches the stored value, so the listener only increments
                // count and sends nothing.
                volt_gallery.setSelection(getVoltTimeIndex());

                // A class-disable value that is null, empty or starts with "00" counts as off; any
                // other leading pair counts as on. onClick passes the result, classDisable, to
                // ShangKeActivity as "isOpen".
                if (currentBuddy.getClassDisableTime() != null && !currentBuddy.getClassDisableTime().equals("")) {
                    if (currentBuddy.getClassDisableTime().substring(0, 2).equals("00")) {
                        shangeke_switch_tv.setText(R.string.have_disable);
                        classDisable = false;
                    } else {
                        shangeke_switch_tv.setText(R.string.have_open);
                        classDisable = true;
                    }
                } else {
                    shangeke_switch_tv.setText(R.string.have_disable);
                    classDisable = false;
                }
                // Timed power on/off is off only for null, empty or the exact literal "ff:ff
                // ff:ff"; any other text counts as on. The result sets powerDisable for
                // TimeOnOffActivity.
                if (currentBuddy.getTimingPowerOff() != null && !currentBuddy.getTimingPowerOff().equals("")) {
                    if (currentBuddy.getTimingPowerOff().equals("ff:ff ff:ff")) {
                        timing_switch_tv.setText(R.string.have_disable);
                        powerDisable = false;
                    } else {
                        timing_switch_tv.setText(R.string.have_open);
                        powerDisable = true;
                    }
                } else {
                    timing_switch_tv.setText(R.string.have_disable);
                    powerDisable = false;
                }
                // Uses the same rule as the class-disable value (null, empty or a "00" prefix
                // means off) and feeds alarmDisable for AlarmActivity.
                if (currentBuddy.getAlarmTime() != null && !currentBuddy.getAlarmTime().equals("")) {
                    if (currentBuddy.getAlarmTime().substring(0, 2).equals("00")) {
                        clock_switch_tv.setText(R.string.have_disable);
                        alarmDisable = false;
                    } else {
                        clock_switch_tv.setText(R.string.have_open);
                        alarmDisable = true;
                    }
                } else {
                    clock_switch_tv.setText(R.string.have_disable);
                    alarmDisable = false;
                }

                mCbNoShutDown.setBackgroundResource(currentBuddy.isDisablePowerOff() ? R.drawable.switch_on : R.drawable.switch_off);
                // Watch-off is drawn on only for the value 1; every other value draws off.
                if (currentBuddy.getWatchOff() == 1)
                    mCbWatchOff.setBackgroundResource(R.drawable.switch_on);
                else
                    mCbWatchOff.setBackgroundResource(R.drawable.switch_off);
                // Shield friendship is inverted: 0 draws the switch on and anything else draws it
                // off. This matches setShieldFriendship and setShieldFriendCallback, where 0 is
                // the switched-on state.
                if (currentBuddy.getShieldFriendship() == 0)
                    mCbShieldFriendship.setBackgroundResource(R.drawable.switch_on);
                else
                    mCbShieldFriendship.setBackgroundResource(R.drawable.switch_off);
            }
        }
    }

    /**
     * Linear search for the stored report interval in timeList. It returns 0, the first entry,
     * when there is no user, no Buddy, no list or no exact match. For example, a stored 120
     * selects the 30-second entry even though the label would read 2 minutes.
     */
    private int getVoltTimeIndex() {
        QQConnect my = QQConnectList.getInstance().activedUser;
        int index = 0;
        if (my == null) {
            return index;
        }

        Buddy currentBuddy = my.getActiveBuddy();
        if (currentBuddy == null) {
            return index;
        }

        if (timeList == null || timeList.size() < 1) {
            return 0;
        }
        for (int i = 0; i < timeList.size(); i++) {
            if (timeList.get(i) == currentBuddy.getReportInterval()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Commits the picked interval into the Buddy once the server has accepted it, then relabels
     * using the same 30-seconds-or-minutes rule. The wait dialog was already dismissed at the top
     * of response.
     */
    private void saveModifyReportSuccCallback() {
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                // Stores setVoltTime rather than anything from the reply, so setVoltTime must not
                // change between submitReportInterval and this reply.
                currentBuddy.setReportInterval(setVoltTime);
                if (currentBuddy.getReportInterval() == 30)
                    tv_volt_time.setText(getString(R.string.volt_second_time, "" + currentBuddy.getReportInterval()));
                else
                    tv_volt_time.setText(getString(R.string.volt_time, "" + currentBuddy.getReportInterval() / 60));
            }
        }
    }

    /**
     * Rolls back a choice the server did not accept: it dismisses the wait dialog, restores
     * setVoltTime from the Buddy and reselects the stored interval. It is called on failure, on
     * timeout and when the user cancels the 30-second notice.
     */
    private void saveModifyReportFailCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                setVoltTime = currentBuddy.getReportInterval();
                // The restored position equals the stored interval, so a listener call triggered
                // by it only bumps count and sends no new request.
                volt_gallery.setSelection(getVoltTimeIndex());
            }
        }
    }

    /**
     * Runs only after a reply whose "pk" is 0. It flips the stored no-shutdown flag and redraws
     * from the new value, keeping the Buddy and the image in step.
     */
    private void setDisablePowerOffSuccCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();

        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                currentBuddy.setDisablePowerOff(!currentBuddy.isDisablePowerOff());
                if (currentBuddy.isDisablePowerOff())
                    mCbNoShutDown.setBackgroundResource(R.drawable.switch_on);
                else
                    mCbNoShutDown.setBackgroundResource(R.drawable.switch_off);
            }
        }
    }

    /**
     * Flips watch-off between 1 and 0 and redraws. Any other stored value is left unchanged and
     * the image keeps whatever it showed.
     */
    private void setWatchOffSuccCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                if (currentBuddy.getWatchOff() == 1) {
                    currentBuddy.setWatchOff(0);
                    mCbWatchOff.setBackgroundResource(R.drawable.switch_off);
                } else if (currentBuddy.getWatchOff() == 0) {
                    currentBuddy.setWatchOff(1);
                    mCbWatchOff.setBackgroundResource(R.drawable.switch_on);
                }
            }
        }
    }

    /**
     * Flips shield friendship: 1 becomes 0 and is drawn on, 0 becomes 1 and is drawn off. Other
     * values are left alone.
     */
    private void setShieldFriendCallback() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                if (currentBuddy.getShieldFriendship() == 1) {
                    currentBuddy.setShieldFriendship(0);
                    mCbShieldFriendship.setBackgroundResource(R.drawable.switch_on);
                } else if (currentBuddy.getShieldFriendship() == 0) {
                    currentBuddy.setShieldFriendship(1);
                    mCbShieldFriendship.setBackgroundResource(R.drawable.switch_off);
                }
            }
        }
    }

    /**
     * Binds every view, sets row visibility by package name and text colour by admin rights, and
     * routes clicks to onClick. Only when an active Buddy exists does it attach the gallery
     * listener, open a 60-second wait dialog and request the device config. Without a Buddy the
     * gallery has no selection listener and no request is sent.
     */
    private void initView() {
        // Must come before the adapter is created, since the adapter receives timeList.
        initTime();
        voltAdapter = new SetVoltAdapter(this, timeList);

        rl_timing = (RelativeLayout) findViewById(R.id.function_timing_switch_rl);
        timing_tv = (TextView) findViewById(R.id.function_timing_tv);
        timing_switch_tv = (TextView) findViewById(R.id.function_timing_switch_tv);
        iv_timing = (ImageView) findViewById(R.id.function_timing_iv);
        tv_shutdown_disable = (TextView) findViewById(R.id.shutdown_disable_tv);


        mBtnBack = (ImageButton) findViewById(R.id.function_btn_back);
        mCkSaveVolt = (CheckBox) findViewById(R.id.function_ibtn_save_volt);
        mRlFunctionSaveVolt = (RelativeLayout) findViewById(R.id.function_rl_save_volt);
        rl_watch_number = (RelativeLayout) findViewById(R.id.function_rl_watch_number);
        ll_telecontrol = (LinearLayout) findViewById(R.id.ll_telecontrol);
        rl_telecontrol = (RelativeLayout) findViewById(R.id.rl_telecontrol);
        rl_class_disable = (RelativeLayout) findViewById(R.id.rl_shangeke);
        ll_shangke = (LinearLayout) findViewById(R.id.ll_shangke);
        // One package name hides the whole class-disable group; its row still has a click
        // listener, but it cannot be reached while hidden.
        if (getPackageName().equals("com.erui.tracker")) {
            ll_shangke.setVisibility(View.GONE);
        }
        rl_clock = (RelativeLayout) findViewById(R.id.function_rl_clock);
        mTvTitle = (TextView) findViewById(R.id.function_tv_title);
        mCbNoShutDown = (CheckBox) findViewById(R.id.shutdown_set_cb);
        mCbWatchOff = (CheckBox) findViewById(R.id.watch_off_cb);
        mCbShieldFriendship = (CheckBox) findViewById(R.id.shield_friendship_cb);
        ll_save_volt = (LinearLayout) findViewById(R.id.ll_save_volt);
        ll_gallery = (LinearLayout) findViewById(R.id.ll_gallery);
        volt_gallery = (SetVoltGallery) findViewById(R.id.volt_gallery);
        tv_volt_time = (TextView) findViewById(R.id.tv_volt_time);

        iv_telecontrol_expand = (ImageView) findViewById(R.id.iv_telecontrol_expand);
        iv_interval = (ImageView) findViewById(R.id.iv_interval);
        iv_watch_number = (ImageView) findViewById(R.id.iv_watch_number);
        iv_volume_setting = (ImageView) findViewById(R.id.iv_volume_setting);
        iv_clock = (ImageView) findViewById(R.id.function_iv_clock);
        iv_shanke = (ImageView) findViewById(R.id.shange_next);

        shangeke_switch_tv = (TextView) findViewById(R.id.shange_switch_tv);
        telecontrol_tv = (TextView) findViewById(R.id.telecontrol_tv);
        save_volt_tv = (TextView) findViewById(R.id.save_volt_tv);
        tv_watch_number = (TextView) findViewById(R.id.watch_number_tv);
        shangeke_tv = (TextView) findViewById(R.id.shangeke_tv);
        clock_tv = (TextView) findViewById(R.id.function_tv_clock_setting);
        clock_switch_tv = (TextView) findViewById(R.id.function_tv_clock_switch);
        findWatchBtn = (Button) findViewById(R.id.find_watch_btn);
        powerOffWatchBtn = (Button) findViewById(R.id.power_off_watch_btn);
        admin_request_tv = (TextView) findViewById(R.id.admin_request_tv);
        function_notice_tv = (TextView) findViewById(R.id.function_notice_tv);
        // The device_type string is substituted into the notice and into the find button text. The
        // callbacks rebuild that same text when they restore the button.
        function_notice_tv.setText(getString(R.string.function_notice, getString(R.string.device_type)));
        findWatchBtn.setText(getString(R.string.watch_find, getString(R.string.device_type)));

        // The tags are the same numbers as the command bytes onClick sends. The callbacks compare
        // the manager's button tag with these tags using ==, which matches only when the manager
        // holds this very button object.
        findWatchBtn.setTag(String.valueOf(12));
        powerOffWatchBtn.setTag(String.valueOf(13));

        // Both expandable panels start collapsed with right-pointing arrows; onClick toggles them
        // for admins.
        ll_telecontrol.setVisibility(View.GONE);
        ll_gallery.setVisibility(View.GONE);
        tv_watch_number.setText(getString(R.string.change_tel_num, getString(R.string.device_type)));
        iv_telecontrol_expand.setImageResource(R.drawable.next);
        iv_interval.setImageResource(R.drawable.next);
        iv_watch_number.setImageResource(R.drawable.next);
        rl_volume_setting = (RelativeLayout) findViewById(R.id.function_volume_setting);
        volume_setting_tv = (TextView) findViewById(R.id.volume_setting_tv);
        rl_watch_off = (RelativeLayout) findViewById(R.id.function_watch_off);
        rl_shield_friendship = (RelativeLayout) findViewById(R.id.function_shield_friendship);
        watch_off_tv = (TextView) findViewById(R.id.watch_off_tv);
        shield_friendship_tv = (TextView) findViewById(R.id.shield_friendship_tv);

        // The volume and shield-friendship rows appear only for a listed set of package names, and
        // one package within that set still hides the volume row.
        if (getPackageName().equals("com.tornenex.PublicVersionTracker") || getPackageName().equals("com.genius.tracker")
                || getPackageName().equals("com.tornenex.defaulttracker") || getPackageName().equals("com.beiens.tracker") || getPackageName().equals("com.hyundai.tracker")) {
            if (getPackageName().equals("com.hyundai.tracker"))
                rl_volume_setting.setVisibility(View.GONE);
            else
                rl_volume_setting.setVisibility(View.VISIBLE);
            rl_shield_friendship.setVisibility(View.VISIBLE);
        } else {
            rl_volume_setting.setVisibility(View.GONE);
            rl_shield_friendship.setVisibility(View.GONE);
        }
        // The watch-off row is shown for a single package name and hidden everywhere else.
        if (getPackageName().equals("com.hyundai.tracker")) {
            rl_watch_off.setVisibility(View.VISIBLE);
        } else {
            rl_watch_off.setVisibility(View.GONE);
        }

        // Every listener is this activity; onClick dispatches by comparing the clicked view with
        // the fields.
        mBtnBack.setOnClickListener(this);
        rl_clock.setOnClickListener(this);
        rl_telecontrol.setOnClickListener(this);
        rl_timing.setOnClickListener(this);
        mRlFunctionSaveVolt.setOnClickListener(this);
        rl_watch_number.setOnClickListener(this);
        rl_class_disable.setOnClickListener(this);
        rl_volume_setting.setOnClickListener(this);
        mCkSaveVolt.setOnClickListener(this);
        mCbNoShutDown.setOnClickListener(this);
        mCbWatchOff.setOnClickListener(this);
        mCbShieldFriendship.setOnClickListener(this);
        findWatchBtn.setOnClickListener(this);
        powerOffWatchBtn.setOnClickListener(this);

        // The title shows the nickname returned by TorneNexTool.getNicName().
        mTvTitle.setText(TorneNexTool.getNicName());
        // The save-volt checkbox starts unchecked; with an active Buddy it is set later from the
        // stored interval.
        isSaveVolt = false;
        mCkSaveVolt.setChecked(isSaveVolt);

        volt_gallery.setAdapter(voltAdapter);

        // Non-admin users get grey labels, rgb(175,175,175), hidden arrows and the admin-request
        // notice. The rows stay clickable, and onClick answers them with the not-admin toast
        // instead of acting.
        if (!isAdmin()) {
            save_volt_tv.setTextColor(Color.rgb(175, 175, 175));
            tv_watch_number.setTextColor(Color.rgb(175, 175, 175));
            iv_watch_number.setVisibility(View.GONE);
            tv_volt_time.setTextColor(Color.rgb(175, 175, 175));
            tv_shutdown_disable.setTextColor(Color.rgb(175, 175, 175));
            iv_interval.setVisibility(View.GONE);
            shangeke_tv.setTextColor(Color.rgb(175, 175, 175));
            shangeke_switch_tv.setTextColor(Color.rgb(175, 175, 175));
            iv_shanke.setVisibility(View.GONE);
            telecontrol_tv.setTextColor(Color.rgb(175, 175, 175));
            iv_telecontrol_expand.setVisibility(View.GONE);
            clock_tv.setTextColor(Color.rgb(175, 175, 175));
            clock_switch_tv.setTextColor(Color.rgb(175, 175, 175));
            iv_clock.setVisibility(View.GONE);
            timing_tv.setTextColor(Color.rgb(175, 175, 175));
            timing_switch_tv.setTextColor(Color.rgb(175, 175, 175));
            iv_timing.setVisibility(View.GONE);
            iv_volume_setting.setVisibility(View.GONE);
            admin_request_tv.setVisibility(View.VISIBLE);
            volume_setting_tv.setTextColor(Color.rgb(175, 175, 175));
            watch_off_tv.setTextColor(Color.rgb(175, 175, 175));
            shield_friendship_tv.setTextColor(Color.rgb(175, 175, 175));
        }

        // For these package names the watch-number row is re-enabled after the grey-out above.
        // This matches onClick, which opens that row for them without an admin check.
        if (getPackageName().equals("com.tornenex.PublicVersionTracker") || getPackageName().equals("com.genius.tracker") ||
                getPackageName().equals("com.tornenex.defaulttracker") || getPackageName().equals("com.zranger.tracker")) {
            tv_watch_number.setTextColor(Color.rgb(0, 0, 0));
            iv_watch_number.setVisibility(View.VISIBLE);
        }

        // Everything below depends on an active Buddy.
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my != null) {
            // Final so the gallery listener can capture it; the listener keeps comparing against
            // this Buddy object from then on.
            final Buddy currentBuddy = my.getActiveBuddy();
            if (currentBuddy != null) {
                // Draws the no-shutdown switch from cached data before the config reply arrives.
                if (currentBuddy.isDisablePowerOff())
                    mCbNoShutDown.setBackgroundResource(R.drawable.switch_on);
                else
                    mCbNoShutDown.setBackgroundResource(R.drawable.switch_off);

                // Handles both user and programmatic selections: it records the choice, restyles
                // the items, then decides whether to send.
                volt_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Ignores positions beyond the interval list.
                        if (position < timeList.size()) {
                            // setVoltTime changes on every valid selection, whether or not a
                            // request follows.
                            setVoltTime = timeList.get(position);
                            // Item restyling only happens above SDK level 15; below that, the send
                            // decision further down still runs.
                            if (Build.VERSION.SDK_INT > 15) {
                                // Resets each item view cached in the adapter's map to the plain
                                // background and a short label. Whole minutes are shown as an
                                // integer, and sub-minute values as minutes to one decimal, so
                                // 1800 shows 30 and 30 shows 0.5.
                                for (int i = 0, len = timeList.size(); i < len; i++) {
                                    if (voltAdapter.getMap().get(i) != null) {
                                        voltAdapter.getMap().get(i).setBackgroundResource(R.drawable.tv_set_volt_bg);
                                        int time = timeList.get(i);
                                        if (time / 60 > 0) {
                                            voltAdapter.getMap().get(i).setText("" + time / 60);
                                        } else {
                                            voltAdapter.getMap().get(i).setText(String.format("%.1f", (float) time / 60));
                                        }
                                        voltAdapter.getMap().get(i).setTextSize(30);
                                    }
                                }
                                // A null view returns from the whole listener, so the send
                                // decision below is also skipped for that selection.
                                if (view == null)
                                    return;
                                // The selected item gets the highlight background and the full
                                // localized text at a smaller size; for example, 180 becomes
                                // volt_time formatted with 3.
                                view.setBackgroundResource(R.drawable.tv_set_volt_select_bg);
                                int time = timeList.get(position);
                                String timeSubString;
                                if (time / 60 > 0) {
                                    timeSubString = getString(R.string.volt_time, time / 60);
                                } else {
                                    timeSubString = getString(R.string.volt_second_time, time);
                                }
                                ((TextView) view).setText(timeSubString);
                                ((TextView) view).setTextSize(20);
                            }
                            // If the choice differs from the stored interval and count is
                            // non-zero, a request follows: choices of 60 seconds or more submit at
                            // once, and 30 seconds first shows the notice dialog. Otherwise count
                            // is incremented. Example: stored 600, the first reported selection is
                            // index 4, equal to 600, so count becomes 1; picking 30 next gives
                            // 30/60 = 0, so the notice appears.
                            if (currentBuddy.getReportInterval() != timeList.get(position)) {
                                if (count != 0) {
                                    int time = timeList.get(position);
                                    if (time / 60 > 0)
                                        submitReportInterval();
                                    else
                                        showSetVoltNoticeDialog();
                                } else {
                                    count++;
                                }
                            } else {
                                count++;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // The click listener is empty; the send decision lives only in the selection
                // listener.
                volt_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    }
                });
                // Checked exactly when the stored interval is 600 seconds.
                mCkSaveVolt.setChecked(currentBuddy.getReportInterval() == 600 ? true : false);

                // The wait dialog covers the config request for up to 60 seconds. response
                // dismisses it on any reply; otherwise the timeout listener only logs and shows a
                // toast.
                ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.getting_deviceinfo_timeout), 60, new ProgressDialogUtils.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(ProgressDialogUtils pdu) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "fetch token and deviceinfo timeout!");
                        Toast.makeText(pdu.getmCurContext(), R.string.get_deviceinfo_timeout, Toast.LENGTH_SHORT).show();
                    }
                });

                // Requests fresh settings, then re-attaches the command buttons to any command
                // already tracked for this Buddy's imei.
                fetchDeviceInfo();
                refreshCommandController();
            }
        }
    }

    @Override
    protected void onResume() {
        // Repaints from the cached Buddy each time the screen returns to the foreground, for
        // example after one of the settings screens opened from onClick.
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onResume");
        getSettingSuccCallback();
        super.onResume();
    }

    /**
     * Notice shown before submitting the 30-second interval. The left button submits through
     * submitReportInterval and the right button rolls back through saveModifyReportFailCallback;
     * both then dismiss the dialog.
     */
    private void showSetVoltNoticeDialog() {
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(getString(R.string.notification_string))
                .setText1(getString(R.string.set_volt_notice, getString(R.string.device_type)))
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
                .setButtonLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        submitReportInterval();
                        dialog.dismiss();
                    }
                })
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
                .setButtonRightClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveModifyReportFailCallback();
                        dialog.dismiss();
                    }
                });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is the screen width in pixels less what Utils.dip2px returns for 80, and the
        // height wraps the content.
        lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Centers the resized window before it is shown.
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }


    /**
     * Sends the config request only when an active Buddy exists. response handles the reply: its
     * config branch reads the Buddy index from "IN", lets that Buddy decode the JSON, then
     * repaints.
     */
    public void fetchDeviceInfo() {
        QQConnect myQQ = TorneNexTool.fetchActiveQQ();
        if (myQQ != null) {
            final Buddy currentBuddy = myQQ.getActiveBuddy();
            if (currentBuddy != null) {
                HttpsComposer.GetDeviceConfig(this, this);
            }
        }
    }

    /**
     * Registers both command buttons with the status-manager queue under the active Buddy's imei,
     * with this activity as callback. The PackageStatusManager methods below then receive that
     * command's status. Without a Buddy nothing is registered.
     */
    private void refreshCommandController() {
        Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
        if (buddy != null) {
            IOPackageStatusManagerQueue.getInstance(this).NeedRefreshCommandController(buddy.imei, findWatchBtn, this);
            IOPackageStatusManagerQueue.getInstance(this).NeedRefreshCommandController(buddy.imei, powerOffWatchBtn, this);
        }
    }

    /**
     * Dispatches on the identity of the clicked view. Admin-only actions recheck isAdmin on each
     * click and show the not-admin toast for other users.
     */
    @Override
    public void onClick(View clickedView) {
        // Same exit as the hardware back key: finish, then a slide-down animation.
        if (clickedView == mBtnBack) {
            finish();
            this.overridePendingTransition(0, R.anim.activity_bottom_out);
        } else if (clickedView == rl_telecontrol) {
            if (isAdmin()) {
                if (ll_telecontrol.isShown()) {
                    ll_telecontrol.setVisibility(View.GONE);
                    iv_telecontrol_expand.setImageResource(R.drawable.next);
                } else {
                    ll_telecontrol.setVisibility(View.VISIBLE);
                    iv_telecontrol_expand.setImageResource(R.drawable.next_down);
                }
            } else {
                showToast();
            }
        } else if (clickedView == findWatchBtn) {
            // Sends command byte 12 to the active Buddy's imei with its in-progress and done
            // texts, this button, and this activity as callback. There is no admin check on this
            // button.
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null) {
                String[] strParams = new String[]{getString(R.string.remote_control_finding), getString(R.string.remote_control_found)};
                IOLoader.getInstance(this).SendCommandPackage(buddy.imei, (byte) 12, (byte) 0x00, findWatchBtn, strParams, this);
            }
        } else if (clickedView == powerOffWatchBtn) {
            // Same path as the find command, with byte 13 and the power-off texts.
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null) {
                String[] strParams = new String[]{getString(R.string.remote_control_powering_off), getString(R.string.remote_control_powered_off)};
                IOLoader.getInstance(this).SendCommandPackage(buddy.imei, (byte) 13, (byte) 0x00, powerOffWatchBtn, strParams, this);
            }
        } else if (clickedView == mRlFunctionSaveVolt) {
            if (isAdmin()) {
                if (ll_gallery.isShown()) {
                    ll_gallery.setVisibility(View.GONE);
                    iv_interval.setImageResource(R.drawable.next);
                } else {
                    ll_gallery.setVisibility(View.VISIBLE);
                    iv_interval.setImageResource(R.drawable.next_down);
                }
            } else {
                showToast();
            }
        } else if (clickedView == rl_watch_number) {
            // For the listed package names the phone-number screen opens for anyone; for the rest,
            // only admins get it. Both paths pass "numberchange" as true.
            if (!getPackageName().equals("com.tornenex.PublicVersionTracker") && !getPackageName().equals("com.genius.tracker") &&
                    !getPackageName().equals("com.tornenex.defaulttracker") && !getPackageName().equals("com.zranger.tracker")) {
                if (isAdmin()) {
                    Intent intent = new Intent(FunctionSettingActivity.this, BuddyPhoneActivity.class);
                    intent.putExtra("numberchange", true);
                    startActivity(intent);
                } else {
                    showToast();
                }
            } else {
                Intent intent = new Intent(FunctionSettingActivity.this, BuddyPhoneActivity.class);
                intent.putExtra("numberchange", true);
                startActivity(intent);
            }
        } else if (clickedView == rl_class_disable) {
            // Passes the class-disable state worked out in getSettingSuccCallback as "isOpen"; it
            // reflects the last repaint, not a fresh server read.
            if (isAdmin()) {
                Intent intent = new Intent(FunctionSettingActivity.this, ShangKeActivity.class);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "Function classDisable=" + classDisable);
                intent.putExtra("isOpen", classDisable);
                startActivity(intent);
            } else {
                showToast();
            }
        } else if (clickedView == rl_clock) {
            // Alarm screen, given alarmDisable as "isOpen".
            if (isAdmin()) {
                Intent intent = new Intent();
                intent.setClass(FunctionSettingActivity.this, AlarmActivity.class);
                intent.putExtra("isOpen", alarmDisable);
                startActivity(intent);
            } else {
                showToast();
            }
        } else if (clickedView == rl_timing) {
            // Timed on/off screen, given powerDisable as "isOpen".
            if (isAdmin()) {
                Intent intent = new Intent(FunctionSettingActivity.this, TimeOnOffActivity.class);
                intent.putExtra("isOpen", powerDisable);
                startActivity(intent);
            } else {
                showToast();
            }
        } else if (clickedView == mCbNoShutDown) {
            if (isAdmin()) {
                setShutDown();
            } else {
                showToast();
            }
        } else if (clickedView == mCbWatchOff) {
            if (isAdmin()) {
                setWatchOff();
            } else {
                showToast();
            }
        } else if (clickedView == rl_volume_setting) {
            if (isAdmin()) {
                Intent intent = new Intent(FunctionSettingActivity.this, VolumeSettingActivity.class);
                startActivity(intent);
            } else {
                showToast();
            }
        } else if (clickedView == mCbShieldFriendship) {
            if (isAdmin()) {
                setShieldFriendship();
            } else {
                showToast();
            }
        }
    }

    /**
     * Sends the inverted no-shutdown flag: 0 when it is currently disabled, 1 otherwise. The wait
     * and timeout texts are chosen from the current state, which flips only in
     * setDisablePowerOffSuccCallback. If the user is missing or not valid, nothing is sent.
     */
    private void setShutDown() {
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my == null || !my.isValid())
            return;

        final Buddy currentBuddy = my.getActiveBuddy();
        if (currentBuddy != null) {
            String strWaitTips = getString(R.string.setting_no_close);
            if (currentBuddy.isDisablePowerOff())
                strWaitTips = getString(R.string.setting_disable_poweroff);
            int timeoutStringId = R.string.set_no_close_timeout;
            if (currentBuddy.isDisablePowerOff())
                timeoutStringId = R.string.set_disable_poweroff_timeout;
            // Final copy so the anonymous timeout listener can capture the chosen text id.
            final int timeoutStringId_ = timeoutStringId;
            // A 30-second wait dialog; response dismisses it when any reply arrives.
            ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.wait_string), strWaitTips, 30, new ProgressDialogUtils.OnTimeOutListener() {

                @Override
                public void onTimeOut(ProgressDialogUtils pdu) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "set disable power off timeout!");
                    Toast.makeText(pdu.getmCurContext(), FunctionSettingActivity.this.getString(timeoutStringId_), Toast.LENGTH_SHORT).show();
                }
            });
            HttpsComposer.SetForbidShutdown(this, this, currentBuddy.isDisablePowerOff() ? 0 : 1);
        }
    }

    /**
     * Sends the flipped watch-off state (1 becomes 0, anything else becomes 1) in one request with
     * the Buddy's current media and calling volumes and its calter and malter values. Those four
     * values are resent as stored.
     */
    private void setWatchOff() {
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my == null || !my.isValid()) {
            return;
        }

        final Buddy currentBuddy = my.getActiveBuddy();
        if (currentBuddy != null) {
            String strWaitTips;
            if (currentBuddy.getWatchOff() == 1)
                strWaitTips = getString(R.string.closing_watch_off);
            else
                strWaitTips = getString(R.string.opening_watch_off);

            // The initial 0 is overwritten by both branches.
            int timeoutStringId = 0;
            if (currentBuddy.getWatchOff() == 1)
                timeoutStringId = R.string.close_watch_off_timeout;
            else
                timeoutStringId = R.string.open_watch_off_timeout;
            final int timeoutStringId_ = timeoutStringId;
            ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.wait_string), strWaitTips, 30, new ProgressDialogUtils.OnTimeOutListener() {

                @Override
                public void onTimeOut(ProgressDialogUtils pdu) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "set disable power off timeout!");
                    Toast.makeText(pdu.getmCurContext(), FunctionSettingActivity.this.getString(timeoutStringId_), Toast.LENGTH_SHORT).show();
                }
            });
            int watchOffState = currentBuddy.getWatchOff() == 1 ? 0 : 1;
            int mediaVolume = currentBuddy.getMediaVolume();
            int callingVolume = currentBuddy.getCallingVolume();
            int calter = currentBuddy.getCalter();
            int malter = currentBuddy.getMalter();
            HttpsComposer.SetVolumeAndWatchOff(this, this, watchOffState, mediaVolume, callingVolume, calter, malter);
        }
    }

    private void setShieldFriendship() {
        QQConnect my = QQConnectList.getInstance().activedUser;
        if (my == null || !my.isValid())
            return;

        final Buddy currentBuddy = my.getActiveBuddy();
        if (currentBuddy != null) {
            String strWaitTips;
            if (currentBuddy.getShieldFriendship() == 1)
                strWaitTips = getString(R.string.opening_shield_friendship);
            else
                strWaitTips = getString(R.string.closing_shield_friendship);

            // The timeout text is picked from the state before sending, like the wait text above
            // it.
            final int settingTimeout = currentBuddy.getShieldFriendship() == 1 ? R.string.open_shield_friendship_timeout : R.string.close_shield_friendship_timeout;
            ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.wait_string), strWaitTips, 30, new ProgressDialogUtils.OnTimeOutListener() {
                @Override
                public void onTimeOut(ProgressDialogUtils pdu) {
                    Toast.makeText(pdu.getmCurContext(), getString(settingTimeout), Toast.LENGTH_SHORT).show();
                }
            });
            // A stored 1 sends 0 and anything else sends 1; the stored value changes only in
            // setShieldFriendCallback.
            HttpsComposer.SetShieldFriendship(this, this, currentBuddy.getShieldFriendship() == 1 ? 0 : 1);
        }
    }

    /**
     * A normal status needs no screen update here.
     */
    @Override
    public void PackageStatusManagerNormal(IOPackageStatusManagerQueue.PackageStatusManager psm) {
    }

    /**
     * Reports a failed remote command only when it belongs to the active Buddy's imei. The button
     * tag selects which action name appears in the toast.
     */
    @Override
    public void PackageStatusManagerFailed(IOPackageStatusManagerQueue.PackageStatusManager psm) {
        if (psm != null) {
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null && psm.imei.equals(buddy.imei)) {
                if (psm.btnParentController.getTag() != null) {
                    if (psm.btnParentController.getTag() == powerOffWatchBtn.getTag()) {
                        Toast.makeText(FunctionSettingActivity.this,
                                getString(R.string.function_failed_formate, getString(R.string.remote_control_poweroff_watch)), Toast.LENGTH_SHORT).show();
                    } else if (psm.btnParentController.getTag() == findWatchBtn.getTag()) {
                        Toast.makeText(FunctionSettingActivity.this,
                                getString(R.string.function_failed_formate, getString(R.string.watch_find, getString(R.string.device_type))), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * When a command for the active Buddy finishes, restores the matching button text and clears
     * the manager by its sequence. A manager whose button has no tag, or whose imei belongs to
     * another Buddy, is not cleared here.
     */
    @Override
    public void PackageStatusManagerFinish(IOPackageStatusManagerQueue.PackageStatusManager psm) {
        if (psm != null) {
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null && psm.imei.equals(buddy.imei)) {
                if (psm.btnParentController.getTag() != null) {
                    if (psm.btnParentController.getTag() == powerOffWatchBtn.getTag()) {
                        powerOffWatchBtn.setText(R.string.remote_control_poweroff_watch);
                    } else if (psm.btnParentController.getTag() == findWatchBtn.getTag()) {
                        findWatchBtn.setText(getString(R.string.watch_find, getString(R.string.device_type)));
                    }
                    IOPackageStatusManagerQueue.getInstance(this).clearManager(psm.sequence);
                }
            }
        }
    }

    /**
     * Shows the offline prompt with the nickname, only for the active Buddy's imei.
     */
    @Override
    public void PackageStatusManagerOffline(IOPackageStatusManagerQueue.PackageStatusManager psm) {
        if (psm != null) {
            Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
            if (buddy != null && psm.imei.equals(buddy.imei)) {
                String message = getString(R.string.offline_prompt, buddy.getNickName());
                Toast.makeText(FunctionSettingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unlike the other callbacks, this one finds the Buddy by imei among all of the active user's
     * buddies, not just the active one. It then restores the matching button text and shows the
     * nickname followed by the timeout text.
     */
    @Override
    public void PackageStatusManagerTimeout(IOPackageStatusManagerQueue.PackageStatusManager psm) {
        if (psm != null) {
            QQConnect user = QQConnectList.getInstance().activedUser;
            if (user != null) {
                Buddy buddy = user.getBuddyWithID(psm.imei);
                if (buddy != null && psm.btnParentController.getTag() != null) {
                    String message = "";
                    if (psm.btnParentController.getTag() == powerOffWatchBtn.getTag()) {
                        powerOffWatchBtn.setText(R.string.remote_control_poweroff_watch);
                        message = buddy.getNickName() + getString(R.string.function_timeout_formate, getString(R.string.remote_control_poweroff_watch));
                    } else if (psm.btnParentController.getTag() == findWatchBtn.getTag()) {
                        findWatchBtn.setText(getString(R.string.watch_find, getString(R.string.device_type)));
                        message = buddy.getNickName() + getString(R.string.function_timeout_formate, getString(R.string.watch_find, getString(R.string.device_type)));
                    }
                    Toast.makeText(FunctionSettingActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends setVoltTime under a 60-second wait dialog whose timeout also rolls the choice back. It
     * is reached from the gallery listener for choices of 60 seconds or more, and from the notice
     * dialog's confirm button.
     */
    public void submitReportInterval() {
        QQConnect myQQ = TorneNexTool.fetchActiveQQ();
        if (myQQ != null) {
            final Buddy currentBuddy = myQQ.getActiveBuddy();
            if (currentBuddy != null) {
                ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.closing_battery_model), 60, new ProgressDialogUtils.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(ProgressDialogUtils pdu) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "close_battery_model_timeout!");
                        Toast.makeText(pdu.getmCurContext(), R.string.close_battery_model_timeout, Toast.LENGTH_SHORT).show();
                        saveModifyReportFailCallback();
                    }
                });

                // The reply goes to response, where a zero "si" commits the interval and anything
                // else rolls it back.
                HttpsComposer.SetLocateInterval(this, this, setVoltTime);

            }
        }
    }

    /**
     * True only when an active user and Buddy exist and that Buddy reports admin rights. onClick
     * calls it on every tap, while the grey styling from initView is not redone.
     */
    private boolean isAdmin() {
        boolean isMaster = false;
        QQConnect user = QQConnectList.getInstance().activedUser;
        if (user == null)
            return false;
        Buddy buddy = user.getActiveBuddy();
        if (buddy != null)
            isMaster = buddy.isAdmin();
        return isMaster;
    }

    private void showToast() {
        // Generic refusal shown for every admin-only action.
        Toast.makeText(this, TorneNexTool.getStringFromR(this, R.string.not_admin), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and leaves with the same slide-down animation as the on-screen
        // back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            this.overridePendingTransition(0, R.anim.activity_bottom_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Single handler for every HTTPS reply. It first dismisses whatever wait dialog is open, then
     * branches on the reply type. In each branch, state 1 shows the failure text, state 2 the
     * timeout text, and state 0 parses JSON, where a zero in that branch's result key means
     * success. A JSONException is only printed, so the stored state stays unchanged.
     */
    @Override
    public void response(int httpsType, int httpsState, int errorCode,
                         Object object) {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        TrackerLog.i(TAG, "httpType=" + httpsType + "   ,errorCode=" + errorCode + "  ,httpsState=" + httpsState + "  ,object=" + object);
        JSONObject jsonObject;
        switch (httpsType) {
            // Interval reply: failure, timeout or a non-zero "si" rolls back through
            // saveModifyReportFailCallback, and "si" 0 commits. A malformed JSON leaves the
            // gallery on the unsent choice.
            case 22:
                if (httpsState == 1) {
                    Toast.makeText(this, R.string.close_battery_model_fail, Toast.LENGTH_SHORT).show();
                    saveModifyReportFailCallback();
                } else if (httpsState == 2) {
                    Toast.makeText(this, R.string.close_battery_model_timeout, Toast.LENGTH_SHORT).show();
                    saveModifyReportFailCallback();
                } else if (httpsState == 0) {
                    if (object instanceof JSONObject) {
                        jsonObject = (JSONObject) object;
                        try {
                            if (jsonObject.getInt("si") == 0) {
                                saveModifyReportSuccCallback();
                            } else {
                                saveModifyReportFailCallback();
                                Toast.makeText(this, R.string.close_battery_model_fail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Config reply: the Buddy is chosen by the index in "IN", decodes the JSON itself, and
            // the screen is repainted. Failure and timeout only show a toast and keep the cached
            // values.
            case 33: {
                if (httpsState == 1) {
                    Toast.makeText(this, R.string.get_deviceinfo_failed, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(this, R.string.get_deviceinfo_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    // Requires the reply object's class to be exactly JSONObject.
                    if (object.getClass().equals(JSONObject.class)) {
                        jsonObject = (JSONObject) object;
                        try {
                            int buddyIndex = jsonObject.getInt("IN");
                            QQConnect myQQ = TorneNexTool.fetchActiveQQ();
                            if (myQQ != null) {
                                Buddy buddy = myQQ.getBuddyWithIndex(buddyIndex);
                                if (buddy != null) {
                                    buddy.decomposeSettingJson(this, jsonObject);
                                    getSettingSuccCallback();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            // No-shutdown reply. It returns from response entirely when the user is missing or
            // invalid, and chooses its texts from the flag as it was before the flip.
            case 43: {
                QQConnect my = QQConnectList.getInstance().activedUser;
                if (my == null || !my.isValid())
                    return;

                Buddy buddy = my.getActiveBuddy();
                if (buddy != null) {
                    int shutDownFail = R.string.set_no_close_failed;
                    if (buddy.isDisablePowerOff())
                        shutDownFail = R.string.set_disable_poweroff_failed;

                    int shutDownTimeout = R.string.set_no_close_timeout;
                    if (buddy.isDisablePowerOff())
                        shutDownTimeout = R.string.set_disable_poweroff_timeout;

                    if (httpsState == 1) {
                        Toast.makeText(this, shutDownFail, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 2) {
                        Toast.makeText(this, shutDownTimeout, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 0) {
                        if (object instanceof JSONObject) {
                            JSONObject json = (JSONObject) object;
                            try {
                                // "pk" 0 triggers setDisablePowerOffSuccCallback, which flips the
                                // flag and the image.
                                if (json.getInt("pk") == 0)
                                    setDisablePowerOffSuccCallback();
                                else
                                    Toast.makeText(this, shutDownFail, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            break;
            // Watch-off reply for the active Buddy. The texts follow the pre-flip value, and
            // "spro" 0 triggers setWatchOffSuccCallback.
            case 47: {
                Buddy buddy = TorneNexTool.getActiveBuddy();
                if (buddy != null) {
                    int setWatchOffFail = 0;
                    if (buddy.getWatchOff() == 1)
                        setWatchOffFail = R.string.close_watch_off_fail;
                    else
                        setWatchOffFail = R.string.open_watch_off_fail;

                    int setWatchOffTimeout = 0;
                    if (buddy.getWatchOff() == 1)
                        setWatchOffTimeout = R.string.close_watch_off_timeout;
                    else
                        setWatchOffTimeout = R.string.open_watch_off_timeout;

                    if (httpsState == 1) {
                        Toast.makeText(this, setWatchOffFail, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 2) {
                        Toast.makeText(this, setWatchOffTimeout, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 0) {
                        if (object instanceof JSONObject) {
                            JSONObject json = (JSONObject) object;
                            try {
                                if (json.getInt("spro") == 0)
                                    setWatchOffSuccCallback();
                                else
                                    Toast.makeText(this, setWatchOffFail, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            break;
            // Shield-friendship reply. The texts follow the pre-flip value, and "sdf" 0 triggers
            // setShieldFriendCallback.
            case 52: {
                Buddy buddy = TorneNexTool.getActiveBuddy();
                if (buddy != null) {
                    int failStr = 0;
                    if (buddy.getShieldFriendship() == 1)
                        failStr = R.string.open_shield_friendship_failed;
                    else
                        failStr = R.string.close_shield_friendship_failed;

                    int timeoutStr = 0;
                    if (buddy.getShieldFriendship() == 1)
                        timeoutStr = R.string.open_shield_friendship_timeout;
                    else
                        timeoutStr = R.string.close_shield_friendship_timeout;

                    if (httpsState == 1) {
                        Toast.makeText(this, failStr, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 2) {
                        Toast.makeText(this, timeoutStr, Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 0) {
                        if (object instanceof JSONObject) {
                            JSONObject json = (JSONObject) object;
                            try {
                                if (json.getInt("sdf") == 0)
                                    setShieldFriendCallback();
                                else
                                    Toast.makeText(this, failStr, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            break;
            // Any other reply type only gets the dialog dismissal and the log line.
            default:
                break;
        }
    }
}
