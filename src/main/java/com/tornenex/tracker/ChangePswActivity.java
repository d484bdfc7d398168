/*
 * Screen for changing a password in one of two modes, chosen by the launching intent's action.
 * Mode 1 takes the old password and the new one twice. Mode 2 takes a six-character code and the
 * new password twice. Input is checked locally first; then a progress dialog is shown and an
 * asynchronous request is started with this screen's handler. The handler reacts to message 1
 * (failure), 2 (login password changed) and 3 (master password changed). The show-password toggle
 * and back navigation also depend on the mode.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendModifyLoginPasswordAynsc;
import com.tornenex.tracker.asynchttp.SendModifyMasterPasswordAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;

public class ChangePswActivity extends AtttacBaseActivity implements
        OnClickListener {

    /**
     * Which fields are bound depends on the mode: etOldPsw only in mode 1, code_edittext only in
     * mode 2, and the new-password pair in both, but from different views.
     */
    private EditText etOldPsw, etNewPsw1, etNewPsw2, code_edittext; 
    private ImageButton mBack;
    private Button mSubmit, btn_complete;      //修改登录密码按钮

    private TextView mPswTitle, tv_unmber ,tv_show_pass ;
    private LinearLayout  ll_master_container, ll_admin_container;
    /**
     * Holds the new password as typed at the moment a mode-2 request is sent.
     */
    private String mNewPsw = "";
    /**
     * 1 is the old-password mode and 2 the code-based mode; it drives validation, submission and
     * both back paths.
     */
    private int pswIndex = 1;
	/**
	 * 0 while passwords are masked and 1 while they are shown; flipped by the toggle in onClick.
	 */
	private int showPass=0;
	
	private  ImageView iv_show_pass ;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_modify_psw);
        TorneNexApplication.addActivity(this);
        initHandler();
        showPass=0;
        mSubmit = (Button) this.findViewById(R.id.psw_submit);
        mBack = (ImageButton) this.findViewById(R.id.psw_back);
        mPswTitle = (TextView) this.findViewById(R.id.psw_title);

        tv_unmber = (TextView) this.findViewById(R.id.tv_unmber);

        btn_complete = (Button) this.findViewById(R.id.btn_complete);

        // 个人信息修改解绑码
        ll_master_container = (LinearLayout) findViewById(R.id.ll_master_container);

        // 管理员修改登录密码
        ll_admin_container = (LinearLayout) findViewById(R.id.ll_admin_container);

        //查看密码 
        tv_show_pass = (TextView) findViewById(R.id.tv_show_pass);
        iv_show_pass  = (ImageView) findViewById(R.id.iv_show_pass);
        mSubmit.setOnClickListener(this);
        mBack.setOnClickListener(this);
        tv_show_pass.setOnClickListener(this);
        iv_show_pass .setOnClickListener(this);
        btn_complete.setOnClickListener(this);

        // The launching intent must carry an action, since it is dereferenced directly; any action
        // other than this one selects mode 1.
        if (getIntent().getAction().equals("tracker.action.masterpsw")) {// 解绑码
            pswIndex = 2;
            Bundle b = getIntent().getExtras();
            // The extras must be present; the "unmber" value is appended to the code-sent prompt.
            String unmberString = b.getString("unmber");
            tv_unmber.setText(TorneNexTool.getStringFromR(this,R.string.code_had_send_to) + unmberString);

            ll_master_container.setVisibility(View.VISIBLE);
            ll_admin_container.setVisibility(View.VISIBLE);

            code_edittext = (EditText) findViewById(R.id.code_edittext);
            etNewPsw1 = (EditText) findViewById(R.id.login_et_new_password);
            etNewPsw2 = (EditText) findViewById(R.id.login_et_new_password_again);
            
            // mSubmit is hidden here, so btn_complete is the submit control in this mode.
            mSubmit.setVisibility(View.GONE);

            mBack.setBackgroundResource(R.drawable.cancel_select);
        } else {// 管理员修改密码
            ll_master_container.setVisibility(View.GONE);
            mSubmit.setVisibility(View.VISIBLE);

            ll_admin_container.setVisibility(View.GONE);

            // Mode 1 binds its password fields from different view ids than mode 2.
            etOldPsw = (EditText) findViewById(R.id.et_code_edittext);
            etNewPsw1 = (EditText) findViewById(R.id.tv_login_et_new_password);
            etNewPsw2 = (EditText) findViewById(R.id.tv_login_et_new_password_again);

        }
    }

    /**
     * Created once, in onCreate, on the thread that runs it, and passed to every async request so
     * that the results are handled there.
     */
    private Handler handler;

    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    switch (what) {
                    case 1:
                        // 接口请求失敗
                    	ProgressDialogUtils.getInstance().dismissProgressDialog();
                        String errorString = (String) msg.obj;
                        // An empty message and the token-error marker are not shown to the user;
                        // the dialog is dismissed in either case.
                        if (!"".equals(errorString) && !TorneNexTool.TOKEN_ERROR.equals(errorString)) {
                            Toast.makeText(ChangePswActivity.this, errorString, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // 修改登录密码成功
                    	ProgressDialogUtils.getInstance().dismissProgressDialog();
                        String newPsw = (String) msg.obj;
                        // The password carried by the message replaces the active user's stored
                        // password and is saved as both the last active and the last login
                        // password.
                        QQConnectList.getInstance().activedUser.setPassword(newPsw);
                        TrackerShareData.GetShareInstance(ChangePswActivity.this).SetLastActivedUserPassword(newPsw);
                        TrackerShareData.GetShareInstance(ChangePswActivity.this).SetLastLoginUserPassword(newPsw);
                        finish();
                        break;
                    case 3:
                        // 修改管理员密码成功
                    	ProgressDialogUtils.getInstance().dismissProgressDialog();
                        finish();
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
     * 修改登录密码
     */
    private void changeLoginPsw(String oldpassword, String newpsw1,
            String newpsw2) {
        // Nothing is sent unless validation passes and there is a valid active user with an active
        // buddy; the last two checks fail without any message.
        if (loginPswCheck(oldpassword, newpsw1, newpsw2)) {
            QQConnect qq = fetchActiveQQ();
            if (qq != null) {
                Buddy activeBuddy = qq.getActiveBuddy();
                if (activeBuddy != null) {
                	// The dialog gets a timeout argument of 60; on timeout it logs and shows a
                	// toast.
                	ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), 
							getString(R.string.loading_data_prompt_string),60,
							new ProgressDialogUtils.OnTimeOutListener() {
						
						@Override
						public void onTimeOut(ProgressDialogUtils progressDialog) {
							TrackerLog.println(TrackerLog.getFileLineMethod(), "change_psw_timeout!");
							Toast.makeText(progressDialog.getmCurContext(), R.string.change_psw_timeout, Toast.LENGTH_SHORT).show();
						}
					});
                    //正常登陆
                    SendModifyLoginPasswordAynsc loginpsw = new SendModifyLoginPasswordAynsc(
                            qq.getUserID(), Util.MD5(oldpassword),
                            Util.MD5(newpsw1), handler, this);
                    loginpsw.start();
                }
            }
        }
    }

    private boolean loginPswCheck(String oldPassword, String newPsw1,
            String newpsw2) {
        // The old password must be non-empty and 6 to 9 characters long inclusive, so for example
        // a length of 5 or 10 is rejected with a toast before the new passwords are checked.
        boolean flag = false;
        if (oldPassword.equals("")) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.cp_password_old_tv), Toast.LENGTH_SHORT).show();
        } else if (oldPassword.length() < 6 || oldPassword.length() > 9) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.error_enter_old_password_prompt_string), Toast.LENGTH_SHORT).show();
        } else {
            flag = CheckNewPsw(newPsw1, newpsw2);
        }

        return flag;
    }

    private boolean CheckNewPsw(String newPsw1, String newpsw2) {
        boolean flag = false;
        // Checks stop at the first failure, each with its own toast: both fields non-empty, the
        // first 6 to 9 characters long, then both equal; since they must match, the second field's
        // length follows from the first.
        if ("".equals(newPsw1) || "".equals(newpsw2)) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.new_psw_empty), Toast.LENGTH_SHORT).show();
        } else if (newPsw1.length() < 6 || newPsw1.length() > 9) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.error_enter_password_length_prompt_string), Toast.LENGTH_SHORT).show();
        } else if (newPsw1.length() < 6 || newPsw1.length() > 9) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.error_enter_password_length_prompt_string), Toast.LENGTH_SHORT).show();
        } else if (!newPsw1.equals(newpsw2)) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.error_enter_password_not_match_prompt_string), Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 提交新设置密码
     */
    public void submitPasscode(String questioninfo) {
        // As in mode 1, the code and new password are validated here before sending.
        if (!checkMasterPwsInfo()) {
            return;
        }
        QQConnect qq = fetchActiveQQ();
        if (qq != null) {
            Buddy activeBuddy = qq.getActiveBuddy();
            if (activeBuddy != null) {
                // code_edittext is bound only in mode 2, so this path relies on being in that
                // mode.
                String code = code_edittext.getText().toString();
                String newPswString = etNewPsw1.getText().toString();
                ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), 
						getString(R.string.loading_data_prompt_string),60,
						new ProgressDialogUtils.OnTimeOutListener() {
					
					@Override
					public void onTimeOut(ProgressDialogUtils progressDialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "change_admin_psw_timeout!");
						Toast.makeText(progressDialog.getmCurContext(), R.string.change_admin_psw_timeout, Toast.LENGTH_SHORT).show();
					}
				});
                mNewPsw = newPswString;
                // Unlike mode 1, the new password is sent as typed, alongside the stored user
                // password, the active buddy's IMEI, the code and questioninfo ("10" from a click,
                // or the value returned by a finished activity).
                SendModifyMasterPasswordAynsc temp = new SendModifyMasterPasswordAynsc(
                        qq.getUserID(), qq.getPassword(),
                        activeBuddy.getImei(), newPswString, code,
                        questioninfo, handler, this);
                temp.start();
            }
        }
    }

    /**
     * Returns the active user only when it exists and reports itself valid; otherwise it returns
     * null, and both submit paths then do nothing.
     */
    private QQConnect fetchActiveQQ() {
        QQConnect qq = QQConnectList.getInstance().activedUser;
        if (qq != null && qq.isValid()) {

        } else {
            qq = null;
        }
        return qq;

    }

    /**
     * Only the failure branch shows a message, as a long toast.
     */
    public void modifyPSW(boolean blOK) {
        String msg;
        if (blOK) {
            msg = TorneNexTool.getStringFromR(this, R.string.change_psw_succ);

        } else {
            msg = TorneNexTool.getStringFromR(this, R.string.change_psw_fail);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons run the same check-and-submit path; pswIndex decides which mode's fields
        // are read and which request is sent.
        if (v == btn_complete || v == mSubmit) {
            // 检查修改密码操作信息
            String newpsw1String = etNewPsw1.getText().toString();
            String newpsw2String = etNewPsw2.getText().toString();
            if (pswIndex == 1) {
                String oldpsw = etOldPsw.getText().toString();
                changeLoginPsw(oldpsw, newpsw1String, newpsw2String);
            } else {
                submitPasscode("10");
            }
        } else if (v == mBack) {
            // The header back button leads to a different screen per mode before closing this one.
            if(pswIndex == 1){
    			startActivity(new Intent().setClass(this, LogoutPswActivity.class));
            	this.finish();
            }else if(pswIndex == 2){
            	startActivity(new Intent().setClass(this, FunctionSettingActivity.class));
            	this.finish();
            }
        	
        }else if(v == tv_show_pass || v == iv_show_pass ){//点击查看密码 
			// Shown passwords use the visible-password variation without a class flag, while
			// masking restores the text class with the password variation; etOldPsw is null in
			// mode 2, hence the null checks.
			if(showPass==0){
				iv_show_pass.setImageResource(R.drawable.circle_select);
				showPass =1;
				if (etOldPsw != null) {
					etOldPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				etNewPsw1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				etNewPsw2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}else{
				if (etOldPsw != null) {
					etOldPsw.setInputType((InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				}
				etNewPsw1.setInputType((InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				etNewPsw2.setInputType((InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				iv_show_pass.setImageResource(R.drawable.circle_unselect);
				showPass=0;
			}
		}
    }

    private boolean checkMasterPwsInfo() {
        boolean flag = false;
        String code = code_edittext.getText().toString();
        String newPsw1 = etNewPsw1.getText().toString();
        String newPsw2 = etNewPsw2.getText().toString();
        // The code must be non-empty and exactly 6 characters long, so for example "12345" fails
        // before the new passwords are checked.
        if ("".equals(code)) {
            Toast.makeText(ChangePswActivity.this, TorneNexTool.getStringFromR(this, R.string.code_empty), Toast.LENGTH_SHORT).show();
        } else if (code.length() != 6) {
            Toast.makeText(ChangePswActivity.this, R.string.error_sms_verification_code_prompt_string, Toast.LENGTH_SHORT).show();
        } else {
            flag = CheckNewPsw(newPsw1, newPsw2);
        }

        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only result code 100 whose extras have type "changemasterpsw" resubmits, using the
        // returned questioninfo; such a result must include extras, and every result still reaches
        // the superclass.
        if (null != data && 100 == resultCode) {
            String activity = data.getExtras().getString("type");
            String questioninfo = data.getExtras().getString("questioninfo");
            if ("changemasterpsw".equals(activity))
                submitPasscode(questioninfo);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, mode 2 also opens the function settings screen.
        super.onBackPressed();
        if(pswIndex == 1){
            this.finish();
        }else if(pswIndex == 2){
        	startActivity(new Intent().setClass(this, FunctionSettingActivity.class));
        	this.finish();
        }
    }

}
