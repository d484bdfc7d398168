package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.fragment.MapViewFragment;
import com.tornenex.tracker.fragment.MenuLeftFragment;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.NoticeDialog;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerActivity extends BaseActivity implements MenuLeftFragment.MenuLeftCallback,HttpsComposer.HttpCallback
{
    private static final String TAG = "TrackerActivity";
    private Fragment mMapViewFragment;
    // callback
    private MapViewCallback mMapViewCallback = null;
    private BroadcastReceiver trackerReceiver;
    private static final int UNREAD_CHATS = 2015110601;
    private static final int UNREAD_DISCOVER = 2015110602;
    private static final int UNREAD_PUSH = 2015110603;
    private static final int DISCOVER_RESULT = 2015110604;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.genius.tracker") ||  getPackageName().equals("com.tornenex.defaulttracker")){
            fectchNewVersion(false);
        }else {
            UmengUpdateAgent.update(this);
        }
        setContentView(R.layout.activity_tracker);
        TrackerLog.println(TrackerLog.getFileLineMethod(),"TrackerActivity onCreate---------");
        TorneNexApplication.getInstance().addActivity(this);
        if (getWindow() != null)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
        }
        if (QQConnectList.getInstance().activedUser == null || !Util.isValidToken(QQConnectList.getInstance().token))
        {
            startActivity(new Intent(this, LoginDefaultActivity.class));
            finish();
        }
        else
        {
            initView();
            initTrackerBroadcastReceiver();
        }

    }

    public void fectchNewVersion(final boolean buddyChanged) {
        String url;
        url = ServerAddress.resolve("http://203.0.113.10:7777/version/tencent/version.json");
        AsyncHttpClient client = new AsyncHttpClient(true, Constants.HTTP_PORT, Constants.HTTPS_PORT);
        String[] allowedContentTypes = {"application/json"};
        client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    if (bytes != null && bytes.length > 0) {
                        if (buddyChanged) {
                            String jsonStr = new String(bytes, "UTF8");
                            JSONObject jsonObject = Util.String2JSON(jsonStr);
                            if (jsonObject != null && jsonObject.length() > 0) {
                                showHardWareDialogIfNecessary(jsonObject);
                            }
                        } else {
                            String jsonStr = new String(bytes, "UTF8");
                            JSONObject jsonObject = Util.String2JSON(jsonStr);
                            if (jsonObject != null && jsonObject.length() > 0) {
                                showDialogIfNecessary(jsonObject);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "onFailure...arg3=" + throwable.getMessage());
            }
        });
    }

    private void showFirmWareDialog(String comments,final int versionCode){
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.notification_string))
                .setText1(comments)
                .setButtonLeftText(getString(R.string.ok_string))
                .setButtonRightText(getString(R.string.ignore_str))
                .setButtonLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TrackerActivity.this,WebActivity.class);
                        intent.putExtra("title",getString(R.string.discover_label));
                        intent.putExtra("url",ServerAddress.resolve("http://203.0.113.10:7777/discovery/tracker/index.html"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_bottom_in, R.anim.parent_activity_anim);
                        dialog.dismiss();
                    }
                }).setButtonRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Buddy buddy = TorneNexTool.getActiveBuddy();
                        if (buddy != null) {
                            HashMap<String ,Integer> temp = new HashMap<String ,Integer>();
                            temp.put(buddy.getImei(), versionCode);
                            TrackerShareData.GetShareInstance(TrackerActivity.this).SetHardWareVersion(temp);
                            dialog.dismiss();
                        }
                    }
                });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = this.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();

    }

    private void showHardWareDialogIfNecessary(JSONObject jsonObject){
        JSONObject firmware = Util.getJSONObjectFromJson(jsonObject, "Hardware");
        TrackerLog.println(TrackerLog.getFileLineMethod(), "硬件升级信息：" + firmware);
        if (firmware != null && firmware.length() > 0) {
            Buddy buddy = TorneNexTool.getActiveBuddy();
            if (buddy != null) {
                //手环版本
                String versionStr = buddy.getVersionStr();
                if (versionStr != null && !versionStr.equals("")) {
                    String[] strs = versionStr.split("-");
                    String versionType = "";
                    int buddyVersion = 1;
                    if (strs.length == 2) {
                        versionType = strs[0];
                        buddyVersion = Integer.valueOf(strs[1]);
                    }
                    JSONArray versionArray = Util.getJSONArrayFromJson(firmware, "version");
                    String comments = Util.getStringFromJson(firmware, "comments");
                    for (int i = 0; i < versionArray.length(); i++) {
                        try {
                            JSONObject hardware = versionArray.getJSONObject(i);
                            if (hardware != null && hardware.length() > 0) {
                                String hwType = Util.getStringFromJson(hardware, "hw");
                                if (hwType.equals(versionType)) {
                                    int versionCode = Util.getIntegerFromJson(hardware, "v");
                                    if (versionCode > buddyVersion) {
                                        String imei = buddy.getImei();
                                        HashMap<String, Integer> savedVersion = TrackerShareData.GetShareInstance(this).GetHardWareVersion();
                                        if (savedVersion == null) {
                                            showFirmWareDialog(comments, versionCode);
                                        } else {
                                            // no ignored version saved for this device yet
                                            Integer hardWareVersion = savedVersion.get(imei);
                                            if (hardWareVersion == null || versionCode > hardWareVersion) {
                                                showFirmWareDialog(comments, versionCode);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void showDialogIfNecessary(JSONObject jsonObject){
        JSONObject object = Util.GetJsonObjectFromJson(jsonObject,"Android");
        TrackerLog.println(TrackerLog.getFileLineMethod(), "软件升级信息：" + object.toString());
        if (object != null && object.length() > 0) {
            final int versionCode = Util.getIntegerFromJson(object, "version");
            final String downloadUrl = Util.getStringFromJson(object, "url");
            String comments = Util.getStringFromJson(object, "comments");
            getAppVersionCode();
            if (versionCode > 0 && versionCode > getAppVersionCode()) {
                int ignoreVersion = TrackerShareData.GetShareInstance(this).GetIsIgnore();
                if (versionCode > ignoreVersion) {
                    showUpdateDialog(downloadUrl, comments, jsonObject, versionCode);
                } else {
                    showHardWareDialogIfNecessary(jsonObject);
                }
            } else {
                showHardWareDialogIfNecessary(jsonObject);
            }
        }
    }



    private void showUpdateDialog(final String url,String comments, final JSONObject jsonObject,final int version){
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.notification_string))
                .setText1(comments)
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.update_string))
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.ignore_str)).setButtonLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
                dialog.dismiss();
                showHardWareDialogIfNecessary(jsonObject);
            }
        }).setButtonRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TrackerShareData.GetShareInstance(TrackerActivity.this).SetIgnoreVersion(version);
                showHardWareDialogIfNecessary(jsonObject);
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = this.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

    private int getAppVersionCode(){
        PackageManager manager = this.getPackageManager();
        int versionCode = 0;
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = info.versionCode;// 版本号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void getBuddyPhone()
    {
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null)
        {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null)
            {
                HttpsComposer.GetBuddyPhone(this,this, qqConnect.getUserID(),qqConnect.getPassword(),buddy.getImei(),buddy.getIndex(),buddy.getRole());
            }
        }
    }

    private void initTrackerBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("trackeractionhavamsg");
        intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSuccess"));
        intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatSegmentFinish"));
        intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveChatFailed"));
        intentFilter.addAction("tracker.action.hasNoValidBuddy");
        trackerReceiver = new TrackerReceiver();
        GlobalAction.registerAppReceiver(this, trackerReceiver, intentFilter);
    }

    private void initView()
    {
        loadFragment();
    }

    private void loadFragment()
    {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "mFragmentTransaction is null");
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mMapViewFragment = mFragmentManager.findFragmentByTag("NewMapFragment");
        if (mMapViewFragment == null)
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mMapViewFragment is null");
            mMapViewFragment = new MapViewFragment();
            mFragmentTransaction.add(R.id.framelayout, mMapViewFragment, "NewMapFragment");
        }
        else
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mMapViewFragment is not null");
            mFragmentTransaction.show(mMapViewFragment);
        }
        if (mFragmentManager.findFragmentByTag("MenuLeftFragment") == null)
        {
            mFragmentTransaction.add(R.id.menu_left_frame, new MenuLeftFragment(), "MenuLeftFragment");
        }
        mMapViewCallback = (MapViewCallback) mMapViewFragment;
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    Handler updateUnReadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UNREAD_CHATS:
                    long unreadCount1 = (Long)msg.obj;
                    if (mMapViewFragment.isAdded())
                    {
                        if(!getPackageName().equals("com.tornenex.ylbb")){
                            ((MapViewFragment) mMapViewFragment).refreshChatUnreadFlag(unreadCount1);
                        }
                    }
                    break;
                case UNREAD_DISCOVER:
                    long unreadCountDis = (Long) msg.obj;
                    if (mMapViewFragment.isAdded()) {
                        ((MapViewFragment) mMapViewFragment).refreshDiscoverUnreadFlag(unreadCountDis);
                    }
                    break;
                case UNREAD_PUSH:
                    long unreadCount2 = (Long)msg.obj;
                    if (mMapViewFragment.isAdded())
                    {
                        ((MapViewFragment) mMapViewFragment).refreshPushUnreadFlag(unreadCount2);
                    }
                    break;
                case DISCOVER_RESULT:
                    String result = (String) msg.obj;
                    if (result != null && result.length() > 0) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            QQConnect user = QQConnectList.getInstance().activedUser;
                            if (user != null) {
                                user.DecomposeDiscoverJSON(jsonObj);
                            }
                            updateUnreadLayout();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        TrackerLog.e(TrackerLog.getFileLineMethod(), "---------onWindowFocusChanged Call-------hasFocus=" + hasFocus);
        if(hasFocus) {
            updateUnreadLayout();
            if(QQConnectList.getInstance().activedUser!=null){
                HttpsComposer.GetPushMessages(this,this);
                if(!getPackageName().equals("com.tornenex.ylbb")){
                    HttpsComposer.GetOfflineMessages(this,this);
                }
                //获取发现页面的未读消息。
                HttpsComposer.GetDiscoverMessages(this, this);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onNewIntent---------");
        if (intent.hasExtra("ChatReceived"))
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "跳转到聊天页面！");
            startActivity(new Intent(this, ChatsActivity.class));
        }
        else if (intent.hasExtra("XGIntent"))
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "跳转到Notification页面！");
            startActivity(new Intent(this, NotificationActivity.class));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getBuddyPhone();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onResume---------");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onRestart---------");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onStart---------");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onStop---------");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onSaveInstanceState---------");
    }

    public void updateUnreadLayout()
    {
        final QQConnect user = QQConnectList.getInstance().activedUser;
        final Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
        if (user != null && buddy != null)
        {
            new Thread (new Runnable()
            {
                public void run()
                {
                    long unreadChatsCount = DataBaseAdapter.getInstance().GetUnreadCountOfChats(user.getUserID(),buddy.imei);
                    Handler handler = updateUnReadHandler;
                    if (handler == null) return;
                    Message msg = handler.obtainMessage();
                    msg.what = UNREAD_CHATS;
                    msg.obj = unreadChatsCount;
                    handler.sendMessage(msg);

                    long unreadPushCount = DataBaseAdapter.getInstance().GetNotificationMessagesUnreadCount(user.getUserID());
                    handler = updateUnReadHandler;
                    if (handler == null) return;
                    msg = handler.obtainMessage();
                    msg.what = UNREAD_PUSH;
                    msg.obj = unreadPushCount;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onDestroy---------");
        TorneNexApplication.getInstance().removeActivity(this);
        if(updateUnReadHandler != null)
        {
            updateUnReadHandler.removeCallbacksAndMessages(null);
            updateUnReadHandler = null;
        }
        if(trackerReceiver != null)
        {
            unregisterReceiver(trackerReceiver);
            trackerReceiver = null;
        }
    }

    /* Slider Menu Callback */

    @Override
    public void selectMenuItem(int index)
    {
        if (index == ChangeBuddyIndex)
        {
            //spread、close more
            updateUnreadLayout();
            ((MapViewFragment) mMapViewFragment).buddyChangedInMoreView();
        }
        else
        {
            switch (index)
            {
                case GetWayPointsIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // track playback
                            if (mMapViewFragment instanceof MapViewFragment)
                            {
                                ((MapViewFragment) mMapViewFragment).enterWayPointMode();
                            }
                        }
                    }, 50);
                    break;
                case ShowSportDataIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // sports data
                            startActivity(new Intent(TrackerActivity.this, SportsActivity.class));
                        }
                    }, 50);
                    break;
                case BabyInfoIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // buddy info
                            startActivity(new Intent(TrackerActivity.this, BuddyInfoActivity.class));
                        }
                    }, 50);
                    break;
                case FunctionSetIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // function settings
                            startActivity(new Intent(TrackerActivity.this, FunctionSettingActivity.class));
                        }
                    }, 50);
                    break;
                case SafeFenceIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            //safe fence
                            startActivity(new Intent(TrackerActivity.this, FenceActivity.class));
                        }
                    }, 50);
                    break;
                case QRScannerIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            startActivity(new Intent(TrackerActivity.this, Constants.SUBSCRIBE_FIRST_STEP).putExtra("numberchange", false));
                        }
                    }, 50);
                    break;
                case ContactIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            startActivity(new Intent(TrackerActivity.this, NewContactActivity.class));
                        }
                    }, 50);
                    break;
                case FriendshipIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            startActivity(new Intent(TrackerActivity.this, FriendshipActivity.class));
                        }
                    }, 50);
                    break;
                case NotificationIndex:
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // notifications
                            startActivity(new Intent(TrackerActivity.this, NotificationActivity.class));
                        }
                    }, 50);
                    break;
                default:
                    break;
            }
        }
    }

    long lastBackTime = 0;
    @Override
    public void onBackPressed()
    {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "TrackerActivity onBackPressed---------");
        if(lastBackTime + 3000 > System.currentTimeMillis())
        {
            super.onBackPressed();
        }
        else
        {
            Toast.makeText(this, R.string.pushdown_again_exit, Toast.LENGTH_SHORT).show();
        }
        lastBackTime = System.currentTimeMillis();
    }

    // exit
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TrackerLog.println("KEYCODE_BACK PRESS", "KEYCODE_BACK PRESS");
            exitBy2Click();
        }
        return false;
    }

    private void exitBy2Click() {
        if (MapViewFragment.isNaviMode) {
            // navigation mode，finish
            if (mMapViewCallback == null) {
                mMapViewCallback = (MapViewCallback) mMapViewFragment;
            }
            mMapViewCallback.cancelNavi();
        } else if (MapViewFragment.isWayPointMode) {
            // waypoint mode, return to normal mode
            if (mMapViewCallback == null) {
                mMapViewCallback = (MapViewCallback) mMapViewFragment;
            }
            mMapViewCallback.cancelWaypoint();
        } else if (MapViewFragment.isFenceMode) {
            // setting fence mode, return to map mode
            if (mMapViewCallback == null) {
                mMapViewCallback = (MapViewCallback) mMapViewFragment;
            }
            mMapViewCallback.cancelFence();
        } else if (!isExit) {
            // the first time
            isExit = true;
            Toast.makeText(this, R.string.pushdown_again_exit, Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // recovery
                }
            }, 2000);
        } else {
            //exit
            finish();
            System.exit(0);
        }
    }

    public void loadMapLastWaypoint()
    {
        TrackerLog.println(TrackerLog.getFileLineMethod(),"loadMapLastestPoint...");
        ((MapViewFragment) mMapViewFragment).fetchLastWaypoint();
    }

    public interface MapViewCallback
    {
        void cancelNavi();

        void cancelWaypoint();

        void cancelFence();
    }

    @Override
    public void response(int httpsType, int httpsState, int errorCode, Object object)
    {
        TrackerLog.i(TAG, "httpType=" + httpsType + "   ,errorCode=" + errorCode + "  ,httpsState=" + httpsState + "  ,object="+object);
        switch (httpsType)
        {
            case 3:
                if (httpsState == 1)
                {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get push messages error code : " + errorCode);
                }
                else if (httpsState == 2)
                {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get push messages timeout");
                }
                else if (httpsState == 0)
                {
                    JSONObject json = (JSONObject) object;
                    savePushMessages(json);
                }
                break;
            case 4:
                if (httpsState == 1)
                {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get offline messages error code : " + errorCode);
                }
                else if (httpsState == 2)
                {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get offline messages timeout");
                }
                else if (httpsState == 0)
                {
                    JSONArray jsonArray = (JSONArray) object;
                    addOfflineChats(jsonArray);
                    updateUnreadLayout();
                }
                break;
            case 5:
                if (httpsState == 1) {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get discover messages error code : " + errorCode);
                } else if (httpsState == 2) {
                    TrackerLog.e(TrackerLog.getFileLineMethod(), "get discover messages timeout");
                } else if (httpsState == 0) {
                    String url = (String) object;
                    addDiscoverMessage(url);
                }
                break;
            case 45:
                if (httpsState == 1)
                {
                }
                else if (httpsState == 2)
                {
                }
                else if (httpsState == 0)
                {
                    if (object != null)
                    {
                        if (object.getClass().equals(JSONObject.class))
                        {
                            JSONObject json = (JSONObject)object;
                            String phone = Util.getStringFromJson(json, "PN");
                            TorneNexTool.getActiveBuddy().setPhoneNumber(phone);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.get_buddyphone_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void addDiscoverMessage(final String url) {
        try {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "discover message url : " + url);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        URL aURL = new URL(url);
                        URLConnection conn = aURL.openConnection();
                        InputStream is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        is.close();
                        String result = sb.toString();
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "discover message result : " + result);

                        Message msg = updateUnReadHandler.obtainMessage();
                        msg.what = DISCOVER_RESULT;
                        msg.obj = result;
                        updateUnReadHandler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOfflineChats(JSONArray jsonArray)
    {
        if (jsonArray == null)
        {
            TrackerLog.e(TrackerLog.getFileLineMethod(), "receive offline message is null............");
        }
        else
        {
            int len = jsonArray.length();
            for (int i = 0; i < len; i ++)
            {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if(object == null)
                    {
                        TrackerLog.e(TrackerLog.getFileLineMethod(), "offline object is null................");
                        return;
                    }
                    String offlineUrl = Util.getStringFromJson(object, "U");
                    String offlineNamesArrayString = Util.getStringFromJson(object, "P");
                    String[] offlineNames = offlineNamesArrayString.split(",");
                    if(offlineNames != null && offlineNames.length > 0)
                    {
                        int nameLen = offlineNames.length;
                        for (int n = 0; n < nameLen; n ++)
                        {
                            String offlineName = offlineNames[n];
                            if (offlineName != null && offlineName.isEmpty() == false)
                            {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "offline name " + n + " = " + offlineName);
                                String[] nameComponentArray = offlineName.split("_");
                                if(nameComponentArray.length >= 5)
                                {
                                    String roleTypeStr = nameComponentArray[0];
                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "role type str = " + roleTypeStr);
                                    String userId = nameComponentArray[1]; //userId
                                    String imei = nameComponentArray[2];//imei
                                    String fileName = "";
                                    int roleIndex = 0;
                                    int chatType = 0;
                                    if(roleTypeStr.equals("aff"))
                                    {
                                        if(nameComponentArray.length != 7)
                                        {
                                            TrackerLog.e(TrackerLog.getFileLineMethod(), "name component array length is not 7.............");
                                            continue;
                                        }
                                        roleIndex = Integer.valueOf(nameComponentArray[4]);
                                        fileName = nameComponentArray[5];
                                    }
                                    else if(roleTypeStr.equals("afd"))
                                    {
                                        fileName = nameComponentArray[3];
                                    }
                                    String dateStr = Util.getFileNameNoEx(fileName);
                                    Date date = new Date();
                                    try {
                                        date = Utils.sdf_yMdHms_nocommond.parse(dateStr);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    String suffixStr = Util.getExtensionName(fileName);
                                    String typeStr = "";
                                    if (suffixStr.contains("amr"))
                                    {
                                        chatType = 2;
                                        typeStr = "voi";
                                    }
                                    else if (suffixStr.contains("jpg"))
                                    {
                                        chatType = 3;
                                        typeStr = "img";
                                    }
                                    String filePathOnLocal = userId + imei + dateStr + typeStr;
                                    String filePathOnService = offlineUrl + offlineName;
                                    Chat chat = new Chat(this, imei, chatType, 2, date, 0, 4, filePathOnService, roleIndex, roleIndex > 0 ? 1 : 0, filePathOnLocal,date);
                                    DataBaseAdapter.getInstance().AddChat(chat);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("chat", chat);
                                    Intent intent = new Intent(GlobalAction.ActionCreator(this, "ReceiveChatInit"));
                                    intent.putExtras(bundle);
                                    sendBroadcast(intent);
                                }
                            }
                            else
                                TrackerLog.e(TrackerLog.getFileLineMethod(), "offline name is null................");
                        }
                    }
                    else
                        TrackerLog.e(TrackerLog.getFileLineMethod(), "offline name array is null................");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void savePushMessages(final JSONObject json)
    {
        if (json == null)
        {
            TrackerLog.e(TrackerLog.getFileLineMethod(), "receive push message is null...........");
        }
        else
        {
            new Thread (new Runnable()
            {
                public void run()
                {
                    DataBaseAdapter.getInstance().AddAllNotificationMessages(QQConnectList.getInstance().activeUserID, json);
                    Handler handler = updateUnReadHandler;
                    if (handler == null) return;
                    Message msg = handler.obtainMessage();
                    msg.what = UNREAD_PUSH;
                    msg.obj = (long)1;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    private class TrackerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            TrackerLog.println(TrackerLog.getFileLineMethod(),"---------action="+action);
            if (action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSuccess")) || action.equals(GlobalAction.ActionCreator(context, "ReceiveChatSegmentFinish")) || action.equals(GlobalAction.ActionCreator(context, "ReceiveChatFailed")))
            {
                updateUnreadLayout();
            }
            else if(action.equals("tracker.action.hasNoValidBuddy"))
            {
                startActivity(new Intent(TrackerActivity.this, SycBuddyListActivity.class));
                finish();
            }
            else if(action.equals("trackeractionhavamsg"))
            {
                HttpsComposer.GetPushMessages(TrackerActivity.this,TrackerActivity.this);
            }
        }
    }
}
