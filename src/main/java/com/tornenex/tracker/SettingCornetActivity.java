/*
 * Edits the short number (cornet) of one contact for the active buddy. The caller passes the
 * contact's position, name and current number as intent extras, which fill the screen. Save checks
 * that the text is 2 to 8 characters long and starts SendChangeCornetAynsc with a progress dialog.
 * The handler then either returns the new number to the caller with result code 99 and finishes,
 * or shows an error toast and stays open.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendChangeCornetAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

public class SettingCornetActivity extends AtttacBaseActivity  implements View.OnClickListener {
	private TextView tv_title,tv_name;
	private CircleImageView head;
	private EditText cornetNum;
	private Button suer;
	private int position;
	private ImageButton back;
	/**
	 * Indexed by the "position" extra, so that extra must be 0 to 5.
	 */
	int[] avatar={R.drawable.contact_avatar1,
			R.drawable.contact_avatar2,R.drawable.contact_avatar3,R.drawable.contact_avatar4,
			R.drawable.contact_avatar5,R.drawable.contact_avatar6};
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{

			super.onCreate(savedInstanceState);
			TorneNexApplication.addActivity(this);
			// If the layout or initView throws, the stack trace is printed and the activity stays
			// open.
			try {
				setContentView(R.layout.cornet_edit);
				initView();
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			
		}
	private void initView() {
		tv_title=(TextView)findViewById(R.id.psw_title);
		tv_name=(TextView)findViewById(R.id.et_name);
		head=(CircleImageView)findViewById(R.id.baby_info_iv_avatar);
		suer=(Button)findViewById(R.id.save_contact_btn);
		cornetNum=(EditText)findViewById(R.id.et_phone);
		back=(ImageButton)findViewById(R.id.ib_back);
		position=getIntent().getIntExtra("position", 0);
		String name=getIntent().getStringExtra("name");
		String number=getIntent().getStringExtra("number");
		tv_title.setText(TorneNexTool.getNicName());
		tv_name.setText(name);
		if(number!=null||!"".equals(number)){
			cornetNum.setText(number);
		}
		head.setBackgroundResource(avatar[position]);
		// Incremented after the avatar is chosen, so the task receives position plus one; an extra
		// of 2 shows contact_avatar3 and sends 3.
		position++;
		suer.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	@Override
	protected void onDestroy()
		{
			super.onDestroy();
		}
	@Override
	public void onClick(View v) {
		if(v==suer){
			CharSequence cornet=cornetNum.getText();
			// Rejects empty text and lengths outside 2 to 8 inclusive, so "1" and "123456789" are
			// refused and "12345678" is accepted.
			if(cornet.toString()==null||"".equals(cornet.toString())){
				Toast.makeText(this,getResources().getString(R.string.cornet_error),Toast.LENGTH_SHORT).show();
				return;
			}else if(!(cornet.toString().length()>=2&&cornet.toString().length()<=8)){
				Toast.makeText(this,getResources().getString(R.string.cornet_error),Toast.LENGTH_SHORT).show();
				return;
			}
			// Starts the change request with the validated text.
			deleteCornet(cornet);
		}else if(v==back){
			finish();
		}
		
	}
	

	
	/**
	 * Does nothing at all, with no dialog and no toast, when there is no active QQConnect or no
	 * active buddy. Otherwise it sends the user's credentials, the buddy's IMEI, index and role,
	 * the incremented position and the new number, under a 60L progress timeout.
	 */
	private void deleteCornet(CharSequence cornet){
		QQConnect user = TorneNexTool.fetchActiveQQ();
		if(user != null){
			Buddy buddy = user.getActiveBuddy();
			if(buddy != null){
				ProgressDialogUtils.getInstance().createProgressDialog(this, TorneNexTool.getStringFromR(this, R.string.setting_string), getString(R.string.wait_string), 60L, new ProgressDialogUtils.OnTimeOutListener()
					{
					
					@Override
					public void onTimeOut(ProgressDialogUtils dialog)
					{
						Toast.makeText(dialog.getmCurContext(), R.string.change_cornet_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				new SendChangeCornetAynsc(user.getUserID(), user.getPassword(), buddy.getImei(), buddy.getIndex(), buddy.getRole(), handler, position, cornet.toString(), this, buddy).start();
			}
		}
	}
	/**
	 * Created as a field when the activity is constructed, so it already exists when deleteCornet
	 * passes it to the task; every message first closes the progress dialog.
	 */
	private Handler handler = new Handler(){
			public void handleMessage(Message msg)
				{
					
					ProgressDialogUtils.getInstance().dismissProgressDialog();
					switch(msg.what)
						{
						case 11:
							// what 11 returns the number as typed in the "number" extra with
							// result code 99, then closes.
							Intent intent1=new Intent();
							intent1.putExtra("number", cornetNum.getText().toString());
							SettingCornetActivity.this.setResult(99, intent1);
							finish();
							break;
						// what 1 and any other value show the same error toast and leave the
						// screen open for another try.
						case 1:
							Toast.makeText(SettingCornetActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(SettingCornetActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
							break;
						}
					
				}
		};
}
