/*
 * A dialog for editing the active buddy's height, weight and sex. In onCreate the current values
 * are read from the active buddy, and the labels, radio group and seek bars are set from them.
 * Seek bars store offsets: height is progress plus 60 cm and weight is progress plus 10 kg. Only
 * the image button sends a result, as message 5 to the constructor's handler. All clicks dismiss
 * the dialog.
 */
package com.tornenex.tracker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

public class BabyInfoDialog extends Dialog implements View.OnClickListener ,   RadioGroup.OnCheckedChangeListener  ,SeekBar.OnSeekBarChangeListener 
{
	
	private Button mBtnCancel;
	private Button mBtnSure;
	private TextView mTvWeight;
	private TextView mTvHeight;
	private TextView mTvSex;
	/**
	 * Defaults equal the seek bars' zero points, 10 kg and 60 cm.
	 */
	private int mBuddyWeight = 10;
	private int mBuddyHeight = 60;
	
	// 1 = boy, 2 = girl
	private int sex = 1;
	private RadioButton sex_boy; 
	private RadioButton sex_girl;
	private RadioGroup sexRadio;
	private SeekBar wight_seekbar;
	private SeekBar hight_seekbar;
	private boolean isChecked = true;
	private ImageButton ib_sure;
	
	private Context mContext;
	/**
	 * Set only by the three-argument constructor; the image-button click needs it to send the
	 * result.
	 */
	private Handler handler;
	
	public BabyInfoDialog(Context context) {
		super(context);
	}

	public BabyInfoDialog(Context context, int theme,Handler handler) {
		super(context, theme);
		mContext = context;
		this.handler = handler;
	}

	protected BabyInfoDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_babyinfo_childview_layout);

		mBtnSure = (Button) findViewById(R.id.sure);
		mBtnCancel = (Button) findViewById(R.id.cancel);
		sexRadio = (RadioGroup) findViewById(R.id.sexRadio);
		sex_boy = (RadioButton) findViewById(R.id.sex_boy);
		sex_girl = (RadioButton) findViewById(R.id.sex_girl);
		wight_seekbar = (SeekBar) findViewById(R.id.wight_seekbar);
		hight_seekbar = (SeekBar) findViewById(R.id.hight_seekbar);
		ib_sure = (ImageButton) findViewById(R.id.ib_sure);
		
		wight_seekbar.setOnSeekBarChangeListener(this);
		hight_seekbar.setOnSeekBarChangeListener(this);
		sexRadio.setOnCheckedChangeListener(this);
		
		mBtnSure.setOnClickListener(this);
		ib_sure.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mTvWeight = (TextView)findViewById(R.id.weight);
		mTvHeight = (TextView)findViewById(R.id.height);

		QQConnect aQQConnect = QQConnectList.getInstance().activedUser;
		if (aQQConnect != null) {
			Buddy activeBuddy = aQQConnect.getActiveBuddy();
			if (activeBuddy != null) {
				mBuddyHeight = activeBuddy.getHeight();
				mBuddyWeight = activeBuddy.getWeight();
				
				// Labels are set here because the setProgress calls below fire onProgressChanged
				// with fromUser false, which does not update them.
				mTvHeight.setText(mBuddyHeight+" cm");
				mTvWeight.setText(mBuddyWeight+" kg");
				
				TrackerLog.println(TrackerLog.getFileLineMethod(), "sex= "+activeBuddy.getSex());
				// Any stored value other than 2 is shown as a boy, 1.
				if(activeBuddy.getSex() == 2){
					sex = 2;
					sexRadio.check(R.id.sex_girl);
				}else{
					sex = 1;
					sexRadio.check(R.id.sex_boy);
				}
				// Converts back to bar positions: a height of 120 cm gives progress 60, and a
				// weight of 35 kg gives progress 25.
				hight_seekbar.setProgress(mBuddyHeight - 60);
				wight_seekbar.setProgress(mBuddyWeight - 10);

			}
		}
		
		initBabyInfoView();
	}

	/**
	 * Reads the weight of a valid buddy into a local only, so the dialog's fields stay as they
	 * are.
	 */
	private void initBabyInfoView() {
		QQConnect aQQConnect = QQConnectList.getInstance().activedUser;
		if (aQQConnect != null) {
			Buddy activeBuddy = aQQConnect.getActiveBuddy();
			if (activeBuddy != null && activeBuddy.isValid()) {
				int babyWeight = activeBuddy.getWeight();
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == ib_sure){
			initBabyInfoView();
			// Step size is 40% of height, truncated: 150 cm gives 60 and 163 cm gives 65.2, so 65.
			int stepSize = (int)(0.4 * mBuddyHeight);
			Message message = handler.obtainMessage();
			message.what = 5;
			// Sent as comma-separated text, for example "150,40,2,60" for height, weight, sex and
			// step size.
			message.obj = mBuddyHeight+","+mBuddyWeight+","+sex+","+stepSize;
			handler.sendMessage(message);
		}else if(v ==mBtnCancel){
			
		}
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

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown id leaves sex unchanged; check() in onCreate also fires this method.
		switch (checkedId) {
		case R.id.sex_boy:
			sex = 1;

			break;
		case R.id.sex_girl:
			sex = 2;
			break;
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "sex="+sex);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user change the values; for example weight progress 25 becomes 35 kg.
		if(fromUser){
			if(seekBar == wight_seekbar){
				mBuddyWeight = progress + 10;
				mTvWeight.setText(mBuddyWeight+" kg");
				
			}else if (seekBar == hight_seekbar) {
				mBuddyHeight = progress + 60;
				mTvHeight.setText(mBuddyHeight +" cm");
			}
		}	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBard) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
