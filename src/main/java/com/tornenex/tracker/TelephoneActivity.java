/*
 * Collects a phone number, packs it into a short binary request frame, masks that frame and
 * Base64-encodes it, then sends the result by SMS to the number entered. Clicking the confirm
 * button hides the keyboard, validates the number, checks SMS permission, shows a 60-second
 * progress dialog and calls sendSMS. The sent-status broadcast, caught by receiver1, closes the
 * dialog and either stores the number on the active buddy or opens CaptureActivity. Both receivers
 * are registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.ByteStream;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.socket.IODefine;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.util.Arrays;
import java.util.List;

public class TelephoneActivity extends AtttacBaseActivity {

	/**
	 * The standard Base64 alphabet, in the order that pq_base64_encode expects when it indexes it
	 * with a 6-bit value from 0 to 63.
	 */
	static final String base64Charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	static final byte[] base64_charset = base64Charset.getBytes();
	/**
	 * Message id used when the number is being set for the first time, that is when isNew is true.
	 */
	private final static int SMS_GUIDE_REQ_ID = 2;
	private final static int SMS_NEW_REQ_ID = 4;
	/**
	 * Size of the BCD phone-number field in the frame; the frame built from it is 1 + 1 + 6 + 1 =
	 * 9 bytes.
	 */
	private final static int APP_ACCOUNT_LEN = 6;

	Button mSureBtn;
	ImageButton mTelBack;
	EditText mTelEdt;
	Context context;
	String device_phone; // 设备绑定的手机号
	/**
	 * Read from the "numberchange" extra. It picks message id 4 when true and 2 when false, and it
	 * also decides what a successful send and the back actions do.
	 */
	boolean isChangeTelephone;
	/**
	 * These action strings must equal the ones sendSMS wraps in its PendingIntents, or receiver1
	 * and receiver2 never fire.
	 */
	String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.telephone); 
		context = this;
		 // This flag must be read before any click can happen, because both click handlers and
		 // receiver1 branch on it.
		 isChangeTelephone = this.getIntent().getBooleanExtra("numberchange", false);
		TorneNexApplication.addActivity(this);
		mTelEdt = (EditText)findViewById(R.id.et_telephone);
		mSureBtn = (Button)findViewById(R.id.ensure_button);
		mTelBack = (ImageButton)findViewById(R.id.telephone_back);
		 
		// This receiver delivers the send result that closes the progress dialog; it is
		// unregistered in onDestroy.
		context.registerReceiver(receiver1, new IntentFilter(SENT_SMS_ACTION));
		/*注册短信送达广播*/  
        context.registerReceiver(receiver2, new IntentFilter(DELIVERED_SMS_ACTION)); 

		mSureBtn.setOnClickListener(new OnClickListener() {
					 
			 
			@Override
			public void onClick(View arg0) {
				
				// The keyboard is hidden only when the decor view exists and is attached to a
				// window; otherwise no window token is available.
				View localView = TelephoneActivity.this.getWindow().peekDecorView();   
		        if (null != localView && null != localView.getWindowToken()) {  
		        	InputMethodManager inputmanger = (InputMethodManager) 
		        	TelephoneActivity.this.getSystemService(TelephoneActivity.this.INPUT_METHOD_SERVICE);  
		            inputmanger.hideSoftInputFromWindow(localView.getWindowToken(), 0);  
		        } 
				// device_phone is kept in a field because receiver1 reads it later, after the
				// broadcast arrives.
				device_phone = mTelEdt.getText().toString().trim();
				 boolean phoneNumber = Util.isPhoneNumber(device_phone);
				 
				 if( !phoneNumber )
				 {
					 Toast.makeText(TelephoneActivity.this, 
							R.string.error_enter_phonenumber_invalid_prompt_string , 
							Toast.LENGTH_SHORT).show();
					 //弹出提示框
				 }
				 else
				 {
					 // With permission denied, only a toast is shown and no dialog or SMS is
					 // started.
					 if( checkPermission() == PackageManager.PERMISSION_DENIED )
					 {
						 Toast.makeText(context, 
								 getString(R.string.none_send_sms_permission_notice , 
								 getString(R.string.app_name))
								 , Toast.LENGTH_SHORT).show();
					 }
					 else
					 {
						 // If no success broadcast arrives within 60 seconds, the listener only
						 // shows a timeout toast; the activity stays open so the user can retry.
						 ProgressDialogUtils.getInstance().createProgressDialog(TelephoneActivity.this,
								 TelephoneActivity.this.getString(R.string.wait_string), TelephoneActivity.this.getString(R.string.sending_message), 60L, new OnTimeOutListener() {
									@Override
									public void onTimeOut(ProgressDialogUtils mTorneNexProgressDialogUtils) {
										// time out
	                                    Toast.makeText(mTorneNexProgressDialogUtils.getmCurContext(), R.string.sending_mes_timeout, Toast.LENGTH_SHORT).show();
								}
							});
						 // A number change sends the frame with isNew false (id 4); otherwise
						 // isNew is true (id 2). Both branches then send to the entered number.
						 if( isChangeTelephone == true )
						 {
							 String subscribe_content = CreateSubscribePhoneNumberMessage( device_phone , false );
							 TrackerLog.println(TrackerLog.getFileLineMethod() , "发送短信设备号码：" + device_phone + ",发送短信内容：" + subscribe_content);
							 sendSMS( device_phone , subscribe_content );
						 }
						 else
						 {
							 String subscribe_content = CreateSubscribePhoneNumberMessage( device_phone , true );
							 TrackerLog.println(TrackerLog.getFileLineMethod() , "发送短信设备号码：" + device_phone + ",发送短信内容：" + subscribe_content);
						     sendSMS( device_phone , subscribe_content );
						     
						 }
						 
					 }
				 }
				
			} 
		}); 
		
		mTelBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When there is no active user this handler does nothing. Otherwise it goes to
				// settings for a number change, to the tracker when a valid buddy exists, and else
				// broadcasts a finish action and opens the buddy-sync screen.
				QQConnect active = QQConnectList.getInstance().activedUser;
				if (active != null) {
					if (isChangeTelephone == true) {
						Intent intent = new Intent().setClass(
								TelephoneActivity.this,
								FunctionSettingActivity.class);
						startActivity(intent);
						finish();
					}else if (active.hasValidBuddy()) {
						
						Intent intent = new Intent().setClass(
								TelephoneActivity.this,
								TrackerActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent2 = new Intent().setAction("tracker.action.finishtraker");
						sendBroadcast(intent2);
						Intent intent = new Intent().setClass(
								TelephoneActivity.this,
								SycBuddyListActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
		
	}
	
	/**
	 * Splits the message with divideMessage and sends each non-empty part. Every part reuses the
	 * same sent and delivered PendingIntents, and any exception from the send is reported with the
	 * permission toast.
	 */
	public void sendSMS(String phoneNumber , String message )
	{  
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";  
        Intent sentIntent = new Intent(SENT_SMS_ACTION);  
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);  
          
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";  
        Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);  
        PendingIntent deliverPI = PendingIntent.getBroadcast(context,0,deliverIntent,0);  
        
        SmsManager smsManager = SmsManager.getDefault(); 
        List<String> divideContents = smsManager.divideMessage(message);
        for (String text : divideContents) {
           if( phoneNumber != null && text != null )
           {
	          	if( !(phoneNumber.isEmpty()) && !(text.isEmpty()) )
					try {
						smsManager.sendTextMessage(phoneNumber, null, text, sentPI, deliverPI);  
					} 
					catch (Exception e1)
					{
				       Toast.makeText(context, 
					       getString(R.string.none_send_sms_permission_notice , 
					       getString(R.string.app_name))
					       , Toast.LENGTH_SHORT).show();
					}
            }
        } 
	}
	/**
	 * Handles only RESULT_OK; any other result code leaves the dialog to its 60-second timeout.
	 */
	BroadcastReceiver receiver1= new BroadcastReceiver() { 
        @Override  
        public void onReceive(Context context, Intent intent) {
            /*判断短信是否发送成功*/  
            switch (getResultCode()) {  
                case Activity.RESULT_OK:  
                	TrackerLog.println(TrackerLog.getFileLineMethod() , "receiver1!"); 
                   ProgressDialogUtils.getInstance().dismissProgressDialog();
                   // On a number change the new number is written to the active buddy; on first
                   // setup CaptureActivity receives it as the "device_phone" extra. In both cases
                   // this activity then closes.
                   if(isChangeTelephone == true )
                   {
                	   TorneNexTool.getActiveBuddy().setPhoneNumber(device_phone);
                   }
                   else
                   {
                	   Intent mIntent = new Intent(TelephoneActivity.this, CaptureActivity.class);
                       mIntent.putExtra("device_phone", device_phone);
                       startActivity(mIntent);
                   }
                   TelephoneActivity.this.finish(); //关闭当前Activity
                   break;  
            }   
        }  
    }; 

    BroadcastReceiver receiver2= new BroadcastReceiver() { 
        @Override  
        public void onReceive(Context context, Intent intent) {  
        } 
    };
    
    
    /**
     * Asks whether the calling pid and uid from Binder hold SEND_SMS; the click handler compares
     * the result with PERMISSION_DENIED.
     */
    private int checkPermission()  
    {  
         return context.checkPermission("android.permission.SEND_SMS",  
                  android.os.Binder.getCallingPid(),  
                  android.os.Binder.getCallingUid());  
     }
    
    /**
     * Works in place on the first len bytes. Byte 0 becomes a random seed, bytes 1 to len-2 are
     * XORed with it, and the last byte becomes the checksum. For the 9-byte frame, bytes 1 to 7
     * are masked and index 8 holds the check.
     */
    private static void encrypt_sms_rsp_data( byte[] encrypt_data , int len )  
	 {
		 int i;
		 byte crc_ret;
		 // The seed ranges over 0 to 254; the low 8 bits of the int are used both for the mask and
		 // for byte 0.
		 int rand_seed = (int)(Math.random() * 255.0);
	 
	     TrackerLog.println(TrackerLog.getFileLineMethod() , "random=" + rand_seed);
	     byte rand_seed_byte = (byte) rand_seed;
		 encrypt_data[0] = rand_seed_byte;
		 
	 
		 /* 加密设备回复内容 */
		 for ( i=1; i<len-1; ++i ) {
	 
			 encrypt_data[i]= (byte) (encrypt_data[i]^rand_seed);
		 }
	 	 /* 计算校验码 */
		 for ( crc_ret = 0x13, i=0; i<len-1; ++i ) {
			// The checksum starts at 0x13 and is XORed with every byte before the last, including
			// the seed and the masked bytes.
			crc_ret = (byte) (crc_ret^encrypt_data[i]);
		 }
		 // After the loop, i equals len-1, so the checksum overwrites the placeholder zero pushed
		 // last.
		 encrypt_data[i] = crc_ret;
		 return;
	 }
    
    /**
     * The frame is a zero, the message id, the 6-byte BCD number and a zero placeholder. It is
     * masked, then Base64-encoded into printable text that fits an SMS.
     */
    private String CreateSubscribePhoneNumberMessage( String phone_number , boolean isNew )
    {
   	 ByteStream stream = new ByteStream(); //定义流对象
   	 String sms_message = null;
	 	 
	 byte message_id = 0 ;
	 if( isNew == true ) //说明要订阅手机号码
		message_id = SMS_GUIDE_REQ_ID;
	 else
		 message_id = SMS_NEW_REQ_ID;
	 
	 byte[] app_account = new byte[APP_ACCOUNT_LEN];
	 byte checkbyte = 0;

	 // Fills app_account from the digit string; the buffer is always APP_ACCOUNT_LEN long,
	 // whatever the number's length.
	 IODefine.PhoneString2BCD( phone_number , app_account); //将字符串的手机号码转化为数组
	 
	 //按设备约定格式组织短信数据
	 stream.push(checkbyte); //前面补0
	 stream.push(message_id);
	 stream.push(app_account,APP_ACCOUNT_LEN);
	 stream.push(checkbyte); //加密后校验码覆盖该字节
	 
	 byte[] origin_array = stream.array();
	 TrackerLog.println(TrackerLog.getFileLineMethod() , "subscribe origin array : " + origin_array);
	 encrypt_sms_rsp_data( origin_array , stream.size()); //进行数据加密
	 TrackerLog.println(TrackerLog.getFileLineMethod() , "subscribe encrypt array : " + origin_array);
	 // 512 bytes are required because pq_base64_encode copies its whole 512-byte work buffer into
	 // out.
	 byte[] ret_in = new byte[ 512 ];
	 
	 // For 9 input bytes this gives 3 full groups, so 12 characters with no padding.
	 int ret_len = pq_base64_encode( origin_array , ret_in , stream.size());
	 byte[] sms_delivery_charset_msg = null;
	 
	 if( ret_len > 0 )
	 {
		 sms_delivery_charset_msg = new byte[ret_len];
		 Arrays.fill( sms_delivery_charset_msg , (byte) 0 ); //初始化为0
		 System.arraycopy( ret_in , 0 , sms_delivery_charset_msg , 0 , ret_len);
	 }
	 // The encoded bytes are all ASCII, so decoding them with the default charset gives the same
	 // characters.
	 sms_message = new String(sms_delivery_charset_msg);	 
	 TrackerLog.println(TrackerLog.getFileLineMethod() , "subscribe sms message : " + sms_message); 
	 
	 return sms_message;
    }
    
    /**
     * Returns the number of Base64 characters written to out and also places a 0 after them. It
     * returns 0 for empty input and for input too large for the 512-byte buffer. out must hold at
     * least 512 bytes.
     */
    public static int pq_base64_encode(byte []in, byte []out, int len)
    {
        int out_len = 0;
        byte[] base64_encode_buf = new byte[512];
        int[] in_buf = new int[512];

        if(len == 0) {
            return 0;
        } else {
            // 所有的运算必须转换为正数
            for(int i = 0; i < len; ++i) {
                // Bytes are widened to 0..255, so for example -1 becomes 255; otherwise a right
                // shift would keep the sign and index outside the alphabet.
                if(in[i] >= 0)
                    in_buf[i] = in[i];
                else
                    in_buf[i] = (int) in[i] + 256;
            }
            int in_buf_index = 0;

            for(int i = 0; i < base64_encode_buf.length; ++i) {
                base64_encode_buf[i] = 0;
            }
            // The size guard allows len up to 381, because 381*8/6 + 4 = 512. At 382 it gives 513
            // and the method returns 0.
            if(((len * 8) / 6 + 4) > base64_encode_buf.length)
                return 0;

            // Each group of 3 bytes becomes 4 characters of 6 bits each; in_buf_index moves
            // forward by 3 per group.
            for(int i = 0; i < len / 3; ++i) {
                base64_encode_buf[out_len++] = base64_charset[in_buf[in_buf_index] >> 2];
                base64_encode_buf[out_len++] = base64_charset[((in_buf[in_buf_index] & 0x03) << 4) |
                        (in_buf[++in_buf_index] >> 4)];
                base64_encode_buf[out_len++] = base64_charset[((in_buf[in_buf_index] & 0x0F) << 2) |
                        (in_buf[++in_buf_index] >> 6)];
                base64_encode_buf[out_len++] = base64_charset[in_buf[in_buf_index++] & 0x3F];
            }

            // Leftover bytes are padded. With 1 byte left the output is 2 characters plus "==",
            // with 2 bytes left it is 3 characters plus "=". For example, len 4 gives 4 + 4 = 8
            // characters.
            switch(len % 3) {
                case 1:
                    base64_encode_buf[out_len++] = base64_charset[in_buf[in_buf_index] >> 2];
                    base64_encode_buf[out_len++] = base64_charset[(in_buf[in_buf_index] & 0x03) << 4];
                    base64_encode_buf[out_len++] = '=';
                    base64_encode_buf[out_len++] = '=';
                    break;
                case 2:
                    base64_encode_buf[out_len++] = base64_charset[in_buf[in_buf_index] >> 2];
                    base64_encode_buf[out_len++] = base64_charset[((in_buf[in_buf_index] & 0x03) << 4) |
                            (in_buf[++in_buf_index] >> 4)];
                    base64_encode_buf[out_len++] = base64_charset[(in_buf[in_buf_index] & 0x0F) << 2];
                    base64_encode_buf[out_len++] = '=';
                    break;
            }

            // The terminating zero sits just after the text and is not counted in out_len.
            base64_encode_buf[out_len] = 0;
            // 把编码后的数据放到输出缓冲区
            System.arraycopy(base64_encode_buf, 0, out,
                    0, base64_encode_buf.length);
        }

        return out_len;
    }
    
    /**
     * Routes like the on-screen back button, except that the default back action runs first and
     * the active user is null-checked only for the buddy branch. finish is then always called.
     */
    @Override
	public void onBackPressed()
	{ 
		super.onBackPressed();
        QQConnect active = QQConnectList.getInstance().activedUser;
        if(isChangeTelephone == true )
        {
        	Intent intent = new Intent().setClass(
					TelephoneActivity.this,
					FunctionSettingActivity.class);
			startActivity(intent);
        }else if (active != null && active.hasValidBuddy()) {
				Intent intent = new Intent().setClass(TelephoneActivity.this,
						TrackerActivity.class);
				startActivity(intent);
			} else {
				Intent intent2 = new Intent().setAction("tracker.action.finishtraker");
				sendBroadcast(intent2);
				Intent intent = new Intent().setClass(TelephoneActivity.this,
						SycBuddyListActivity.class);
				startActivity(intent);
			}
        finish();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		 // Pairs with the registrations in onCreate.
		 unregisterReceiver(receiver1);
		 unregisterReceiver(receiver2);
	}

}
