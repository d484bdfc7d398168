/*
 * Settings screen showing the app version, the live state of the XGPushManager push service, and
 * rows for changing the login password and opening a web page. A Timer polls the push service
 * every second on a background thread and posts what 10 or 11 to handler, which updates the status
 * text on the main thread. The same handler receives logout results: what 1 shows an error text,
 * and what 6 runs LogoutSucc. showDialog asks for confirmation, and its OK button calls logout,
 * which starts LogoutAynsc with handler as its callback. onDestroy cancels the timer.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.LogoutAynsc;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.view.NoticeDialog;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LogoutPswActivity  extends AtttacBaseActivity implements View.OnClickListener { 
    private RelativeLayout mRlModifyLoginPsw;//修改登入密码
    private RelativeLayout mRlLogout;
    private ImageButton mBack;
    private TextView mTracker;
    private TextView mTvTitle; 
    /**
     * Shared by the timer task and LogoutAynsc. It is built with no Looper argument during
     * onCreate, so handleMessage runs on the main thread, where views may be changed.
     */
    private Handler handler; 
    private TextView mServiceStatus; 
    /**
     * Runs task every second, starting one second after onCreate, until onDestroy cancels it; a
     * cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer; 
    private TextView mAboutTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TorneNexApplication.addActivity(this); 
        mRlModifyLoginPsw = (RelativeLayout) findViewById(R.id.login_set_rl_modify_loginpsw);
        mRlLogout = (RelativeLayout) findViewById(R.id.login_set_rl_logout); 
        mBack = (ImageButton) findViewById(R.id.login_set_psw_back); 
        mTracker =(TextView) findViewById(R.id.tracker_version);
        mTvTitle = (TextView) findViewById(R.id.psw_title);
        mServiceStatus = (TextView) findViewById(R.id.login_set_tv_imei);
        mAboutTv = (TextView) findViewById(R.id.about_tv); 
        int status = XGPushManager.getServiceStatus(this);
        // Labels a stopped service at once, so the text is right before the first timer tick a
        // second later; a running service is only labelled by that tick.
        if (status == 0) {
        	
        	mServiceStatus.setText("未启动");
        }
        mAboutTv.setText(getString(R.string.about_app, getString(R.string.app_name)));
       

        mRlModifyLoginPsw.setOnClickListener(this);
        mRlLogout.setOnClickListener(this);
        mBack.setOnClickListener(this);
       
        mTimer = new Timer();
        mTimer.schedule(task, 1000, 1000);
     
        initHandler();  
        
       //获取版本号
        PackageManager manager = this.getPackageManager();
        
            PackageInfo info;
			try {
				// If NameNotFoundException is thrown, the version label is simply left unset.
				info = manager.getPackageInfo(this.getPackageName(), 0x00004000); 
			
	            String versionCode = info.versionName;      
	            mTracker.setText(getString(R.string.app_version, versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
           
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, so task does not keep posting to handler after the
        // activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    // Polls the push service state and reports it to the handler (10: stopped, 11: running)
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
        	
            int status = XGPushManager.getServiceStatus(LogoutPswActivity.this); 
            Message message = new Message();
            if (status == 0) {
                message.what = 10; 
            } else {
                message.what = 11;
            }

            // Posting through handler moves the result to the main thread, because this method
            // runs on the Timer's own thread, where views must not be changed.
            handler.sendMessage(message);
        }
    };

    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case 1:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            // Both logout replies close the progress dialog. An empty string or
                            // TorneNexTool.TOKEN_ERROR is dropped silently; any other text is
                            // shown as a toast.
                            String errorString = (String)msg.obj; 
							if (!"".equals(errorString) && !TorneNexTool.TOKEN_ERROR.equals(errorString))
							{
								Toast.makeText(LogoutPswActivity.this, errorString, Toast.LENGTH_SHORT).show();
							}
                            break;
                        case 6:
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                            LogoutSucc();
                            break;
                        case 10:
                            mServiceStatus.setText("未启动"); 
                            break;
                        case 11:
                            mServiceStatus.setText("已启动"); 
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
     * Marks each valid buddy of the active user offline. Then, only if hasOnlineBuddy reports none
     * left, it clears the active user, closes any progress dialog and broadcasts "logoutAction"
     * for receivers to react to. With no active user nothing happens. If a buddy still counts as
     * online, the user stays active and no broadcast is sent.
     */
    private void LogoutSucc() {
        QQConnect activedQQ = QQConnectList.getInstance().activedUser;
        if (activedQQ != null) {
            ArrayList<Buddy> buddyArray = activedQQ.getAllValidBuddies();
            // A null or empty list skips the loop but still reaches the online check below.
            if (buddyArray != null && buddyArray.size() > 0) {
                int startSize = buddyArray.size();

                for (int i = 0; i < startSize; i++) {
                    buddyArray.get(i).setOnlineState(false);
                }
            }

            if (!activedQQ.hasOnlineBuddy()) {
                QQConnectList.getInstance().ClearActivedUser();
                
                ProgressDialogUtils.getInstance().dismissProgressDialog();
                TrackerShareData.GetShareInstance(LogoutPswActivity.this).GetLastLoginUserID();
                Intent logoutIntent = new Intent("logoutAction");
                this.sendBroadcast(logoutIntent); 
                
            }
        }
    }

    /**
     * OK calls logout before dismissing this dialog, so the progress dialog that logout opens
     * appears as this one closes; Cancel only closes it.
     */
    private void showDialog() {
        String text1 = TorneNexTool.getStringFromR(this, R.string.are_you_sure_exit);
        final NoticeDialog dialog = NoticeDialog.getInstance(LogoutPswActivity.this);
        dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.notification_string)).setText1(text1)
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        logout();
                        dialog.dismiss();
                    }
                }).setButtonRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Three quarters of the screen width, multiplied first so integer division keeps
        // precision: 720 px gives 720*3/4 = 540 px.
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        if (v == mBack) { 
            finish();
        } else if(v == mRlModifyLoginPsw) {
            startActivity(new Intent().setClass(this, ChangePswActivity.class).setAction("tracker.action.loginpsw"));
        } else if(v == mRlLogout) {
            // The logout row opens the address returned by ServerAddress.resolve in whatever app
            // handles ACTION_VIEW.
            Uri uri = Uri.parse(ServerAddress.resolve("http://manual.example"));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } 
    }

    

    /**
     * Returns the active user only when it exists and isValid() holds, otherwise null, which makes
     * logout do nothing.
     */
    private QQConnect fetchActiveQQ() {
        QQConnect activedQQ = QQConnectList.getInstance().activedUser;

        if (activedQQ != null && activedQQ.isValid()) {
            return activedQQ;
        } else {
            return null;
        }
    }

    private void logout() {
        QQConnect activedUser = fetchActiveQQ();
        if (activedUser != null) {
        	// Opened before the request starts, so handler cases 1 and 6 can dismiss it. If time
        	// runs out first, the listener only logs and shows a network error toast through the
        	// dialog's stored context.
        	ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), "", 30, new ProgressDialogUtils.OnTimeOutListener() {
                @Override
                public void onTimeOut(ProgressDialogUtils d) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "logout timeout!");
                    Toast.makeText(d.getmCurContext(), R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
                }
            });
            
            // Sends the user ID, the password and the list's current token along with the constant
            // 2. Replies come back through handler, the same one the status timer uses, so their
            // what codes must stay clear of 10 and 11.
            new LogoutAynsc(activedUser.getUserID(), activedUser.getPassword(), QQConnectList.getInstance().token, 2, handler, this).start();
        }
    }

}
