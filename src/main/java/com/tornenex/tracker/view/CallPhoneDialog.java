/*
 * A confirmation dialog that shows the given text and, on confirm, places a phone call to the
 * given number. The call is made with ACTION_CALL, which dials directly rather than opening the
 * dialer. It is made only when an active buddy exists and the number is exactly 11 characters;
 * otherwise the problem is logged. Both buttons dismiss the dialog.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

public class CallPhoneDialog extends Dialog{

	private Context mContext;
	private String mText ;
	private String mPhoneNumber;
	
	/**
	 * Only this constructor sets the text, number and context that onCreate and the confirm click
	 * use.
	 */
	public CallPhoneDialog(Context context, int theme,String text,String phoneNumber) {
		super(context, theme);
		mContext = context;
		mText = text;
		mPhoneNumber = phoneNumber;
	}

	public CallPhoneDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_getlastposition_layout);
		
		TextView tv = (TextView) findViewById(R.id.dialog_getlastposition_tv);
		tv.setText(mText);
		
        Button btnCancel = (Button) findViewById(R.id.dialog_getlastposition_btn_cancel);
        Button btnSure = (Button) findViewById(R.id.dialog_getlastposition_btn_sure);
        
        btnSure.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The buddy only has to exist; the number dialled comes from the constructor, not
				// from the buddy.
				Buddy activeBuddy = QQConnectList.getInstance().activedUser.getActiveBuddy();
				if (activeBuddy != null) {
					// A number of 10 or 12 characters, for example, is logged and no call is made.
					if (mPhoneNumber != null && !mPhoneNumber.equals("") && mPhoneNumber.length() == 11) {
						Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +mPhoneNumber));
						mContext.startActivity(intent);
					}else{
						TrackerLog.println(TrackerLog.getFileLineMethod(), "activeBuddy's number is wrong");
					}
				}
				
				dismiss();
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
}
