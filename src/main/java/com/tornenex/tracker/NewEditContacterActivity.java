/*
 * Lets the user edit one phone slot in the contact list of the active tracked device, then upload
 * the whole list. onCreate reads the active user's active buddy and copies contact entries 6 to 15
 * into a ten-slot list. It shows the name and avatar for roleindex and the number for slot
 * roleindex-7. Saving validates the input, replaces that slot, joins every number with commas and
 * hands the string to SendChangeContactAynsc. The shared Handler then gets message 1 on error or 6
 * on success, and success opens ContactActivity. A popup menu also sets the avatar from the
 * camera, the album or a default image, and taken or picked photos are cropped before being shown.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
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

public class NewEditContacterActivity extends AtttacBaseActivity implements
		View.OnClickListener,PopupMenuView.setOnDismissListener {
	private ImageButton ib_back ,ib_name_clear;
	private EditText et_name;
	private EditText et_phone;
	private Button save_contact_btn;
	private CircleImageView mIVAvatar;//头像
	private TextView mTvTitle;
	/**
	 * Overwritten in onCreate from the "roleindex" extra, which defaults to 0 when absent. Slot
	 * lookups use roleindex-7, so only values 7 to 16 address the ten-entry list.
	 */
	private int roleindex=6;
	
	private String name;
	private String phone;
	private Handler handler;
	private ArrayList<MyContactItem> mContactList, mFriendList = new ArrayList<MyContactItem>();
	/**
	 * Holds one number per friend slot, in the same order as mFriendList. getContacts overwrites
	 * one entry in place and joins them all, so the other nine are sent back unchanged.
	 */
	private ArrayList<String> contactPhones = new ArrayList<String>();
	private ContactsManager cManager;
	private Bitmap avatarBitmap;
	private final static int REQUEST_HEAD_PHOTO = 1;// 访问相册
	private final static int REQUEST_HEAD_CAMERA = 2;// 访问相机
	private final static int REQUEST_HEAD_FINAL = 3;// 裁剪头像
	/**
	 * Static, so it is shared by every instance. A camera or album pick renames it with a
	 * timestamp, and the camera result later reads it to find the captured file, so it must not
	 * change between capture and result.
	 */
	public static String CACHE_PIC_NAME = "head_cache_contact"; // 缓存头像文件名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_contacter_edit);
		TorneNexApplication.addActivity(this);

		initHandler();
		roleindex = getIntent().getIntExtra("roleindex", 0);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "roleindex="+roleindex);

		ib_back=(ImageButton) findViewById(R.id.ib_back) ;
		ib_name_clear=(ImageButton) findViewById(R.id.ib_name_clear);
		et_name=(EditText) findViewById(R.id.et_name);
		et_phone=(EditText) findViewById(R.id.et_phone);
		mIVAvatar=(CircleImageView) findViewById(R.id.baby_info_iv_avatar);
		save_contact_btn=(Button) findViewById(R.id.save_contact_btn);
		mTvTitle=(TextView) findViewById(R.id.psw_title);
		mTvTitle.setText(TorneNexTool.getNicName());

		final QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null){
			final Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null){
				mContactList = buddy.getContactItems();
			}
		}
		// Leaves when there is no active user, buddy or contact list, and the return keeps the
		// loop below from running on null.
		if (mContactList == null) {
			finish();
			return;
		}
		// mContactList must hold at least 16 items. For example, roleindex 9 gives slot 2, which
		// is mContactList index 8.
		for(int i=6;i<16;i++){
			mFriendList.add(mContactList.get(i));
			contactPhones.add(mContactList.get(i).getNumber());
		}
		mIVAvatar.setBackgroundResource(BuddyRole.getRole(roleindex).getRoleAvatarId());
		et_name.setText(BuddyRole.getName(roleindex,this));
		// A stored value that fails the phone check is shown as an empty field rather than as its
		// raw text.
		if(Util.isPhoneNumber(mFriendList.get(roleindex-7).getNumber()))
			et_phone.setText(mFriendList.get(roleindex-7).getNumber());
		else
			et_phone.setText("");

		ib_back.setOnClickListener(this);
		ib_name_clear.setOnClickListener(this);
		save_contact_btn.setOnClickListener(this);
	}

	private void initHandler(){
		if (handler == null){
			// Created only once and handed to the upload thread, which reports back through
			// msg.what.
			handler = new Handler(){
				public void handleMessage (Message msg){
					switch (msg.what) {
						case 1:
							ProgressDialogUtils.getInstance().dismissProgressDialog();
							String erroString = (String) msg.obj;
							// msg.obj carries the error text. An empty string or the token-error
							// marker dismisses the progress dialog without showing a toast.
							if (!"".equals(erroString) && !TorneNexTool.TOKEN_ERROR.equals(erroString) ){
								Toast.makeText(NewEditContacterActivity.this, erroString, Toast.LENGTH_SHORT).show();
							}
							break;
						case 6:
							ProgressDialogUtils.getInstance().dismissProgressDialog();
							ChangeContactSucc();
							break;
						default:
							break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}
	
	private void ChangeContactSucc() {
		Intent intent = new Intent(this, ContactActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		switch(id){
		case R.id.ib_back:
			finish();
			break;
		case R.id.ib_name_clear:
			et_name.setText("");
			break;
		case R.id.save_contact_btn:
			saveLastData();
			break;
		}
	}
	
	
	private void saveLastData(){
		name = et_name.getText().toString().trim();
		phone = et_phone.getText().toString().trim();

		if("".equals(name)){
			Toast.makeText(this, R.string.error_enter_nickname_is_null_prompt_string, Toast.LENGTH_SHORT).show();
		}else{
			String base64 = TorneNexTool.getBase64(name);
			// The length limit is checked on the text returned by getBase64, not on the raw name.
			if (base64.length() > 12) {
				Toast.makeText(this, R.string.error_enter_nickname_length_prompt_string, Toast.LENGTH_SHORT).show();
		 	} else {
				// An empty phone is allowed and clears the slot. A non-empty number that fails the
				// check returns here with no message.
				if (Util.isPhoneNumber(phone) || phone.equals(""))
					sendContact(getContacts());
			}
		}
	}
	
	/**
	 * 拼接联系人号码列表，以逗号分隔
	 */
	private String getContacts() {
		// Changes the shared list before sending, so the new number stays in it even if the upload
		// fails. With numbers a to j and roleindex 8, the result is "a,X,c,d,e,f,g,h,i,j," with a
		// trailing comma.
		contactPhones.set(roleindex - 7, phone);
		StringBuffer sbBuffer = new StringBuffer();
		int len = contactPhones.size();
		// With an empty list the method returns an empty string.
		if(len != 0) {
			for(int i = 0; i < len; i++) {
				sbBuffer.append(contactPhones.get(i)).append(",");
			}
		}
		return sbBuffer.toString();
	}
	
	public void sendContact(String contacts){
		// Looks up the active user again, and returns before any dialog is shown if there is no
		// user or buddy.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null)
			return ;
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null)
			return;

		// The dialog times out after 60 and then shows a timeout toast. Otherwise handler cases 1
		// and 6 dismiss it.
		ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string),
				getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils utils) {
						Toast.makeText(utils.getmCurContext(),
								R.string.change_contact_timeout, Toast.LENGTH_SHORT)
								.show();
					}
				});
		// Runs in the background and sends its outcome to handler, which switches back to the UI
		// thread for the toast or navigation.
		new SendChangeContactAynsc(activeQQ.getUserID(), activeQQ.getPassword(), 
				activeBuddy.getImei(), activeBuddy.getIndex(),
			activeBuddy.getRole(), contacts, handler, this, activeBuddy).start();
	}
	
	/**
	 * Returns result code 100 with type "editcompete" to the caller, then closes.
	 */
	private void editCompete(){
		Intent intent = new Intent();
		intent.putExtra("type", "editcompete");
		setResult(100, intent);
		finish();
	}
	
	/**
	 * Returns an empty string when there is no active user or no active buddy.
	 */
	private String getImei() {
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect == null){
			return "";
		} else {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null){
				return buddy.getImei();
			}
			return "";
		}
	}
	/**
	 * 更换头像操作对话框
	 */
	private void showOperationDialog() {
		// Passing this as the dismiss listener makes OnDismiss bring the window alpha back after
		// backgroundAlpha(0.4f) dims it.
		PopupMenuView recordMenu = new PopupMenuView(this,this);
		recordMenu.setHeaderTitle(TorneNexTool.getStringFromR(this, R.string.custom_avatar));
		recordMenu.add(1, TorneNexTool.getStringFromR(this, R.string.camera));
		recordMenu.add(2, TorneNexTool.getStringFromR(this, R.string.album));
		recordMenu.add(3, TorneNexTool.getStringFromR(this, R.string.avatar_default));
		recordMenu.setOnItemSelectedListener(new PopupMenuView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(PopupMenuItem item) {
				int itemID = item.getItemId();
				switch (itemID) {
					case 1:
						// A fresh file name for each capture keeps the camera from writing over an
						// earlier photo.
						CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra("android.intent.extras.CAMERA_FACING",
								Camera.CameraInfo.CAMERA_FACING_FRONT);
						intent.putExtra("camerasensortype", 2); // 调用前置摄像头
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(Utils.getFile(NewEditContacterActivity.this,
										CACHE_PIC_NAME)));
						startActivityForResult(intent,REQUEST_HEAD_CAMERA);
						break;
					case 2:
						// The name is renamed here too, but the album result uses the picked
						// image's URI instead of this file.
						CACHE_PIC_NAME = "buddyAvatar_" + System.currentTimeMillis();
						Intent intent2 = new Intent(
								Intent.ACTION_PICK);
						intent2.setType("image/*");
						startActivityForResult(intent2,
								REQUEST_HEAD_PHOTO);
						break;
					case 3:
						// Shows the built-in avatar for the role immediately, without going
						// through the crop step.
						avatarBitmap = BitmapFactory.decodeResource(NewEditContacterActivity.this.getResources(),
								TorneNexTool.getAvatarId(roleindex));
						mIVAvatar.setImageBitmap(avatarBitmap);
						break;
					default:
						break;
				}
			}
		});
		recordMenu.show(false);

		backgroundAlpha(0.4f);//使背景变暗
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_HEAD_PHOTO:
			// 选择从相册获取图片
			if (data != null) {
				try {
					startPhotoZoom(data.getData(),0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_HEAD_CAMERA:
			// 选择从相机获取相片
			try {
				// Reads the photo from the file EXTRA_OUTPUT pointed at, using the current
				// CACHE_PIC_NAME.
				startPhotoZoom(Uri.fromFile(Utils.getFile(
                        NewEditContacterActivity.this, CACHE_PIC_NAME)),1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case REQUEST_HEAD_FINAL:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (null != extras) {
					// The crop activity returns the bitmap under "data" because startPhotoZoom
					// sets return-data to true.
					avatarBitmap = extras.getParcelable("data");
					mIVAvatar.setImageBitmap(avatarBitmap);
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats uri.getPath() as a local file path. When readPictureDegree finds a nonzero angle, it
	 * rotates the photo and writes it back to the same file, so the crop screen gets an upright
	 * image. The crop output size is the avatar view's current pixel size.
	 */
	public void startPhotoZoom(Uri uri, int where) throws IOException {
		int x=mIVAvatar.getWidth();
		int y=mIVAvatar.getHeight();
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width = " + x + ", height = " + y);

		int degree = ImageHelper.readPictureDegree(uri.getPath());

		if(degree != 0)//需要对拍照处理过
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A full decode also fills outWidth and outHeight in options, which
			// calculateInSampleSize reads to choose the scale factor.
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(uri.getPath()), null, options);
			int scaler_fac = ImageHelper.calculateInSampleSize(options, x, y);
			// Both sides are divided by the same factor, so with factor 4 a 4000x3000 photo
			// becomes 1000x750. The scaled copy is made before the original is recycled.
			Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaler_fac,bitmap.getHeight() / scaler_fac, true);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
			TrackerLog.println(TrackerLog.getFileLineMethod(), "resizeBitmap = " + resizeBitmap.getWidth() + ", resizeBitmap = " + resizeBitmap.getHeight());

			bitmap = ImageHelper.rotaingImageView(degree, resizeBitmap);//根据角度旋转图片
			if (resizeBitmap != null) {
				resizeBitmap.recycle();
				resizeBitmap = null;
				System.gc();
			}

			byte[] newBytes = ImageHelper.bitmap2bytes(bitmap);//将旋转后图片转成byte[]

			// The file is deleted and rewritten with the rotated bytes so the crop reads the
			// corrected image from the same URI.
			File file = new File(uri.getPath());// 删除拍照的图片
			file.delete();

			FileOutputStream fos = new FileOutputStream(uri.getPath());//重新生成拍照的图片
			fos.write(newBytes);//将旋转过的图片写进去
			fos.flush();
			fos.close();

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			}
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri,"image/*");
		//// crop = true 是设置在开启的 intent 中设置显示的 view 可以剪裁
		intent.putExtra("crop", "true");
		// A 1:1 aspect ratio keeps the crop square to match the circular avatar view.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		// 缩放
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_HEAD_FINAL);
	}

	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sets the alpha of the whole activity window, which runs from 0.0 (transparent) to 1.0
		// (opaque).
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	// 菜单关闭时使背景恢复透明
	@Override
	public void OnDismiss() {
		backgroundAlpha(1.0f);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
