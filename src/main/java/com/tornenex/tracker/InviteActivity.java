/*
 * Lets the user invite a family member by phone number for the active tracked device. Clicking the
 * finish button validates the number and shows a confirmation dialog. Confirming sends an
 * add-member request through HttpsComposer with a progress dialog up, and the reply comes back
 * through response. If that reply carries retCode 1 and errCode 237, the number is written into
 * the first free contact slot from index 6 onward by a set-contacts request, whose reply also
 * arrives in response. The activity closes after either request succeeds.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements
		View.OnClickListener, HttpsComposer.HttpCallback {

	private static final String TAG = "InviteActivity";
	private ImageButton mIb_back;
	private Button mbn_finishInvite;

	private EditText mEt_phoneNumber;
	private TextView mTv_title;
	private String addPhoneNumber;
	/**
	 * Role read from the launching intent's addRoleIndex extra, or 0 when the extra is absent. It
	 * is sent with every add-member request.
	 */
	private int addRoleIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		TorneNexApplication.getInstance().addActivity(this);
		addRoleIndex = getIntent().getIntExtra("addRoleIndex", 0);

		initView();
	}

	private void initView() {
		mIb_back = (ImageButton) findViewById(R.id.invite_close_btn);
		mTv_title = (TextView) findViewById(R.id.tv_title);
		mEt_phoneNumber = (EditText) findViewById(R.id.invite_vf1_et);
		mbn_finishInvite = (Button) findViewById(R.id.invite_vf1_btn);
		mIb_back.setOnClickListener(this);
		mbn_finishInvite.setOnClickListener(this);
		mTv_title.setText(TorneNexTool.getNicName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TorneNexApplication.getInstance().removeActivity(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mIb_back) {
			finish();
		} else if (v == mbn_finishInvite) {
			addPhoneNumber = mEt_phoneNumber.getText().toString();
			// Only a number that passes Util.isPhoneNumber reaches the confirmation dialog; any
			// other input shows a toast and keeps the text.
			if (Util.isPhoneNumber(addPhoneNumber)) {
				showDialog(addPhoneNumber);
			} else {
				Toast.makeText(this,
						R.string.error_enter_phonenumber_invalid_prompt_string,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showDialog(String number) {
		// The dialog shows the number with a +86 prefix. The left button starts the add request,
		// and the right button only dismisses the dialog.
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(
				TorneNexTool.getStringFromR(this, R.string.confirm_phone))
				.setText1("+86 " + number)
				.setButtonLeftText(
						TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								addFamily(addPhoneNumber, addRoleIndex);
								dialog.dismiss();
							}
						})
				.setButtonRightClickListener(
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 设置宽度
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		// Integer math: on a screen 1080 px wide this gives 1080*3/4 = 810 px.
		lp.width = widthPixels * 3 / 4;
		// 参数为WindowManager.LayoutParams.WRAP_CONTENT或者WindowManager.LayoutParams.MATCH_PARENT
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width
				+ "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		// The attributes are written back before show so the width and centring take effect.
		window.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Finds the first contact slot at index 6 or above whose number is empty. For example, with
	 * ten items where item 8 is the first empty one from 6, index becomes 8. If no such slot
	 * exists, index stays 0, which the check below treats as no room and answers with an error
	 * toast.
	 */
	private void AddToFamilyMember() {
		Buddy buddy = TorneNexTool.getActiveBuddy();
		int index = 0;
		if (buddy != null) {
			ArrayList<MyContactItem> contactItems = buddy.getContactItems();
			for (int i = 6; i < contactItems.size(); i++) {
				if (contactItems.get(i).getNumber().equals("")) {
					index = i;
					break;
				}
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "index=" + index);
			if (index >= 6) {
				Toast.makeText(InviteActivity.this,
						R.string.invite_unregister_notice, Toast.LENGTH_SHORT)
						.show();
				sendChangeTelephoneCommand(addPhoneNumber, index);
			} else {
				Toast.makeText(InviteActivity.this,
						R.string.error_unregister_prompt_string,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void sendChangeTelephoneCommand(String addTel, int index) {
		String telephone = "";
		Buddy buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			if (buddy != null && index <= buddy.getContactItems().size()) {
				// The slot is passed one-based, so index 8 becomes 9. It goes in with the new
				// number to build the contact string handed to sendTelephoneCommand.
				telephone = buddy.createNumberStr(true, index + 1, addTel);
			}
			sendTelephoneCommand(telephone);
		}

	}

	private void sendTelephoneCommand(String telephone) {
		QQConnect userConnect = TorneNexTool.fetchActiveQQ();
		if (userConnect != null) {
			Buddy buddy = userConnect.getActiveBuddy();
			if (buddy != null) {
				// The progress dialog takes a timeout value of 60L, and its listener shows a
				// timeout toast. response dismisses the dialog when the reply arrives.
				ProgressDialogUtils.getInstance().createProgressDialog(
						InviteActivity.this,
						TorneNexTool.getStringFromR(InviteActivity.this,
								R.string.wait_string),
						getString(R.string.changing_contact), 60L,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils progsDialogUtils) {
								Toast.makeText(progsDialogUtils.getmCurContext(),
										R.string.change_contact_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});
				HttpsComposer.SetContacts(InviteActivity.this, this, telephone);
			}
		}
	}

	public void addFamily(final String requstNymber, final int requestRoleIndex) {
		QQConnect userConnect = TorneNexTool.fetchActiveQQ();
		if (userConnect != null) {
			Buddy buddy = userConnect.getActiveBuddy();
			if (buddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(
						this, getString(R.string.wait_string),
						getString(R.string.adding_member), 60L,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils progsDialogUtils) {
								Toast.makeText(progsDialogUtils.getmCurContext(),
										R.string.add_member_timeout, Toast.LENGTH_SHORT)
										.show();
							}
						});
				// Sends the addPhoneNumber and addRoleIndex fields, filled by the click handler
				// and the launching intent, together with the fixed string "000000". The reply
				// arrives in response as httpsType 10.
				HttpsComposer.AddFamilyMember(this, this, "000000", addRoleIndex, addPhoneNumber);
			}
		}
	}

	private void clearText() {
		mEt_phoneNumber.getText().clear();
	}

	@Override
	public void response(int httpsType, int retCode, int errCode, Object object) {
		// Dismissed first so that every reply, whatever its type or outcome, clears the progress
		// dialog started by addFamily or sendTelephoneCommand.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		TrackerLog.i(TAG, "httpType=" + httpsType + "   ,errorCode=" + errCode
				+ "  ,httpsState=" + retCode + "  ,object=" + object);
		switch (httpsType) {
		case 10: // add family member
			// retCode 1 with errCode 237 falls back to AddToFamilyMember, which toasts and writes
			// the number into a contact slot. errCode 247 shows the invite_member_failed_already
			// message filled with the device type.
			if (retCode == 1) {
				clearText();
				if (errCode == 237) {
					AddToFamilyMember();
				} else if (errCode == 247) {
					Toast.makeText(this, getString(R.string.invite_member_failed_already, getString(R.string.device_type)),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.add_member_failed, Toast.LENGTH_SHORT).show();
				}
			} else if (retCode == 2) {
				clearText();
				Toast.makeText(this, R.string.add_member_timeout, Toast.LENGTH_SHORT).show();
			} else if (retCode == 0) {
				// retCode 0 closes the activity only when a result object came back; a null object
				// is treated as a failure.
				if (object != null) {
					finish();
				} else {
					clearText();
					Toast.makeText(this, R.string.add_member_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 19: // set contacts
			if (retCode == 1) {
				Toast.makeText(this, R.string.change_contact_fail,
						Toast.LENGTH_SHORT).show();
			} else if (retCode == 2) {
				Toast.makeText(this, R.string.change_contact_timeout,
						Toast.LENGTH_SHORT).show();
			} else if (retCode == 0 && object != null) {
				// The reply is read as a JSON object keyed by the current IMEI, and only a value
				// of 0 there closes the activity. A missing key or a non-integer value throws
				// JSONException, which is only printed.
				if (object.getClass().equals(JSONObject.class)) {
					JSONObject json = (JSONObject) object;
					try {
						String key = TorneNexTool.getCurrentImei();
						int integer = json.getInt(key);
						if (integer == 0) {
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, R.string.get_contact_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

}
