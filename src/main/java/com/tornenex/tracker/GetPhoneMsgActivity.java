/*
 * Collects a phone number, checks it locally, asks the user to confirm it in a dialog, then
 * requests a verification code and moves on to the password reset screen. onClick validates the
 * input and opens the confirmation dialog. The dialog's OK button shows a timed progress dialog
 * and hands mPhoneNum and callBackHandler to HttpsComposer.getIdentify. The reply lands in
 * callBackHandler, which closes the progress dialog and either opens ResetPasswordActivity with
 * the stored number or shows a failure toast. mPhoneNum is shared state: onClick sets it, and the
 * dialog, the request and intent() read it later.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

public class GetPhoneMsgActivity extends Activity implements View.OnClickListener {
	
	private ImageButton mBackBtn;
	private EditText mPhoneNumEt;
	private Button mGetMsgBtn;
	/**
	 * Set on every tap of the request button, even when the text then fails validation, and read
	 * later by the confirmation dialog, the request and intent().
	 */
	private String mPhoneNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getphonemsg);
		TorneNexApplication.addActivity(this);
		// Must run after setContentView, because it looks up its views in the layout that call
		// installs.
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "onDestroy");
	}
	
	private void initView() {
		mBackBtn = (ImageButton) findViewById(R.id.iv_back);
		mPhoneNumEt = (EditText) findViewById(R.id.et_telephone);
		mGetMsgBtn = (Button) findViewById(R.id.get_phone_msg_btn);
		mBackBtn.setOnClickListener(this);
		mGetMsgBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button and the request button get this listener, so any other view
		// reaching the else branch is the back button and closes the screen.
		if(v == mGetMsgBtn) {
			mPhoneNum = mPhoneNumEt.getText().toString();
			// Empty input stops here with a prompt before the format check; only input that passes
			// both checks reaches the confirmation dialog.
			if (mPhoneNum == null || "".equals(mPhoneNum)) {
				Toast.makeText(this, getString(R.string.enter_phone_and_pass), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!Util.isValidUserID(mPhoneNum)) {
				Toast.makeText(this, getString(R.string.enter_phone_error), Toast.LENGTH_SHORT).show();
				return;
			}
			showDialog();
		} else {
			finish();
		}
	}
	
	/**
	 * Receives the verification request's reply and closes the progress dialog first, whatever the
	 * result. arg1 and arg2 both 0 counts as success with no toast; otherwise an arg2 of 230 also
	 * proceeds, but with a toast. For example, arg1 1 and arg2 230 shows the success toast and
	 * opens the reset screen, while arg1 1 and arg2 0 only shows the failure toast.
	 */
	Handler callBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int arg1 = msg.arg1;
			Object obj = msg.obj;
			int arg2 = msg.arg2;
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			if(arg1 == 0 && arg2 == 0) {
				intent();
			} else {
				if (arg2 == 230) {
					Toast.makeText(GetPhoneMsgActivity.this, R.string.identify_send_success, Toast.LENGTH_LONG).show();
					intent();
				} else {
					Toast.makeText(GetPhoneMsgActivity.this, R.string.identify_send_fail, Toast.LENGTH_LONG).show();
				}
			}
		};
	};
	
	/**
	 * Passes the number under the "number" extra; this activity is not finished, so going back
	 * returns to it.
	 */
	private void intent() {
		Intent intent = new Intent();
		intent.setClass(this,ResetPasswordActivity.class);
		intent.putExtra("number", mPhoneNum);
		startActivity(intent);
	}
	
    private void showLoadingDialog() {
        ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.loading_data_prompt_string),
                8L, oTimeOutListener);
    }

    /**
     * On timeout the progress dialog is only closed; no toast or navigation happens here.
     */
    private ProgressDialogUtils.OnTimeOutListener oTimeOutListener = new ProgressDialogUtils.OnTimeOutListener() {

        @Override
        public void onTimeOut(final ProgressDialogUtils d) {
            d.dismissProgressDialog();
        }
    };
    
    private void showDialog() {
        String title = TorneNexTool.getStringFromR(GetPhoneMsgActivity.this, R.string.confirm_phone);
        String text1 = TorneNexTool.getStringFromR(GetPhoneMsgActivity.this, R.string.send_msg_dialog_prompt);
    
        // OK closes the confirmation, shows the loading dialog and only then sends the request, so
        // the loading dialog is already up when callBackHandler dismisses it; Cancel only closes
        // the confirmation.
        final NoticeDialog dialog = NoticeDialog.getInstance(GetPhoneMsgActivity.this);
        dialog.setTitleText(title).setText1(text1)
                .setText2("+86 " + mPhoneNum)
                .setButtonLeftText(TorneNexTool.getStringFromR(GetPhoneMsgActivity.this, R.string.ok_string))
                .setButtonRightText(TorneNexTool.getStringFromR(GetPhoneMsgActivity.this, R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                        showLoadingDialog();
                        HttpsComposer.getIdentify(GetPhoneMsgActivity.this, callBackHandler, mPhoneNum);
                    }
                }).setButtonRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Multiplying before dividing keeps integer division from giving zero: a 1080 px wide
        // screen gives 1080*3/4 = 810 px.
        lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

}
