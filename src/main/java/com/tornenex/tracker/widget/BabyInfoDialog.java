/*
 * Shows a dialog where the user picks sex, weight and height for the active buddy with a radio
 * group and two seek bars. onCreate loads the current values from the active QQConnect's buddy and
 * positions the controls. The radio and seek-bar listeners keep sex, mBuddyWeight and mBuddyHeight
 * in step with the user's input. onClick sends these as a comma-separated string, to the
 * HttpCallback if there is one and otherwise to the Handler, and then dismisses.
 */
package com.tornenex.tracker.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.utils.TrackerLog;

public class BabyInfoDialog extends Dialog implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener {

	private Button mBtnSure, mBtnCancel;
	
	private RadioGroup sexRadio;
	
	private ImageButton ib_sure;
	
	private RadioButton sex_boy,sex_girl;
	
	private TextView mTvSex,mTvWeight,mTvHeight;
	
	private SeekBar wight_seekbar,hight_seekbar;
	
	/**
	 * Passed as the first argument of callback.response on confirm; the Handler path uses what = 5
	 * instead.
	 */
	public static final int SET_BABYINFO_DATA = 10601;

	/**
	 * These defaults equal the minimum of each seek-bar scale, 10 kg and 60 cm, and progress is
	 * counted from that minimum.
	 */
	private int mBuddyWeight = 10;
	private int mBuddyHeight = 60;
	private int sex = 1;					//1性别男 
	
	private Context mContext;
	private HttpsComposer.HttpCallback callback;
	private Handler handler;
	
	private boolean isChecked=true;
	
	public BabyInfoDialog(Context context) {
		super(context);
	}

	protected BabyInfoDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Only this constructor and the Handler one set mContext and a receiver; onCreate and onClick
	 * use both, so the other constructors leave the dialog unusable.
	 */
	public BabyInfoDialog(Context context, int theme, HttpsComposer.HttpCallback callback) {
		super(context, theme);
		mContext = context;
		this.callback = callback;
		
	}

	/** The confirmed values go to handler as message 5 with the same payload. */
	public BabyInfoDialog(Context context, int theme, Handler handler) {
		super(context, theme);
		mContext = context;
		this.handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_babyinfo_childview_layout);
		
		mBtnSure = (Button) findViewById(R.id.sure);
		mBtnCancel = (Button) findViewById(R.id.cancel);
		sexRadio=(RadioGroup) findViewById(R.id.sexRadio);
		sex_boy=(RadioButton)findViewById(R.id.sex_boy);
		sex_girl=(RadioButton)findViewById(R.id.sex_girl);
		wight_seekbar=(SeekBar)findViewById(R.id.wight_seekbar);
		hight_seekbar=(SeekBar)findViewById(R.id.hight_seekbar);
		
		wight_seekbar.setOnSeekBarChangeListener(this);
		hight_seekbar.setOnSeekBarChangeListener(this);
		
		ib_sure = (ImageButton) findViewById(R.id.ib_sure);
		
		sexRadio.setOnCheckedChangeListener(this);
		
		mBtnSure.setOnClickListener(this);
		ib_sure.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mTvWeight =(TextView)findViewById(R.id.weight);
		mTvHeight=(TextView)findViewById(R.id.height);
				
		// For this package the minimum rises to 100 cm and 30 kg and the bars run to 120 and 60,
		// so height covers 100 to 220 cm and weight 30 to 90 kg.
		if (mContext.getPackageName().equals("com.erui.tracker")) {
			
			mBuddyHeight = 100;
			mBuddyWeight = 30;
			
			sex_boy.setText(mContext.getString(R.string.erui_sex_male));
			sex_girl.setText(mContext.getString(R.string.erui_sex_female));
			
			hight_seekbar.setMax(120);
			wight_seekbar.setMax(60);
		}
		
