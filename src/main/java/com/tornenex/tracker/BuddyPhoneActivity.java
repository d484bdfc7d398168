/*
 * Lets the user enter a watch's phone number, either while binding a new watch or when changing
 * the number or short dial number of the active watch. Depending on the mode and the application
 * package, the number goes out as an encoded SMS to the watch, is posted through HttpsComposer, is
 * handed on to RoleSetActivity, or is merged into the user's short-number JSON and uploaded.
 * Server replies come back through response() and SMS send results through smsReceiver, which
 * onCreate registers and onDestroy unregisters. When a number change uses both SMS and HTTP,
 * sendMessageType and httpType start at 1 and each path clears its own flag, so the activity
 * closes only after both succeed. The SMS body is a command byte plus BCD digits, XOR-masked with
 * a random key, closed by a checksum and Base64-encoded.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.ByteStream;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.asynchttp.HttpsComposer.HttpCallback;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "numberchange" extra splits the screen into two flows: binding, where the typed number leads
 * to the next setup step, and changing, where the active watch's number or short number is edited.
 * The class is the HttpsComposer callback for every request it makes, and it also listens to its
 * own buttons and to the mode radio group.
 */
@SuppressWarnings({"deprecation", "deprecation"})
public class BuddyPhoneActivity extends BaseActivity implements HttpCallback, OnClickListener, OnCheckedChangeListener {

    private TextView mPhoneNumTv;// 修改手表号码文本
    // Clear button for the short number; response() shows it only when the active watch already
    // has a short number.
    private Button mDelShortNumIv;
    private EditText mTelEdt;// 所要设置的号码
    private RadioButton mTelephoneRb;// 手机号码选择按钮
    private RadioButton mShortNumRb;// 短号选择按钮
    private ImageButton mTelBack;// 返回按钮
    private Button mSureBtn;// 确认按钮
    private ImageView mPhoneLogoIv;// 腾讯手表图标
    private TextView mTitleTv;
    private LinearLayout mTelephoneLl;//输入设备号码部分
    private LinearLayout mShortNumLl;//输入设备短号部分
    // Short-number input; once the short-number reply arrives, its hint holds the watch's current
    // short number.
    private EditText mShortNumEdt;
    // Mode switch between phone number and short number; initView shows it only in change mode for
    // one set of package names, and its checks reach onCheckedChanged.
    private RadioGroup mChangeModeRg;

    // Last encoded SMS body built by CreateSubscribePhoneNumberMessage; SmsObserver compares
    // outbox entries against it.
    private String sendContent;
    // Trimmed phone input captured when confirm is pressed; it is the SMS destination, the HTTP
    // value and the extra passed to the next screen.
    private String device_phone;
    // imei and password are read from the intent only for watch type 2 in the listed packages, and
    // onClick requires both to be valid before it moves on.
    private String imei;
    private String password;
    private String phoneNumber;//原手表号码
    // Trimmed short-number input captured on confirm; response() writes it into the active buddy
    // when the set-short-number reply reports success.
    private String short_number;
    // Base64 alphabet; pq_base64_encode uses each 6-bit value 0..63 as an index into this array.
    private static final byte[] base64_charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        .getBytes();
    private static final int SMS_GUIDE_REQ_ID = 2;
    private static final int SMS_NEW_REQ_ID = 4;
    // Used both as the byte length of the BCD phone buffer and as the highest buddy index (1 to 6)
    // scanned when the short-number list is rebuilt.
    private static final int APP_ACCOUNT_LEN = 6;
    private static final String base64Charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    // Broadcast actions attached to every sent SMS part; this class registers a receiver for
    // SENT_SMS_ACTION only.
    private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    private static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    private boolean isChangeTelephone;//是否为修改手表号码
    private int watchType;//区分是腾讯还是普通手表
    private boolean isFromBindingCode;//腾讯手表要区分该页面是否从亲情号码绑定页面跳转
    // CurrentMode always holds one of these two values; onCreate sets it from admin rights and
    // onCheckedChanged sets it from the radio group.
    private int TELEPHONE_MODE = 1;//电话号码模式
    private int SHORT_NUMBER_MODE = 2;//短号模式
    private int CurrentMode;
    // sendMessageType and httpType form a join: both start at 1, smsReceiver clears the first, the
    // set-phone reply clears the second, and whichever clears last calls finish().
    private int sendMessageType = 1;//短信发送状态，短信发送成功后置0
    private int httpType = 1;
    // Null until the get-short-number reply succeeds; setShortNumber edits this object when it is
    // present and builds a new document when it is not.
    private JSONObject shortNumberJson;

