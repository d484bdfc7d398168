/*
 * A dialog with cancel, email and save choices for an IMEI image passed in as a bitmap. Email and
 * save both write the bitmap to a DCIM folder, in a file named after the active buddy's IMEI. Save
 * then shows a toast, and email opens a send chooser for that file. The write runs only when an
 * active user, an active buddy, a non-empty IMEI and a bitmap all exist, and every click ends by
 * dismissing the dialog.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;

import java.io.File;
import java.io.FileOutputStream;

public class BabyImeiSaveDialog extends Dialog implements View.OnClickListener {
	private TextView mTvCanel;
	private TextView mTvSaveImeiBitmap;
	private TextView mTvEmail;
	private Bitmap mBitmap = null;
	/**
	 * Choice codes stored in mIndex: 1 sends by email, 2 only saves; mIndex starts at 0.
	 */
	private int sendEmail = 1;
	private int saveBitmap = 2;
	private int mIndex = 0;

	private Context mContext;
	private File file;
	private boolean isFileExists = false;

	public BabyImeiSaveDialog(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets mBitmap and mContext, which the save path and the toast need.
	 */
	public BabyImeiSaveDialog(Context context, int theme, Bitmap bitmap) {
		super(context, theme);
		mBitmap = bitmap;
		mContext = context;
	}

	protected BabyImeiSaveDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_imei_save_dialog);
		mTvCanel = (TextView) findViewById(R.id.baby_zbar_cancel);
		mTvEmail = (TextView) findViewById(R.id.baby_zbar_email);
		mTvSaveImeiBitmap = (TextView) findViewById(R.id.baby_zbar_save);
		mTvSaveImeiBitmap.setOnClickListener(this);
		mTvCanel.setOnClickListener(this);
		mTvEmail.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == mTvCanel) {
			dismiss();
			return;
		} else if (v == mTvEmail) {
			// A cancel click closes the dialog before the save path below can run
			// with an earlier choice.
			mIndex = sendEmail;
		} else if (v == mTvSaveImeiBitmap) {
			mIndex = saveBitmap;
		}
		// Each link in the chain is checked, so a missing user, buddy or IMEI skips the save but
		// the dialog still closes.
		QQConnect aQQConnect = QQConnectList.getInstance().activedUser;
		if (aQQConnect != null) {
			Buddy activeBuddy = aQQConnect.getActiveBuddy();
			if (activeBuddy != null) {
				String imei = activeBuddy.getImei();
				if (imei != null && imei.length() > 0 && mBitmap != null) {
					try {
						saveBitmap(imei, mIndex);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

		dismiss();
	}

	/**
	 * For IMEI 123 the file is 123.PNG, either in the public DCIM folder when storage is mounted
	 * or in DCIM/123 under the parent of the external storage folder. An existing file of that
	 * name is deleted first so the new image replaces it.
	 */
	public void saveBitmap(String babyImei, int index) throws Exception {

		String fileName = babyImei + ".PNG";
		if (ExistSDCard()) {
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
		} else {
			file = new File(Environment.getExternalStorageDirectory().getParentFile().getPath() + File.separator
					+ Environment.DIRECTORY_DCIM, babyImei);
		}

		file.mkdirs();
		File file1 = new File(file, fileName);
		if (file1.exists()) {
			file1.delete();
		}

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file1);
			// Write errors are caught and printed, and the email step below still runs with the
			// file path.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
			outStream.close();
			// Email has its own feedback through the chooser, so the toast is shown only for the
			// save choice.
			if (index == saveBitmap) {
				Toast.makeText(mContext, R.string.save_image_succ, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (index == sendEmail) {
			sendEmail(file1.getPath());
		}
	}

	private boolean ExistSDCard() {
		// Only MEDIA_MOUNTED counts; a read-only mount takes the fallback path.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	private void sendEmail(String imagePath) {

		// The file is attached as a file URI with a generic binary type, and the chooser title
		// comes from a string resource.
		Intent intent = new Intent(Intent.ACTION_SEND);

		if (imagePath != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			intent.setType("application/octet-stream");
		}
		mContext.startActivity(Intent.createChooser(intent, TorneNexTool.getStringFromR(mContext, R.string.selec_send_file)));

	}

}
