/*
 * Shows a small dialog-style screen for an image file whose path comes in the "file" extra. Save
 * copies that file into the device's DCIM folder under its original name. Cancel, or a touch that
 * no child view handles, closes the screen. After any button press the screen finishes, so a save
 * shows its success or failure toast and then closes.
 */
package com.tornenex.tracker;

import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SelectPicPopActivity extends BaseActivity implements
		View.OnClickListener {

	private Button btn_save, btn_cancel;
	private LinearLayout layout;
	private String filename;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_picture_dialog);
		 TorneNexApplication.getInstance().addActivity(this);
		// A local path is expected here; getFileName cuts off everything up to the last slash.
		filename = getIntent().getStringExtra("file");
		btn_save = (Button) findViewById(R.id.btn_take_photo);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！",
						Toast.LENGTH_SHORT).show();
			}
		});

		// 添加按钮监听
		btn_cancel.setOnClickListener(this);
		btn_save.setOnClickListener(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 TorneNexApplication.getInstance().removeActivity(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here, so tapping outside the dialog
		// closes it.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_take_photo:
			String fileurl = getFileName(filename);
			if (copyFile(filename, getFilePath(fileurl))) {
				Toast.makeText(this,
						getString(R.string.save_image_succ),
						Toast.LENGTH_SHORT).show();
	
			} else {
				Toast.makeText(this,
						getString(R.string.save_image_fail),
						Toast.LENGTH_SHORT).show();
	
			}

			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
		// Runs after every branch, so saving also closes the screen once its toast is queued.
		finish();
	}
	/*
	 * copy 文件
	 */
	public boolean copyFile(String oldPath, String newPath) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "oldpath:" + oldPath
				+ "newpath:" + newPath);
		// Either path being null gives false before any file is opened.
		if (oldPath == null || newPath == null) {
			return false;
		}
		boolean isSucess = true;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath); 
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				// Copies in blocks of up to 1024 bytes until read returns -1 at end of file. Any
				// IOException is caught below and turns the result into false.
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					fs.write(buffer, 0, byteread);
				}
				fs.flush();
				fs.close();
				inStream.close();
			} else {
				isSucess = false;
			}
		} catch (Exception e) {
			isSucess = false;
		}
		return isSucess;
	}

	/*
	 * 从路径中提取最后的文件名
	 */
	public String getFileName(String pathandname) {
		String fileurl = null;
		// For example, "/sdcard/pics/a.jpg" gives "a.jpg"; a path with no slash gives null.
		int start = pathandname.lastIndexOf("/");
		if (start != -1) {
			fileurl = pathandname.substring(start + 1, pathandname.length());
			return fileurl;
		} else {
			return null;
		}
	}
	
	/*
	 * 获取所存储目录的绝对路径
	 */
	private String getFilePath(String fileName) {

		String path = null;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "filename:" + fileName);
		// When storage is mounted, the file goes straight into the public DCIM folder. Otherwise a
		// DCIM folder beside the external storage directory is used. For example, a parent of
		// /storage/emulated gives /storage/emulated/DCIM/a.jpg.
		if (ExistSDCard()) {
			File SDCardFile = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			if (SDCardFile != null) {
				path = SDCardFile.getPath() + "/" + fileName;
			}
		} else {
			File ExternalStorageDirectory = Environment
					.getExternalStorageDirectory();
			if (ExternalStorageDirectory != null) {
				File parentFile = ExternalStorageDirectory.getParentFile();
				if (parentFile != null) {
					path = parentFile.getPath() + File.separator
							+ Environment.DIRECTORY_DCIM + "/" + fileName;
				}
			}

		}
		return path;

	}
	
	/**
	 * 
	 * 功能:判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
	 */
	private boolean ExistSDCard() {
		// Only the exact MEDIA_MOUNTED state counts; read-only and unmounted states return false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
}
