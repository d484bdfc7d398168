/*
 * Lets a user reset a forgotten password with an SMS verification code, in two stages that share
 * one screen. The OK button's tag ("getcheckcode" or "finish") records which stage is showing.
 * onClick, close() and the back key branch on that tag, and toChangePswView and backLastView
 * switch the tag together with the visible container. Stage one checks the phone number, confirms
 * it in a dialog and starts RetrievePasswordAynsc. Stage two checks the code and both passwords
 * and starts SendResetuserpwdAynsc. Both tasks get the single handler, which closes the progress
 * dialog and then acts on what 1, 2 or 3.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.RetrievePasswordAynsc;
import com.tornenex.tracker.asynchttp.SendResetuserpwdAynsc;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

public class RetrievePasswordActivity extends AtttacBaseActivity implements View.OnClickListener
{
	private EditText login_et_new_password;
	private EditText login_et_new_password_again;
	private EditText et_checkcode;
	private LinearLayout ll_change_psw_container;
	private RelativeLayout get_code_container;
	private ImageButton closeButton;
	private Button okButton;
	private EditText phoneNumberEditText;
	private TextView tv_unmber;
	/**
	 * Created once by initHandler in onCreate and passed to both background tasks, so results from
	 * either stage arrive here on the main thread.
	 */
	private Handler handler;
	private String userNumber = "";
	private TextView mTvTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.retrieve_password_view);
			TorneNexApplication.addActivity(this);
			// Must run before any click can start a task, because getCheckCode and changePsw hand
			// this handler reference to their tasks.
			initHandler();
			mTvTitle = (TextView) findViewById(R.id.retrieve_password_title);
			tv_unmber = (TextView) findViewById(R.id.tv_unmber);
			closeButton = (ImageButton) findViewById(R.id.retrieve_password_close_btn);
			okButton = (Button) findViewById(R.id.retrieve_password_ok_btn);
			phoneNumberEditText = (EditText) findViewById(R.id.retrieve_password_number_et);
			ll_change_psw_container=(LinearLayout)findViewById(R.id.ll_change_psw_container);
			get_code_container=(RelativeLayout)findViewById(R.id.get_code_container);
			et_checkcode=(EditText)findViewById(R.id.et_code);
			login_et_new_password = (EditText) findViewById(R.id.et_new_psw);
			login_et_new_password_again = (EditText) findViewById(R.id.et_new_psw_again);
			mTvTitle.setText(TorneNexTool.getNicName());
			phoneNumberEditText.setHint(getString(R.string.get_code_input_number_et, getString(R.string.length)));
			closeButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			// close() and onClick call getTag().toString() on every use, so the tag has to be set
			// before the first click; "getcheckcode" marks stage one.
			okButton.setTag("getcheckcode");
			ll_change_psw_container.setVisibility(View.GONE);
			get_code_container.setVisibility(View.VISIBLE);
		}
	/**
	 * Only the left (OK) button calls getCheckCode, so no code is requested until the number shown
	 * with the +86 prefix is confirmed; the right button just dismisses.
	 */
	private void showEnterDialog(final String number)
	{
		String text1 = TorneNexTool.getStringFromR(this, R.string.send_sms_code_to);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.confirm_phone))
		.setText1(text1)
		.setText2("+86   "+number)
		.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
		.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
		.setButtonLeftClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				getCheckCode(number);
				dialog.dismiss();
			}
		}).setButtonRightClickListener(new View.OnClickListener(){
			@Override
			public void onClick(android.view.View v){
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The dialog takes three quarters of the screen width, for example 1080 px wide gives 810
		// px, and its height wraps its content.
		lp.width = dm.widthPixels*3/4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(),"width: "+lp.width+"  height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}

	private void initHandler()
		{
			if(handler == null)
			{
				handler = new Handler(){
					
					@Override
					public void handleMessage(Message msg)
						{
							// Runs before the switch, so every reply closes the spinner opened by
							// getCheckCode or changePsw, whatever its what value.
							ProgressDialogUtils.getInstance().dismissProgressDialog();
							int what = msg.what;
							switch(what)
								{
									case 1:
										String errorString = (String)msg.obj;
										// "235": a code was already sent and is still valid
										if("235".equals(errorString))
										{
											Toast.makeText(RetrievePasswordActivity.this, R.string.error_sms_verification_code_has_sent_and_valid_prompt_string,Toast.LENGTH_SHORT).show();
											toChangePswView();
										}else{
											// Any other error text is shown as is, except an empty
											// string or the token error, which show nothing.
											if(!"".equals(errorString) && !(TorneNexTool.TOKEN_ERROR).equals(errorString))
											{
												Toast.makeText(RetrievePasswordActivity.this, errorString,Toast.LENGTH_SHORT).show();
											}
										}
										break;
									case 2:
										
										// A code was sent, so the screen moves to the code and new
										// password entry stage.
										toChangePswView();
										break;
									// What 3 (password reset) goes back to the login screen, which
									// ListViewDialog closed when it opened this one.
									case 3:
										startActivity(new Intent(RetrievePasswordActivity.this, LoginDefaultActivity.class));
										finish();
										break;
									default :
									}
								
								super.handleMessage(msg);
						}
					
				};
				
			}
		}
	/**
	 * Sets the tag to "finish", so the next OK click goes to changePsw and back or close returns
	 * to stage one; the phone field is hidden but keeps its text for the reset request.
	 */
	private void toChangePswView()
		{
			okButton.setText(R.string.complete);
			okButton.setTag("finish");
			okButton.setText(R.string.complete);
			tv_unmber.setText(TorneNexTool.getStringFromR(this, R.string.code_had_send_to)+phoneNumberEditText.getText().toString().trim());
			ll_change_psw_container.setVisibility(View.VISIBLE);
			get_code_container.setVisibility(View.GONE);
			closeButton.setBackgroundResource(R.drawable.selector_back);
		}
	
	/**
	 * Returns to stage one, clearing the phone number and restoring the tag, the request-code
	 * label and the cancel icon.
	 */
	private void backLastView()
		{
			okButton.setText(R.string.complete);
			okButton.setTag("getcheckcode");
			okButton.setText(R.string.get_code_request_code);
			ll_change_psw_container.setVisibility(View.GONE);
			get_code_container.setVisibility(View.VISIBLE);
			phoneNumberEditText.setText("");
			closeButton.setBackgroundResource(R.drawable.cancel);
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			boolean result = false;
			// The back key is consumed and handled like the close button; any other key returns
			// false.
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				close();
				result = true;
			}
			return result;
		}
	private void close()
	{
		// In stage two this steps back to stage one; in stage one it opens the login screen and
		// finishes this activity.
		String tag = okButton.getTag().toString().trim();
		if ("finish".equals(tag))
		{
			backLastView();
			
		} else
		{
			
			startActivity(new Intent().setClass(RetrievePasswordActivity.this, LoginDefaultActivity.class));
			RetrievePasswordActivity.this.finish();
		}
	}
		@Override
	public void onClick(View v)
		{
			if (v == closeButton) {
			close();
		} else if (v == okButton) {
			String tag = okButton.getTag().toString().trim();
			// Any tag other than "getcheckcode" is taken as stage two and goes to changePsw.
			if("getcheckcode".equals(tag))
			{
				String phoneNumber = phoneNumberEditText.getText().toString().trim();
				// An empty number and an invalid number get different toasts; a valid one opens
				// the confirmation dialog rather than sending at once.
				if("".equals(phoneNumber))
				{
					Toast.makeText(this, TorneNexTool.getStringFromR(this, R.string.phone_empty), Toast.LENGTH_SHORT).show();
				}else{

					if(Util.isPhoneNumber(phoneNumber))
					{
						showEnterDialog(phoneNumber);
					}else {
						Toast.makeText(this, R.string.error_enter_phonenumber_invalid_prompt_string, Toast.LENGTH_SHORT).show();
					}
				}
			}else {
				changePsw();
				
			}
					}
		}
		
		private void getCheckCode(String number){
			try{
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus() can return null when no view has focus; the catch swallows
				// that so the code request still goes out.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){
				
			}
			String phoneNumber = phoneNumberEditText.getText().toString();
			// The progress dialog carries a 10L timeout whose listener shows a network error
			// toast; a normal reply closes it through the handler instead.
			ProgressDialogUtils.getInstance().createProgressDialog(RetrievePasswordActivity.this,
					TorneNexTool.getStringFromR(RetrievePasswordActivity.this, R.string.getting_code),
					getString(R.string.wait_string), 10L, new ProgressDialogUtils.OnTimeOutListener()
						{
							
							@Override
							public void onTimeOut(ProgressDialogUtils progress)
							{
								TrackerLog.println(TrackerLog.getFileLineMethod(),"retrieve password timeout!----------");
								Toast.makeText(progress.getmCurContext(), R.string.error_network_prompt_string,
										Toast.LENGTH_SHORT).show();
							}
						});
			new RetrievePasswordAynsc(phoneNumber, handler, RetrievePasswordActivity.this).start();
		}
		private void changePsw()
		{
			String checkcode = et_checkcode.getText().toString().trim();
			String newPsw = login_et_new_password.getText().toString().trim();
			String confrimPsw = login_et_new_password_again.getText().toString().trim();
			// CheckValue shows a toast for the first failed rule, and only a true result starts
			// the progress dialog and the reset request.
			boolean result = CheckValue(checkcode,newPsw,confrimPsw);
			final RetrievePasswordActivity rpa = this;
			if(result)
			{
				ProgressDialogUtils.getInstance().createProgressDialog(RetrievePasswordActivity.this,
						getString(R.string.retrieving_password_string), getString(R.string.wait_string), 10L, new ProgressDialogUtils.OnTimeOutListener()
							{
								
								@Override
								public void onTimeOut(ProgressDialogUtils dialog)
								{
									Toast.makeText(dialog.getmCurContext(), R.string.error_network_prompt_string, Toast.LENGTH_SHORT)
											.show();
								}
							});
				
				// The phone number is read again, trimmed, from the field kept from stage one.
				new SendResetuserpwdAynsc(phoneNumberEditText.getText().toString().trim(), checkcode, newPsw, handler,
						rpa).start();
			}
		}
		/**
		 * Rules run in order and stop at the first failure: code empty, code length outside 6 to
		 * 9, either password empty, either password length outside 6 to 9, passwords differ. For
		 * example code "12345" fails on length, while passwords "abc123" and "abc124" pass the
		 * length rule and fail the match.
		 */
		private boolean CheckValue(String checkcode, String newPsw, String confrimPsw)
		{
			boolean result = false;
					
					if("".equals(checkcode))
					{
						Toast.makeText(this, TorneNexTool.getStringFromR(RetrievePasswordActivity.this, R.string.code_empty), Toast.LENGTH_SHORT).show();
					}
					else if(checkcode.length()<6||checkcode.length()>9)
					{
						Toast.makeText(this, TorneNexTool.getStringFromR(RetrievePasswordActivity.this, R.string.error_sms_verification_code_prompt_string), Toast.LENGTH_SHORT).show();						
					}
					else if("".equals(newPsw)||"".equals(confrimPsw))
					{
						Toast.makeText(this, R.string.new_psw_empty, Toast.LENGTH_SHORT).show();
					}
					else if((newPsw.length()<6||newPsw.length()>9)||(confrimPsw.length()<6||confrimPsw.length()>9))
					{					
						Toast.makeText(this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
					}
					else if(!confrimPsw.equals(newPsw))
					{
							Toast.makeText(this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
					}
						
					else
					result = true;	
				
			
			return result;
		}
		@Override
		public void onBackPressed()
			{
				super.onBackPressed();
				this.finish();
				
			}
	

}
