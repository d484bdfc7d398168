/*
 * Edits the name and phone number for one contact slot of the active tracked device, then sends
 * the whole contact list back through SendChangeContactAynsc. onCreate reads the role index from
 * the launching intent and copies entries 6 to 15 of the active buddy's contact items into local
 * lists. It then fills the form from the slot at roleindex - 7. Saving validates the form,
 * rewrites that one slot in contactPhones, joins all ten numbers into a comma string and starts
 * the async sender with the shared handler, whose messages either show an error or return to
 * ContactActivity. Avatar helpers pick, shoot or reset a picture, passing photos through rotation
 * and a crop activity before showing them.
 */
package com.tornenex.tracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendChangeContactAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.ContactsManager;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ImageHelper;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.widget.popupmenu.PopupMenuItem;
import com.tornenex.tracker.widget.popupmenu.PopupMenuView;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class EditContacterActivity extends AtttacBaseActivity implements View.OnClickListener,
		PopupMenuView.setOnDismissListener {

	private ImageButton ib_back;
	private ImageButton ib_name_clear;
	private EditText et_name;
	private EditText et_phone;
	private TextView mTvTitle;

	private CircleImageView mIVAvatar;
	private Handler handler;
	/**
	 * Overwritten in onCreate by the "roleindex" extra (default 0); it picks both the role shown
	 * and the local slot roleindex - 7, so role 7 edits slot 0 and role 16 edits slot 9.
	 */
	private int roleindex = 6;
	private Button save_contact_btn;
	private String name;
	private String phone;
	/**
	 * Copies of the ten contact items at positions 6 to 15 of the buddy's list; index 0 here is
	 * position 6 there.
	 */
	private ArrayList<MyContactItem> mFriendList = new ArrayList<MyContactItem>();
	/**
	 * Phone numbers parallel to mFriendList; getContacts replaces one entry and joins all of them,
	 * so this order is the order sent.
	 */
	private ArrayList<String> contactPhones = new ArrayList<String>();
	private ArrayList<MyContactItem> mContactList;
	private ContactsManager cManager;

	/**
	 * Request codes for onActivityResult: album pick, camera capture, and the crop result that
	 * carries the final bitmap.
	 */
	private static final int REQUEST_HEAD_PHOTO = 1;
	private static final int REQUEST_HEAD_CAMERA = 2;
	private static final int REQUEST_HEAD_FINAL = 3;
	/**
	 * Static, and reassigned to "buddyAvatar_" plus the current time before each camera or album
	 * request, so the file the camera writes is the one onActivityResult later reads back.
	 */
	public static String CACHE_PIC_NAME = "head_cache_contact";
	private Bitmap avatarBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacter_edit);
		TorneNexApplication.addActivity(this);
		// The handler must exist before any save, because sendContact hands it to the async
		// sender.
		initHandler();
		roleindex = getIntent().getIntExtra("roleindex", 0);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "roleindex="
				+ roleindex);

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_name_clear = (ImageButton) findViewById(R.id.ib_name_clear);
		et_name = (EditText) findViewById(R.id.et_name);
		et_phone = (EditText) findViewById(R.id.et_phone);

		mIVAvatar = (CircleImageView) findViewById(R.id.baby_info_iv_avatar);
		save_contact_btn = (Button) findViewById(R.id.save_contact_btn);

		mTvTitle = (TextView) findViewById(R.id.psw_title);
		mTvTitle.setText(TorneNexTool.getNicName());

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				mContactList = buddy.getContactItems();
			}
		}
		// Without an active user and buddy there is nothing to edit, so the screen closes at once.
		if (mContactList == null) {
			finish();
			return;
		}
		// Only positions 6 through 15 are copied, so the buddy's list must hold at least 16 items.
		for (int i = 6; i < 16; i++) {
			mFriendList.add(mContactList.get(i));
			contactPhones.add(mContactList.get(i).getNumber());
		}

		mIVAvatar.setBackgroundResource(BuddyRole.getRole(roleindex)
				.getRoleAvatarId());

		et_name.setText(BuddyRole.getName(roleindex, this));
		// A stored value that fails Util.isPhoneNumber is shown as an empty field rather than as
		// it is.
		if (Util.isPhoneNumber(mFriendList.get(roleindex - 7).getNumber())) {
			et_phone.setText(mFriendList.get(roleindex - 7).getNumber());
		} else
			et_phone.setText("");
		
		ib_back.setOnClickListener(this);
		ib_name_clear.setOnClickListener(this);
		save_contact_btn.setOnClickListener(this);
		
	}

	/**
	 * Creates the handler only once; message 1 carries an error string in obj, and message 6
	 * signals that the change was accepted.
	 */
	private void initHandler() {
		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1: {

						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						String erroString = (String) msg.obj;
						// An empty string or TorneNexTool.TOKEN_ERROR gets no toast, while the
						// progress dialog is dismissed in every case.
						if (!"".equals(erroString)
								&& !TorneNexTool.TOKEN_ERROR.equals(erroString))
							Toast.makeText(EditContacterActivity.this,
									erroString, Toast.LENGTH_SHORT).show();

						break;
					}
					case 6:
						ProgressDialogUtils.getInstance()
								.dismissProgressDialog();
						ChangeContactSucc();
						break;
					}
					super.handleMessage(msg);
				};
			};
		}
	}

	/**
	 * Returns to ContactActivity by starting it anew and closing this screen.
	 */
	private void ChangeContactSucc() {
		Intent intent = new Intent(EditContacterActivity.this,
				ContactActivity.class);
		startActivity(intent);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch (id) {

		case R.id.ib_back:
			Intent intent = new Intent(EditContacterActivity.this,
					ContactActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.ib_name_clear:
			et_name.setText("");
			break;

		case R.id.save_contact_btn: {
			saveLastData();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Validates the form and sends the updated list only if every check passes; each failed check
	 * returns before any network call.
	 */
	@SuppressLint("ShowToast")
	private void saveLastData() {
		name = et_name.getText().toString().trim();
		phone = et_phone.getText().toString().trim();

		if ("".equals(name)) {
			Toast.makeText(EditContacterActivity.this,
					R.string.error_enter_nickname_is_null_prompt_string,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// The limit applies to the length of the name's Base64 form, not its character count,
			// so how many characters fit depends on how the name encodes.
			String base64 = TorneNexTool.getBase64(name);
			if (base64.length() > 12) {
				Toast.makeText(this,
						R.string.error_enter_nickname_length_prompt_string,
						Toast.LENGTH_SHORT).show();
				return;
			}else if (!Util.isPhoneNumber(phone)&&!phone.equals("")) {
				return;
			}
		}

		String contacts = getContacts();
		sendContact(contacts);
	}

	/**
	 * Writes the edited phone into slot roleindex - 7, then appends a comma after every slot, e.g.
	 * numbers a, b and c give "a,b,c,"; an empty list yields an empty string.
	 */
	private String getContacts() {
		contactPhones.set(roleindex - 7, phone);
		StringBuffer sbBuffer = new StringBuffer();
		int len = contactPhones.size();
		if (len != 0) {
			for (int i = 0; i < len; i++) {
				sbBuffer.append(contactPhones.get(i)).append(",");
			}
		}

		return sbBuffer.toString();

	}

	/**
	 * Does nothing when there is no active user or buddy; otherwise shows a progress dialog with a
	 * timeout of 60 and starts the sender, whose reply arrives through handler.
	 */
	public void sendContact(String contacts) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(this,
						TorneNexTool.getStringFromR(this, R.string.setting_string),
						getString(R.string.wait_string), 60,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(
									ProgressDialogUtils dialog) {
								// On timeout only a toast is shown; the sender thread is not
								// touched here.
								Toast.makeText(dialog.getmCurContext(),
										R.string.change_contact_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});
				// Credentials, device identity, index and role come from the active account and
				// buddy; only the contacts string comes from this form.
				new SendChangeContactAynsc(activeQQ.getUserID(),
						activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), contacts,
						handler, EditContacterActivity.this, activeBuddy)
						.start();
			}
		}
	}

	/**
	 * Reports result code 100 with the extra type "editcompete" to the caller, then closes.
	 */
	private void editCompete() {
		Intent data = new Intent();
		data.putExtra("type", "editcompete");
		setResult(100, data);
		finish();
	}

	/**
	 * With no active user or buddy it returns an empty string, so that case yields "" rather than
	 * null.
	 */
	private String getImei() {
		QQConnect activeQQ = QQConnectList.getInstance().activedUser;
		if (activeQQ == null)
			return "";
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null)
			return "";
		return activeBuddy.getImei();
	}


	@SuppressLint("NewApi")
	private void showOperationDialog() {
		PopupMenuView recordMenu = new PopupMenuView(this, this);
		recordMenu.setHeaderTitle(TorneNexTool.getStringFromR(this, R.string.custom_avatar));
		recordMenu.add(1, TorneNexTool.getStringFromR(this, R.string.camera));
		recordMenu.add(2, TorneNexTool.getStringFromR(this, R.string.album));
		recordMenu.add(3, TorneNexTool.getStringFromR(this,  R.string.avatar_default));

		recordMenu.setOnItemSelectedListener(new PopupMenuView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(PopupMenuItem item) {
				int itemID = item.getItemId();
				switch (itemID) {
				case 1:
					CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
					Intent intent2 = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent2.putExtra("android.intent.extras.CAMERA_FACING", 1);
					intent2.putExtra("camerasensortype", 2);
					// The full-size photo is written to the cache file rather than returned, which
					// is why REQUEST_HEAD_CAMERA rebuilds the same Uri from CACHE_PIC_NAME.
					intent2.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(Utils.getFile(EditContacterActivity.this,
									CACHE_PIC_NAME)));
					startActivityForResult(intent2, REQUEST_HEAD_CAMERA);

					break;
				case 2:
					CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
					Intent intentAlbum = new Intent(Intent.ACTION_PICK);
					intentAlbum.setType("image/*");
					startActivityForResult(intentAlbum, REQUEST_HEAD_PHOTO);

					break;

				// Resets to the bundled avatar for this role with no file or crop step.
				case 3:
					avatarBitmap = BitmapFactory.decodeResource(getResources(),
							TorneNexTool.getAvatarId(roleindex));
					mIVAvatar.setImageBitmap(avatarBitmap);
					break;
				}
			}
		});

		recordMenu.show(false);
		backgroundAlpha(0.4f);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_HEAD_PHOTO:

			if (data != null) {
				// The picked content Uri goes to startPhotoZoom with where 0, and the camera path
				// passes 1; startPhotoZoom does not read that argument.
				Uri originalUri = data.getData();

				try {
					startPhotoZoom(originalUri, 0);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			break;
		case REQUEST_HEAD_CAMERA:

			try {
				Uri uri = Uri.fromFile(Utils.getFile(EditContacterActivity.this,
						CACHE_PIC_NAME));
				startPhotoZoom(uri, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			break;
		case REQUEST_HEAD_FINAL:

			if (data != null) {

				Bundle extras = data.getExtras();
				if (extras != null) {
					avatarBitmap = extras.getParcelable("data");
					mIVAvatar.setImageBitmap(avatarBitmap);
				}
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the avatar view's current pixel size as the crop output size, so it must run after
	 * layout. When ImageHelper reports a nonzero rotation for the file path, it decodes,
	 * downsamples, rotates and overwrites that file, so the crop activity gets an upright image.
	 */
	public void startPhotoZoom(Uri uri, int where) throws IOException {
		int width = mIVAvatar.getWidth();
		int height = mIVAvatar.getHeight();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width = " + width
				+ ", height = " + height);

		int degree;
		degree = ImageHelper.readPictureDegree(uri.getPath());
		if (degree != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The whole image is decoded at full size, and the sample factor is applied afterwards
			// by scaling, e.g. a 4000x3000 photo with factor 4 becomes 1000x750.
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(uri
					.getPath()), null, options);
			int scaler_fac = ImageHelper.calculateInSampleSize(options, width,
					height);

			Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, bitmap
					.getWidth()
					/ scaler_fac, bitmap.getHeight() / scaler_fac, true);
			// Each intermediate bitmap is recycled as soon as the next one exists, to limit peak
			// memory.
			if (bitmap != null) {
				bitmap.recycle();
				System.gc();
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "resizeBitmap = "
					+ resizeBitmap.getWidth() + ", " + "resizeBitmap = "
					+ resizeBitmap.getHeight());

			Bitmap rotatedBitmap = ImageHelper.rotaingImageView(degree,
					resizeBitmap);
			if (resizeBitmap != null) {
				resizeBitmap.recycle();
				System.gc();
			}
			byte[] newBytes = ImageHelper.bitmap2bytes(rotatedBitmap);
			// The old file is deleted and rewritten in place with the rotated bytes, so the Uri
			// handed to the crop activity stays the same.
			File file = new File(uri.getPath());
			file.delete();
			FileOutputStream fos = new FileOutputStream(uri.getPath());
			fos.write(newBytes);
			fos.flush();
			fos.close();
			if (rotatedBitmap != null) {
				rotatedBitmap.recycle();
				System.gc();
			}
		}

		// Asks a crop activity for a square 1:1 crop scaled to the view size and returned inline
		// as a bitmap rather than as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_HEAD_FINAL);
	}

	@Override
	public void OnDismiss() {
		backgroundAlpha(1f);
	}

	/**
	 * Sets the alpha of the whole window, where 1 is fully opaque.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(EditContacterActivity.this,
				ContactActivity.class);
		startActivity(intent);
		finish();
	}

}
