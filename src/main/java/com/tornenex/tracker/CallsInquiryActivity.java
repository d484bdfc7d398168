/*
 * Runs a screen that sends charge and traffic queries, or free text, to the active tracked device,
 * and lists the query records kept in the database. Each send becomes a byte packet whose first
 * byte marks its kind (0x80 charge, 0x81 traffic, 0x82 custom). sendPackage hands the packet to
 * IOLoader unless that loader still holds a key made of the IMEI and that byte. Broadcasts drive
 * the status strip in mTextLl: a success adds a "sending" row for the kind, a reply appends the
 * record and drops that row, and a timeout replaces all rows with one notice. Records are paged
 * from DataBaseAdapter 20 at a time, kept sorted by time in messages, and pushed to MessageAdapter
 * after every change.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.MessageAdapter;
import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.PackageMessage;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.view.MsgListView;
import com.tornenex.tracker.view.CustomDialog;
import com.tornenex.tracker.view.NoticeDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 简单查询（合并发送流量查询和话费查询）
 */
public class CallsInquiryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, MsgListView.IRefreshListener {
	private RelativeLayout mMainRl;
	// 用于显示流量查询或者话费查询的发送状态的视图区域  
	private LinearLayout mTextLl;
	// 用于显示 查询/回复 记录
	private MsgListView messageListView;
	/**
	 * Holds every loaded record in ascending time order and is shared with MessageAdapter. Its
	 * size is also the database offset for the next page, so records added here shift where the
	 * next page starts.
	 */
	private List<PackageMessage> messages = new ArrayList<PackageMessage>();
	private MessageAdapter adapter;
	// 返回键
	private Button mBackBtn;
	// 快速切换: 查询类内容显示 查询类内容内容显示还是键盘切换的控件.
	private RelativeLayout mSwitchFastCommandRl, mSwitchTextMessageRl;
	private ImageButton mSwitchTextMessageBtn, mSwitchFastCommandBtn;
	
	// 查询类内容, 流量查询按钮, 查询话费按钮
	private Button mQueryTrafficBtn, mQueryChargeBtn;
	// 自定义短信内容输入框, 发送自定义短信按钮
	private EditText mTextMsgEdt;
	private Button mSendMsgBtn;
	
	// 当前发送类型: 0查流量, 1查询话费, 2自定义短信
	private int currentType;
	
	/**
	 * The button of the last send, passed to IOLoader.sendTransparentPackage with the packet.
	 * onClick sets it just before calling sendPackage.
	 */
	private Button currentBtn;
	
	// 两种发送消息的情况有关的内容区域, 滑动切换
	// fastCommand == 查询类内容区域
	private LinearLayout mFastCommandLl, mTextMessageLl;
	// 显示没有查询记录的
	private TextView mNoneQueryRecord;
	// 删除按钮
	private Button mDelBtn;
	
	// 发送按钮提示的内容
	private byte[] commandList;
	
