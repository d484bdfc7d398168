/*
 * Binds a list of family members to rows that each show a role name, avatar and phone number, plus
 * three action areas for admin hand-over, add/delete member and calling. The admin and delete
 * actions take two steps: a row click checks that the active buddy is an admin, stores the target
 * in the shared familyNumber and buddyRole fields and shows a confirmation dialog. Confirming only
 * posts a message to the caller's Handler. changeAdmin or delFamily, called later with a password,
 * read those stored fields and start the matching background request under a progress dialog.
 */
package com.tornenex.tracker.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendAdminChangeAynsc;
import com.tornenex.tracker.asynchttp.SendDelFamilyAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

public class FamilyListAdapter extends BaseAdapter{
	/**
	 * The constructor stores the caller's list itself, not a copy, so the caller's changes appear
	 * after notifyDataSetChanged.
	 */
	private ArrayList<FamilyItem> mFamilyList;
	private Activity mContext;
	private LayoutInflater mInflater;
	/**
	 * Stays empty when no user is active at construction time.
	 */
	private String mMyPhoneNumber = "";
	/**
	 * Read once in the constructor; getView uses this snapshot to choose the admin and subscribe
	 * icons.
	 */
	private QQConnect mQQConnect = null;
	/**
	 * Receives the dialog confirmations and the add-member request; it is never null-checked here.
	 */
	private Handler handler;
	
	/**
	 * Written by showDelFamilyDialog and read by delFamily, so the dialog must run before
	 * delFamily.
	 */
	private String familyNumber;
	private String adminPsw;
	/**
	 * Written by the admin click or by showDelFamilyDialog, and read by both changeAdmin and
	 * delFamily.
	 */
	private BuddyRole buddyRole;

