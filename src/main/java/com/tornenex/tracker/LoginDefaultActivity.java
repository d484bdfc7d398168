/*
 * Runs the app's sign-in screen: a ViewFlipper with a login page and a multi-step registration
 * flow, plus automatic login at start-up. On a normal launch it first gets a push token through
 * XGPushManager and stores it in QQConnectList. AutoLogin then asks HttpsComposer.GetLogDev which
 * device the saved account is bound to, and calls Login only when the returned token and platform
 * match this device. Manual login and registration send credentials, usually MD5-hashed, through
 * HttpsComposer, and every reply comes back to ServiceCallbackHandler. On success the handler
 * saves the credentials in TrackerShareData for the next auto-login, creates the active user and
 * opens the next activity, while a global-layout listener keeps the current page's action button
 * above the soft keyboard.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datamanager.DataManageService;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.TrackerShareData;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.LoginChoicePopWindow;
import com.tornenex.tracker.view.NoticeDialog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick handles every button, clear icon and text link
 * registered in InitializeViewController by comparing the clicked view's identity.
 */
public class LoginDefaultActivity extends AtttacBaseActivity implements OnClickListener {
	private static final String TRACKER_DATA_SERVICE_NAME = "com.tornenex.tracker.service.IOService";
	/**
	 * Credentials of the pending or last login; loginPassword holds what is sent to the server,
	 * normally an MD5 of the typed text, and a successful reply saves both as the last active and
	 * last login user.
	 */
	private String loginAccount, loginPassword;
	/**
	 * Filled across the registration pages: the account at the first step, the MD5 password at the
	 * last; the register success branch saves them the same way a login does.
	 */
	private String registerAccount, registerPassword;
	private boolean isTrue = true;
	private ScheduledThreadPoolExecutor getPushTokenThread;
	/**
	 * Static, so the double-press state is shared by every instance of this activity for the 2000
	 * ms window set in exitBy2Click.
	 */
	private static Boolean isExit = false;
	private ViewFlipper viewFlipper;
	private EditText loginAccountEt, loginPasswordEt;
	private EditText registerAccountEt, registerPasswordEt, registerConfirmPasswordEt;
	private EditText registerConfigAccountEt;
	private ImageView loginAccountDelIv, loginPswDelIv, registerPswDelIv, registerConfirmPswDelIv, titleIv, firstClearImg;
	private Button loginBtn, registerBtn, first_next, second_beforeBtn, second_nextBtn;
	private TextView loginQuestionTv, loginSwitchTv, registerSwitchTv, versionTv;
	private Bitmap titleImage;
	/**
	 * Kept so a back press can close the help popup before the exit logic runs; it is reset to
	 * null once closed.
	 */
	private LoginChoicePopWindow mWindow;
	private TextView loginSwitchTvSecond, loginSwitchTvThird, reqisterAccountPrompt;
	private ImageView secondClearImg;
	/**
	 * keyboardScrollDstView is the view the keyboard listener keeps above the keyboard; onClick
	 * reassigns it to the action button of the flipper page being shown (loginBtn, first_next,
	 * second_beforeBtn or registerBtn).
	 */
	private View keyboardScrollRootView, keyboardScrollDstView;

