/*
 * Builds the left navigation menu: a header with the active buddy's avatar, nickname and admin
 * crown, a horizontal strip with the other buddies' avatars, and menu rows whose clicks are passed
 * to the host activity as integer codes through MenuLeftCallback. refreshMoreView rebuilds the
 * strip from the active QQConnect's valid buddies. It runs when the view is created and whenever
 * one of two broadcast actions arrives. Picking a buddy in the strip changes the active buddy
 * index, requests that buddy's phonebook through HttpsComposer, rebuilds the strip and reloads the
 * map waypoint. The phonebook reply comes back through response. onAttach has to run before
 * onCreate, because the receiver is registered on the activity stored there.
 */
package com.tornenex.tracker.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.TrackerActivity;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.HorizontalListView;
import com.tornenex.tracker.widget.roundedimage.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the menu rows and its own HttpCallback, so HTTP
 * replies it starts come back to response below.
 */
public class MenuLeftFragment extends Fragment implements View.OnClickListener, HttpsComposer.HttpCallback {
	
	private static final String TAG = "MenuLeftFragment";
	private CircleImageView mQQAvatarView;
	private TextView mQQNicknameTextView;
	private StreamAdapter mBuddyAvatarListAdapter;
	private HorizontalListView mListViewAvatar;
	
	/**
	 * Set in onAttach by casting the host activity. Every menu action leaves this fragment only
	 * through selectMenuItem.
	 */
	private MenuLeftCallback mMenuLeftCallback;
	/**
	 * The host activity. It is used for registering receivers, toasts, resources, bitmap decoding
	 * and finding the push notification icon.
	 */
	private Activity mContext;
	
	private RelativeLayout mRlLastedPosition;
	private RelativeLayout mRlSportData;                              
	private RelativeLayout mRlSafeAera;
	private RelativeLayout mRlSettingGloable;
	private RelativeLayout mRlBle;
	private RelativeLayout contact_rl_setting;
	private RelativeLayout friendship_rl;
	private LinearLayout mNotificationLl;
	
	private LinearLayout mBtnSetting;
	private View view;
	
	private ImageView mIvOnlineBuddy;
	