	/**
	 * Created in InitBroadcase and unregistered in onDestroy, where the null check covers the case
	 * where it was never created.
	 */
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Order matters here. The command bytes must exist before InitViews loops over them to restore
	 * pending rows. The receiver is registered only after every view is bound, since its callbacks
	 * touch mTextLl and the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calls_inquiry_activity);
		
		TorneNexApplication.getInstance().addActivity(this);
		
		InitCommandList();
		
		InitViews();
		
		InitBroadcase();
		
	}
	
	/**
	 * The three kind bytes, the same values that sendPackage writes as the first packet byte and
	 * that addView uses as row tags.
	 */
	private void InitCommandList() {
		commandList = new byte[]{ (byte)0x80, (byte)0x81, (byte)0x82 };
	}
	
	/**
	 * 初始化界面布局
	 */
	private void InitViews() {
		
		mMainRl = (RelativeLayout) findViewById(R.id.main_rl);
		mTextLl = (LinearLayout) findViewById(R.id.text_ll);
		messageListView = (MsgListView) findViewById(R.id.message_listview);
		mBackBtn = (Button) findViewById(R.id.back_button);
		mDelBtn = (Button) findViewById(R.id.del_btn);
		mFastCommandLl = (LinearLayout) findViewById(R.id.command_query_ll);
		mTextMessageLl = (LinearLayout) findViewById(R.id.keyboard_input_ll);
		mSwitchTextMessageRl = (RelativeLayout) findViewById(R.id.switch_to_keyboard_rl);
		mSwitchFastCommandRl = (RelativeLayout) findViewById(R.id.switch_to_command_rl);
		mSwitchTextMessageBtn = (ImageButton) findViewById(R.id.switch_to_keyboard_btn);
		mSwitchFastCommandBtn = (ImageButton) findViewById(R.id.switch_to_command_btn);
		mQueryTrafficBtn = (Button) findViewById(R.id.query_traffic_btn);
		mQueryChargeBtn = (Button) findViewById(R.id.query_charge_btn);
		mTextMsgEdt = (EditText) findViewById(R.id.input_msg_edt);
		mSendMsgBtn = (Button) findViewById(R.id.send_message_btn);
		mNoneQueryRecord = (TextView) findViewById(R.id.none_query_record);
		
		// messages is still empty at this point, so the placeholder is always shown here;
		// loadMessagesFromDB hides it again if the database has records.
		if( messages == null || messages.size() == 0 ) {
			mNoneQueryRecord.setVisibility(View.VISIBLE);
		}
		
		// 消息列表
		adapter = new MessageAdapter(this, messages);
		if(adapter != null) {
			messageListView.setAdapter(adapter);
		}
		
		// Registers this activity for the list's pull-to-load callback (onRefresh) and its scroll
		// callback (onScroll).
		messageListView.setInterface(this);
		
		// 先从数据库查找数据
		loadMessagesFromDB();
		
		// Restores a status row for each query type that IOLoader still has queued, so reopening
		// the screen shows requests that are still in flight.
		for( int i=0; i<commandList.length; i++ ) {
			// 遍历全局数据库查询是否存在数据
			Buddy buddy = TorneNexTool.getActiveBuddy();
			if( buddy != null ) {
				// Concatenating a byte prints its signed decimal value, so 0x81 gives "imei,-127".
				// This is the same form sendPackage builds from content[0], which is why a query
				// still queued from an earlier visit is found.
				String key = buddy.imei + "," + commandList[i];
				boolean isExist = IOLoader.getInstance(this).checkQueryQueueIsExist(key);
				if( isExist ) {
					mNoneQueryRecord.setVisibility(View.GONE);
					addView(commandList[i]);
				}
			}
		}

		mSwitchTextMessageRl.setOnClickListener(this);
		mSwitchFastCommandRl.setOnClickListener(this);
		mSwitchTextMessageBtn.setOnClickListener(this);
		mSwitchFastCommandBtn.setOnClickListener(this);
		mQueryChargeBtn.setOnClickListener(this);
		// mTextMsgEdt 似乎没必要要注册监听器
		mSendMsgBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mDelBtn.setOnClickListener(this);
		mQueryTrafficBtn.setOnClickListener(this);
		// 消息列表监听长按
		messageListView.setOnItemLongClickListener(this);
	}
	
	/**
	 * Each action name comes from GlobalAction.ActionCreator with this context. The filter below
	 * and the comparisons in onReceive must therefore use the same suffix strings.
	 */
	private void InitBroadcase() {
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				// 在service里面会对消息进行存储
				if( action.equals(GlobalAction.ActionCreator(CallsInquiryActivity.this, 
						"ReceiveTransparentFinish"))) {
					// A reply first joins the record list. Its "sending" row is then removed using
					// the kind byte in the "byte" extra, which falls back to 0x80 (charge) when
					// the extra is absent.
					PackageMessage message = (PackageMessage) intent.getSerializableExtra("message");
					if( message != null ) {
						displayNewMessage( message );
					}
					// 数据返回类型
					byte type = intent.getByteExtra("byte", (byte) 0x80);
					removeView(type);
				} else if( action.equals(GlobalAction.ActionCreator(CallsInquiryActivity.this, 
						"SendMessageTimeout"))) {
					
					// The timeout notice replaces every pending row, and the empty-list
					// placeholder is hidden.
					showTimeoutView();
					mNoneQueryRecord.setVisibility(View.GONE);
				} else if(action.equals(GlobalAction.ActionCreator(CallsInquiryActivity.this, 
						"ReceiveOffline"))) {
					Buddy buddy = QQConnectList.getInstance().GetActivedBuddy();
					if( buddy != null ) {
						String nickname = buddy.getNickName();
						Toast.makeText(CallsInquiryActivity.this, getString(R.string.offline_prompt, nickname), Toast.LENGTH_SHORT).show();
					}
				} else if(action.equals(GlobalAction.ActionCreator(CallsInquiryActivity.this, 
						"SendMessageSuccess"))) {
					// Removing before adding keeps a single row per kind when the same kind
					// succeeds twice. The "type" extra falls back to 0x81 (traffic) when absent.
					byte type = intent.getByteExtra("type", (byte) 0x81);
					
					removeView(type);
					addView(type);
					mNoneQueryRecord.setVisibility(View.GONE);
				} else if(action.equals(GlobalAction.ActionCreator(CallsInquiryActivity.this, 
						"SendMessageFail"))) {
					
					Toast.makeText(CallsInquiryActivity.this, getString(R.string.error_network_prompt_string), Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveTransparentFinish"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "SendMessageTimeout"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "SendMessageSuccess"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "SendMessageFail"));
		intentFilter.addAction(GlobalAction.ActionCreator(this, "ReceiveOffline"));
		registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		if( broadcastReceiver != null ) {
			unregisterReceiver( broadcastReceiver );
		}
		
		TorneNexApplication.getInstance().removeActivity(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if( v == mBackBtn ) {
			finish();
		} else if( v == mSwitchFastCommandRl || v == mSwitchFastCommandBtn ) {
			// Only one of the two input panels is visible at a time. The row and its icon both
			// lead to the same branch.
			mFastCommandLl.setVisibility(View.VISIBLE);
			mTextMessageLl.setVisibility(View.GONE);
			hideSoftInput();
		} else if( v == mSwitchTextMessageRl || v == mSwitchTextMessageBtn ) {
			mFastCommandLl.setVisibility(View.GONE);
			mTextMessageLl.setVisibility(View.VISIBLE);
			hideSoftInput();
		} else if( v == mQueryTrafficBtn ) {
			currentBtn = mQueryTrafficBtn;
			// 0:查流量
			currentType = 0;
			sendPackage(null, false);
		} else if( v == mQueryChargeBtn ) {
			currentBtn = mQueryChargeBtn;
			// 1:查询话费
			currentType = 1;
			sendPackage(null, false);
		} else if( v == mSendMsgBtn ) {
			hideSoftInput();
			
			currentBtn = mSendMsgBtn;
			// 2: 自定义类型
			currentType = 2;
			
			String message = mTextMsgEdt.getText().toString().trim();
			message = Util.StringToUppserCase(message);
			byte[] cntBytes = null;
			try {
				// UTF-16LE is a charset every Java platform must support, so cntBytes is non-null
				// in practice; if it were null, sendPackage would send nothing. For example, "AB"
				// encodes to 4 bytes.
				cntBytes = message.getBytes("UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sendPackage(cntBytes, true);
			
			// The field is cleared after sendPackage returns, even when the send was refused as
			// too frequent.
			mTextMsgEdt.setText("");
		} else if( v == mDelBtn ) {
			showDeleteDialog(true, 0);
		}
	}
	
	/**
	 * Builds the packet and hands it to IOLoader unless a query of the same kind for the active
	 * device is still queued. Nothing happens when there is no active buddy, or when a custom send
	 * has null content.
	 */
	private void sendPackage(byte[] content, boolean isUserDefind) {
		Buddy active_buddy = TorneNexTool.getActiveBuddy();

		if (active_buddy != null && (!isUserDefind || content != null)) {
			if( isUserDefind ) {
				byte[] src = new byte[] { (byte) 0x82 };
				// 1字节类型 + 32字节号码 + 自定义内容
				byte[] dstBytes = new byte[src.length + 32 + 2 + content.length - 2];
				System.arraycopy(src, 0, dstBytes, 0, src.length);
				byte[] phone = new byte[32];
				// The number slot is copied from a freshly allocated array, so its 32 bytes are
				// zero.
				System.arraycopy(phone, 0, dstBytes, 1, phone.length);
				System.arraycopy(content, 0, dstBytes, phone.length + 1, content.length);
				content = dstBytes;
				
			} else {
				// 发送 流量查询 或 话费查询内容: 1字节类型 + 32字节号码, 共33个字节
				byte[] src = null;
				// Traffic (type 0) maps to 0x81 and charge (type 1) to 0x80, which matches the
				// labels addView shows for those bytes.
				if( currentType == 0 ) {
					src = new byte[] { (byte) 0x81 };
				} else if( currentType == 1 ) {
					src = new byte[] { (byte) 0x80 };
				}
				byte[] dstBytes = new byte[src.length + 32];
				System.arraycopy(src, 0, dstBytes, 0, src.length);
				byte[] phone = new byte[32];
				System.arraycopy(phone, 0, dstBytes, 1, phone.length);
				content = dstBytes;
			}
			String titleArray[] = new String[]{ "" };
			
			if( currentType == 2 ) {
				titleArray[0] = "";
			} else if( currentType == 0 ) {
				titleArray[0] =  getString(R.string.query_traffic);
			} else if( currentType == 1 ) {
				titleArray[0] =  getString(R.string.query_charge);
			}
			
			// The key is the IMEI, a comma, and the signed value of the first byte, e.g.
			// "imei,-127" for a traffic query. InitViews builds the same form from commandList.
			String key = active_buddy.imei + "," + content[0];
			TrackerLog.println(TrackerLog.getFileLineMethod(), "key:" + key);
			
			boolean isChecking = IOLoader.getInstance(this).checkQueryQueueIsExist(key);
			if( isChecking ) {
				// 同一类查询仍在进行中
				Toast.makeText(this, getString(R.string.query_frequent), Toast.LENGTH_SHORT).show();
			} else {
				// No status row is added here; addView runs only when the SendMessageSuccess
				// broadcast arrives.
				IOLoader.getInstance(this).sendTransparentPackage(active_buddy.imei, content, currentBtn);
			}
			
		}
	}
	
	private void hideSoftInput() {
		// peekDecorView returns null before the window's decor exists, and the keyboard can only
		// be hidden through a window token, so both are checked.
		View view = getWindow().peekDecorView();
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager mInputManger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			mInputManger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * 显示是否要重复发送, 如果已经添加过了就不再添加到界面
	 * @param type
	 * @return
	 */
	private boolean containsView(byte type) {
		
		// Scans the status rows for one whose tag equals the boxed kind byte.
		for( int i=0; i<mTextLl.getChildCount(); i++ ) {
			LinearLayout ll = (LinearLayout) mTextLl.getChildAt(i);
			if( ll.getTag().equals(type) ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 显示消息发送状态
	 * @param type, 0x80话费查询标识类型， 0x81流量查询标识
	 */
	private void addView(byte type) {
		// Any timeout row, tagged with Integer 0 by showTimeoutView, is removed first, so a new
		// pending row never sits beside an old timeout notice.
		for( int i=0; i<mTextLl.getChildCount(); i++ ) {
			LinearLayout ll2 = (LinearLayout) mTextLl.getChildAt(i);
			if( ll2.getTag().equals(0) ) {
				// 移除已经显示的提示超时的内容
				mTextLl.removeViewAt(i);
			}
		}
		
		// Each row is a horizontal pair: a colored kind label and a gray "sending" text. When
		// three rows are already shown, the oldest (index 0) is dropped before appending.
		LinearLayout ll = new LinearLayout(this);
		ll.setPadding(10, 10, 10, 10);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		// 最多显示3个正在发送发送中的状态
		if( mTextLl.getChildCount() >= 3 ) {
			// 删除一个
			mTextLl.removeViewAt(0);
			mTextLl.addView(ll, lp);
		} else {
			mTextLl.addView(ll, lp);
		}
		// The tag is the boxed kind byte, which removeView and containsView compare with equals.
		ll.setTag(type);
		
		TextView mTvType = new TextView(this);
		mTvType.setTextSize(16);
		if( type == (byte)0x81 ) {
			mTvType.setTextColor(getResources().getColor(R.color.dialog_blue_color));
			mTvType.setText(getString(R.string.query_traffic));
		} else if( type == (byte)0x80 ) {
			mTvType.setTextColor(getResources().getColor(R.color.blue_color));
			mTvType.setText(getString(R.string.query_charge));
		} else if( type == (byte)0x82 ) {
			mTvType.setTextColor(getResources().getColor(R.color.orange_color));
			mTvType.setText(getString(R.string.query_custom));
		}
		
		LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(mTvType,l2);
		
		TextView mTvContent = new TextView(this);
		mTvContent.setTextSize(16);
		String text = "";
		// Only custom sends show the typed text, read from the field at the moment the row is
		// built.
		if(currentType == 2){
			text = mTextMsgEdt.getText().toString().trim();
		}
		mTvContent.setText(getString(R.string.send_command_notice,text));
		mTvContent.setTextColor(getResources().getColor(R.color.light_gray_color));
		LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		l1.setMargins(10, 0, 0, 0);
		ll.addView(mTvContent, l1);
	}
	
	/**
	 * 移除发送状态显示, 在接受到返回的数据结果后
	 * @param type, 0x80话费查询标识类型， 0x81流量查询标识
	 */
	private void removeView(byte type) {
		// Removes the rows tagged with this kind. The timeout row's Integer tag never equals a
		// Byte, so that row is left in place.
		for( int i=0; i<mTextLl.getChildCount(); i++ ) {
			LinearLayout ll = (LinearLayout) mTextLl.getChildAt(i);
			if( ll.getTag().equals(type) ) {
				mTextLl.removeViewAt(i);
			}
		}
	}
	
	/**
	 * 显示发送超时状态, 清除已有的发送状态后只显示一个超时提示
	 */
	private void showTimeoutView() {
		
		// Clearing first leaves exactly one row. It is tagged with Integer 0 so that addView can
		// recognize and remove it once a new send succeeds.
		mTextLl.removeAllViews();
		LinearLayout ll = new LinearLayout(this);
		ll.setPadding(10, 10, 10, 10);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setTag(0);
		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		mTextLl.addView(ll);
		
		TextView mTvType = new TextView(this);
		mTvType.setTextSize(16);
		mTvType.setTextColor(getResources().getColor(R.color.gray_color));
		mTvType.setText(getString(R.string.query_timeout_notice));
		
		LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		l2.setMargins(40, 0, 40, 0);
		ll.addView(mTvType, l2);
		
	}
	
	// 从数据库中读取数据, 20条20条读取
	private int MAX_COUNT_FROM_DB = 20;
	// 从数据库里面读取
	private void loadMessagesFromDB() {

		// Paging uses the number of records already held as the offset. For example, with 20
		// loaded, the next call asks for offset 20 and count 20.
		List<PackageMessage> pmsgs = DataBaseAdapter.getInstance().getPackageMessages(messages.size(), MAX_COUNT_FROM_DB);
		if (pmsgs != null && pmsgs.size() > 0) {

			mDelBtn.setVisibility(View.VISIBLE);
			mNoneQueryRecord.setVisibility(View.GONE);
			
			int len = pmsgs.size();
			for (int i = 0; i < len; i++) {
				PackageMessage cIf = pmsgs.get(i);
				if (cIf != null) {
					messages.add(cIf);
				}
			}
			// Sorting keeps the list in ascending time after a page is merged in, whatever order
			// the database returns.
			Collections.sort(messages, new MessageComparator());
			adapter.refresh(messages);

		} else if (pmsgs.size() == 0 && messages.size() == 0) {
			mDelBtn.setVisibility(View.GONE);
			mNoneQueryRecord.setVisibility(View.VISIBLE);
		} else {
			// Nothing new came back, but earlier pages are still shown.
			mDelBtn.setVisibility(View.VISIBLE);
			mNoneQueryRecord.setVisibility(View.GONE);
		}
		if (messages.size() > 0)
			messageListView.setSelection(messages.size() - 1); // 定位到最底部
	}
	
	/**
	 * 长按消息item 删除该item
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		
		if (messages != null && messages.size() > 0) {
			// List positions run one ahead of indexes into messages: position 1 maps to
			// messages[0], and position 0 is ignored.
			if (position - 1 >= 0 && position - 1 < messages.size()) {

				showDeleteDialog(false, position - 1);
			}
		}

		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * 显示是否销毁内容（全部删除或者单条删除）
	 */
	private void showDeleteDialog(final boolean isDeleteAll, final int position) {
		
		// One confirmation dialog serves both cases. isDeleteAll picks the prompt text and which
		// delete runs on OK; position is used only for a single delete.
		String s = "";
		
		if( isDeleteAll ) {
			s = getString(R.string.del_all_notifications);
		} else {
			s = getString(R.string.del_single_notifications);
		}
		
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(getString(R.string.notification_string))
        .setText1(s)
        .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
        .setButtonLeftClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if( isDeleteAll ) {
                	deleteAllMessage();
                } else {
                	deleteMessage( position );
                }
                dialog.dismiss();
            }
        })
        .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
        .setButtonRightClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog width is the screen width less 80dp converted to pixels; the dialog is
        // centered, and its height fits its content.
        lp.width = this.getResources().getDisplayMetrics().widthPixels  - Utils.dip2px(this, 80); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度设置为WRAP_CONTENT 
        
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        
        dialog.show();
		
	}
	
	/**
	 * 删除一条消息
	 * @param position
	 */
	private void deleteMessage( int position ) {
		
		// The record at this index is deleted from the database before it is removed from the
		// in-memory list.
		PackageMessage message = messages.get(position);
		DataBaseAdapter.getInstance().deletePackageMessage(message);
		messages.remove(position);
		adapter.refresh(messages);
		if( messages.size() > 0 ) {
			messageListView.setSelection(messages.size()-1);
		} else {
			mNoneQueryRecord.setVisibility(View.VISIBLE);
			mDelBtn.setVisibility(View.GONE);
			
			// When the last record goes, pending status rows are cleared too, leaving only the
			// placeholder.
			mTextLl.removeAllViews();
		}
	}
	
	/**
	 * 删除所有消息
	 */
	private void deleteAllMessage() {
		
		// The table, the list and the status strip are cleared together, so the screen matches the
		// emptied database.
		DataBaseAdapter.getInstance().deleteAllPackageMessage();
		messages.clear();
		adapter.refresh(messages);
		mNoneQueryRecord.setVisibility(View.VISIBLE);
		mDelBtn.setVisibility(View.GONE);
		
		mTextLl.removeAllViews();
	}
	
	/**
	 * 显示删除或者复制的对话框
	 * @param index
	 */
	private void showCustomDialog(final int index) {
		// Offers copy at item 0 and delete for any other item. Delete goes through the same
		// confirmation dialog as a long press.
		final CustomDialog customDialog = new CustomDialog(this);

		List<Integer> mDilogList = new ArrayList<Integer>();
		
		mDilogList.add(R.string.copy); // 复制
		mDilogList.add(R.string.delete_string); // 删除

		customDialog.setList(mDilogList);
		customDialog.show();

		customDialog.setItemOnClickListener(new CustomDialog.MyItemOnClickListener() {
			@Override
			public void itemOnClick(int itemPosition) {
				
				if( itemPosition == 0 ) {
					copyText(index);
				} else {
					showDeleteDialog(false, index);
				}
			}
		});
	}
	
	/**
	 * 复制消息item内容
	 * 
	 * @param position
	 */
	private void copyText(int position) {
		PackageMessage message = messages.get(position);
		
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// Puts the record's content string on the system clipboard, replacing what was there.
		cmb.setText(message.getContent());
	}
	
	private void displayNewMessage(PackageMessage pMessage) {
		// The whole list is resorted, so a new reply lands at its time position; the view then
		// jumps to the last record.
		messages.add(pMessage);
		Collections.sort(messages, new MessageComparator());
		adapter.refresh(messages);
		mDelBtn.setVisibility(View.VISIBLE);
		mNoneQueryRecord.setVisibility(View.GONE);
		if (messages.size() > 0)
			messageListView.setSelection(messages.size() - 1);
	}
	
	// 消息列表下拉加载更多消息
	@Override
	public void onRefresh() {
		final int msgs_count = messages.size();
		
		loadMessagesFromDB();
		// temp is how many records the page added, and selecting that index keeps the formerly top
		// record in view. For example, with 20 held and 15 loaded, selection 15 is the record that
		// was first before.
		int temp = messages.size() - msgs_count;
		messageListView.setSelection(temp);
		
		messageListView.refreshComplete();
	}
	
	@Override
	public void onScroll() {
		// Any scroll of the list hides the keyboard.
		hideSoftInput();
	}

	// 消息按时间排序
	class MessageComparator implements Comparator<PackageMessage> {

		/**
		 * Orders records by getDateTime ascending and returns 0 on ties. Because Collections.sort
		 * is stable, records with equal times keep their relative order.
		 */
		@Override
		public int compare(PackageMessage chat1, PackageMessage chat2) {
			return (chat1.getDateTime() > chat2.getDateTime() ? 1 : (chat1
					.getDateTime() < chat2.getDateTime() ? -1 : 0));
		}
	}
}