	/**
	 * Three start-up paths: after a token error or an I/O network error, the logout broadcast is
	 * sent, a notice is shown and the last login account (plus password in the network case) is
	 * prefilled without any request; otherwise a progress dialog opens and the push token is read
	 * or registered before AutoLogin runs. The two error paths request no push token, so the login
	 * button then depends on the token QQConnectList already holds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_default);
		InitializeViewController();
		TorneNexApplication.addActivity(this);
		
		Intent intent = getIntent();
		if (intent.hasExtra("tokenerror")) {
			sendBroadcast(new Intent(GlobalAction.ActionCreator(this, "AppLogoutSuccess")));
			ShowTokenErrorDialog();
			loginAccount = TrackerShareData.GetShareInstance(this).GetLastLoginUserID();
			loginAccountEt.setText(loginAccount);
		} else if (intent.hasExtra("ioNetworkError")){
			sendBroadcast(new Intent(GlobalAction.ActionCreator(this, "AppLogoutSuccess")));
			ShowIONetworkErrorDialog();
			loginAccount = TrackerShareData.GetShareInstance(this).GetLastLoginUserID();
			loginPassword = TrackerShareData.GetShareInstance(this).GetLastLoginUserPassword();
			loginAccountEt.setText(loginAccount);
			loginPasswordEt.setText(loginPassword);
		} else {
			getPushTokenThread = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
			showDialog();
			String token = XGPushConfig.getToken(this);
			// A missing or empty cached token sends the device through registerToken, whose
			// success callback calls AutoLogin, so in both branches AutoLogin starts with a token
			// already stored.
			if (token == null || "".equals(token)) {
				registerToken();
			} else {
				// With a cached token, push registration is still renewed, without a callback, and
				// auto-login starts at once.
				XGPushManager.registerPush(getApplicationContext());
				QQConnectList.getInstance().token = token;
				TrackerLog.println(TrackerLog.getFileLineMethod(), "token = " + token);
				AutoLogin();
			}
		}
		// Installed on every path, so keyboard scrolling works on whichever page the user ends up.
		ControlKeyboardLayout();
	}
	
	/**
	 * The 8L value and oTimeOutListener give the start-up dialog a timeout; if neither the token
	 * callback nor AutoLogin dismisses it first, onTimeOut reports why.
	 */
	private void showDialog() {
		ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), getString(R.string.loading_data_prompt_string), 8L, oTimeOutListener);
	}
	
	/**
	 * Initialised as a field, so it already exists when onCreate calls showDialog. On timeout a
	 * push service status of 0 opens the dialog whose OK button finishes the activity, and a
	 * still-empty token adds the network toast; both can appear together.
	 */
	private OnTimeOutListener oTimeOutListener = new OnTimeOutListener() {
		
		@Override
		public void onTimeOut(ProgressDialogUtils dialog) {
			dialog.dismissProgressDialog();
			int status = XGPushManager.getServiceStatus(LoginDefaultActivity.this);
			if (status == 0) {
				showErrorServiceDialog();
			}
			if (QQConnectList.getInstance().token == null || "".equals(QQConnectList.getInstance().token)) {
				Toast.makeText(LoginDefaultActivity.this, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
			}
		}
	};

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
		TrackerLog.println(TrackerLog.getFileLineMethod(), "" + titleIv);
		super.onDestroy();
		if (titleIv != null) {
			titleIv.setImageBitmap(null);
		}
		
		if (titleImage != null) {
			titleImage.recycle();
			titleImage = null;
			System.gc();
		}
	}
	
	/**
	 * Back is routed to exitBy2Click; the method returns false for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

	/**
	 * Looks up every view from login_default, makes this activity the click listener, shows the
	 * version name and prefills the last login account, which onCreate or AutoLogin may overwrite
	 * later. The keyboard target starts as loginBtn, the button of flipper child 0.
	 */
	private void InitializeViewController() {
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		titleIv = (ImageView) findViewById(R.id.title_iv);
		// default view
		loginAccountEt = (EditText) findViewById(R.id.login_account_et);
		loginPasswordEt = (EditText) findViewById(R.id.login_password_et);
		registerAccountEt = (EditText) findViewById(R.id.register_account_et_first);
		registerPasswordEt = (EditText) findViewById(R.id.register_password_et);
		registerConfirmPasswordEt = (EditText) findViewById(R.id.register_confirm_password_et);
		registerConfigAccountEt = (EditText) findViewById(R.id.register_account_et_second);
		// default view
		loginAccountDelIv = (ImageView) findViewById(R.id.login_account_delete_iv);
		loginPswDelIv = (ImageView) findViewById(R.id.login_password_delete_iv);
		registerPswDelIv = (ImageView) findViewById(R.id.register_password_delete_iv);
		registerConfirmPswDelIv = (ImageView) findViewById(R.id.register_confirm_password_delete_iv);

		loginBtn = (Button) findViewById(R.id.login_btn);
		registerBtn = (Button) findViewById(R.id.register_btn);
		first_next = (Button) findViewById(R.id.register_btn_frist_next);
		second_beforeBtn = (Button) findViewById(R.id.register_btn_second_bofore);
		second_nextBtn  = (Button) findViewById(R.id.register_btn_second_next);
		loginQuestionTv = (TextView) findViewById(R.id.login_question_tv);
		loginSwitchTv = (TextView) findViewById(R.id.login_face_tv);
		registerSwitchTv = (TextView) findViewById(R.id.register_switch_tv);
		versionTv = (TextView) findViewById(R.id.version_tv);
		
		loginSwitchTvSecond = (TextView)findViewById(R.id.login_face_tv_second);
		loginSwitchTvThird = (TextView)findViewById(R.id.login_face_tv_third);
		reqisterAccountPrompt = (TextView) findViewById(R.id.register_account_tv);
		
		firstClearImg = (ImageView) findViewById(R.id.register_account_delete_iv_first);
		secondClearImg = (ImageView) findViewById(R.id.register_account_delete_iv_second);
		
		firstClearImg.setOnClickListener(this);
		secondClearImg.setOnClickListener(this);
		
		titleImage = titleIv.getDrawingCache();
		loginAccountDelIv.setOnClickListener(this);
		loginPswDelIv.setOnClickListener(this);
		loginSwitchTvSecond.setOnClickListener(this);
		loginSwitchTvThird.setOnClickListener(this);
		second_beforeBtn.setOnClickListener(this);
		second_nextBtn.setOnClickListener(this);
		registerPswDelIv.setOnClickListener(this);
		first_next.setOnClickListener(this);
		registerConfirmPswDelIv.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		loginQuestionTv.setOnClickListener(this);
		loginSwitchTv.setOnClickListener(this);
		registerSwitchTv.setOnClickListener(this);
		versionTv.setText(getString(R.string.app_version, Utils.GetApplicationVersionName(this)));
		loginAccountEt.setText(TrackerShareData.GetShareInstance(this).GetLastLoginUserID());
		keyboardScrollRootView = findViewById(R.id.root_rl);
		keyboardScrollDstView = loginBtn;
	}

	/**
	 * 注册设备Token
	 */
	private void registerToken() {
		// Both callbacks switch to the UI thread with runOnUiThread before touching the dialog or
		// views. Success stores the token in QQConnectList and starts AutoLogin; failure only
		// closes the dialog, leaving QQConnectList.token unset, so the login and register buttons
		// show the network toast.
		XGPushManager.registerPush(this, new XGIOperateCallback() {
			
			@Override
			public void onSuccess(Object data, int flag) {
				final String token = String.valueOf(data);
				LoginDefaultActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						QQConnectList.getInstance().token = token;
						AutoLogin();
					}
				});
				TrackerLog.println(TrackerLog.getFileLineMethod(), "注册成功，设备token为：" + data);
			}
			
			@Override
			public void onFail(Object data, int errCode, String msg) {
				LoginDefaultActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ProgressDialogUtils.getInstance().dismissProgressDialog();
					}
				});
				TrackerLog.println(TrackerLog.getFileLineMethod(), "注册失败，错误码：" + errCode + ",错误信息：" + msg);
			}
		});
	}
	
	/**
	 * The reply to GetLogDev arrives as msg.what 7, where Login is called only if the returned
	 * device token and platform match this device.
	 */
	private void GetLoginToken() {
		HttpsComposer.GetLogDev(this, ServiceCallbackHandler, loginAccount, loginPassword);
	}

	/**
	 * Tries the last active user first, which the success branches of ServiceCallbackHandler save.
	 * With a valid user ID and a non-null password the device check runs and the progress dialog
	 * stays open until its reply. Otherwise the last login user only prefills the account field
	 * and the dialog closes, so the user logs in by hand.
	 */
	private void AutoLogin() {
		loginAccount = TrackerShareData.GetShareInstance(this).GetLastActivedUserID();
		loginPassword = TrackerShareData.GetShareInstance(this).GetLastActivedUserPassword();
		loginAccountEt.setText(loginAccount);

		if (loginAccount != null && Util.isValidUserID(loginAccount) && loginPassword != null) {
			GetLoginToken();
		} else {
			// 没有有效的最后激活用户时，改用最后登录的用户
			loginAccount = TrackerShareData.GetShareInstance(this).GetLastLoginUserID();
			loginPassword = TrackerShareData.GetShareInstance(this).GetLastLoginUserPassword();
			loginAccountEt.setText(loginAccount);
			
			ProgressDialogUtils.getInstance().dismissProgressDialog();
		}
	}
	
	/**
	 * The reply arrives at ServiceCallbackHandler as msg.what 1, where every arg1 branch dismisses
	 * this dialog.
	 */
	private void Login() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "start to login===userID : " + loginAccount);
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.loggingin_prompt_string),
				getString(R.string.wait_string), 0L, null);
		HttpsComposer.Login(this, ServiceCallbackHandler, loginAccount, loginPassword);
	}
	
	/**
	 * registerPassword must already hold the MD5 set in onClick; the reply arrives as msg.what 0.
	 */
	private void Register() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "start to register===userID : " + registerAccount);
		ProgressDialogUtils.getInstance().createProgressDialog(this,
				getString(R.string.cue),
				getString(R.string.registering_string), 0L, null);
		HttpsComposer.Register(this, ServiceCallbackHandler, registerAccount, registerPassword);
	}
	
	/**
	 * The listener fires on every layout pass of the root view, including when the keyboard opens
	 * or closes, and recomputes the scroll from scratch each time, so a new keyboardScrollDstView
	 * takes effect on the next layout.
	 */
	private void ControlKeyboardLayout() {

		keyboardScrollRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		        Rect rootRect = new Rect();
		        keyboardScrollRootView.getWindowVisibleDisplayFrame(rootRect);
		        // The current scroll is added back below because getLocationOnScreen reports the
		        // target's position after the root has already been scrolled.
		        int scrolledY = keyboardScrollRootView.getScrollY();
		        //屏幕高度
		        int rootViewHeight = keyboardScrollRootView.getRootView().getHeight();
		        //屏幕高度和根部局的高度比,得到键盘的高度
		        int keypadHeight = rootViewHeight - rootRect.bottom;
		        if (keypadHeight > 100) {//说明键盘是弹出状态
		        	Rect dstRect = new Rect();
		        	keyboardScrollDstView.getGlobalVisibleRect(dstRect);
		        	int[] dstLocation = new int[2];
		        	keyboardScrollDstView.getLocationOnScreen(dstLocation);
		        	int dstViewHeight = keyboardScrollDstView.getHeight();
		        	// Moves the target's bottom edge up to the visible frame's bottom, offset by
		        	// the frame's top. Example: root height 1920 with frame top 50 and bottom 1200
		        	// gives keypadHeight 720; a button 100 pixels tall at screen y 1500 with
		        	// scrolledY 0 gives 1500 + 100 - 1200 + 50 + 0 = 450.
		        	int scrollHeight = dstLocation[1]+dstViewHeight-rootRect.bottom+rootRect.top+scrolledY;
		        	keyboardScrollRootView.scrollTo(0, scrollHeight);
		        } else {//键盘收缩状态
		        	keyboardScrollRootView.scrollTo(0, 0);
		        }
		    }
		});
	}

	/**
	 * Every click first hides the soft keyboard; getCurrentFocus() returns null when no view has
	 * focus, and the empty catch keeps that from stopping the click. All handling sits inside the
	 * inputManager null check.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			try {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
	
			if (v == loginAccountDelIv) {
				loginAccountEt.setText("");
			} else if (v == loginPswDelIv) {
				loginPasswordEt.setText("");
			} else if (v == registerPswDelIv) {
				registerPasswordEt.setText("");
			} else if (v == registerConfirmPswDelIv) {
				registerConfirmPasswordEt.setText("");
			} else if (v == firstClearImg) {
				registerAccountEt.setText("");
			} else if (v == secondClearImg) {
				registerConfigAccountEt.setText("");
			}  else if (v == first_next) {
				// The first registration step checks only the account: a valid ID moves to the
				// confirmation page, an invalid one stays with a toast, and an empty one shows the
				// enter_phone_and_pass toast.
				registerAccount = registerAccountEt.getText().toString();
				
				if (registerAccount != null && !"".equals(registerAccount)) {
					if (!Util.isValidUserID(registerAccount)){
						Toast.makeText(this, getString(R.string.enter_phone_error), Toast.LENGTH_SHORT).show();
					}else{
						viewFlipper.setInAnimation(this, R.anim.push_right_in);
						viewFlipper.setOutAnimation(this, R.anim.push_left_out);
						viewFlipper.showNext();
					}
					keyboardScrollDstView = second_beforeBtn;
				}else{
					Toast.makeText(this, getString(R.string.enter_phone_and_pass), Toast.LENGTH_SHORT).show();
				}

			} else if (v == second_beforeBtn) {
				// Going back to the account page clears the confirmation field, so it must be
				// retyped after any change.
				viewFlipper.setInAnimation(this, R.anim.push_left_in);
				viewFlipper.setOutAnimation(this, R.anim.push_right_out);
				viewFlipper.showPrevious();
				registerConfigAccountEt.setText("");
			}  else if (v == loginBtn) {
				// Checks run in this order: a push token of exactly 40 characters, then both
				// fields filled, then a valid user ID with either a valid password or a
				// 32-character string.
				String account = loginAccountEt.getText().toString();
				String password = loginPasswordEt.getText().toString();
				String token = QQConnectList.getInstance().token;
				if (null == token || token.length() != 40) {
					Toast.makeText(this, getString(R.string.error_network_prompt_string), Toast.LENGTH_SHORT).show();
					return;
				}
				if (account.isEmpty() || password.isEmpty()) {
					Toast.makeText(this, getString(R.string.enter_phone_and_pass), Toast.LENGTH_SHORT).show();
				} else {
					boolean isValid = Util.isValidUserID(account);
					if (isValid && (Util.isValidPassword(password) 
							|| (password.length() == 32))) {
						loginAccount = account;
						// A 32-character entry is sent unchanged instead of hashed; any other
						// valid password is sent as Util.MD5 of it. The ioNetworkError path
						// prefills this field with the saved loginPassword, so a 32-character
						// saved value is sent again as is rather than hashed twice.
						if (password.length() == 32) {
							loginPassword = password;
						} else {
							loginPassword = Util.MD5(password);
						}
						// For the account 10000000000 the typed password is sent as typed,
						// overriding both choices above.
						if(loginAccount.equals("10000000000")){
							loginPassword = password;
						}
						Login();
					} else {
						Toast.makeText(this, getString(R.string.error_enter_phonenumber_and_password_invalid_prompt_string), Toast.LENGTH_SHORT).show();
					}
				}
			} else if (v == registerBtn) {
				// Registration needs the same 40-character token as login, then a password that
				// passes Util.isValidPassword and equals the confirmation; the account was fixed
				// at the first step.
				String password = registerPasswordEt.getText().toString();
				String confirmPassword = registerConfirmPasswordEt.getText().toString();
				String token = QQConnectList.getInstance().token;
				if (null == token || token.length() != 40) {
					Toast.makeText(this, getString(R.string.error_network_prompt_string), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Util.isValidPassword(password)) {
					Toast.makeText(this, R.string.error_enter_password_length_prompt_string, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!password.equals(confirmPassword)) {
					Toast.makeText(this, R.string.error_enter_password_not_match_prompt_string, Toast.LENGTH_SHORT).show();
					return;
				}
				
				registerPassword = Util.MD5(password);
				Register();
			}  else if (v == loginQuestionTv) {
				// keyboardScrollRootView anchors the popup; exitBy2Click closes it on back.
				mWindow = new LoginChoicePopWindow(this, keyboardScrollRootView);
				mWindow.showPop();
			}  else if (v == loginSwitchTv || v == loginSwitchTvSecond || v == loginSwitchTvThird) {
				viewFlipper.setInAnimation(this, R.anim.push_left_in);
				viewFlipper.setOutAnimation(this, R.anim.push_right_out);
				viewFlipper.setDisplayedChild(0);
				keyboardScrollDstView = loginBtn;
				registerConfigAccountEt.setText("");
				registerAccountEt.setText("");
				registerPasswordEt.setText("");
				registerConfirmPasswordEt.setText("");
			}  else if (v == second_nextBtn) {
				// The second step goes on only when the retyped account equals the first step's
				// account exactly; the next page's prompt then shows that account.
				String confirmAccount = registerConfigAccountEt.getText().toString();
				if(confirmAccount.equals(registerAccount)){
					//修改注册验证账号
					reqisterAccountPrompt.setText("注册账号\r"+registerAccount);
					viewFlipper.setInAnimation(this, R.anim.push_right_in);
					viewFlipper.setOutAnimation(this, R.anim.push_left_out);
					viewFlipper.showNext();
					keyboardScrollDstView = registerBtn;
				}else{
					Toast.makeText(this, R.string.error_enter_account_not_match_prompt_string, Toast.LENGTH_SHORT).show();
				}
			}else if (v == registerSwitchTv) {
				// Opens the first registration page with an empty account field and makes its next
				// button the keyboard target.
				viewFlipper.setInAnimation(this, R.anim.push_right_in);
				viewFlipper.setOutAnimation(this, R.anim.push_left_out);
				viewFlipper.showNext();
				registerAccountEt.setText("");
				keyboardScrollDstView = first_next;
			}
		}
	}
	
    // msg.what: 0 = register, 1 = login, 7 = login device; msg.arg1: 0 = end, 1 = error, 2 = timeout
    Handler ServiceCallbackHandler=new Handler()
    {	
		// Built with the no-argument Handler constructor while the activity is created on the main
		// thread, so replies run on the main looper and may touch views directly. Every branch
		// closes the progress dialog first.
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 1:
				{
					switch(msg.arg1)
					{
						case 0:
							{

								// These saved values are what AutoLogin and the error paths of
								// onCreate read on the next start.
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastActivedUserID(loginAccount);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastActivedUserPassword(loginPassword);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastLoginUserID(loginAccount);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastLoginUserPassword(loginPassword);
								QQConnectList.getInstance().CreateNewUser(LoginDefaultActivity.this, loginAccount, loginPassword);
								QQConnect user = QQConnectList.getInstance().activedUser;
								if(user != null)
								{
									Object object = msg.obj;
									// Only a reply whose class is exactly JSONObject updates the
									// user's login buddies; any other payload skips that step, but
									// the login still completes.
									if(object.getClass().equals(JSONObject.class))
									{
										JSONObject json = (JSONObject)object;
										//更新登录设备
										user.AddLoginBuddies(json);
									}
									
									CrashReport.setUserId(QQConnectList.getInstance().activeUserID);
									// 启动IO服务
									IOLoader.getInstance(getApplicationContext());
					
									// Sent after IOLoader.getInstance has been called, so
									// AppLoginSuccess receivers run after the I/O loader was
									// requested.
									LoginDefaultActivity.this.sendBroadcast(new Intent(GlobalAction.ActionCreator(LoginDefaultActivity.this, "AppLoginSuccess")));
									
									Intent intent = new Intent();
									// A user without a valid buddy goes to SycBuddyListActivity
									// first; otherwise device info for the active buddy is
									// requested before TrackerActivity opens. finish() removes
									// this screen so back does not return to it.
									if(!user.hasValidBuddy()){
										intent.setClass(LoginDefaultActivity.this, SycBuddyListActivity.class);
									}else{
										DataManageService.getInstance().fetchDeviceInfo(TorneNexTool.getActiveBuddy(),
												null, LoginDefaultActivity.this);
										intent.setClass(LoginDefaultActivity.this, TrackerActivity.class);
									}
									startActivity(intent);
									finish();
								}
							}
							break;
						case 1:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								int nErrorCode = msg.arg2;
								// arg2 239 shows login_psw_error, 237 shows user_isnot_exist, 1
								// opens the network notice, and any other code, such as 500, shows
								// login_failed_string followed by "(error code:500)".
								if (nErrorCode == 239) {
									Toast.makeText(LoginDefaultActivity.this, LoginDefaultActivity.this.getString(R.string.login_psw_error), Toast.LENGTH_SHORT).show();
								} else if (nErrorCode == 237) {
									Toast.makeText(LoginDefaultActivity.this, LoginDefaultActivity.this.getString(R.string.user_isnot_exist), Toast.LENGTH_SHORT).show();
								} else if (nErrorCode == 1) {
									ShowIONetworkErrorDialog();
								} else {
									Toast.makeText(LoginDefaultActivity.this, LoginDefaultActivity.this.getString(R.string.login_failed_string) + "(error code:" + nErrorCode + ")", Toast.LENGTH_SHORT).show();
								}
							}
							break;
							
						case 2:
							{
								// A timeout only closes the dialog, with no message.
								ProgressDialogUtils.getInstance().dismissProgressDialog();
							}
							break;
					}
				}
				break;
				
				
				case 0:
				{
					switch(msg.arg1)
					{
						case 0:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								// Registration success saves the new account the same way a login
								// does, so the next start auto-logs into it; a user without a
								// valid buddy goes to TelephoneActivity rather than the buddy sync
								// page used after login.
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastActivedUserID(registerAccount);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastActivedUserPassword(registerPassword);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastLoginUserID(registerAccount);
								TrackerShareData.GetShareInstance(LoginDefaultActivity.this).SetLastLoginUserPassword(registerPassword);
								QQConnectList.getInstance().CreateNewUser(LoginDefaultActivity.this, registerAccount, registerPassword);
								QQConnect user = QQConnectList.getInstance().activedUser;
								if(user != null)
								{
									Intent intent = new Intent();
									if(!user.hasValidBuddy()){
										intent.setClass(LoginDefaultActivity.this, TelephoneActivity.class);
										startActivity(intent);
									}else{
										intent.setClass(LoginDefaultActivity.this, TrackerActivity.class);
										startActivity(intent);
									}
									finish();
								}
							}
							break;
						case 1:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								int nErrorCode = msg.arg2;
								// Code 244 shows error_has_register_prompt_string; any other code
								// shows register_fail with the code appended.
								if (nErrorCode == 244) {
									Toast.makeText(LoginDefaultActivity.this, LoginDefaultActivity.this.getString(R.string.error_has_register_prompt_string), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(LoginDefaultActivity.this, LoginDefaultActivity.this.getString(R.string.register_fail) + "(error code:" + nErrorCode + ")", Toast.LENGTH_SHORT).show();
								}
							}
							break;
							
						case 2:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
							}
							break;
					}
				}
				break;
				
				// Reply to the GetLogDev request from AutoLogin. A timeout reuses the
				// register_timeout text, and an error closes the dialog silently.
				case 7:
					switch(msg.arg1) {
						case 2:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								Toast.makeText(LoginDefaultActivity.this, R.string.register_timeout, Toast.LENGTH_SHORT).show();
							}
							break;
						case 0:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								Object object = msg.obj;
								if(object.getClass().equals(JSONObject.class)) {
									JSONObject json = (JSONObject)object;
									String token = Util.getStringFromJson(json, "T");
									int platform = Util.getIntegerFromJson(json, "P");
									// Login goes ahead only when the reply's "P" field is 2 and
									// its "T" field matches this device's push token, ignoring
									// case; any other pair shows the same notice as the tokenerror
									// start, leaving the user to log in by hand.
									if (platform == 2 && token.equalsIgnoreCase(QQConnectList.getInstance().token)) {
										LoginDefaultActivity.this.Login();
									} else {
										ShowTokenErrorDialog();
									}
								} 
							}
							break;
						case 1:
							{
								ProgressDialogUtils.getInstance().dismissProgressDialog();
								
							}
							break;
					}
					break;
			}
			
			super.handleMessage(msg);
		}
    };
    
    /**
     * Shows account_has_been_logged_notice_string in a centred dialog as wide as the screen minus
     * 80 dp, whose button only dismisses it. The isFinishing check keeps it from opening on an
     * activity that is closing.
     */
    private void ShowTokenErrorDialog() {
    	final NoticeDialog dialogOne = NoticeDialog.getInstance(this);
    	dialogOne.setTitleText(TorneNexTool.getStringFromR(this, R.string.cue))
    		.setButtonText(TorneNexTool.getStringFromR(this, R.string.ok_string))
    		.setText1(getString(R.string.account_has_been_logged_notice_string))
    		.setButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogOne.dismiss();
				}
			});
		Window dialogWindow = dialogOne.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		if(!isFinishing()){
			dialogOne.show();
		}
    }
    
    /**
     * Same layout as ShowTokenErrorDialog with the network error text; used at start-up and for
     * login error code 1.
     */
    private void ShowIONetworkErrorDialog() {
		final NoticeDialog dialogOne = NoticeDialog.getInstance(this);
    	dialogOne.setTitleText(TorneNexTool.getStringFromR(this, R.string.cue))
    		.setButtonText(TorneNexTool.getStringFromR(this, R.string.ok_string))
    		.setText1(getString(R.string.error_network_prompt_string))
    		.setButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogOne.dismiss();
				}
			});
		Window dialogWindow = dialogOne.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(this, 80);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		if(!isFinishing()){
			dialogOne.show();
		}
    }
    
    /**
     * Opened when the push service reports status 0 at the start-up timeout. Its width is three
     * quarters of the screen, so 1080 pixels gives 810. The left OK button closes the dialog and
     * finishes this activity; the right one only dismisses.
     */
    private void showErrorServiceDialog(){
    	String title = TorneNexTool.getStringFromR(this, R.string.login_warning);;
    	String content = TorneNexTool.getStringFromR(this,R.string.login_warning_prompt);
    	final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.goneRightButton();
		dialog.setTitleText(title).setText1(content)
				.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(this,R.string.cancel_string)).setButtonLeftClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
	
						dialog.dismiss();
						LoginDefaultActivity.this.finish();
					}
				}).setButtonRightClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (getResources().getDisplayMetrics().widthPixels * 3) / 4;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		TrackerLog.println(TrackerLog.getFileLineMethod(),"width: "+lp.width +"  height: "+ lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
    }
    /**
     * 双击退出
     */
    private void exitBy2Click() {
        // Back first closes the help popup if it is open. Otherwise the first press sets isExit,
        // shows a toast and starts a Timer that clears the flag after 2000 ms; a second press
        // inside that window finishes the activity and ends the process with System.exit(0).
        // Example: presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just show
        // the toast twice.
        if(mWindow != null && mWindow.isShowing()){
        	mWindow.close();
        	mWindow = null;
        }else if(!isExit){
	    	isExit = true;
	        Toast.makeText(this, R.string.pushdown_again_exit, Toast.LENGTH_SHORT).show();
	        //定义timeOut的task
	        Timer tExit = new Timer();
	        tExit.schedule( new TimerTask() {
	
	            @Override
	            public void run() { 
	                isExit = false;
	            }
	        }, 2000);
        }else{
        	this.finish();
            System.exit(0);
        }
    }
}
