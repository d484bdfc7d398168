/*
 * Collects a verification code and a new password, checks them locally, and then submits the
 * change. onClick checks the inputs in order and stops at the first failure with a toast. If all
 * checks pass, it shows a progress dialog, hashes the password with Util.MD5, and calls
 * HttpsComposer.setIdentify with callBackHandler and the phone number from the "number" intent
 * extra. callBackHandler closes the dialog and treats arg1 and arg2 both being 0 as success, which
 * closes all tracked activities and opens LoginDefaultActivity; on failure arg2 selects the error
 * text.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.Util;

public class ResetPasswordActivity extends Activity implements View.OnClickListener {
	
	private Button mSureBtn;//确定按钮
	private EditText mIdentifyNum;//验证码
	private EditText mPassword;//新密码
	private EditText mConfirmPassword;//确认密码
	private ImageButton mBackBtn;//返回键
	private TextView mPhoneNumTv;//用户手机号
	/**
	 * Read from the "number" intent extra; it is null if the caller did not supply one.
	 */
	private String mPhoneNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpassword);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageButton) findViewById(R.id.iv_back);
		mIdentifyNum = (EditText) findViewById(R.id.identify_num);
		mSureBtn = (Button) findViewById(R.id.reset_phone_msg_btn);
		mPassword = (EditText) findViewById(R.id.password);
		mConfirmPassword = (EditText) findViewById(R.id.confirm_password);
		mPhoneNumTv = (TextView) findViewById(R.id.reset_phoneNum);
		mBackBtn.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
		mPhoneNum = getIntent().getStringExtra("number");
		mPhoneNumTv.setText("证"+"码已经发送到  "+mPhoneNum);
	}

	/**
	 * 显示加载对话框
	 */
	private void showLoadingDialog() {
		// On timeout, oTimeOutListener only dismisses the dialog; the request is not retried.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.wait_string),
				getString(R.string.setting_string), 8,
				oTimeOutListener);
	}
	/**
	 * 超时后关闭加载对话框
	 */
	private ProgressDialogUtils.OnTimeOutListener oTimeOutListener = new ProgressDialogUtils.OnTimeOutListener() {

		@Override
		public void onTimeOut(ProgressDialogUtils progress) {
			progress.dismissProgressDialog();
		}
	};
	/**
	 * Always dismisses the progress dialog first. Failure codes 228 and 241 have their own
	 * messages, and any other failure shows error252; for example, arg1 0 with arg2 241 shows the
	 * identity-timeout text.
	 */
	Handler callBackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.arg2;
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			//判断请求成功还是失败
			if (msg.arg1 == 0
					&& msg.arg2 == 0) {

				//成功后跳转到登录页面
				ResetPasswordActivity.this.finish();
				// Closes the activities registered with TorneNexApplication, so Back cannot return
				// to the reset flow after a successful change.
				TorneNexApplication.finisAllActivity();
				Intent intent = new Intent();
				intent.setClass(ResetPasswordActivity.this,
						LoginDefaultActivity.class);
				startActivity(intent);
			} else {
				if (type == 228) {
					Toast.makeText(ResetPasswordActivity.this,
							R.string.error240, Toast.LENGTH_LONG).show();
				}else if (type == 241) {
					Toast.makeText(ResetPasswordActivity.this,
							R.string.identity_timeout, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(ResetPasswordActivity.this,
							R.string.error252, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onClick(View v) {

		// Any other clicked view, which here is only the back button, simply finishes the
		// activity.
		if(v==mSureBtn){
		try {
			String password = mPassword.getText().toString();
			String rePassword = mConfirmPassword.getText().toString();
			String identify = mIdentifyNum.getText().toString();

			// The checks run in order: code present, code format, both passwords filled, password
			// rule, then match. Only the first failing check is reported.
			if (identify == null || identify.equals("")) {
				Toast.makeText(this, getString(R.string.send_identify),
						Toast.LENGTH_SHORT).show();
			} else if (!Util.isIdentify(identify)) {
				Toast.makeText(this, getString(R.string.send_identify_fail),
						Toast.LENGTH_SHORT).show();
			} else if (password.isEmpty() || rePassword.isEmpty()) {
				Toast.makeText(this, getString(R.string.new_psw_empty),
						Toast.LENGTH_SHORT).show();
			} else if (!Util.isValidPassword(password)) {
				Toast.makeText(this,
						R.string.error_enter_password_length_prompt_string,
						Toast.LENGTH_SHORT).show();
			} else if (!password.equals(rePassword)) {
				Toast.makeText(
						this,
						getString(R.string.error_enter_password_not_match_prompt_string),
						Toast.LENGTH_SHORT).show();
			} else {
				showLoadingDialog();
				// Only the MD5 hash is passed to HttpsComposer, never the typed password.
				password = Util.MD5(password);
				HttpsComposer.setIdentify(this, callBackHandler, identify,
						mPhoneNum, password);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}else{
			finish();
		}
	}

	

}
