/*
 * Backs a list of family slots with one row per FamilyItem, showing the role avatar and name, the
 * phone number and three actions: make admin, add or delete member, and call. Row clicks check the
 * active user and buddy from QQConnectList, then show a toast, post a message to the host Handler,
 * or open a NoticeDialog. The confirm buttons of the delete and admin dialogs only post message 8
 * with "del" or "changeAdmin". The requests themselves start from the public delFamily and
 * changeAdmin, which read the familyNumber and buddyRole fields set earlier on those dialog paths,
 * so each call must follow its matching dialog.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

public class NewFamilyListAdapter extends BaseAdapter{
	private Activity mContext;
	
	private LayoutInflater mInflater;
	
	private ArrayList<FamilyItem> mFamilyList;
	
	/**
	 * Active user's ID at construction time, used here only for logging; it stays empty when no
	 * user was active.
	 */
	private String mMyPhoneNumber = "";
	
	/**
	 * Host handler: gets what 6 when an admin taps add on an empty slot, and what 8 with "del" or
	 * "changeAdmin" once a dialog is confirmed.
	 */
	private Handler handler;
	
	/**
	 * Role of the row last acted on; set by the admin click and by showDelFamilyDialog, then
	 * passed to the request in changeAdmin or delFamily.
	 */
	private BuddyRole buddyRole;
	
	/**
	 * Number picked for deletion; set only in showDelFamilyDialog and read only by delFamily.
	 */
	private String familyNumber;
	
	private String adminPsw;
	
	/**
	 * Connection captured in the constructor; getView uses it to choose icons, while the click
	 * handlers read QQConnectList again at click time.
	 */
	private QQConnect mQQConnect = null;
	
	/**
	 * The list is kept by reference, so later changes to it show after notifyDataSetChanged; it
	 * must be non-null when a user is active, since its size is logged.
	 */
	public NewFamilyListAdapter(Activity context, ArrayList<FamilyItem> list,Handler handler){
		mFamilyList = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mQQConnect = QQConnectList.getInstance().activedUser;
		if (mQQConnect != null) {
			mMyPhoneNumber = mQQConnect.getUserID();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "number: " + mMyPhoneNumber + "  " + mFamilyList.size());
		}
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return mFamilyList == null ? 0 : mFamilyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a null list or an index past the end, e.g. position
		// 3 of a 3-item list.
		return (mFamilyList == null || mFamilyList.size() <= 0 || mFamilyList.size() <= position) ? null : mFamilyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// Indexed by role index minus one, so roles 1 to 6 map to entries 0 to 5.
		int[] avatars = {R.drawable.contact_avatar1, R.drawable.contact_avatar2, R.drawable.contact_avatar3, R.drawable.contact_avatar4, R.drawable.contact_avatar5, R.drawable.contact_avatar6};
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:" + position);
		FamilyItem familyItem;
		// Sub views are looked up only for a newly inflated row; a recycled row reuses the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_family_item_group, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.family_group_tv_name);
			viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.family_group_tv_number);
			viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.family_group_iv_avatar);
			viewHolder.ivIndicator = (ImageView) convertView.findViewById(R.id.family_group_iv_indicator);
			viewHolder.mLL = (RelativeLayout) convertView.findViewById(R.id.family_child_ll);
			viewHolder.mRlAdmin = (RelativeLayout) convertView.findViewById(R.id.family_child_rl_admin);
			viewHolder.mRlSubscribe = (RelativeLayout) convertView.findViewById(R.id.family_child_rl_subscribe);
			viewHolder.mRlCall = (RelativeLayout) convertView.findViewById(R.id.family_child_rl_call);
			viewHolder.tvAdmin = (TextView) convertView.findViewById(R.id.family_child_tv_admin);
			viewHolder.tvSubscribe = (TextView) convertView.findViewById(R.id.family_child_tv_subscribe);
			viewHolder.tvCall = (TextView) convertView.findViewById(R.id.family_child_tv_call);
			viewHolder.ivAdmin = (ImageView) convertView.findViewById(R.id.family_child_iv_admin);
			viewHolder.ivSubscribe = (ImageView) convertView.findViewById(R.id.family_child_iv_subscribe);
			viewHolder.ivCall = (ImageView) convertView.findViewById(R.id.family_child_iv_call);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners are set again on every bind, so a recycled row's buttons act on the position
		// it now shows, not the one it was first built for.
		viewHolder.ivIndicator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FamilyItem familyItem = mFamilyList.get(position);
				// A number of exactly 11 characters marks a filled slot throughout this adapter;
				// any other length, including empty, counts as no member.
				if (familyItem.getNumber().length() == 11) {
					showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone) + ": " + familyItem.getNumber(),familyItem.getNumber());
				} else {
					Toast.makeText(mContext, R.string.role_no_member, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Only an admin may promote, and only a filled slot; the role goes into buddyRole before
		// the dialog so that changeAdmin can send it later.
		viewHolder.mRlAdmin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				if(qqConnect!=null){
					Buddy buddy = qqConnect.getActiveBuddy();
					if (buddy != null) {
						FamilyItem familyItem = mFamilyList.get(position);
						if (!"".equals(familyItem.getNumber()) && familyItem.getNumber().length() == 11) {
							if (buddy.isAdmin()) {
								buddyRole = BuddyRole.getRole(familyItem.getRoleIndex());
								showEnterDialog(familyItem.getNumber());
							} else {
								Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext, R.string.no_attention_no_up_adminer, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		// Admin only: a filled slot opens the delete confirmation, and an empty slot asks the host
		// to add a member.
		viewHolder.mRlSubscribe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QQConnect qqConnect = QQConnectList.getInstance().activedUser;
				if (qqConnect == null) {
					TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null---------");
				} else {
					Buddy buddy = qqConnect.getActiveBuddy();
					if (buddy == null) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "buddy is null---------");
					} else {
						if (buddy.isAdmin()) {
							FamilyItem familyItem = mFamilyList.get(position);
							TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe---------");
							if (familyItem.getNumber().length() == 11) {
								TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe---------");
								showDelFamilyDialog(familyItem.getNumber(),BuddyRole.getRole(familyItem.getRoleIndex()));
							} else {
								// No member in this slot yet: ask the host to open the add-member flow
								Message msg = handler.obtainMessage();
								msg.what = 6;
								// The payload joins the buddy's IMEI and the slot's role index
								// with a comma, so role 3 gives a string ending in ",3".
								msg.obj = buddy.getImei() + "," + familyItem.getRoleIndex();
								handler.sendMessage(msg);
							}
						} else {
							Toast.makeText(mContext, R.string.no_admin_no_oper, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		viewHolder.mRlCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FamilyItem familyItem = mFamilyList.get(position);
				if (familyItem.getNumber().length() == 11) {
					showCallDialog(TorneNexTool.getStringFromR(mContext, R.string.sure_call_phone) + ": " + familyItem.getNumber(),familyItem.getNumber());
				} else {
					Toast.makeText(mContext, R.string.role_no_member, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		familyItem = mFamilyList.get(position);
		int drawableRes = 0;
		// Roles outside 1 to 6 fall back to the first avatar; e.g. role 4 uses contact_avatar4,
		// while role 0 or 7 uses contact_avatar1.
		if (mFamilyList.get(position).getRoleIndex() >= 1 && mFamilyList.get(position).getRoleIndex() <= 6) {
			drawableRes = avatars[mFamilyList.get(position).getRoleIndex() - 1];
		} else {
			drawableRes = avatars[0];
		}
		
		viewHolder.ivAvatar.setBackgroundResource(drawableRes);
		String familyPhoneStr = "";
		// An empty slot shows the no_attention text and hides the indicator, so it offers nothing
		// to call.
		if (mFamilyList.get(position).getNumber().length() == 11) {
			familyPhoneStr = familyItem.getNumber();
			viewHolder.ivIndicator.setVisibility(View.VISIBLE);
		} else {
			familyPhoneStr = TorneNexTool.getStringFromR(mContext, R.string.no_attention);
			viewHolder.ivIndicator.setVisibility(View.GONE);
		}
		
		viewHolder.tvNumber.setText(familyPhoneStr);
		
		// Like the checks below, this allows the active user or buddy to be null.
		Buddy buddy = TorneNexTool.getActiveBuddy();
		// True only when the active buddy is an admin and the slot is filled; it picks the plain
		// admin icon, otherwise admin_select is shown.
		boolean isMyFamily = buddy != null && buddy.isAdmin() && (familyItem.getNumber().length() == 11 ? true : false);
		// Admins see the subscribe icons and everyone else sees the _no variants; in both sets the
		// _disable icon marks a filled slot.
		if (mQQConnect != null && mQQConnect.getActiveBuddy() != null) {
			if (mQQConnect.getActiveBuddy().isAdmin()) {
				viewHolder.ivAdmin.setBackgroundResource(isMyFamily ? R.drawable.admin : R.drawable.admin_select);
				viewHolder.ivSubscribe.setBackgroundResource(familyPhoneStr.length() == 11 ? R.drawable.subscribe_disable : R.drawable.subscribe);
			} else {
				viewHolder.ivAdmin.setBackgroundResource(R.drawable.admin_select);
				viewHolder.ivSubscribe.setBackgroundResource(familyPhoneStr.length() == 11 ? R.drawable.subscribe_no_disable : R.drawable.subscribe_no);
			}
		} else {
			viewHolder.ivAdmin.setBackgroundResource(R.drawable.admin_select);
			viewHolder.ivSubscribe.setBackgroundResource(familyPhoneStr.length() == 11 ? R.drawable.subscribe_no_disable : R.drawable.subscribe_no);
		}
		
		viewHolder.tvAdmin.setText(R.string.up_adminer);
		
		String tvNameResult = "";
		// An admin member gets the admin label in full-width parentheses after the role name.
		if(familyItem.getAdmin()){
			tvNameResult = BuddyRole.getName(familyItem.getRoleIndex(), mContext) + "（" + TorneNexTool.getStringFromR(mContext, R.string.fragment_left_tv_admin) + "）";  
		}else{
			tvNameResult = BuddyRole.getName(familyItem.getRoleIndex(), mContext);
		}
		viewHolder.tvName.setText(tvNameResult);
		// The middle action reads delete for a filled slot and add for an empty one, matching what
		// the subscribe click does.
		viewHolder.tvSubscribe.setText(familyPhoneStr.length() == 11 ? R.string.del_member : R.string.add_member);
		viewHolder.ivCall.setBackgroundResource(familyPhoneStr.length() == 11 ? R.drawable.acz : R.drawable.acz_select);
		viewHolder.tvCall.setText(R.string.call_phone);
		viewHolder.mLL.setTag(Integer.valueOf(position));
		return convertView;
	}
	
	/**
	 * Caches one row's sub views so that a recycled row skips findViewById.
	 */
	class ViewHolder {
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
	
	/**
	 * Stores the number and role for delFamily, then shows a centred confirmation two thirds of
	 * the screen wide, e.g. 720 px on a 1080 px display; confirming only posts message 8 with
	 * "del".
	 */
	private void showDelFamilyDialog(String number, BuddyRole role) {
        final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
        familyNumber = number;
        buddyRole = role;
        dialog.setText1(mContext.getString(R.string.fla_tv_del,number))
        		.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
        		.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
        		.setButtonLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Message msg = handler.obtainMessage();
				msg.what = 8;
				msg.obj = "del";
				handler.sendMessage(msg);
				
				dialog.dismiss();
			}
		}).setButtonRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + params.width + "  height: " + params.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);      
        dialog.show();
	}
	
	/**
	 * Starts the delete request for familyNumber and buddyRole as showDelFamilyDialog left them,
	 * with a progress dialog whose timeout shows del_member_timeout. It does nothing when no user
	 * or buddy is active.
	 */
	public void delFamily(String adminpsw){
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "",10L, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils progressDialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "del family timeout!");
						Toast.makeText(progressDialog.getmCurContext(), R.string.del_member_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				SendDelFamilyAynsc sendDelFamilyAynsc = new SendDelFamilyAynsc(qqConnect.getUserID(), qqConnect.getPassword(),
						buddy.getImei(), "000000", buddy.getRole(), buddy.getIndex(), familyNumber, buddyRole, handler, mContext,adminpsw);
				sendDelFamilyAynsc.start();
			}
		}
	}
	
	/**
	 * Shows the promote confirmation only for a filled slot; the role to promote is already in
	 * buddyRole from the admin click, and confirming posts message 8 with "changeAdmin".
	 */
	private void showEnterDialog(String phoneNumber){
		if (phoneNumber.length() == 11) {
			final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
			dialog.setText1(mContext.getString(R.string.fla_tv_sure, phoneNumber))
			.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
			.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
			.setButtonLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.obj = "changeAdmin";
					handler.sendMessage(msg);
					
					dialog.dismiss();
				}
			}).setButtonRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Window window = dialog.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + params.width + "  height: " + params.height);
			window.setGravity(Gravity.CENTER);
			window.setAttributes(params);
			dialog.show();
		}
	}
	
	/**
	 * Sends the admin change with the given password; unlike delFamily it passes no phone number,
	 * only buddyRole from the last admin click.
	 */
	public void changeAdmin(String admin){
		QQConnect qqConnect = QQConnectList.getInstance().activedUser;
		if (qqConnect != null) {
			Buddy buddy = qqConnect.getActiveBuddy();
			if (buddy != null) {
				ProgressDialogUtils.getInstance().createProgressDialog(mContext, mContext.getString(R.string.wait_string), "",10L, new ProgressDialogUtils.OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils progressDialog) {
						TrackerLog.println(TrackerLog.getFileLineMethod(), "change admin timeout!");
						Toast.makeText(progressDialog.getmCurContext(), R.string.change_admin_timeout, Toast.LENGTH_SHORT).show();
					}
				});
				SendAdminChangeAynsc sendAdminChangeAynsc = new SendAdminChangeAynsc(qqConnect.getUserID(), qqConnect.getPassword(),
						buddy.getImei(), "000000", buddy.getRole(), buddy.getIndex(), buddyRole, handler, mContext,admin);
				sendAdminChangeAynsc.start();
			}
		}
	}
	
	/**
	 * Asks before calling; the confirm button checks the number again and starts ACTION_CALL,
	 * which dials at once without the dialer and needs the CALL_PHONE permission.
	 */
	private void showCallDialog(String text,final String number){
		final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
		dialog.setTitleText(TorneNexTool.getStringFromR(mContext, R.string.cue)).setText1(text)
		.setEditText(false)
		.setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
		.setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
		.setButtonLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!number.equals("") && number.length() == 11) {
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));
					mContext.startActivity(intent);
				}
				dialog.dismiss();
			}
		}).setButtonRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(params);      
		dialog.show();
	}
}