	public FamilyListAdapter(Activity context, ArrayList<FamilyItem> list, Handler handler){
		mFamilyList = list;	
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mQQConnect = QQConnectList.getInstance().activedUser;
		if(mQQConnect != null){
			mMyPhoneNumber = mQQConnect.getUserID();
			// The list is only dereferenced here when a user is active, so a null list passes the
			// constructor only without an active user.
			TrackerLog.println(TrackerLog.getFileLineMethod(), "number: "+mMyPhoneNumber +"  "+mFamilyList.size());
		}
		
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		// A null list yields an empty adapter rather than an exception.
		return mFamilyList!=null? mFamilyList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is null or empty; otherwise the position is passed to the
		// list as is.
		return (mFamilyList!=null && mFamilyList.size()>0 && mFamilyList.size()>=position ? mFamilyList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		// Ids are row positions, so an id names whatever item currently sits at that row.
		return true;
	}

	/**
	 * Records the member to delete and asks for confirmation; OK posts a message whose obj is
	 * "del", and Cancel only dismisses.
	 */
	private void showDelFamilyDialog(String number, BuddyRole role){
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		familyNumber = number;
		buddyRole = role;
		 dialog.setText1(mContext.getString(R.string.fla_tv_del, number))
		.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
		.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
		.setButtonLeftClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.obj = "del";
					handler.sendMessage(msg);
					dialog.dismiss();
			}
		})
		.setButtonRightClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				dialog.dismiss();
			}
		});;
		// The window is sized after building the dialog and before show; for example, a 1080 px
		// wide screen gives a 720 px wide dialog.
		Window window=dialog.getWindow();
		LayoutParams lp  = window.getAttributes();
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels*2/3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width+"  height: "+lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * Does nothing unless an active user with an active buddy exists; the password goes straight
	 * to the request.
	 */
	public void delFamily(String psw){
		QQConnect quitcontent = QQConnectList.getInstance().activedUser;     // 取到当前登录的帐号
		if( quitcontent != null){
			Buddy buddy = quitcontent.getActiveBuddy();
			if( buddy != null){
				// The listener only logs and shows a toast, and duration 0 is Toast.LENGTH_SHORT.
				ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "", 	10, new OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils utils) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "del family timeout!");
						Toast.makeText(utils.getmCurContext(), R.string.del_member_timeout, 0).show();
					}
				});

				// The target comes from familyNumber and buddyRole, which the last delete dialog
				// set, not from any argument.
				new SendDelFamilyAynsc(quitcontent.getUserID(), quitcontent.getPassword(), buddy.getImei(),"000000", buddy.getRole(), buddy.getIndex(), familyNumber, buddyRole, handler, mContext, psw).start();
			}
		}
	}
	
	/**
	 * Shows nothing unless the number has exactly 11 characters. OK posts "changeAdmin" and leaves
	 * the real request to changeAdmin.
	 */
	private void showEnterDialog(String number){
		if(number.length()==11){
			final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
			dialog.setText1(mContext.getString(R.string.fla_tv_sure, number))
			.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
			.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
			.setButtonLeftClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
						
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.obj = "changeAdmin";
					handler.sendMessage(msg);
					dialog.dismiss();
				}
			})
			.setButtonRightClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					dialog.dismiss();
				}
			});;
			Window window=dialog.getWindow();
			LayoutParams lp  = window.getAttributes();
			lp.width = mContext.getResources().getDisplayMetrics().widthPixels*2/3;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width+"  height: "+lp.height);
			window.setGravity(Gravity.CENTER);
			window.setAttributes(lp);
			dialog.show();
		}
	
	}
	
	/**
	 * Same guards as delFamily. The request identifies the new admin only through the stored
	 * buddyRole.
	 */
	public void changeAdmin(String psw){
		QQConnect quitcontent = QQConnectList.getInstance().activedUser;     // 取到当前登录的帐号
		if( quitcontent != null){
			Buddy buddy = quitcontent.getActiveBuddy();
			if( buddy != null){
				ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "", 	10, new OnTimeOutListener() {

					@Override
					public void onTimeOut(ProgressDialogUtils utils) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "change admin timeout!");
						Toast.makeText(utils.getmCurContext(), R.string.change_admin_timeout, 0).show();
					}
				});

				new SendAdminChangeAynsc(quitcontent.getUserID(), quitcontent.getPassword(), buddy.getImei(),"000000", buddy.getRole(), buddy.getIndex(), buddyRole, handler, mContext, psw).start();
			}
		}
	}
	

	
	/**
	 * The number is final so the OK listener can dial it; the same 11-character rule is checked
	 * again before calling.
	 */
	private void showCallDialog(String text,final String number){
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.cue))
		.setText1(text)
		.setEditText(false)
		.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
		.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
		.setButtonLeftClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!number.equals("") && number.length()==11){
					// ACTION_CALL places the call straight away instead of opening the dialer,
					// which needs the CALL_PHONE permission at run time.
					Intent intent = new Intent(Intent.ACTION_CALL,	Uri.parse("tel:"+number));
					mContext.startActivity(intent);
				}
				dialog.dismiss();
			}
		})
		.setButtonRightClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				dialog.dismiss();
			}
		});;
		Window window=dialog.getWindow();
		LayoutParams lp  = window.getAttributes();
		lp.width = mContext.getResources().getDisplayMetrics().widthPixels*2/3;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:"+position);
		ViewHolder viewHolder = null;
		// Holder pattern: sub-views are looked up once per inflated row and recovered from the tag
		// when the row is recycled.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.family_item_group, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView)convertView.findViewById(R.id.family_group_tv_name);
			viewHolder.tvNumber = (TextView)convertView.findViewById(R.id.family_group_tv_number);
			viewHolder.ivAvatar = (ImageView)convertView.findViewById(R.id.family_group_iv_avatar);
			viewHolder.ivIndicator = (ImageView)convertView.findViewById(R.id.family_group_iv_indicator);
			viewHolder.mLL = (RelativeLayout)convertView.findViewById(R.id.family_child_ll);
			viewHolder.mRlAdmin = (RelativeLayout)convertView.findViewById(R.id.family_child_rl_admin);
			viewHolder.mRlSubscribe = (RelativeLayout)convertView.findViewById(R.id.family_child_rl_subscribe);
			viewHolder.mRlCall = (RelativeLayout)convertView.findViewById(R.id.family_child_rl_call);
			viewHolder.tvAdmin = (TextView)convertView.findViewById(R.id.family_child_tv_admin);
			viewHolder.tvSubscribe = (TextView)convertView.findViewById(R.id.family_child_tv_subscribe);
			viewHolder.tvCall = (TextView)convertView.findViewById(R.id.family_child_tv_call);
			viewHolder.ivAdmin = (ImageView)convertView.findViewById(R.id.family_child_iv_admin);
			viewHolder.ivSubscribe = (ImageView)convertView.findViewById(R.id.family_child_iv_subscribe);
			viewHolder.ivCall = (ImageView)convertView.findViewById(R.id.family_child_iv_call);
			convertView.setTag(viewHolder);
		}else{
			viewHolder =(ViewHolder) convertView.getTag();
		}
		// Listeners are replaced on every bind because each captures this call's position; a
		// recycled row would otherwise act on its old item.
		viewHolder.mRlAdmin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				if(qqConnect != null){
					Buddy buddy = qqConnect.getActiveBuddy();
					if(buddy != null){
						FamilyItem item = mFamilyList.get(position);
						// A blank or non-11-character number means no member holds this role, so
						// there is nobody to promote.
						if("".equals(item.getNumber()) || item.getNumber().length() !=11){
							Toast.makeText(mContext, R.string.no_attention_no_up_adminer, 0).show();
						}else{
							if(buddy.isAdmin()){
								// buddyRole must be set before the dialog because changeAdmin
								// reads it after confirmation.
								buddyRole = BuddyRole.getRole(item.getRoleIndex());
								showEnterDialog(item.getNumber());
							}else{
								Toast.makeText(mContext, R.string.no_admin_no_oper, 0).show();
							}
						}
					}
				}
			}
		});
		viewHolder.mRlSubscribe.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				if(qqConnect == null){
					TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null---------");
				} else{
					Buddy buddy = qqConnect.getActiveBuddy();
					if(buddy == null){
						TrackerLog.println(TrackerLog.getFileLineMethod(), "buddy is null---------");
					} else if(buddy.isAdmin()){
						FamilyItem item = mFamilyList.get(position);
						TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe---------");
						// An 11-character number means the role is filled, so the user is offered
						// a delete. Otherwise the Handler gets an add request whose obj is the
						// buddy IMEI, a comma and the role index.
						if(item.getNumber().length() == 11){
							TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe---------");
							showDelFamilyDialog(item.getNumber(), BuddyRole.getRole(item.getRoleIndex()));
						}else {
							Message msg = handler.obtainMessage();
							msg.what = 6;
							msg.obj = buddy.getImei() +"," +item.getRoleIndex();
							handler.sendMessage(msg);
						}
					}
					else{
						Toast.makeText(mContext, R.string.no_admin_no_oper, 0).show();
					}
				}
			}
		});
		viewHolder.mRlCall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No admin check applies to calling; only the number length decides.
				FamilyItem item = mFamilyList.get(position);
				if(item.getNumber().length() == 11){
					showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone)+": "+item.getNumber(), item.getNumber());
				}else{
					Toast.makeText(mContext, R.string.role_no_member, 0).show();
				}
			}
		});
		FamilyItem item = mFamilyList.get(position);
		int [] avatarId = new int[]{
			R.drawable.contact_avatar1,R.drawable.contact_avatar2,R.drawable.contact_avatar3,
			R.drawable.contact_avatar4,R.drawable.contact_avatar5,R.drawable.contact_avatar6
		};
		// Role indexes 1 to 6 map to contact_avatar1 to 6; for example, index 3 gives array slot
		// 2, which is contact_avatar3. Any other index, such as 0 or 7, falls back to
		// contact_avatar1.
		int avatarIndex = mFamilyList.get(position).getRoleIndex() >= 1 && mFamilyList.get(position).getRoleIndex() <= 6? mFamilyList.get(position).getRoleIndex()-1 : 0;
		viewHolder.ivAvatar.setBackgroundResource(avatarId[avatarIndex]);
		// Rows without an 11-character number show the no_attention text; the later length checks
		// test this displayed string.
		String number = mFamilyList.get(position).getNumber().length() == 11? item.getNumber(): TorneNexTool.getStringFromR(mContext, R.string.no_attention);
		viewHolder.tvNumber.setText(number);
		boolean isAdmin = false;
		
		// Like the constructor's check, this allows the active user or buddy to be null.
		Buddy me = TorneNexTool.getActiveBuddy();
		if(me != null && me.isAdmin()){
			// Highlights the admin icon only for filled roles when the current buddy is an admin.
			isAdmin = item.getNumber().length()==11;
		}
		// Non-admins, and adapters built with no active user, get the "_no" subscribe icons and an
		// unhighlighted admin icon whatever the row holds.
		if(mQQConnect == null || mQQConnect.getActiveBuddy() ==null || !mQQConnect.getActiveBuddy().isAdmin()){
			viewHolder.ivAdmin.setBackgroundResource(R.drawable.admin_select);
			viewHolder.ivSubscribe.setBackgroundResource(number.length() == 11 ? R.drawable.subscribe_no_disable : R.drawable.subscribe_no);
		}else{
			viewHolder.ivAdmin.setBackgroundResource(isAdmin ? R.drawable.admin : R.drawable.admin_select);
			viewHolder.ivSubscribe.setBackgroundResource(number.length() == 11 ? R.drawable.subscribe_disable : R.drawable.subscribe);
		}
		viewHolder.tvAdmin.setText(R.string.up_adminer);
			String roleName = "";
		if(item.getAdmin()){
			// Admin rows get the admin label appended in full-width parentheses after the role
			// name.
			roleName = BuddyRole.getName(item.getRoleIndex(),mContext)+"（"+TorneNexTool.getStringFromR(mContext, R.string.fragment_left_tv_admin)+"）";
		}else{
			roleName = BuddyRole.getName(item.getRoleIndex(),mContext);
		}
		viewHolder.tvName.setText(roleName);
		// A filled role offers delete and an empty one offers add, matching the branch in the
		// subscribe click.
		viewHolder.tvSubscribe.setText(number.length() == 11 ? R.string.del_member : R.string.add_member);
		viewHolder.ivCall.setBackgroundResource(number.length() == 11 ? R.drawable.acz : R.drawable.acz_select);
		viewHolder.tvCall.setText(R.string.call_phone);
		// The tag on mLL carries the current position for code that reads it from the view.
		viewHolder.mLL.setTag(position);
		return convertView;
	}
	
	
	/**
	 * Caches one row's sub-views; mLL, tvAdmin, tvCall and the three action areas come from the
	 * child part of the layout.
	 */
	class ViewHolder{
		public TextView tvName;
		public TextView tvNumber;
		public ImageView ivAvatar;
		public ImageView ivIndicator;
		public RelativeLayout mLL;
		public RelativeLayout mRlAdmin;
		public RelativeLayout mRlSubscribe;
		public RelativeLayout mRlCall;
		public TextView tvAdmin;
		public TextView tvSubscribe;
		public TextView tvCall;
		public ImageView ivAdmin;
		public ImageView ivSubscribe;
		public ImageView ivCall;
	}

	


}