    // Reads the mode extras, picks the starting input mode, builds the views and, in change mode,
    // asks the server for the current number and short number before registering the SMS result
    // receiver.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddyphone);
        // Registered with the application here and removed again in onDestroy.
        TorneNexApplication.getInstance().addActivity(BuddyPhoneActivity.this);
        isChangeTelephone = getIntent().getBooleanExtra("numberchange", false);
        watchType = getIntent().getIntExtra("watchType", 1);
        // Watch type 2 arrives from an earlier binding screen with imei and password; other
        // packages or types leave both null.
        if ((getPackageName().equals("com.tornenex.PublicVersionTracker") ||
            getPackageName().equals("com.genius.tracker") ||
            getPackageName().equals("com.tornenex.defaulttracker") ||
            getPackageName().equals("com.hyundai.tracker")) &&
            watchType == 2) {
            imei = getIntent().getStringExtra("imei");
            password = getIntent().getStringExtra("password");
            isFromBindingCode = getIntent().getBooleanExtra("isFromBindingCode", false);
        }
        // For these packages an admin of the active watch starts in phone-number mode and anyone
        // else in short-number mode; all other packages always start in phone-number mode.
        if(getPackageName().equals("com.tornenex.PublicVersionTracker")||
           getPackageName().equals("com.genius.tracker")||
           getPackageName().equals("com.tornenex.defaulttracker")|| getPackageName().equals("com.zranger.tracker")){
            if (isAdmin()) {
                CurrentMode = TELEPHONE_MODE;
            } else {
                CurrentMode = SHORT_NUMBER_MODE;
            }
        }else{
            CurrentMode = TELEPHONE_MODE;
        }
        // Views must be looked up before the requests below, because the replies write hints into
        // mTelEdt and mShortNumEdt.
        initView();
        if (isChangeTelephone) {//若为修改手表号码，则查询手表之前的号码并显示在对应的EdtiText暗提示上
            getBuddyPhone();
            if(getPackageName().equals("com.tornenex.PublicVersionTracker")||
               getPackageName().equals("com.tornenex.defaulttracker")||
               getPackageName().equals("com.genius.tracker")||getPackageName().equals("com.zranger.tracker")) {
                // The short-number request is made only for packages that show the short-number
                // input.
                getShortNumber();
            }
        }

        // 监听短信发送结果
        registerReceiver(smsReceiver, new IntentFilter("SENT_SMS_ACTION"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isChangeTelephone) {
        }
    }

    /**
     * 初始化页面布局
     */
    private void initView() {
        // Looks up the widgets, fills the title and hint with the device_type string, and sets
        // visibility according to change mode, package and watchType.
        mChangeModeRg = (RadioGroup) findViewById(R.id.change_mode_rg);
        mTelephoneRb = (RadioButton) findViewById(R.id.telephone_rb);
        mShortNumRb = (RadioButton) findViewById(R.id.short_number_rb);
        mTelEdt = (EditText) findViewById(R.id.et_telephone);
        mSureBtn = (Button) findViewById(R.id.ensure_button);
        mTelBack = (ImageButton) findViewById(R.id.telephone_back);
        mPhoneLogoIv = (ImageView) findViewById(R.id.phone_logo_iv);
        mPhoneNumTv = (TextView) findViewById(R.id.watch_num_tv);
        mTitleTv = (TextView) findViewById(R.id.telephone_title);
        mTelephoneLl = (LinearLayout) findViewById(R.id.ll_telephone);
        mShortNumLl = (LinearLayout) findViewById(R.id.ll_short_number);
        mShortNumEdt = (EditText) findViewById(R.id.et_short_num);
        mDelShortNumIv = (Button) findViewById(R.id.iv_delete_short_num);
        mTelEdt.setHint(getString(R.string.telephone_hint_string, getString(R.string.device_type)));
        mTitleTv.setText(getString(R.string.confirm_watch_number, getString(R.string.device_type)));
        mChangeModeRg.setOnCheckedChangeListener(this);
        // Change mode hides the logo; only packages with short-number support show the mode
        // switch, and the rest show the plain title with no short-number input.
        if (isChangeTelephone) {
            mPhoneLogoIv.setVisibility(View.GONE);
            if (getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.tornenex.defaulttracker")||
                getPackageName().equals("com.genius.tracker")||getPackageName().equals("com.zranger.tracker")) {
                mChangeModeRg.setVisibility(View.VISIBLE);
                mTitleTv.setVisibility(View.GONE);
                // CurrentMode has already been set in onCreate, so this draws the matching input
                // and radio state.
                RefreshView();
            } else {
                mChangeModeRg.setVisibility(View.GONE);
                mTitleTv.setVisibility(View.VISIBLE);
                mShortNumLl.setVisibility(View.GONE);
            }
        } else {
            mChangeModeRg.setVisibility(View.GONE);
            mTitleTv.setVisibility(View.VISIBLE);
            mShortNumLl.setVisibility(View.GONE);
            // In binding mode the logo is hidden for one package, shown as the normal-watch icon
            // for watch type 1 in the listed packages, hidden for watch type 2, and shown for all
            // others.
            if (getPackageName().equals("com.tornenex.ylbb")) {
                mPhoneLogoIv.setVisibility(View.GONE);
            } else if (getPackageName().equals("com.tornenex.PublicVersionTracker")||
                getPackageName().equals("com.genius.tracker")||
                getPackageName().equals("com.tornenex.defaulttracker")||
                getPackageName().equals("com.hyundai.tracker")) {
                if (watchType == 1) {
                    mPhoneLogoIv.setImageResource(R.drawable.normal_watch_icon);
                } else if (watchType == 2) {
                    mPhoneLogoIv.setVisibility(View.GONE);
                }
            } else {
                mPhoneLogoIv.setVisibility(View.VISIBLE);
            }
        }
        mDelShortNumIv.setOnClickListener(this);
        mSureBtn.setOnClickListener(this);
        mTelBack.setOnClickListener(this);
    }

    // Returns true only when there is an active user with an active buddy that reports admin; a
    // missing user or buddy gives false.
    private boolean isAdmin() {
        boolean isMaster = false;
        QQConnect user = QQConnectList.getInstance().activedUser;
        if (user != null) {
            Buddy buddy = user.getActiveBuddy();//当前设备
            if (buddy != null) {
                if (buddy.isAdmin()) {
                    isMaster = true;
                }
            }
        }
        return isMaster;
    }

    /**
     * 判断手表号码是否修改
     */
    private boolean checkPhoneChanged() {
        // True only when a number was loaded from the server into phoneNumber, it is not empty,
        // and it differs from mTelEdt's current hint.
        return phoneNumber != null && !phoneNumber.equals("") && !phoneNumber.equals(mTelEdt.getHint().toString());
    }

