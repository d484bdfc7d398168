/*
 * Loads the active tracker's contacts and shows them in a family list and a friend list, letting
 * an admin user edit them. onCreate builds the views and a main-thread Handler, then
 * fetchContracts starts GetContactAynsc with that handler, and the message codes it receives
 * decide whether the lists are rebuilt by downloadData or updateView, refetched, or an error is
 * toasted. Row clicks and long presses lead to SettingCornetActivity, EditContacterActivity, or a
 * confirmation dialog that clears a cornet number (answered on cornetHnalder) or a friend number
 * (answered on the main handler). The fields mContactList, localIndex and deleteIndex carry the
 * chosen row from the list listeners to the request sent and to the result handling.
 */
package com.tornenex.tracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.GetContactAynsc;
import com.tornenex.tracker.asynchttp.SendChangeContactAynsc;
import com.tornenex.tracker.asynchttp.SendChangeCornetAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.ContactAdapter;
import com.tornenex.tracker.model.ContactListAdapter;
import com.tornenex.tracker.model.ContactsManager;
import com.tornenex.tracker.model.FamilyContactAdapter;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.swipemenulistview.SwipeMenuListView;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

public class ContactActivity extends AtttacBaseActivity implements View.OnClickListener,
		SwipeMenuListView.OnSwipeListener, SwipeMenuListView.OnMenuStateChangeListener {

	private ImageButton btn_back;
	private ListView family_listview, contact_listview;
	private ContactAdapter adapter1, adapter2;
	private ContactsManager cManager;
	private TextView contact_title_tv;
	/**
	 * Shared with the list adapters and the async tasks; its message codes drive every reload of
	 * the lists.
	 */
	private Handler handler;
	private FamilyContactAdapter contactAdapter;
	/**
	 * Refreshed from the active connection by fetchContracts and toAddContactView.
	 */
	Buddy activeBuddy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorneNexApplication.addActivity(ContactActivity.this);
		// The manager is obtained for the IMEI current at creation time, so updateView works on
		// that device's contact string.
		cManager = ContactsManager.getInstance(this, TorneNexTool.getCurrentImei());
		setContentView(R.layout.contact_activity);

		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		family_listview = (ListView) this.findViewById(R.id.family_listview);
		contact_listview = (ListView) this.findViewById(R.id.contact_listview);

		contact_title_tv = (TextView) findViewById(R.id.family_tv_title);
		contact_title_tv.setText(TorneNexTool.getNicName());

		btn_back.setOnClickListener(this);

		// initHandler must run before fetchContracts, because the fetch hands this handler to
		// GetContactAynsc for its reply.
		initHandler();

		fetchContracts();
	}

	private void initHandler() {

		if (null == handler) {

			// Built in onCreate on the main thread, so the no-argument Handler binds to the main
			// Looper and handleMessage may update views directly.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case 1:
						// Code 1 expects msg.obj to be a String error text; code 2 expects an
						// Integer role index.
						String errorString = (String) msg.obj;
						Toast.makeText(ContactActivity.this, errorString, Toast.LENGTH_SHORT).show();

						break;

					case 2: // 传递参数
						int roleindex = (Integer) msg.obj;
						toAddContactView(roleindex);
						break;
					case 3:
						ProgressDialogUtils.getInstance().dismissProgressDialog();
						// Code 3 closes the fetch dialog and replaces the lists with the buddy's
						// contact items, whereas codes 9 and 10 rebuild them from the contact
						// string through updateView.
						downloadData();
						break;
					case 6:// 刷新adapter
						fetchContracts();
						break;
					case 9:
						updateView();
						break;
					case 10:
						updateView();
						break;

					default:
						break;
					}

					super.handleMessage(msg);
				}

			};
		}

	}

	/**
	 * 进入 联系人编辑页面
	 * */
	private void toAddContactView(int roleindex) {
		// With no active user nothing happens at all; a non-admin buddy only sees a toast.
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			activeBuddy = qqConnect.getActiveBuddy();
			if (activeBuddy != null && activeBuddy.isAdmin()) { // 管理员
				Intent intent = new Intent(ContactActivity.this, EditContacterActivity.class);
				intent.putExtra("roleindex", roleindex);
				startActivity(intent);
				// The editor replaces this screen, so returning from it does not come back to this
				// instance.
				finish();
				 
			} else {
				Toast.makeText(ContactActivity.this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 获取联系人-号码
	 */
	private String getContacts(int roleindex) {
		// Splits the stored comma list, blanks the entry at roleindex and joins the rest back with
		// commas: "a,b,c" with roleindex 1 gives "a,,c". String.split drops trailing empty
		// entries, so an index past the last non-empty entry throws
		// ArrayIndexOutOfBoundsException.
		currentRoleIndex = roleindex;

		String[] currentContacts = cManager.getContacts().split(",");
		currentContacts[roleindex] = ""; // 把指定role的index设为""

		StringBuffer sbBuffer = new StringBuffer();

		int len = currentContacts.length;

		for (int i = 0; i < len; i++) {
			if (i == len - 1) {
				sbBuffer.append(currentContacts[i]);
			} else {
				sbBuffer.append(currentContacts[i]).append(",");
			}
		}

		return sbBuffer.toString();
	}

	public void sendContact(String contacts) {
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {

				TrackerLog.println(TrackerLog.getFileLineMethod(), "contacts=" + cManager.getContacts());

				// Opens a 60-second progress dialog and starts the same contact fetch as
				// fetchContracts; the reply arrives on handler, whose codes close the dialog.
				ProgressDialogUtils.getInstance().createProgressDialog(this,
						TorneNexTool.getStringFromR(this, R.string.setting_string),
						getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(dialog.getmCurContext(), R.string.change_avatar_timeout,
										Toast.LENGTH_SHORT).show();
							}

						});

				new GetContactAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), handler, ContactActivity.this).start();
			}
		}
	}

	private void showCallDialog(String text, final String familyNumber) {

		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(TorneNexTool.getStringFromR(this, R.string.cue))
				.setText1(text)
				.setEditText(false)
				.setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The call is placed only when the number has exactly 11 characters; any
						// other non-empty number just closes the dialog.
						if (!familyNumber.equals("")) {
							if (familyNumber.length() == 11) {
								String temp = familyNumber;
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + temp));
								startActivity(intent);
							}
						}
						dialog.dismiss();
					}
				}).setButtonRightClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes two thirds of the screen width, for example 720 px on a 1080 px wide
		// display.
		lp.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "----" + resultCode);
		// Result code 100 with type "editcompete" redraws the contact list adapter from the
		// manager's current list.
		if (100 == resultCode) {
			Bundle bundle = data.getExtras();
			String type = bundle.getString("type");
			if ("editcompete".equals(type)) {
				adapter2.updateView(cManager.getContactList());
			}
		}else if (resultCode == 99&&data!=null) {
			// Result code 99 carries the new cornet number in the "number" extra; it is applied to
			// the row remembered in localIndex and the list is redrawn without refetching, unless
			// that list is not the one shown, in which case the contacts are fetched again.
			if (mFamilyListAdapter != null && family_listview.getAdapter() == mFamilyListAdapter) {
				mFamilyListAdapter.mContactList.get(localIndex).setCornetNum(data.getStringExtra("number"));
				mFamilyListAdapter.notifyDataSetChanged();
			} else {
				fetchContracts();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 更新界面
	 */
	private void updateView() {
		// Each early return also closes the progress dialog, so a missing user or buddy does not
		// leave it spinning.
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ == null) {

			ProgressDialogUtils.getInstance().dismissProgressDialog();
			return;
		}
		Buddy activeBuddy = activeQQ.getActiveBuddy();
		if (activeBuddy == null) {

			ProgressDialogUtils.getInstance().dismissProgressDialog();
			return;
		}

		// The buddy's contact string is loaded into the manager before the two adapters read the
		// family and contact lists from it.
		cManager.setContactStr(activeBuddy.getContactStr());

		adapter1 = new ContactAdapter(this, cManager.getFamilyList(), handler, 1);
		adapter2 = new ContactAdapter(this, cManager.getContactList(), handler, 0);
		family_listview.setAdapter(adapter1);
		contact_listview.setAdapter(adapter2);

		family_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only admins open the cornet setting screen; its result returns through
				// onActivityResult with request code 0.
				if (TorneNexTool.getActiveBuddy().isAdmin()) {
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.putExtra("name", cManager.getFamilyList().get(position).getContact_nickName());
					intent.setClass(ContactActivity.this, SettingCornetActivity.class);
					startActivityForResult(intent, 0);
				}

			}
		});

		ProgressDialogUtils.getInstance().dismissProgressDialog();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Nothing is shown or sent when there is no active user or buddy; otherwise a 30-second dialog
	 * stays up until a handler code dismisses it or the timeout toast appears.
	 */
	public void fetchContracts() {
		// 显示要加载状态
		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			activeBuddy = activeQQ.getActiveBuddy();

			if (activeBuddy != null) {

				ProgressDialogUtils.getInstance().createProgressDialog(ContactActivity.this,
						getString(R.string.wait_string), getString(R.string.getting_contact), 30,
						new ProgressDialogUtils.OnTimeOutListener() {

							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(dialog.getmCurContext(), R.string.get_contact_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});

				new GetContactAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), handler, ContactActivity.this).start();
			}

		}
	}

	/**
	 * Filled from the active buddy in downloadData; indices 0 to 5 are family entries and 6 to 15
	 * friend entries.
	 */
	private ArrayList<MyContactItem> mContactList;
	private ArrayList<MyContactItem> mFamilyList = new ArrayList<MyContactItem>();
	private ArrayList<MyContactItem> mFriendList = new ArrayList<MyContactItem>();
	private ContactListAdapter mFamilyListAdapter;
	private ContactListAdapter mFriendListAdapter;
	/**
	 * Absolute index into mContactList of the friend row last long-pressed, used by
	 * DeleteFriendTelephone.
	 */
	private int deleteIndex = 0;

	private void downloadData() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "downloadData.....");

		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				// Requires at least 16 items; a shorter list makes the copy loops below throw
				// IndexOutOfBoundsException.
				mContactList = buddy.getContactItems();
				TrackerLog.println(TrackerLog.getFileLineMethod(), "size of mContactList=" + mContactList.size());
				mFamilyList.clear();
				mFriendList.clear();
				// 前6个为家庭成员，其余为朋友
				for (int i = 0; i < 6; i++) {
					mFamilyList.add(mContactList.get(i));
				}
				for (int i = 6; i < 16; i++) {
					mFriendList.add(mContactList.get(i));
				}

				// These adapters and listeners replace any set earlier by updateView on the same
				// list views.
				mFamilyListAdapter = new ContactListAdapter(this, mFamilyList, handler);
				family_listview.setAdapter(mFamilyListAdapter);
				mFamilyListAdapter.notifyDataSetChanged();

				family_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row is remembered before the checks so that saveCornet and
						// cornetHnalder act on the same family entry.
						localIndex = position;
						if (mContactList.size() > localIndex) {
							if (!mContactList.get(localIndex).getNumber().equals("")) {
								Buddy mActiveBuddy = TorneNexTool.getActiveBuddy();
								if (mActiveBuddy != null) {
									if (mActiveBuddy.isAdmin()) { // 管理员
										// Passing false makes the confirmed dialog call saveCornet
										// instead of deleting a friend number.
										showDialog(false);
										
									} else {
										Toast.makeText(ContactActivity.this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
						return true;
					}
				});
				
				family_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						if(TorneNexTool.getActiveBuddy().isAdmin()){
							// Only rows that already hold a number open the cornet screen; the
							// cornet value is passed as text, and the new one comes back with
							// result code 99.
							if(mContactList.get(position).getNumber()!=null&&!"".equals(mContactList.get(position).getNumber())){
								localIndex=position;
								Intent intent = new Intent();
								String roleName=BuddyRole.getName(mContactList.get(position).getRoleIndex(), ContactActivity.this);
								intent.putExtra("position", position);
								intent.putExtra("name", roleName );
								intent.putExtra("number", mContactList.get(position).getCornetNum()+"" );
								intent.setClass(ContactActivity.this, SettingCornetActivity.class);
								startActivityForResult(intent, 0);
							}
						}
					}
				});
				
				mFriendListAdapter = new ContactListAdapter(this, mFriendList, handler);
				contact_listview.setAdapter(mFriendListAdapter);
				mFamilyListAdapter.notifyDataSetChanged();
				
				contact_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Friend row positions are offset by 7 before being passed as the role
						// index, so row 0 opens the editor with 7.
						toAddContactView(position+7);
					}
				});

				contact_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Friend rows start at index 6 of mContactList, so row 2 maps to
						// deleteIndex 8.
						deleteIndex = position + 6;
						if (mContactList.size() > deleteIndex) {
							if (!mContactList.get(deleteIndex).getNumber().equals("")) {
								Buddy mActiveBuddy = TorneNexTool.getActiveBuddy();
								if (mActiveBuddy != null) {
									if (mActiveBuddy.isAdmin()) { // 管理员
										showDialog(true);
										
									} else {
										Toast.makeText(ContactActivity.this, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
						return true;
					}
				});

			}
		}
	}
	
	/**
	 * 设置listview的高度
	 * @param listView
	 */
	public void setContactListViewHeight(ListView listView){
		ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter != null){
            int len = listAdapter.getCount(); 
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			// Each row is given 60 dp, truncated to whole pixels: 5 rows at density 2.0 give a
			// height of 600 px.
			int totalHeight = (int) ((( len) * density * 60)); 
			ViewGroup.LayoutParams params = listView.getLayoutParams(); 
			params.height = totalHeight; 
			listView.setLayoutParams(params);
        }
	}
	
	/**
	 * Position of the family row last clicked or long-pressed; read by saveCornet, cornetHnalder
	 * and the result-99 branch of onActivityResult.
	 */
	private int localIndex = 0;
	
	private Handler cornetHnalder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			TrackerLog.println(TrackerLog.getFileLineMethod(), msg.what + "");
			// The progress dialog is closed before any code is examined, so success and failure
			// both end it.
			ProgressDialogUtils.getInstance().dismissProgressDialog();
			switch (msg.what) {
			case 11:
				// Code 11 blanks the cornet number of the remembered family row locally and
				// redraws, without refetching; every other code shows the same error toast.
				mFamilyListAdapter.mContactList.get(localIndex).setCornetNum("");
				mFamilyListAdapter.notifyDataSetChanged();
				break;

			case 1:
				Toast.makeText(ContactActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
				break;

			default:
				Toast.makeText(ContactActivity.this, R.string.change_cornet_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * The swipe and menu callbacks have empty bodies, so these gestures trigger no action here.
	 */
	@Override
	public void onSwipeStart(int position) {
	}

	@Override
	public void onSwipeEnd(int position) {
	}

	@Override
	public void onMenuOpen(int position) {
	}

	@Override
	public void onMenuClose(int position) {
	}
	
	private int dp2px(int dp) {
		// Converts dp to pixels with the display density and truncates: 10 dp at density 1.5 gives
		// 15 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
		return px;
	}
	
	/**
	 * Starts at 6 and is overwritten by getContacts with the role index it blanks.
	 */
	int currentRoleIndex = 6;

	private void showDialog(final boolean isClearFriendTel) {

		String text =  TorneNexTool.getStringFromR(ContactActivity.this, R.string.login_warning);
		String text1;
		// The flag picks both the warning text and, on confirmation, which request is sent.
		if(isClearFriendTel){
			text1 =  TorneNexTool.getStringFromR(ContactActivity.this, R.string.clear_friend_tel);
		}else{
			text1 =  TorneNexTool.getStringFromR(ContactActivity.this, R.string.send_empty_cornet);
		}

		final NoticeDialog dialog = NoticeDialog.getInstance(this);

		dialog.setTitleText(text)
				.setText1(text1)
				.setButtonLeftText(TorneNexTool.getStringFromR(ContactActivity.this, R.string.ok_string))
				.setButtonRightText(TorneNexTool.getStringFromR(ContactActivity.this, R.string.cancel_string))
				.setButtonLeftClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(isClearFriendTel){
							DeleteFriendTelephone();
						}else{
							saveCornet();
						}
						dialog.dismiss();

					}
				}).setButtonRightClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Three quarters of the screen width, for example 810 px on a 1080 px wide display.
		lp.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();

	}
	
	/**
	 * 清空号码
	 * */
	private void saveCornet() {

		QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
		if (activeQQ != null) {
			Buddy activeBuddy = activeQQ.getActiveBuddy();
			if (activeBuddy != null) {

				ProgressDialogUtils.getInstance().createProgressDialog(ContactActivity.this,
						TorneNexTool.getStringFromR(ContactActivity.this, R.string.setting_string),
						getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {
							@Override
							public void onTimeOut(ProgressDialogUtils dialog) {
								Toast.makeText(dialog.getmCurContext(), R.string.change_cornet_timeout,
										Toast.LENGTH_SHORT).show();
							}
						});

				// The family row position is sent plus one, so localIndex 0 is sent as 1, together
				// with "000"; the reply goes to cornetHnalder.
				new SendChangeCornetAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), cornetHnalder, localIndex + 1, "000",
						ContactActivity.this, activeBuddy).start();
			}
		}

	}
	
	/**
	 * 删除手机朋友的联系方式
	 * */

	private void DeleteFriendTelephone() {

		ArrayList<String> telephones = new ArrayList<String>();

		// With no loaded contacts nothing is sent.
		if (mContactList != null && mContactList.size() > 0) {

			for (int i = 0; i < mContactList.size(); i++) {
				telephones.add(mContactList.get(i).getNumber());
			}
			// Only the copy is blanked; mContactList keeps the number until the lists are
			// reloaded.
			telephones.set(deleteIndex, "");

			StringBuffer sbBuffer = new StringBuffer();
			int len = telephones.size();
			if (len != 0) {
				// Only friend entries, index 6 onward, are joined, each followed by a comma: with
				// 16 entries and deleteIndex 8 the command is the ten friend numbers with the
				// third empty and a trailing comma.
				for (int i = 6; i < len; i++) {
					sbBuffer.append(telephones.get(i)).append(",");
				}
			}

			TrackerLog.println(TrackerLog.getFileLineMethod(), "command:" + sbBuffer.toString());
			QQConnect activeQQ = TorneNexTool.fetchActiveQQ();
			if (activeQQ != null) {
				Buddy activeBuddy = activeQQ.getActiveBuddy();
				if (activeBuddy != null) {

					ProgressDialogUtils.getInstance().createProgressDialog(ContactActivity.this,
							TorneNexTool.getStringFromR(ContactActivity.this, R.string.setting_string),
							getString(R.string.wait_string), 60, new ProgressDialogUtils.OnTimeOutListener() {

								@Override
								public void onTimeOut(ProgressDialogUtils dialog) {
									Toast.makeText(dialog.getmCurContext(), R.string.change_contact_timeout,
											Toast.LENGTH_SHORT).show();
								}

							});
					// The reply goes to the main handler, so its codes decide whether the lists
					// are reloaded or an error is shown.
					new SendChangeContactAynsc(activeQQ.getUserID(), activeQQ.getPassword(), activeBuddy.getImei(),
							activeBuddy.getIndex(), activeBuddy.getRole(), sbBuffer.toString(), handler,
							ContactActivity.this, activeBuddy).start();
				}
			}

		}
	}
}