		// A stored buddy overrides the defaults; without one the labels keep their layout text and
		// the bars their initial progress.
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if(null != qqConnect){
			Buddy buddy = qqConnect.getActiveBuddy();
			if(buddy != null){
				mBuddyHeight = buddy.getHeight();
				mBuddyWeight = buddy.getWeight();
				mTvHeight.setText(mBuddyHeight +" cm");
				mTvWeight.setText(mBuddyWeight + " kg");
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sex= "+buddy.getSex());
				// 性别
				if(buddy.getSex() == 0x02 ){
					// Any sex code other than 0x02 counts as boy. check() fires onCheckedChanged,
					// since that listener is already registered, and it sets the same value again.
					sex = 2;
					sexRadio.check(R.id.sex_girl);
				}else{
					sex = 1;
					sexRadio.check(R.id.sex_boy);
				}
				if (mContext.getPackageName().equals("com.erui.tracker")) {
					// Progress is the value minus the scale minimum, e.g. a 120 cm buddy sits at
					// progress 60 on the default scale and 20 on this package's scale.
					hight_seekbar.setProgress(mBuddyHeight - 100);
					wight_seekbar.setProgress(mBuddyWeight - 30);
				} else {
					hight_seekbar.setProgress(mBuddyHeight - 60);
					wight_seekbar.setProgress(mBuddyWeight - 10);
				}
			}			
		}

		
		initBabyInfoView();
	}

	private void initBabyInfoView() {
		
		QQConnect activeUser = QQConnectList.getInstance().activedUser;
		if (activeUser != null) {// 用户不为空
			Buddy activeBuddy = activeUser.getActiveBuddy();
			if (activeBuddy != null && activeBuddy.isValid()) {
				activeBuddy.getWeight();
			}
		}

	}

	
	public void onClick(View v) {
		if (v == ib_sure || v == mBtnSure) {//修改信息
			initBabyInfoView();
			// step length is estimated as 40% of the height
			int stepLength = (int) (mBuddyHeight * 0.4);
			if (callback != null) {
				// The payload is height,weight,sex,stepLength, e.g. 150 cm, 40 kg and boy give
				// "150,40,1,60".
				callback.response(SET_BABYINFO_DATA, 0, 0, mBuddyHeight + "," + mBuddyWeight + ","+sex+","+stepLength);
			} else {
				Message message = handler.obtainMessage();
				message.what = 5;
				message.obj = mBuddyHeight + "," + mBuddyWeight + "," + sex + "," + stepLength;
				handler.sendMessage(message);
			}
		}else if(v==mBtnCancel){

		}
		// Every click ends here, so cancel drops the edits without notifying anyone.
		dismiss();
	}
	
	
	public int getBuddyHeight() {
		return mBuddyHeight;
	}

	public void setBuddyHeight(int buddyHeight) {
		this.mBuddyHeight = buddyHeight;
	}

	public int getBuddyWeight() {
		return mBuddyWeight;
	}

	public void setBuddyWeight(int buddyWeight) {
		this.mBuddyWeight = buddyWeight;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked button to the payload's sex code, 1 boy and 2 girl; any other id leaves
		// sex unchanged.
		switch (checkedId) {
		case R.id.sex_boy:
			sex=1;
			break;
		case R.id.sex_girl:
			sex=2;
			break;
		}
		Log.v("test", "sex="+sex);
	}
	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update the fields, so onCreate's setProgress calls leave values and
		// labels alone. The value is progress plus the minimum that onCreate subtracted, e.g.
		// progress 40 on the default height bar gives 100 cm.
		if (fromUser) {
			if (seekBar == wight_seekbar) {
				if (mContext.getPackageName().equals("com.erui.tracker")) {
					mBuddyWeight = progress + 30;
				} else {
					mBuddyWeight = progress + 10;
				}
				mTvWeight.setText(mBuddyWeight + " kg");
			} else if (seekBar == hight_seekbar) {
				if (mContext.getPackageName().equals("com.erui.tracker")) {
					mBuddyHeight = progress + 100;
				} else {
					mBuddyHeight = progress + 60;
				}
				mTvHeight.setText(mBuddyHeight + " cm");
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