    /**
     * 判断短号是否修改
     */
    private boolean checkShortNumChanged() {
        // Compares the active buddy's stored quick number with the short-number hint; with no
        // active buddy it returns false.
        Buddy curBuddy = TorneNexTool.getActiveBuddy();
        if (curBuddy != null)
            if (!curBuddy.getQuickNumber().equals(mShortNumEdt.getHint().toString())) {
                return true;
            }
        return false;
    }

    /**
     * 输入短号时处理
     */
    private void handleShortNumber() {
        // Only a value accepted by Util.isShortNumber is uploaded; otherwise a toast is shown and
        // no request is made.
        if (Util.isShortNumber(short_number)) {
            setShortNumber(false);
        } else {
            Toast.makeText(BuddyPhoneActivity.this, getResources().getString(R.string.short_num_error), Toast.LENGTH_SHORT)
                .show();
        }
    }

    /**
     * 删除短号时弹出确认提示框
     */
    private void showClearShortNumDialog() {
        // The dialog appears only when there is an active buddy with a nickname, which is inserted
        // into the prompt.
        Buddy buddy = TorneNexTool.getActiveBuddy();
        if (buddy != null) {
            String buddyName = buddy.getNickName();
            if (buddyName != null) {
                final String msgContent = getString(R.string.ensure_clear_short_number, buddyName);
                // The left button confirms and calls setShortNumber(true), which uploads an empty
                // short number; the right button only closes the dialog.
                final NoticeDialog dialog = NoticeDialog.getInstance(BuddyPhoneActivity.this);
                dialog.setTitleText(getString(R.string.notification_string)).
                    setText1(msgContent)
                    .setButtonLeftText(getString(R.string.ok_string))
                    .setButtonRightText(getString(R.string.cancel_string))
                    .setButtonLeftClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setShortNumber(true);
                            dialog.dismiss();
                        }
                    })
                    .setButtonRightClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                Window mWindow = dialog.getWindow();
                // 修改宽高
                LayoutParams mParams = mWindow.getAttributes();
                // Width is three quarters of the screen, e.g. 1080 px wide gives 810 px; height
                // wraps the content.
                mParams.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                mParams.height = LayoutParams.WRAP_CONTENT;
                TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + mParams.width + "  height: " + mParams.height);
                mWindow.setGravity(Gravity.CENTER);
                mWindow.setAttributes(mParams);
                dialog.show();
            }
        }
    }

    /**
     * 通过Http设置手表号码
     */
    private void sendSetBuddyPhone() {
        // Opens a progress dialog with a timeout of 30 whose expiry shows a failure toast, then
        // posts device_phone; the reply arrives in response() as type 46.
        ProgressDialogUtils.getInstance().createProgressDialog(BuddyPhoneActivity.this, getString(R.string.wait_string), getString(R.string.retrieving_buddyphone_string,getString(R.string.device_type)), 30, new OnTimeOutListener() {

            @Override
            public void onTimeOut(ProgressDialogUtils mDialog) {
                Toast.makeText(mDialog.getmCurContext(), getString(R.string.set_buddyphone_failed,getString(R.string.device_type)), Toast.LENGTH_SHORT).show();
            }
        });
        HttpsComposer.SetBuddyPhone(BuddyPhoneActivity.this, BuddyPhoneActivity.this, device_phone);
    }

    /**
     * 设置短号
     */
    private void setShortNumber(boolean isClear) {
        // Builds the full short-number JSON for the user and uploads it; with isClear the edited
        // watch gets an empty value, otherwise the typed short_number. Nothing happens without an
        // active buddy.
        Buddy buddy = TorneNexTool.getActiveBuddy();
        if (buddy != null) {
            ProgressDialogUtils.getInstance().createProgressDialog(BuddyPhoneActivity.this, getString(R.string.wait_string),
                getString(R.string.changing_cornet), 30, new OnTimeOutListener() {

                    @Override
                    public void onTimeOut(ProgressDialogUtils mDialog) {
                        Toast.makeText(mDialog.getmCurContext(), getString(R.string.change_cornet_timeout), Toast.LENGTH_SHORT).show();
                    }
                });
            String imei = buddy.getImei();
            String shortNum = null;
            // Clearing uses the empty string; an empty typed number returns before any request is
            // made.
            if (isClear) {
                shortNum = "";
            } else {
                if (short_number.equals(""))//检查输入号码是否为空
                {
                    return;
                } else {
                    shortNum = short_number;
                }
            }

            String jsonString = "";
            Date currentDate = new Date();
            // One timestamp is used for every time field written below.
            String time = Utils.stringFromDateWithFormat(currentDate, Utils.sdf_yMdHms);
            try {
                // Modify path: the server document from the get-short-number reply is updated in
                // place rather than replaced.
                if (shortNumberJson != null) {//修改短号
                    JSONArray array = shortNumberJson.getJSONArray("quickdialnumber");//旧json根
                    if (array == null) {//旧json根空，初始化新的array
                        array = new JSONArray();
                    }
                    JSONObject quickdialnumberVersion = null;
                    int i = 0;
                    // Finds the entry whose "version" is "1.0"; after the loop, i is that entry's
                    // index, or the old array length when none matched.
                    for (i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String version = object.getString("version");
                        if (version.equals("1.0")) {
                            quickdialnumberVersion = object;
                            break;
                        }
                    }
                    // When no entry matched, the new one is appended at index array.length() as it
                    // was before the put, which is the value i already holds, so i always points
                    // at the 1.0 entry.
                    if (quickdialnumberVersion == null) {//旧json根版本1.0对象，初始化新的对象quickdialnumberVersion
                        quickdialnumberVersion = new JSONObject();
                        quickdialnumberVersion.put("version", "1.0");
                        array.put(quickdialnumberVersion);
                    }
                    JSONArray dataArray = new JSONArray();
                    QQConnect user = QQConnectList.getInstance().activedUser;
                    if (user != null) {
                        // Rebuilds the data list from scratch over buddy indexes 1 to 6: every
                        // valid buddy whose imei differs from the edited one keeps its stored
                        // quick number, and the edited buddy gets shortNum. Each value is added
                        // only if Util.isShortNumber accepts it.
                        for (int index = 1; index <= APP_ACCOUNT_LEN; index++) {
                            Buddy tempBuddy = user.getBuddyWithIndex(index);
                            if (tempBuddy != null && tempBuddy.isValid()) {

                                String tempImei = tempBuddy.getImei();
                                if (imei != tempImei)//如果不是修改buddy的c短号
                                {//旧json中加上所有其他Buddy的短号
                                    String qickNum = tempBuddy.getQuickNumber();
                                    if (Util.isShortNumber(qickNum)) {
                                        JSONObject dataObject = new JSONObject();
                                        dataObject.put(tempImei, tempBuddy.getQuickNumber());
                                        dataArray.put(dataObject);
                                    }
                                } else {
                                    if (Util.isShortNumber(shortNum)) {
                                        JSONObject dataObject = new JSONObject();
                                        dataObject.put(imei, shortNum);
                                        dataArray.put(dataObject);
                                    }
                                }
                            }
                        }
                    }
                    quickdialnumberVersion.put("time", time);
                    // With no numbers left, the 1.0 entry at index i is dropped through
                    // Util.remove; otherwise its "data" is replaced with the rebuilt list.
                    if (dataArray.length() == 0) {
                        array = com.tornenex.tracker.utils.Util.remove(array, i);
                    } else {
                        quickdialnumberVersion.put("data", dataArray);
                    }
                    shortNumberJson.put("quickdialnumber", array);
                    shortNumberJson.put("modify_time", time);
                    jsonString = shortNumberJson.toString();
                } else {//添加短号
                    // Create path: with no server document loaded, a new one is built holding only
                    // this watch's imei mapped to shortNum under version 1.0.
                    JSONObject json = new JSONObject();
                    json.put("userid", TorneNexTool.getUserId());
                    json.put("quickdialnumber_exist", 1);
                    json.put("create_time", time);
                    json.put("modify_time", time);
                    JSONArray array = new JSONArray();
                    JSONObject quickdialnumberVersion = new JSONObject();
                    quickdialnumberVersion.put("version", "1.0");
                    JSONArray dataArray = new JSONArray();

                    JSONObject dataJosn = new JSONObject();
                    if(shortNum != null)
                        dataJosn.put(imei, shortNum);
                    dataArray.put(dataJosn);
                    quickdialnumberVersion.put("data", dataArray);
                    quickdialnumberVersion.put("time", time);

                    array.put(quickdialnumberVersion);
                    json.put("quickdialnumber", array);
                    jsonString = json.toString();//新建json
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reply arrives in response() as type 51.
            HttpsComposer.SetShortNumber(this, this, jsonString);
        }
    }

    /**
     * 返回之前的activity
     */
    private void clickBack() {
        // Nothing happens without an active user. In change mode the screen just closes; in
        // binding mode the listed packages go back by watch type, and other packages open
        // SycBuddyListActivity only when the user has no valid buddy.
        QQConnect user = QQConnectList.getInstance().activedUser;
        if (user != null) {
            if(!isChangeTelephone) {//非修改手表号码操作
                if(user.hasValidBuddy()){//存在有效Buddy
                    if (getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.genius.tracker")||
                        getPackageName().equals("com.tornenex.defaulttracker")||getPackageName().equals("com.hyundai.tracker")) {
                        tencentClickBack();
                    }
                }else {//无有效Buddy的情况
                    if (getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.genius.tracker")||
                        getPackageName().equals("com.tornenex.defaulttracker")||getPackageName().equals("com.hyundai.tracker")) {
                        tencentClickBack();
                    }else {
                        Intent intent2StartTab = new Intent().setClass(BuddyPhoneActivity.this, SycBuddyListActivity.class);
                        startActivity(intent2StartTab);
                    }
                }
            }
            finish();
        }
    }
    // Watch type 1 goes back to WatchTypeSelectActivity; other types return to BindingCodeActivity
    // or CaptureActivity, depending on where this screen was opened from, and pass watchType back.
    private void tencentClickBack() {
        if (watchType == 1) {//普通手表则跳转到设备类型选择页面
            Intent intent = new Intent().setClass(BuddyPhoneActivity.this, WatchTypeSelectActivity.class);
            startActivity(intent);
        } else {
            if (isFromBindingCode) {
                Intent intent = new Intent(BuddyPhoneActivity.this, BindingCodeActivity.class);
                intent.putExtra("watchType", watchType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(BuddyPhoneActivity.this, CaptureActivity.class);
                intent.putExtra("watchType", watchType);
                startActivity(intent);
            }
        }
    }

    /**
     * 获取手表号码
     */
    private void getBuddyPhone() {
        // Asks the server for the active watch's number using its imei, index and role; the reply
        // arrives in response() as type 45 and becomes mTelEdt's hint.
        QQConnect user = QQConnectList.getInstance().activedUser;
        if (user != null) {
            Buddy buddy = user.getActiveBuddy();//当前设备
            if (buddy != null) {
                HttpsComposer.GetBuddyPhone(BuddyPhoneActivity.this, BuddyPhoneActivity.this, user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(), buddy.getRole());
            }
        }
    }

    /**
     * 获取短号
     */
    private void getShortNumber() {
        // Sends only user id and password, but still requires an active buddy; the reply (type 50)
        // holds the short numbers of all the user's watches.
        QQConnect user = QQConnectList.getInstance().activedUser;
        if (user != null) {
            Buddy buddy = user.getActiveBuddy();//当前设备
            if (buddy != null) {
                HttpsComposer.GetShortNumber(BuddyPhoneActivity.this, BuddyPhoneActivity.this, user.getUserID(), user.getPassword());
            }
        }
    }

    /**
     * 发送短信
     */
    protected void sendSMS(String dest, String msg) {
        // Both PendingIntents use request code 0 with different actions; the sent one reaches
        // smsReceiver.
        Intent it = new Intent(SENT_SMS_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, it, 0);
        it = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, it, 0);
        SmsManager smsm = SmsManager.getDefault();
        // Long bodies are split and every part is sent with the same PendingIntents, so
        // smsReceiver can be called once per part.
        List<String> contents = smsm.divideMessage(msg);
        for (String sms : contents) {
            smsm.sendTextMessage(dest, null, sms, sentPI, deliverPI);
        }
    }

    /**
     * 生成新旧号码变更短信
     */
    private String CreateSubscribePhoneNumberMessage(String phonenumber, boolean isChangeTailNumber) {
        // Builds the text sent to the watch: command byte 0x02 when isChangeTailNumber is true and
        // 0x04 otherwise, followed by the phone number in BCD.
        int cmd;
        String result = null;
        ByteStream stm = new ByteStream();
        byte[] enc_buf = new byte[512];
        byte[] bcd = new byte[APP_ACCOUNT_LEN];

        if (isChangeTailNumber)
            cmd = 0x02;
        else
            cmd = 0x04;

        // The phone number is packed into the 6-byte BCD buffer.
        IODefine.PhoneString2BCD(phonenumber, bcd);

        // Layout is [0][cmd][6 BCD bytes][0], 1 + 1 + 6 + 1 = 9 bytes; the leading and trailing
        // zeros are placeholders that encryption overwrites with the key and the checksum.
        stm.push((byte) 0);
        stm.push((byte) (cmd));
        stm.push(bcd, bcd.length);
        stm.push((byte) (0));
        byte[] data = stm.array();

        TrackerLog.println(TrackerLog.getFileLineMethod(), "subscribe origin array : " + data);
        // Masks the bytes in place, so data now holds the key, the masked body and the checksum.
        encrypt_sms_rsp_data(data, stm.size());

        TrackerLog.println(TrackerLog.getFileLineMethod(), "subscribe encrypt array : " + data);

        byte[] sms_ret = null;
        // 9 input bytes make three full 3-byte groups, so the encoder returns 12 characters with
        // no padding.
        int res = pq_base64_encode(data, enc_buf, stm.size());
        if (res > 0) {
            sms_ret = new byte[res];
            Arrays.fill(sms_ret, (byte) 0);
            System.arraycopy(enc_buf, 0, sms_ret, 0, res);
        }

        result = new String(sms_ret);
        TrackerLog.println(TrackerLog.getFileLineMethod(), "subscribe sms message : " + result);
        return result;
    }

    /**
     * 加密短信
     */
    private static void encrypt_sms_rsp_data(byte[] encrypt_data, int size) {
        // Works in place: byte 0 becomes a random key, bytes 1 to size-2 are XORed with it, and
        // the last byte becomes an XOR checksum over every byte before it.
        int key;
        int i;
        byte sum;

        // Math.random() is below 1.0, so the key is an integer from 0 to 254.
        key = (int)(Math.random() * 255.0);
        TrackerLog.e("random", key + "");
        encrypt_data[0] = (byte) key;
        // With size 9, bytes 1 through 7 are masked and bytes 0 and 8 are left for the key and
        // checksum.
        for (i = 1; i < size - 1; i++) {
            encrypt_data[i] = (byte)(encrypt_data[i] ^ key);
        }

        // The checksum starts at 19 and folds in bytes 0 to size-2, the key included, so any
        // change to the key or body changes byte size-1.
        for (sum = 19, i = 0; i < size - 1; i++) {
            sum = (byte) (encrypt_data[i] ^ sum);
        }
        encrypt_data[size - 1] = sum;
    }

    // Encodes size bytes of text as Base64 into buf, ending with a 0 byte, and returns the number
    // of characters written, or 0 for empty or too-large input.
    public static int pq_base64_encode(byte[] text, byte[] buf, int size) {

        byte[] base64_encode_buf = new byte[512];

        int oper_buffer[] = new int[512];
        int i;

        // Java bytes are signed, so negative values are shifted into 0..255 first; for example
        // byte -1 becomes 255, which keeps the shifts below from carrying sign bits.
        for (i = 0; i < size; i++) {
            if (text[i] < 0) {
                oper_buffer[i] = 256 + text[i];
            } else {
                oper_buffer[i] = (int)text[i];
            }
        }

        if (size == 0) {
            return 0;
        }

        for (i = 0; i < base64_encode_buf.length; i++)
            base64_encode_buf[i] = 0;

        // The 512-byte work buffer caps input at 381 bytes: 381 * 8 / 6 + 4 = 512 passes, while
        // 382 gives 509 + 4 = 513 and returns 0.
        if ((size * 8 / 6 + 4) > base64_encode_buf.length) {
            return 0;
        }

        int temp1 = 0;
        int temp2 = 0;
        int temp3 = 0;

        // Each 3-byte group becomes four 6-bit indexes; for example 0x4D 0x61 0x6E gives 19, 22,
        // 5, 46, i.e. "TWFu".
        for (int n = 0; n < size / 3; n++) {

            temp1 = oper_buffer[temp3] >> 2;
            base64_encode_buf[temp2++] = base64_charset[temp1];

            temp1 = ((oper_buffer[temp3] & 3) << 4) | (oper_buffer[temp3 + 1] >> 4);
            base64_encode_buf[temp2++] = base64_charset[temp1];

            temp1 = ((oper_buffer[temp3 + 1] & 0x0f) << 2) | (oper_buffer[temp3 + 2] >> 6);
            base64_encode_buf[temp2++] = base64_charset[temp1];

            temp1 = (oper_buffer[temp3 + 2] & 0x3f);
            base64_encode_buf[temp2++] = base64_charset[temp1];

            temp3 += 3;
        }

        // One leftover byte gives two characters plus "==", two leftover bytes give three
        // characters plus "=".
        switch (size % 3) {
            case 1:
                temp1 = oper_buffer[size - 1] >> 2;
                base64_encode_buf[temp2++] = base64_charset[temp1];
                temp1 = ((oper_buffer[size - 1] & 3) << 4);
                base64_encode_buf[temp2++] = base64_charset[temp1];

                base64_encode_buf[temp2++] = '=';
                base64_encode_buf[temp2++] = '=';

                break;
            case 2:
                temp1 = oper_buffer[size - 2] >> 2;
                base64_encode_buf[temp2++] = base64_charset[temp1];
                temp1 = ((oper_buffer[size - 2] & 3) << 4) | (oper_buffer[size - 1] >> 4);
                base64_encode_buf[temp2++] = base64_charset[temp1];

                temp1 = ((oper_buffer[size - 1] & 0x0f) << 2);
                base64_encode_buf[temp2++] = base64_charset[temp1];

                base64_encode_buf[temp2++] = '=';

                break;
        }

        base64_encode_buf[temp2] = 0;

        // The whole 512-byte work buffer is copied, so buf must be at least 512 bytes long, as
        // enc_buf is.
        System.arraycopy(base64_encode_buf, 0, buf, 0, base64_encode_buf.length);

        // temp2 counts the encoded characters and excludes the trailing 0.
        return (temp2);
    }

    // The clear button asks before wiping the short number, the back button leaves through
    // clickBack, and confirm hides the keyboard, reads both inputs and takes the branch for the
    // current flow.
    @Override
    public void onClick(View v) {
        if (v == mDelShortNumIv) {
            showClearShortNumDialog();
        } else if (v == mSureBtn) {
            /**
             * 点击按钮时隐藏软键盘
             */
            View view = getWindow().peekDecorView();
            // Hides the soft keyboard before any toast or dialog appears.
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Both inputs are read every time, whichever mode is visible.
            device_phone = mTelEdt.getText().toString().trim();
            short_number = mShortNumEdt.getText().toString().trim();
            if (isChangeTelephone) {//若为修改手表号码，则发送绑定手机号
                if (CurrentMode == TELEPHONE_MODE) {
                    if (!Util.isPhoneNumber(device_phone)) {
                        Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
                    } else {
                        // These packages send both the SMS and the HTTP request, so the screen
                        // closes only after both succeed; other packages rely on the SMS result
                        // alone.
                        if (getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.tornenex.defaulttracker")||
                            getPackageName().equals("com.hyundai.tracker")) {//接口和短信都发送
                            changePhoneByMessage();//短信方式
                            sendSetBuddyPhone();
                        } else {
                            changePhoneByMessage();//短信方式
                        }
                        TrackerLog.e("sendfetch", "发送短信设备号码：" + device_phone + "发送短信内容：" + sendContent);
                    }
                } else if (CurrentMode == SHORT_NUMBER_MODE) {//若为短号模式，则更改短号
                    handleShortNumber();//输入短号的处理
                }
            } else {//若要绑定手表（不为修改手表号码操作）
                // For watch type 2 no SMS is sent. The number may be left empty, but a non-empty
                // one must be valid; if imei or password is invalid, nothing happens.
                if (watchType == 2) {//是否为腾讯手表
                    if (Util.isIMEI(imei) && Util.isValidPassword(password)) {
                        if (!device_phone.equals("") && !Util.isPhoneNumber(device_phone)) {
                            Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(BuddyPhoneActivity.this, RoleSetActivity.class);
                            TrackerLog.println("BuddyPhoneActivity:跳转成功！");
                            intent.putExtra("device_phone", device_phone);
                            intent.putExtra("imei", imei);
                            intent.putExtra("password", password);
                            intent.putExtra("watchType", watchType);
                            intent.putExtra("isFromBindingCode", isFromBindingCode);
                            startActivity(intent);
                            finish();
                        }
                    }

                } else {
                    // For other watch types the number is required, and confirmation waits for the
                    // SMS send result with a timeout of 60.
                    if (!Util.isPhoneNumber(device_phone)) {
                        Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressDialogUtils.getInstance().createProgressDialog(BuddyPhoneActivity.this,
                            getString(R.string.notification_string),
                            getString(R.string.sending_message), 60,
                            new OnTimeOutListener() {

                                @Override
                                public void onTimeOut(
                                    ProgressDialogUtils mDialog) {
                                    Toast.makeText(BuddyPhoneActivity.this, R.string.sending_mes_timeout, Toast.LENGTH_SHORT).show();
                                }
                            });
                        // Binding uses the 0x02 command form of the message.
                        sendContent = CreateSubscribePhoneNumberMessage(device_phone, true);
                        sendSMS(device_phone, sendContent);
                    }
                }
            }
        } else if (v == mTelBack) {
            clickBack();
        }
    }

    // Used in change mode: opens a progress dialog with a timeout of 60, then sends the 0x04 form
    // of the message to the typed number.
    private void changePhoneByMessage() {
        ProgressDialogUtils.getInstance().createProgressDialog(BuddyPhoneActivity.this,
            getString(R.string.notification_string),
            getString(R.string.sending_message), 60,
            new OnTimeOutListener() {

                @Override
                public void onTimeOut(
                    ProgressDialogUtils mDialog) {
                    Toast.makeText(BuddyPhoneActivity.this, R.string.sending_mes_timeout, Toast.LENGTH_SHORT).show();
                }
            });
        sendContent = CreateSubscribePhoneNumberMessage(device_phone, false);
        sendSMS(device_phone, sendContent);
    }

    // Mode switching is honoured only for the packages that support short numbers; other packages
    // ignore the radio group.
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(getPackageName().equals("com.tornenex.PublicVersionTracker") ||
            getPackageName().equals("com.genius.tracker") ||
            getPackageName().equals("com.tornenex.defaulttracker")|| getPackageName().equals("com.zranger.tracker")) {

            if (checkedId == R.id.telephone_rb) {
                CurrentMode = TELEPHONE_MODE;
            } else if (checkedId == R.id.short_number_rb) {
                CurrentMode = SHORT_NUMBER_MODE;
            }
            RefreshView();
        }
    }

    // Shows the input for CurrentMode, checks the matching radio button and highlights its label.
    private void RefreshView() {
        if (CurrentMode == TELEPHONE_MODE) {
            // In phone-number mode only an admin sees the confirm button, so other users cannot
            // change the watch number.
            if (isAdmin()) {
                mSureBtn.setVisibility(View.VISIBLE);
            } else {
                mSureBtn.setVisibility(View.GONE);
            }
            mTelephoneLl.setVisibility(View.VISIBLE);
            mShortNumLl.setVisibility(View.GONE);
            mTelephoneRb.setChecked(true);
            mTelephoneRb.setTextColor(getResources().getColor(R.color.blue_color));
            mShortNumRb.setTextColor(getResources().getColor(R.color.white));
        } else if (CurrentMode == SHORT_NUMBER_MODE) {
            mSureBtn.setVisibility(View.VISIBLE);
            mTelephoneLl.setVisibility(View.GONE);
            if (getPackageName().equals("com.tornenex.PublicVersionTracker") ||
                getPackageName().equals("com.genius.tracker") ||
                getPackageName().equals("com.tornenex.defaulttracker") || getPackageName().equals("com.zranger.tracker")) {
                mShortNumLl.setVisibility(View.VISIBLE);
            } else {
                mShortNumLl.setVisibility(View.GONE);
            }
            mShortNumRb.setChecked(true);
            mTelephoneRb.setTextColor(getResources().getColor(R.color.white));
            mShortNumRb.setTextColor(getResources().getColor(R.color.blue_color));
        }
    }

    // Runs the same navigation as the back button after the default back handling.
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clickBack();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is unregistered once and then set to null, so it is
        // never unregistered twice.
        super.onDestroy();
        TorneNexApplication.getInstance().removeActivity(BuddyPhoneActivity.this);
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    // Watches SMS content changes and reads the outbox for a message to device_phone whose body
    // equals sendContent.
    private class SmsObserver extends ContentObserver {

        public SmsObserver(Handler handler) {
            super(handler);
        }

        /**
         * 监听短信的发送状态,
         */
        @Override
        public void onChange(boolean selfChange) {
            String address = null;
            // 查询发送短信的内容
            Cursor cursor = BuddyPhoneActivity.this.getContentResolver().query(Uri.parse("content://sms/outbox"), null, null, null, null);
            while (cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                String smsContent = cursor.getString(cursor.getColumnIndex("body"));
                System.out.println("address:" + cursor.getString(cursor.getColumnIndex("address")));
                System.out.println("body:" + cursor.getString(cursor.getColumnIndex("body")));
                System.out.println("date:" + cursor.getString(cursor.getColumnIndex("date")));
                // On a match in change mode the active buddy takes the new number and the screen
                // closes; in binding mode watch type 1 opens CaptureActivity with the number.
                if (address.equals(device_phone) && smsContent.equals(sendContent)) {
                    if (isChangeTelephone) {
                        TorneNexTool.getActiveBuddy().setPhoneNumber(device_phone);
                        finish();
                    } else {
                        if (watchType == 1) {
                            Intent intent = new Intent(BuddyPhoneActivity.this, CaptureActivity.class);
                            TrackerLog.println("BuddyPhoneActivity:跳转成功！");
                            intent.putExtra("device_phone", device_phone);
                            startActivity(intent);
                        }
                    }
                }
            }
            cursor.close();
            super.onChange(selfChange);
        }

    }

    // Receives the sent-status broadcast for each SMS part. RESULT_OK closes the progress dialog
    // and advances the flow; any other code shows a send-failure toast.
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "smsReceiver");
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    if (isChangeTelephone) {
                        if (getPackageName().equals("com.tornenex.PublicVersionTracker") || getPackageName().equals("com.tornenex.defaulttracker")
                            || getPackageName().equals("com.hyundai.tracker")) {
                            // This is the SMS half of the join; finish() runs here only if the
                            // HTTP reply has already cleared httpType.
                            sendMessageType = 0;
                            if (sendMessageType == 0 && httpType == 0)
                                finish();

                        } else {
                            finish();
                        }
                    } else {
                        // In binding mode a successful send moves on to CaptureActivity with the
                        // number.
                        Intent intent = new Intent(BuddyPhoneActivity.this, CaptureActivity.class);
                        intent.putExtra("device_phone", device_phone);
                        startActivity(intent);
                        finish();
                    }
                    break;
                default:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "SMS ResultCode：" + getResultCode());
                    Toast.makeText(BuddyPhoneActivity.this, getString(R.string.sending_sms_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // One handler for every HttpsComposer reply, switched on the request type: 45 get number, 46
    // set number, 50 get short numbers, 51 set short number. httpsState 0 is success; 1 shows the
    // failure text with errc in parentheses, and 2 shows a failure or timeout text.
    @Override
    public void response(int httpsType, int httpsState, int errc, Object object) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "httpsType" + httpsType + ",httpsState" + httpsState + ",errcode:" + errc);
        switch (httpsType) {// 判断请求类型
            case 45:// 获取手表设备号码
                if (httpsState == 1) {
                    Toast.makeText(BuddyPhoneActivity.this, getString(R.string.get_buddyphone_failed) + "(" + errc + ")",
                        Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(BuddyPhoneActivity.this, R.string.get_buddyphone_failed, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            // The number is read from key "PN", stored on the active buddy and on
                            // phoneNumber, and shown as the input hint.
                            String pn = Util.getStringFromJson((JSONObject)object, "PN");//"PN"： phoneNumber
                            phoneNumber = pn;
                            TorneNexTool.getActiveBuddy().setPhoneNumber(phoneNumber);
                            mTelEdt.setHint(pn);
                        } else {
                            Toast.makeText(BuddyPhoneActivity.this, R.string.get_buddyphone_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 46:// 设置手表设备号码
                if (httpsState == 1) {
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    Toast.makeText(BuddyPhoneActivity.this,
                        getString(R.string.set_buddyphone_failed, getString(R.string.device_type)) + "(" + errc + ")",
                        Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(BuddyPhoneActivity.this, getString(R.string.set_buddyphone_timeout, getString(R.string.device_type)),
                        Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            // Key "sp" equal to 0 means the number was set.
                            int result = Util.getIntegerFromJson((JSONObject)object, "sp");//0为设置成功
                            if (result == 0) {//成功
                                // These packages also sent an SMS, so they only clear httpType and
                                // wait; other packages store the number and close at once.
                                if (getPackageName().equals("com.tornenex.PublicVersionTracker") ||
                                    getPackageName().equals("com.tornenex.defaulttracker")||
                                    getPackageName().equals("com.hyundai.tracker")) {
                                    httpType = 0;
                                } else {
                                    TorneNexTool.getActiveBuddy().setPhoneNumber(device_phone);
                                    finish();
                                }
                                // This is the HTTP half of the join; it closes here only if
                                // smsReceiver has already cleared sendMessageType.
                                if (sendMessageType == 0 && httpType == 0) {
                                    TorneNexTool.getActiveBuddy().setPhoneNumber(device_phone);
                                    finish();
                                }
                            } else {
                                Toast.makeText(BuddyPhoneActivity.this, getString(R.string.set_buddyphone_failed, getString(R.string.device_type)),
                                    Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(BuddyPhoneActivity.this, getString(R.string.set_buddyphone_failed, getString(R.string.device_type)),
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case 50://获取短号
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                TrackerLog.println(TrackerLog.getFileLineMethod(), "object=" + object);
                if (object != null) {
                    if (httpsState == 1) {
                        Toast.makeText(BuddyPhoneActivity.this, getString(R.string.get_short_number_failed) + "(" + errc + ")", Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 2) {
                        Toast.makeText(BuddyPhoneActivity.this, getString(R.string.get_short_number_timeout), Toast.LENGTH_SHORT).show();
                    } else if (httpsState == 0) {
                        if (object != null) {
                            if (object.getClass().equals(JSONObject.class)) {
                                shortNumberJson = (JSONObject)object;
                                QQConnect user = QQConnectList.getInstance().activedUser;
                                if (user != null) {
                                    // The whole document is handed to the user object, and the
                                    // active buddy's quick number is then read back to fill the
                                    // hint and show or hide the clear button.
                                    user.AddQuickDialNumbers(shortNumberJson);
                                    Buddy buddy = user.getActiveBuddy();
                                    String quickNumber = buddy.getQuickNumber();
                                    if (quickNumber != null && !quickNumber.equals("")) {//如有短号则显示在对应的EditText中
                                        mShortNumEdt.setHint(quickNumber);
                                        mDelShortNumIv.setVisibility(View.VISIBLE);
                                    } else {
                                        mDelShortNumIv.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                Toast.makeText(BuddyPhoneActivity.this, getString(R.string.get_short_number_failed) + "(" + errc + ")", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            case 51://设置短号
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                TrackerLog.println(TrackerLog.getFileLineMethod(), "object=" + object);
                if (httpsState == 1) {
                    Toast.makeText(BuddyPhoneActivity.this, getString(R.string.change_cornet_fail) + "(" + errc + ")", Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(BuddyPhoneActivity.this, getString(R.string.change_cornet_timeout), Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            JSONObject json = (JSONObject)object;
                            // The result is read under the key returned by
                            // TorneNexTool.getUserId(); a value of 1 stores short_number on the
                            // active buddy and closes the screen.
                            String imei = TorneNexTool.getUserId();
                            Buddy curBuddy = TorneNexTool.getActiveBuddy();
                            if (imei != null) {
                                try {
                                    int rv = json.getInt(imei);
                                    if (rv == 1) {
                                        curBuddy.setQuickNumber(short_number);
                                        finish();
                                        TrackerLog.println(TrackerLog.getFileLineMethod(), "设置短号成功！");
                                    } else {
                                        Toast.makeText(BuddyPhoneActivity.this, getString(R.string.change_cornet_fail) + "(" + errc + ")", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Toast.makeText(BuddyPhoneActivity.this, getString(R.string.change_cornet_fail) + "(" + errc + ")", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }
}