	/**
	 * Codes the host receives in selectMenuItem. This fragment only sends them, and the host
	 * decides what each one opens.
	 */
	public interface MenuLeftCallback {
		public int ChangeBuddyIndex = 10000;
		public int GetWayPointsIndex = 10001;
		public int ShowSportDataIndex = 10002;
		public int BabyInfoIndex = 10003;
		public int FunctionSetIndex = 10005;
		public int BLEActivityIndex = 10006;
		public int ChangeLoginPswIndex = 10007;
		public int SafeFenceIndex = 10008;
		// 扫一扫获取绑定设备
		public int QRScannerIndex = 10010;
		// 联系人
		public int ContactIndex = 10011;
		// 亲友
		public int FriendshipIndex = 10012;
		// 推送消息
		public int NotificationIndex = 10013;
		/**
		 * Called with one of the constants above. The same code can come from several places; for
		 * example, QRScannerIndex comes both from the add button and from an empty buddy list.
		 */
		public void selectMenuItem(int pos);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Throws ClassCastException at attach time if the host activity does not implement
		// MenuLeftCallback.
		mMenuLeftCallback = (MenuLeftCallback) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onCreate---------------------");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refreshLeftFragmentDataAction");
		intentFilter.addAction("tracker.action.refreshavatar");
		// Registered on the activity in onCreate and unregistered in onDestroy. Both calls have to
		// stay paired on the same activity object.
		mContext.registerReceiver(mMenuLeftBroadcast, intentFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onCreateView---------------------");
		// With no container nothing is inflated, so initView and refreshMoreView do not run and
		// the view fields stay unset.
		if (container == null)
			return null;
		view = inflater.inflate(R.layout.fragment_leftmenu, container, false);
		initView(view);
		// Has to follow initView, because refreshMoreView fills the adapter and the header views
		// that initView creates.
		refreshMoreView();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onActivityCreated---------------------");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onSaveInstanceState---------------------");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onViewStateInstanceRestored---------------------");
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onResume---------------------");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onPause---------------------");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver in onCreate. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		mContext.unregisterReceiver(mMenuLeftBroadcast);
		TrackerLog.println(TrackerLog.getFileLineMethod(),"onDestroy---------------------");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Matches the clicked view by identity against the bound fields and forwards the matching
		// code. A view with no matching branch produces no callback.
		if (v == mQQAvatarView) {
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.BabyInfoIndex);
		} 
		else if (v == mRlLastedPosition) {
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.GetWayPointsIndex);
		} 
		else if(v == mRlSafeAera){
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.SafeFenceIndex);
		}
		else if (v == mRlSettingGloable) {
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.FunctionSetIndex);
		} 
		else if (v == mRlSportData) {
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.ShowSportDataIndex);
		}
		else if(v==contact_rl_setting){
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.ContactIndex);
		}
		else if(v==friendship_rl){
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.FriendshipIndex);
		}
		else if(v==mNotificationLl){
			mMenuLeftCallback.selectMenuItem(MenuLeftCallback.NotificationIndex);
		}
	}
	/**
	 * Binds the layout views by id. Each cast has to match the widget type declared in
	 * fragment_leftmenu, or a ClassCastException is thrown here.
	 */
	private void initView(View view) {
		mQQAvatarView 			= (CircleImageView) view.findViewById(R.id.qqinfo_avatar_imagebutton);
		mQQNicknameTextView 	= (TextView) view.findViewById(R.id.qqinfo_nickname_textview);
		mListViewAvatar 		= (HorizontalListView) view.findViewById(R.id.avatars_list);
		mRlLastedPosition 		= (RelativeLayout) view.findViewById(R.id.buddy_setting_rl_lasted_position);
		mRlSportData 			= (RelativeLayout) view.findViewById(R.id.buddy_setting_rl_sport);
		mRlSafeAera 			= (RelativeLayout) view.findViewById(R.id.buddy_setting_rl_safe);
		mRlSettingGloable 		= (RelativeLayout) view.findViewById(R.id.buddy_setting_rl_setting);
		mBtnSetting 			= (LinearLayout) view.findViewById(R.id.setting_password_submit);
		contact_rl_setting      = (RelativeLayout)view.findViewById(R.id.contact_rl_setting);
		friendship_rl       	= (RelativeLayout)view.findViewById(R.id.friendship_rl);
		mNotificationLl = (LinearLayout) view .findViewById(R.id.push_notification_ll);
		mIvOnlineBuddy          = (ImageView) view.findViewById(R.id.online_buddy_admin_iv);

		mQQAvatarView.setOnClickListener(this);
		mRlSettingGloable.setOnClickListener(this);
		mRlSafeAera.setOnClickListener(this);
		mRlLastedPosition.setOnClickListener(this);
		mRlSportData.setOnClickListener(this);
		contact_rl_setting.setOnClickListener(this);
		friendship_rl.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mNotificationLl.setOnClickListener(this);

		// The adapter starts empty. refreshMoreView fills it after initView.
		mBuddyAvatarListAdapter = new StreamAdapter(mContext);
		mListViewAvatar.setAdapter(mBuddyAvatarListAdapter);
		mListViewAvatar.setOnItemClickListener(ListOnItemClick);
	}

	/**
	 * Handles a tap in the avatar strip. The add button leads to device binding; any other item
	 * becomes the active buddy.
	 */
	AdapterView.OnItemClickListener ListOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			TrackerLog.println(TrackerLog.getFileLineMethod(),"selected position = " + position);
			StreamItem clickItem = mBuddyAvatarListAdapter.getItem(position);
			// The add button is the last item and exists only when there are fewer than six valid
			// buddies.
			if (clickItem.mIsAddButton) {
				addBuddyButtonClick();
			} 
			else {
				QQConnect qqContext = QQConnectList.getInstance().activedUser;
				if(qqContext!=null){
					// The index is reset to 0 first. The loop then sets it to the tapped item's
					// mIndex, which is the index of that buddy in QQConnect.
					qqContext.setActiveBuddyIndex(0);
					Buddy activeBuddy;
					int count = mBuddyAvatarListAdapter.getCount();
					// 改变被选中的样式，并且得到要显示的Buddy
					for (int i = 0; i < count; i++) {
						StreamItem item = mBuddyAvatarListAdapter.getItem(i);
						// These selection flags are short-lived, because refreshMoreView below
						// clears and rebuilds every item from the new active index.
						item.mIsSelected = (i == position);
						if(item.mIsSelected){	
							qqContext.setActiveBuddyIndex(item.mIndex);
							activeBuddy=qqContext.getActiveBuddy();
							if(activeBuddy==null){
								// If the index does not resolve to a buddy, the handler stops
								// here, with no refresh, no waypoint reload and no
								// ChangeBuddyIndex callback.
								return;
							}
							// The phonebook request does not return its result here. The reply
							// arrives in response with httpType 18.
							HttpsComposer.GetPhonebook(mContext, MenuLeftFragment.this);
						}
					}
					
					// Rebuilding moves the tapped buddy into the header and removes it from the
					// strip. The previously active buddy reappears in the strip as a grey avatar.
					refreshMoreView();
					loadNewPoint();
					// The host activity is told that the active buddy changed.
					mMenuLeftCallback.selectMenuItem(MenuLeftCallback.ChangeBuddyIndex);
				}
			}
		}
	};
	
	/**
	 * Draws the source through a colour matrix with saturation 0 onto a new ARGB_8888 bitmap of
	 * the same width and height. The source is left as it is, and each call makes a new bitmap.
	 */
	public static final Bitmap grey(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap bmpGrey = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrey);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bitmap, 0, 0, paint);
		return bmpGrey;
	}

	/**
	 * One cell of the avatar strip. mIndex is the buddy's index in QQConnect, or 0 for the add
	 * button.
	 */
	class StreamItem {
		Bitmap mBitmap;
		boolean mIsSelected;
		boolean mIsAddButton;
		ImageView.ScaleType mScaleType;
		int mIndex;
		String mImei;
		String mNickName;
		boolean mIsAdmin;

		StreamItem(Context context,
				boolean isSelected,
				boolean isAddButton,
				boolean needLoadImage,
				int resourceId,
				Bitmap action,
				ImageView.ScaleType scaleType,
				int index,
				String imei,
				String nickName,
				boolean isAdmin) {
			// With needLoadImage set, resourceId is decoded and the action bitmap is ignored.
			// Otherwise action is used as given and resourceId is ignored.
			if (needLoadImage) {
				mBitmap = BitmapFactory.decodeResource(context.getResources(),resourceId);
			} 
			else {
				mBitmap = action;
			}
			mIsSelected = isSelected;
			mIsAddButton = isAddButton;
			mScaleType = scaleType;
			mIndex=index;
			mImei=imei;
			mNickName=nickName;
			mIsAdmin=isAdmin;
		}
	}

	/**
	 * The layout resource passed to super is 0, because getView inflates avatar_list_item itself
	 * instead of relying on ArrayAdapter's default views.
	 */
	class StreamAdapter extends ArrayAdapter<StreamItem> {
		private final LayoutInflater mInflater;

		public StreamAdapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			// Reuses a recycled row when the list offers one and inflates a new row only when it
			// does not.
			if (convertView == null) {
				view = (ViewGroup) mInflater.inflate(R.layout.avatar_list_item,parent, false);
			} 
			else {
				view = (ViewGroup) convertView;
			}
			StreamItem item = getItem(position);
			Bitmap b;
			// Buddy items are built only for non-active buddies, so their isSelected is false and
			// they are drawn grey. The add button is built with isSelected true and keeps its
			// colours.
			if(item.mIsSelected){
				b = item.mBitmap;
			}
			else{
				b = grey(item.mBitmap);
			}
				
			// The greyed copy replaces mBitmap. The bitmap refreshMoreView recycles later is
			// therefore the last one drawn for the item.
			item.mBitmap = b;
			CircleImageView imageView = (CircleImageView) view.findViewById(R.id.rounded_image_view);
			imageView.setImageBitmap(b);
			
			if (item.mIsAddButton) {
				// The add button has no ring. Buddy avatars get a 2-pixel light grey ring, rgb
				// 193,193,193.
				imageView.setBorderWidth(0);
			} 
			else {
				imageView.setBorderWidth(2);
				imageView.setBorderColor(Color.rgb(193, 193, 193));
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			TextView textView = (TextView) view.findViewById(R.id.menu_left_imei);
			textView.setText(item.mNickName);
			ImageView isAdminIv = (ImageView) view.findViewById(R.id.offline_buddy_iv);
			// The crown is cleared explicitly for non-admins, because a reused row may still show
			// the crown of the item it displayed before.
			if (item.mIsAdmin) {
				isAdminIv.setImageResource(R.drawable.offline_crown);
			} else {
				isAdminIv.setImageDrawable(null);
			}
			
			return view;
		}
	}
	

	/**
	 * Both actions lead to the same full rebuild of the strip and header. They are separate only
	 * so that two different senders can trigger it.
	 */
	private BroadcastReceiver mMenuLeftBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			TrackerLog.println(TrackerLog.getFileLineMethod(),"action: " + action);
			if (action.equals("refreshLeftFragmentDataAction")) {
				refreshMoreView();
			} else if (action.equals("tracker.action.refreshavatar")) {
				refreshMoreView();
			}

		}
	};
	
	/**
	 * Any positive count picks the unread selector. For example, 3 shows the unread icon and 0
	 * shows the plain one. The icon is looked up in the activity's view tree, not in this
	 * fragment's view.
	 */
	public void refreshPushUnreadFlag(long queryUnreadPush) {
		Drawable drawable = null;
		if (queryUnreadPush > 0) {
			drawable = getResources().getDrawable(R.drawable.unread_push_notification_selector);
		}
		else {
			drawable = getResources().getDrawable(R.drawable.push_notification_selector);
		}
		ImageView img = (ImageView) mContext.findViewById(R.id.push_notification_iv);
		img.setImageDrawable(drawable);
	}
	
	/**
	 * Recycles the old strip bitmaps and rebuilds the strip from the active user's valid buddies.
	 * It then updates the header and announces the change by broadcast.
	 */
	public void refreshMoreView() {
		TrackerLog.println(TrackerLog.getFileLineMethod(),"refreshMoreView---------");
		QQConnect activedUser=QQConnectList.getInstance().activedUser;
		if(activedUser!=null){
			int count;
			count = mBuddyAvatarListAdapter.getCount();
			StreamItem item;
			
			for (int i = 0; i < count; i++) {
				TrackerLog.println(TrackerLog.getFileLineMethod(),"i:"+i + "  count:  "+count);
				item = mBuddyAvatarListAdapter.getItem(i);
				// Frees the pixel memory of each old cell before clear drops the items. Setting
				// mBitmap to null keeps the same bitmap from being recycled a second time.
				if (item != null && item.mBitmap != null) {
					if(!item.mBitmap.isRecycled()){
						item.mBitmap.recycle();
					}
					item.mBitmap = null;
				}
				System.gc();
			}
			
			mBuddyAvatarListAdapter.clear();
			int activeIndex=activedUser.getActiveBuddyIndex();
			ArrayList<Buddy> buddyArray =activedUser.getAllValidBuddies();
			// The active buddy is shown in the header, so the loop below skips it and the strip
			// holds only the others.
			if(buddyArray!=null&&buddyArray.size()>0){
				for (int i = 0; i < buddyArray.size(); i++) {
					Buddy buddy=buddyArray.get(i);
					boolean isSelected=activeIndex==buddy.getIndex();
					if (activeIndex != buddy.getIndex()) {
						// A buddy with no avatar string gets the default drawable. Otherwise the
						// avatar string is turned into a bitmap by Util.stringtoBitmap.
						if(buddy.getAvatar()==null){	
							mBuddyAvatarListAdapter.add(new StreamItem(mContext,isSelected, false,true,
						              R.drawable.avatar_default, null,ImageView.ScaleType.CENTER_INSIDE,buddy.getIndex(),buddy.getImei(),buddy.getNickName(),buddy.isAdmin()));	
						}else{
							mBuddyAvatarListAdapter.add(new StreamItem(mContext,isSelected, false, false,
						            R.drawable.avatar_default, Util.stringtoBitmap(buddy.getAvatar()),ImageView.ScaleType.CENTER_INSIDE,buddy.getIndex(),buddy.getImei(),buddy.getNickName(),buddy.isAdmin()));	
						}
					}
				}
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------------------");
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------------------");
					
				// The count includes the active buddy. With 3 valid buddies the strip shows 2
				// avatars and the add button; with 6 it shows 5 avatars and no add button.
				if (buddyArray.size() < 6) { // 不足6个时显示添加按钮
					mBuddyAvatarListAdapter.add(new StreamItem(mContext, true,true,true, R.drawable.add_buddy, null,ImageView.ScaleType.FIT_CENTER, 0,"",mContext.getString(R.string.add_buddy_string),false));
				}
				TrackerLog.println(TrackerLog.getFileLineMethod(),"-----------------------");
				// The header is updated after the strip. The changeavatar broadcast then lets
				// other listeners pick up the new avatars.
				showBuddyInfo();
				mContext.sendBroadcast(new Intent().setAction("tracker.action.changeavatar"));
			}
			else{//当没有好友时的初始状态设计
				// With no valid buddies the host is sent QRScannerIndex, which starts the device
				// binding flow instead of showing an empty menu.
				mMenuLeftCallback.selectMenuItem(MenuLeftCallback.QRScannerIndex);
			}
		}
		else{
			// With no active user the strip, the header and the host are all left unchanged.
			TrackerLog.println(TrackerLog.getFileLineMethod(),"activeQQ is null!");
		}	
	}
	
	/**
	 * Closes any progress dialog first, then reloads the last waypoint on the map. The reload
	 * happens only when the host is a TrackerActivity.
	 */
	private void loadNewPoint() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		// 显示当前的信息
		if (mContext instanceof TrackerActivity) {
			((TrackerActivity) mContext).loadMapLastWaypoint();
		}

	}
	
	/**
	 * Returns without changes when there is no active user, no active buddy, or the active buddy
	 * is not valid.
	 */
	private void showBuddyInfo() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "showBuddyInfo----------------------");
		QQConnect qqContext = QQConnectList.getInstance().activedUser;
		if(qqContext!=null){
			Buddy buddy = qqContext.getActiveBuddy();
			if(buddy==null) return;
			if(buddy.isValid()) {		
		        Bitmap b=null;
		        
				// 显示Buddy的属性
		        if(buddy.getAvatar()!=null){
		        	 b=Util.stringtoBitmap(buddy.getAvatar());
		        }else{
		        	b=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.avatar_default);
		        }
		        
		         if (buddy.isAdmin()) 
		         {
		        	 mIvOnlineBuddy.setImageResource(R.drawable.online_crown);
		         }
		         else 
		         {
		        	 mIvOnlineBuddy.setImageDrawable(null);
		         }
		         
				// The header's current bitmap is passed to recycleBitmap before the new avatar is
				// set.
				mQQAvatarView.recycleBitmap();
				mQQAvatarView.setImageBitmap(b);
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------------------");
		    	mQQAvatarView.setBorderWidth(3);
		    	mQQAvatarView.setBorderColor(getResources().getColor(R.color.avatar_circle_color));
		    	mQQAvatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    	
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------------------");
				mQQNicknameTextView.setText(buddy.getNickName());
				TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------------------");
			}
		}
	}

	/**
	 * Sends the same QRScannerIndex code that refreshMoreView sends when the list is empty.
	 */
	private void addBuddyButtonClick() {
		TrackerLog.println(TrackerLog.getFileLineMethod(), "addBuddyButtonClick-----------------------------");
		mMenuLeftCallback.selectMenuItem(MenuLeftCallback.QRScannerIndex);
	}
   
	/**
	 * Only httpType 18, the phonebook request started from the strip click, is handled. httpState
	 * 1 shows the failure toast, 2 shows the timeout toast, and 0 applies the JSON to the buddy
	 * named by its "IN" field.
	 */
	@Override
	public void response(int httpType, int httpState, int errorCode, Object object) {
		TrackerLog.i(TAG, "httpType="+httpType + "   errorCode"+ errorCode+"  httpsState="+httpState+"  object="+object);
		switch (httpType) {
		// 获取通讯录
		case 18:
			if(httpState == 1){
				Toast.makeText(mContext, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
				break;
			}else if(httpState == 2){
				Toast.makeText(mContext, R.string.get_contact_timeout, Toast.LENGTH_SHORT).show();
				break;
			}
			if (httpState == 0 && object != null) {
				// The check is for the exact class, so any other object type, including a
				// JSONObject subclass, leads to the failure toast.
				if(object.getClass().equals(JSONObject.class)){
					JSONObject json = (JSONObject) object;
					int index = 0;
					try {
						// If "IN" is missing or not an int, JSONException is thrown and only
						// logged, and no buddy is updated.
						index = json.getInt("IN");
						QQConnect qqContext = QQConnectList.getInstance().activedUser;
						if(qqContext!=null){
							Buddy buddy = qqContext.getBuddyWithIndex(index);
							if (buddy != null) {
								buddy.decomposeJson(mContext, json);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}else{
					Toast.makeText(mContext, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;

		}

	}
}
