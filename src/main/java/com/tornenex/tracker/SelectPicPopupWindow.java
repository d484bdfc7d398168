/*
 * Shows a popup that offers to save a copy of a file into the device's DCIM folder, using a path
 * passed in the "file" intent extra. getFileName takes the name after the last '/', getFilePath
 * puts that name under DCIM, and copyFile copies the bytes, after which a toast reports the
 * result. Every button click ends with finish(), and a touch that no view handles also closes the
 * popup.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.TrackerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	private Button btn_save, btn_cancel;
	private LinearLayout layout;
	private String filename;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_picture_dialog);

		filename = getIntent().getStringExtra("file");
		
		
		
		btn_save = (Button) this.findViewById(R.id.btn_take_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		layout = (LinearLayout) this.findViewById(R.id.pop_layout);
		// Clicks on the popup's own layout show a toast and keep it open; touches that no view
		// consumes reach onTouchEvent and close it.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Toast.makeText(getApplicationContext(), "\u63d0\u793a\uff1a\u70b9\u51fb\u7a97\u53e3\u5916\u90e8\u5173\u95ed\u7a97\u53e3\uff01", Toast.LENGTH_SHORT).show();

			}
		});

		btn_cancel.setOnClickListener(this);
		btn_save.setOnClickListener(this);

	}

	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// Nothing is copied, and no toast shown, when the extra is missing or the path
			// contains no '/'.
			if(filename!=null&&getFileName(filename)!=null){
				if(copyFile(filename,getFilePath(getFileName(filename)))){
					Toast.makeText(this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
		// Runs after every click, so the popup closes after a save as well as after cancel.
		finish();
	}
	
	/**
	 * Returns true only when the source exists and the whole copy finishes. A null path, a missing
	 * source or any exception gives false. Data moves in 1024-byte chunks, so a 2500-byte file is
	 * read as 1024, 1024 and 452 bytes.
	 */
	public boolean copyFile(String oldPath, String newPath) {
		TrackerLog.println(TrackerLog.getFileLineMethod(),"oldpath:"+oldPath+"newpath:"+newPath);
	    if(oldPath==null||newPath==null){
	    	return false;
	    }
	    try {   
	        int bytesum = 0;   
	        int byteread = 0;   
	        File oldfile = new File(oldPath);   
	        if (oldfile.exists()) {
	            InputStream inStream = new FileInputStream(oldPath);
	            FileOutputStream fs = new FileOutputStream(newPath);   
	            byte[] buffer = new byte[1024];   
	            while ( (byteread = inStream.read(buffer)) != -1) {   
	                bytesum += byteread;
	                fs.write(buffer, 0, byteread);   
	            }   
	            fs.flush(); 
	            fs.close();
	            inStream.close();   
	            return true;
	        } 
	        
	    }
	    catch (Exception e) { 
	        return false;
	    }
	    return false;
	}
	
	private String getFilePath(String fileName){
		String filePath=null;
		TrackerLog.println(TrackerLog.getFileLineMethod(),"filename:"+fileName);
		// With mounted storage the target is the public DCIM directory; otherwise DCIM is placed
		// under the parent of the external storage directory. The result stays null if the needed
		// directory is null.
		if(ExistSDCard()) { 
          	 File SDCardFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM); 
            if (SDCardFile != null) {
            	filePath=SDCardFile.getPath()+"/"+fileName;
            	
            }
        } else {
            File ExternalStorageDirectory = Environment.getExternalStorageDirectory(); 
            if (ExternalStorageDirectory != null) {
                File parentFile = ExternalStorageDirectory.getParentFile(); 
                if (parentFile != null) {
                	filePath=parentFile.getPath()+File.separator+Environment.DIRECTORY_DCIM+"/"+fileName;          	
                }
            } 
        }
		return filePath;
	}
	
	private boolean ExistSDCard() { 
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) { 
        	return true; 
        } else{ 
            return false; 
        } 
	}
	
	/**
	 * Returns the text after the last '/', so "/a/b/pic.jpg" gives "pic.jpg". A path ending in '/'
	 * gives "", and a path with no '/' gives null.
	 */
	public String getFileName(String pathandname){
		String filename = null;
		int start=pathandname.lastIndexOf("/");
		if(start!=-1){
			filename=pathandname.substring(start+1, pathandname.length());
		}else{
			return null;
		}
		return filename;   
	}

}
