/*
 * Lets the user pick a family role from a six-cell grid, enter a nickname, and send both as a
 * subscription request for the device named by the intent extras. Both steps live in one layout:
 * tapping the next button hides the grid container and shows the nickname container. sumbitSubInfo
 * checks the nickname, shows a progress dialog and calls HttpsComposer.Subscribe with this
 * activity as the callback. response() closes the dialog, then either shows a toast or stores the
 * returned buddy data and opens BuddyInfoActivity. Back navigation chooses the previous screen
 * from the package name and the watchType extra.
 */
package com.tornenex.tracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.GalleryAdapter;
import com.tornenex.tracker.config.Constants;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.model.RoleResName;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RoleSetActivity extends BaseActivity implements View.OnClickListener,
		HttpsComposer.HttpCallback {
	private static final String TAG = "RoleSetActivity";
	private ImageButton mBackBtn, familyNextBtn;
	private Button mSubscribeButton;
	private String mNickName;
	private GridView familyGridView;
	private GalleryAdapter galleryadapter;
	/**
	 * Holds the six grid entries, in display order; the grid position equals the list index.
	 */
	private List<RoleResName> roleList;
	private LinearLayout ll_family_container, ll_nickname_container;
	private TextView tv_title;
	private EditText et_nickName;
	/**
	 * The role sent with the request. initView sets it to FATHER and each grid tap replaces it.
	 */
	private BuddyRole mBuddyRole;
	/**
	 * Copied from intent extras in initView; passward is hashed before it is sent, and imei also
	 * chooses the buddy slot.
	 */
	private String  device_phone,passward,imei;
	/**
	 * Read from the "watchType" extra with a default of 1; backToActivity branches on it (1 or 2).
	 */
	private int watchType;
	String nicknameBase64;
	private boolean isFromBindingCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_role_set);
		 TorneNexApplication.getInstance().addActivity(this);

		// Must come before initView, because initView builds the GalleryAdapter from roleList.
		initRoleList();
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the keyboard stays closed when the screen comes back from
		// another activity.
		hideSoftInput();
	}

	// 初始化显示的角色名称
	private void initRoleList() {
		// Each entry pairs an avatar drawable and a name string with the index of its BuddyRole;
		// the click handler turns that index back into a role.
		roleList = new ArrayList<RoleResName>();
		roleList.add(new RoleResName(R.drawable.contact_avatar1,
				R.string.role_name_father_string, BuddyRole.FATHER
						.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar2,
				R.string.role_name_mother_string, BuddyRole.MOTHER
						.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar3,
				R.string.role_name_grandfather_string, BuddyRole.GRANDFATHER
						.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar4,
				R.string.role_name_grandmother_string, BuddyRole.GRANDMOTHER
						.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar5,
				R.string.role_name_grandpapa_string, BuddyRole.GRANDPAPA
						.getRoleIndex()));
		roleList.add(new RoleResName(R.drawable.contact_avatar6,
				R.string.role_name_grandma_string, BuddyRole.GRANDMA
						.getRoleIndex()));

	}

	private void initView() {
		// Default role, so a user who submits without tapping any cell sends FATHER's index.
		mBuddyRole = BuddyRole.FATHER;
		mBackBtn = (ImageButton) findViewById(R.id.subscribe_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mSubscribeButton = (Button) findViewById(R.id.subscribe_button);
		ll_family_container = (LinearLayout) findViewById(R.id.ll_family_container);
		familyGridView = (GridView) findViewById(R.id.family_gridview);
		// Colour 0 is fully transparent, which hides the grid's own press highlight; the adapter's
		// setIsSeleted marks the chosen cell instead.
		familyGridView.setSelector(new ColorDrawable(0));
		familyNextBtn = (ImageButton) findViewById(R.id.family_next_btn);
		familyGridView = (GridView) findViewById(R.id.family_gridview);
		ll_nickname_container = (LinearLayout) findViewById(R.id.ll_nickname_container);
		et_nickName = (EditText) findViewById(R.id.et_nickname);
		familyNextBtn.setOnClickListener(this);
		mSubscribeButton.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		galleryadapter = new GalleryAdapter(this, roleList);
		familyGridView.setAdapter(galleryadapter);
		
		 String DEVICE_PHONE = getIntent().getStringExtra("device_phone");
		 device_phone=DEVICE_PHONE;
		 imei=getIntent().getStringExtra("imei");
		 passward=getIntent().getStringExtra("password");
		 // Defaults apply when the caller leaves out these extras: watchType becomes 1 and
		 // isFromBindingCode becomes false.
		 watchType= getIntent().getIntExtra("watchType", 1);
		 isFromBindingCode = getIntent().getBooleanExtra("isFromBindingCode", false);
		familyGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						RoleResName role = (RoleResName) galleryadapter
								.getItem(position);
						// Turns the tapped item's stored index back into a BuddyRole; if getRole
						// returns null, the role falls back to FATHER. For example, tapping
						// position 2 picks GRANDFATHER.
						BuddyRole buddyRole = BuddyRole.getRole(role
								.getRoleIndex());
						if (buddyRole != null) {
							mBuddyRole = buddyRole;
						} else {
							mBuddyRole = BuddyRole.FATHER;
						}

						// The loop runs over positions 0 to 5, the same six entries initRoleList
						// adds, and marks the tapped one as selected.
						for (int i = 0; i < 6; i++) {
							if (position == i) {
								galleryadapter.setIsSeleted(position);
							}
							galleryadapter.notifyDataSetChanged();
						}
					}
				});

	}
	private void roleSetSuccess(Intent intent) {
		// The extras are added to the intent that started this activity, so its original extras
		// (imei, device_phone, watchType and so on) go on to BuddyInfoActivity as well.
		intent.putExtra("isFromSubscribe", true);
		intent.putExtra("nickName", mNickName);
		intent.setClass(RoleSetActivity.this, BuddyInfoActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from BuddyInfoActivity does
		// not come back here.
		finish();
		
	}

	@Override
	public void onClick(View v) {
		if (v == familyNextBtn) {
			// Moves to the nickname step inside the same activity by swapping which container is
			// visible; no new activity is started.
			ll_family_container.setVisibility(View.GONE);
			familyNextBtn.setVisibility(View.GONE);
			ll_nickname_container.setVisibility(View.VISIBLE);
			tv_title.setText(getString(R.string.sub_nickname_string));
			mBackBtn.setTag("nickname");
			// 关闭软键盘
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} else if (v == mBackBtn) {

			backToActivity();

		} else if (v == mSubscribeButton) {

			sumbitSubInfo();

		}
	}

	/**
	 * toggleSoftInput hides the keyboard if it is showing and shows it if it is hidden. It does
	 * this only when the input method reports active.
	 */
	public void closeBoard(Context mcontext) {
		InputMethodManager imm = (InputMethodManager) mcontext
				.getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	private void sumbitSubInfo() {
		// 发送订阅请求
		mNickName = et_nickName.getText().toString().trim();
		// The nickname is trimmed first, so input made only of spaces counts as empty.
		if (mNickName.equals("")) {
			Toast.makeText(RoleSetActivity.this,
					R.string.enter_nickname_placeholder_string,
					Toast.LENGTH_SHORT).show();
		} else {
			nicknameBase64=TorneNexTool.getBase64(mNickName);
			// The 12-character limit applies to the encoded nickname, not to the text as typed.
			if (nicknameBase64.length()>12) {
				Toast.makeText(RoleSetActivity.this,
						R.string.error_enter_nickname_length_prompt_string,
						Toast.LENGTH_SHORT).show();
			}else {
				QQConnect activeQQConnect = QQConnectList.getInstance().activedUser;
				// If no user is active, nothing happens: no dialog is shown and no request is
				// sent.
				if (activeQQConnect != null) {
					ProgressDialogUtils
							.getInstance()
							.createProgressDialog(
									this,
									getString(R.string.wait_string),
									getString(R.string.subscribing_prompt_string),
									10L,
									new ProgressDialogUtils.OnTimeOutListener() {

										@Override
										public void onTimeOut(
												ProgressDialogUtils dialog) {
											TrackerLog
													.println(
															TrackerLog
																	.getFileLineMethod(),
															"subscribe timeout!");
											Toast.makeText(
													RoleSetActivity.this,
													R.string.subscribe_timeout_string,
													Toast.LENGTH_SHORT).show();
										}
									});
					// The device password from the intent goes through Util.MD5 before it is sent,
					// while the account password comes from the active connection.
					String sumbitpsw = Util.MD5(passward);
					// The empty string fills one request argument. The result comes back through
					// response() because this activity is passed as the callback.
					HttpsComposer.Subscribe(RoleSetActivity.this,
							RoleSetActivity.this, activeQQConnect.getUserID(),
							activeQQConnect.getPassword(), imei,
							activeQQConnect.getFirstValidBuddyIndex(imei),
							mBuddyRole.getRoleIndex(), sumbitpsw,
							nicknameBase64, "", device_phone);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling, so the activity picked by watchType or package is
		// still started.
		backToActivity();
	}

	private void backToActivity() {

			// For any of these four package names, the previous screen depends on watchType; any
			// other package goes back to Constants.SUBSCRIBE_FIRST_STEP.
			if(getPackageName().equals("com.tornenex.PublicVersionTracker")||getPackageName().equals("com.genius.tracker") ||getPackageName().equals("com.tornenex.defaulttracker") ||getPackageName().equals("com.hyundai.tracker")){
			// Type 1 goes back to the scanner screen with the phone number; type 2 goes back to
			// the phone-entry screen with imei, password and binding flag. For any other value no
			// activity starts, but the screen still finishes.
			if(watchType==1){
				Intent intent = new Intent(this , CaptureActivity.class);
	    		intent.putExtra("watchType", watchType);
	    		intent.putExtra("device_phone", device_phone);
	    		startActivity(intent);
			}
			else if (watchType==2) {
				Intent intent = new Intent(this , BuddyPhoneActivity.class);
		    	intent.putExtra("watchType", watchType);
	    		intent.putExtra("imei", imei);
	    		intent.putExtra("password", passward);
	    		intent.putExtra("isFromBindingCode", isFromBindingCode);
	    		startActivity(intent);
			}
		} else {
			startActivity(new Intent().setClass(this, Constants.SUBSCRIBE_FIRST_STEP));
		}
			finish();
			
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 TorneNexApplication.getInstance().removeActivity(this);
	}

	private void hideSoftInput() {
		View view = getWindow().peekDecorView();
		// Needs both a decor view and a window token, because the token may not exist yet while
		// the window is being attached.
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	@Override
	public void response(int httpsType, int httpsState, int errorCode,
			Object object) {
		TrackerLog.i(TAG,
				"httpType=" + httpsType + "   errorCode=" + errorCode
						+ "  httpsState=" + httpsState + "  object=" + object);

		// Runs before the state check, so the progress dialog is closed whatever the outcome.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		if (httpsState == 1) {
			// Only the listed error codes show a toast; any other code ends quietly, and the user
			// stays on this screen.
			switch (errorCode) {

			case 229:
			case 249:
			case 253:
				String noticeStr;
				// The same failure codes give different messages depending on whether this screen
				// was opened from the binding-code flow.
				if(isFromBindingCode){
					noticeStr = getString(R.string.binding_code_fail);
				} else {
					noticeStr = getString(R.string.add_follow_fail);
				}
				Toast.makeText(RoleSetActivity.this, noticeStr, Toast.LENGTH_SHORT)
						.show();
				break;
			case 238:
				Toast.makeText(
						RoleSetActivity.this,
						getString(R.string.had_follow,
								getString(R.string.device_type)),
						Toast.LENGTH_SHORT).show();
				break;
			case 247:
				Toast.makeText(RoleSetActivity.this,
						getString(R.string.invite_member_failed_already, getString(R.string.device_type)),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		} else if (httpsState == 2) {
			// 订阅超时提示
			Toast.makeText(RoleSetActivity.this,
					R.string.subscribe_timeout_string, Toast.LENGTH_SHORT)
					.show();
		} else if (httpsState == 0) {
			// 订阅成功后将信息存入表
			QQConnect activeUser = QQConnectList.getInstance().activedUser;
			// The data is saved only when the payload's class is exactly JSONObject and a user is
			// active. The next screen opens in any case.
			if (object != null && object.getClass().equals(JSONObject.class)) {
				JSONObject json = (JSONObject) object;
				if (activeUser != null) {
					activeUser.AddSubscribeBuddy(json);
				}
			}
			roleSetSuccess(getIntent());
		}
	}

}
