/*
 * Binds the contacts of the active tracked device to a swipe-menu list, and handles calling a
 * member, editing the admin and unsubscribing. Each row inflates the same layout, and the list
 * position picks which of its three sections shows: position 0 is the admin header, position 6 is
 * the group-members header, and every other position is a member row. Positions 1–5 are the only
 * member rows that show a short number and a call icon, and the only rows that can get swipe menu
 * type 2. The contact list, the avatar table and the handler are shared by rendering, click
 * listeners and the async unsubscribe request. Unsubscribing runs as header tap, then confirmation
 * dialog, then a waiting dialog, then the background request.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.EditContactPeopleActivity;
import com.tornenex.tracker.asynchttp.SendUnsubscribeInfoAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.swipemenulistview.BaseSwipListAdapter;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

public class NewContactListAdapter extends BaseSwipListAdapter {
    private LayoutInflater mInflater;
    /**
     * The caller's list object itself is stored, so rows and click listeners read whatever it
     * holds when they run, not a copy taken at construction.
     */
    public ArrayList<MyContactItem> mContactList;
    private Activity mContext;
    /**
     * Stays "" unless an active user exists when the adapter is built.
     */
    private String mMyPhoneNumber = "";
    private QQConnect mQQConnect = null;
    private Handler handler;
    /**
     * Stored avatar indices are 1-based into this 20-entry table, so index 1 maps to element 0.
     */
    private int[] avatars;// 定义联系人头像资源的数组

    /**
     * The active user is read once here, but the click listeners read it again when they fire, so
     * they follow later changes of the active user.
     */
    public NewContactListAdapter(Activity context, ArrayList<MyContactItem> arrayList,Handler handler) {
        super();
        mContactList = arrayList;
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        mQQConnect = QQConnectList.getInstance().activedUser;
        // 动态初始化头像资源文件
        avatars = new int[] { R.drawable.contact_avatar1,
                R.drawable.contact_avatar2, R.drawable.contact_avatar3,
                R.drawable.contact_avatar4, R.drawable.contact_avatar5,
                R.drawable.contact_avatar6, R.drawable.contact_avatar7,
                R.drawable.contact_avatar8, R.drawable.contact_avatar9,
                R.drawable.contact_avatar10, R.drawable.contact_avatar11,
                R.drawable.contact_avatar12, R.drawable.contact_avatar13,
                R.drawable.contact_avatar14, R.drawable.contact_avatar15,
                R.drawable.contact_avatar16, R.drawable.contact_avatar17,
                R.drawable.contact_avatar18, R.drawable.contact_avatar19,
                R.drawable.contact_avatar20 };
        if(mQQConnect!=null){
            mMyPhoneNumber = mQQConnect.getUserID();
            // Calls size() on the list, so the list must be non-null whenever an active user
            // exists, even though getCount tolerates null.
            TrackerLog.println(TrackerLog.getFileLineMethod(), "number: "+mMyPhoneNumber+"  "+mContactList.size());
        }
        
        this.handler=handler;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows instead of throwing.
        int count = 0;
        if (mContactList != null) {
            count = mContactList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        // Returns null when the list is null or empty.
        if (mContactList != null && mContactList.size()>0
                && mContactList.size() >= position) {
            obj = mContactList.get(position);
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable if the list is reordered.
        return position;
    }
    
    /**
     * Shows a confirmation dialog; OK starts a direct call only when the number is non-empty and
     * exactly 11 characters long, so an 8-character number just closes the dialog. ACTION_CALL
     * needs the CALL_PHONE permission.
     */
    private void showCallDialog(String dialogText, final String familyNumber) {
        final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
        dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.cue))
        .setText1(dialogText).setEditText(false)
        .setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
        .setButtonRightText(
                TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
        .setButtonLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!familyNumber.equals("") && familyNumber.length() == 11) {
                    Intent i = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + familyNumber));
                    mContext.startActivity(i);
                }
                dialog.dismiss();
            }
        }).setButtonRightClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is two thirds of the screen width and only as tall as its content; for
        // example, a 1080 px wide screen gives 720 px.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 获取屏幕宽、高用
        int width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns only 1 or 2, and Android requires every type to be below this
        // count, so 3 covers indices 0–2.
        return 3;
    }

    @Override
    public int getItemViewType(int groupPosition) {

        int type = 0;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "position="
                + groupPosition);

        int temp = mContactList.get(groupPosition).getRoleIndex();

        // Type 2 only for positions 1–5 with a non-empty short number, so position 3 with short
        // number "661" gives 2 and position 7 gives 1. getCornetNum must not be null for positions
        // 1–5.
        if (groupPosition >= 1 && groupPosition <= 5) {// 短号不等于空
            if (!(mContactList.get(groupPosition).getCornetNum().equals(""))) {
                type = 2;
                TrackerLog.println("getSwipeMenuType", "短号不等于空");

            } else {// 短号等于空
                type = 1;
                TrackerLog.println("getSwipeMenuType", "短号等于空");

            }
        } else {// 其他成员
            type = 1;
            TrackerLog.println("getSwipeMenuType", "其他成员");

        }
        return type;
    }

    @Override
    public int getSwipeMenuType(int position) {

        int type = 0;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "position="
                + position);

        int temp = mContactList.get(position).getRoleIndex();

        if (position >= 1 && position <= 5) {// 短号不等于空
            if (!(mContactList.get(position).getCornetNum().equals(""))) {
                type = 2;
                TrackerLog.println("getSwipeMenuType", "短号不等于空");

            } else {// 短号等于空
                type = 1;
                TrackerLog.println("getSwipeMenuType", "短号等于空");

            }
        } else {// 其他成员
            type = 1;
            TrackerLog.println("getSwipeMenuType", "其他成员");

        }
        return type;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // The two header rows cannot be clicked or selected.
        if(position==0||position==6)
            return false;
        return super.isEnabled(position);
    }

	@Override
	public View getView(int groupPosition, View convertView, ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:"
			        +groupPosition);
		int type = getItemViewType(groupPosition);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "type:"
		        +type);
		if(convertView==null){//返回的视图即不是MyViewHolder第一次是我们代码产生的新View，会被设置成原型交给Adapter
			convertView = mInflater.inflate(R.layout.contact_manage_item, parent, false);//该view可以不在传入MyViewHolder里面
			MyViewHolder mvh=new MyViewHolder(convertView);//该View在传入MyViewHolder构造函数的里面拿到并设置convertView 的tag,这个tag是MyViewHolder对象
		}
		
		MyViewHolder mvh=(MyViewHolder) convertView.getTag();//这行代码必须非空所以我们保证每次返回值必须是在原型基础上按照Adapter要求的type设置了数据后的对象，这样就能拿到项目的tag了
		if(mvh!=null){//此时convertView就是不为空即缓存或者我们设置过的
			// A recycled view may come from any position, so every branch sets the visibility of
			// all three sections again.
			switch (groupPosition) {
            case 0:
                mvh.layout1.setVisibility(View.VISIBLE);
                mvh.layout2.setVisibility(View.GONE);
                mvh.layout3.setVisibility(View.GONE);
                // Declared final so the edit-avatar listener below can use it; it is captured when
                // the row binds.
                final Buddy buddy=TorneNexTool.getActiveBuddy();
                // When there is no active buddy, only the section visibility is set and none of
                // the header's fields are bound.
                if(buddy!=null){
                	if(buddy.isAdmin()){
                		mvh.unsubsribedTv.setVisibility(View.VISIBLE);
                		mvh.adminTv.setVisibility(View.VISIBLE);
                	}else{
                		mvh.unsubsribedTv.setVisibility(View.GONE);
                		mvh.adminTv.setVisibility(View.GONE);
                	}
                	int avatarIndex = mContactList.get(0).getAvatarIndex();
                	// 头像序号越界时使用第一个头像
                	if (avatarIndex <= 0 || avatarIndex > avatars.length) {
                		avatarIndex = 1;
                	}
                	// For example, avatar index 5 selects avatars[4], which is contact_avatar5.
                	mvh.adminIv.setBackgroundResource(avatars[avatarIndex - 1]);
                	mvh.adminRole.setText(mContactList.get(0).getNickName());
                	// Shows the logged-in user id, not the number stored in list entry 0.
                	mvh.telephoneTv.setText(TorneNexTool.getUserId());
                	String admin_cornet = mContactList.get(0).getCornetNum();
                	
                	if(admin_cornet==null||admin_cornet.equals("")){
	                	mvh.shortNumTv.setVisibility(View.GONE);
                	}else{
                		mvh.shortNumTv.setVisibility(View.VISIBLE);
                		mvh.shortNumTv.setText("("+admin_cornet+")");
                	}
                	// Reads the active user and buddy again at tap time and opens the unsubscribe
                	// confirmation only if both exist.
                	mvh.unsubsribedTv.setOnClickListener(new View.OnClickListener() {
                		
                		@Override
                		public void onClick(View v) {
                			QQConnect qqConnect = QQConnectList.getInstance().activedUser;
                			if (qqConnect != null) {
    							Buddy activeBuddy = qqConnect.getActiveBuddy();
    							if (activeBuddy != null) {
    								showEnterDialog(qqConnect.getUserID(),activeBuddy.getRole());
    							}
                			}
                		}
                	});
                	// Role index comes from the buddy captured at bind time, and the other extras
                	// come from list entry 0 at tap time. Admin rights are checked again on tap,
                	// so a non-admin gets a toast instead of the edit screen.
                	mvh.adminIv.setOnClickListener(new View.OnClickListener() {
                		
                		@Override
                		public void onClick(View v) {
                			int roleIndex = buddy.getRoleIndex();
                			String telephone = mContactList.get(0).getNumber();
                			int avatar = mContactList.get(0).getAvatarIndex();
                			String nickName = mContactList.get(0).getNickName();
                			String number = mContactList.get(0).getCornetNum();
                			if(TorneNexTool.getActiveBuddy().isAdmin()){
                				Intent intent = new Intent();
                				intent.putExtra("roleIndex", roleIndex);
                				intent.putExtra("telephone", telephone);
                				intent.putExtra("avatar", avatar);
                				intent.putExtra("nickName", nickName);
                				intent.putExtra("number", number);
                				intent.setClass(mContext, EditContactPeopleActivity.class);
                				mContext.startActivity(intent);
                			}else{
                				Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
                			}
                		}
                	});
                }
                break;
            // The group-members header only changes which section shows; it has no data or
            // listeners.
            case 6://群成员
                mvh.layout1.setVisibility(View.GONE);
                mvh.layout2.setVisibility(View.VISIBLE);
                mvh.layout3.setVisibility(View.GONE);
                break;
                
            default:
                mvh.layout1.setVisibility(View.GONE);
                mvh.layout2.setVisibility(View.GONE);
                mvh.layout3.setVisibility(View.VISIBLE);
                // The last row hides its divider line.
                if(groupPosition==mContactList.size()-1){
                	mvh.lineView.setVisibility(View.GONE);
                }else{
                	mvh.lineView.setVisibility(View.VISIBLE);
                }

                int role = mContactList.get(groupPosition).getRoleIndex();
                
                // The call icon shows only for rows 1–5 that have a number. getNumber must not be
                // null here, because equals is called on it.
                if (mContactList.get(groupPosition).getNumber().equals(""))
                    mvh.iv_phone.setVisibility(View.GONE);
                else if (groupPosition <= 5) {
                    mvh.iv_phone.setVisibility(View.VISIBLE);
                    mvh.iv_phone
                            .setImageResource(R.drawable.contact_phone_selector);
                }
                else
                    mvh.iv_phone.setVisibility(View.GONE);
                
                // Admins get the localized admin label in parentheses after their nickname.
                if(mContactList.get(groupPosition).isAdmin()){
                	mvh.tv_name.setText(mContactList.get(groupPosition).getNickName()+"("+mContext.getString(R.string.fragment_left_tv_admin)+")");
                }else{
                	mvh.tv_name.setText(mContactList.get(groupPosition).getNickName());
                }
                int avatarIndex = mContactList.get(groupPosition).getAvatarIndex();
                int avatarImageID = 0;
                // 判断资源文件是否存在
                if (avatarIndex > 0 && avatarIndex <= avatars.length) {
                	avatarImageID = avatars[avatarIndex - 1];
                }else {// 不存在
                    // Any index outside 1..20, such as 0 or 21, falls back to the first avatar.
                    avatarImageID = avatars[1 - 1];
               }
                mvh.civ_avatar.setBackgroundResource(avatarImageID);
                String phoneString = mContactList.get(groupPosition).getNumber();
                String cornetString = mContactList.get(groupPosition).getCornetNum();
                // An empty slot shows the "add member" prompt in place of a number.
                if(phoneString==null||"".equals(phoneString)){
                	mvh.tv_number.setText(mContext.getString(R.string.add_member));
                }else{
                	 // Only rows 1–5 append the short number; number N with short number "661"
                	 // shows as "N(661)".
                	 if(groupPosition <= 5){
                     	
                     	if(!cornetString.equals("")){
                     		mvh.tv_number.setText(phoneString + "("+cornetString+")");
                     	}else{
                     		mvh.tv_number.setText(phoneString);
                     	}
                     	
                 }else{
                    mvh.tv_number.setText(phoneString);
                 }
                }
                // The listener captures the position and reads the list again on tap, so it uses
                // the entry current at that moment. Util.isPhoneNumber gates the dialog, and
                // showCallDialog then applies its own 11-character check.
                mvh.iv_phone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // 如果entity number为空或者非11位的手机号，不调用，否则调用

                        if (Util
                                .isPhoneNumber(mContactList.get(groupPosition).getNumber())) {
                            showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone)
                                    + ": "
                                    + mContactList.get(groupPosition).getNumber(), mContactList
                                    .get(groupPosition).getNumber());
                        }
                    }
                });
                break;
            }
		}
		return convertView;
	}

	
	/**
	 * Shows the unsubscribe confirmation at two thirds of the screen width; OK passes
	 * TorneNexTool.getCurrentAnswer() to the request and closes the dialog once the request has
	 * been started.
	 */
	private void showEnterDialog(String telephoneNumber,BuddyRole buddyRole){
    	String str = mContext.getString(R.string.unsubscribe_message);
    	
    	
    	final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
    	dialog.setText1(str)
		.setButtonLeftText(mContext.getString(R.string.ok_string))
		.setButtonRightText(mContext.getString(R.string.cancel_string))
		.setButtonLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//取消订购
				sendUnsubscribeInfo(TorneNexTool.getCurrentAnswer());
				dialog.dismiss();
			}
		}).setButtonRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// 获取屏幕宽、高用
		int width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		lp.width = width;
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width+"  height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);

		dialog.show();
    }
	/**
	 * The waiting dialog with its timeout listener is created before the request, so it is already
	 * up when the background work begins; the timeout only logs and shows a toast.
	 */
	private void sendUnsubscribeInfo(String questioninfo) {
		//弹出等待对话框
		ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "",
				10, new ProgressDialogUtils.OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils progressDU) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe timeout!");
						Toast.makeText(progressDU.getmCurContext(), R.string.unsubscribe_string_timeout, Toast.LENGTH_SHORT).show();
					}
				});
		// With no active user or buddy, no request is sent after the waiting dialog appears.
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy activeBuddy = qqConnect.getActiveBuddy();
			if (activeBuddy != null) {
				// Sends the active user's credentials and the buddy's IMEI, index and role,
				// together with the constructor's handler, the activity and the answer text, and
				// starts the request on its own.
				new SendUnsubscribeInfoAynsc(qqConnect.getUserID(),
						qqConnect.getPassword(), activeBuddy.getImei(),
						activeBuddy.getIndex(), activeBuddy.getRole(), "",handler,mContext,questioninfo).start();
			}
		}
		

	}
	@Override
	public boolean getSwipEnableByPosition(int position) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position="+position);
		Buddy actBuddy=TorneNexTool.getActiveBuddy();
		if(actBuddy!=null&&!actBuddy.isAdmin()){//管理员监护人才有权限使用滑动键
			return false;
		}
		
		int temp= mContactList.get(position).getRoleIndex();
        if ( temp >= 1 && temp <= 16 && mContactList.get(position).getNumber().equals("")) {// 亲情号码
            return false;
        }
        if(position==0||position==6)
            return false;
        else
            return true;
	}
}
