/*
 * Binds a contact list to swipeable rows whose layout depends on position: row 0 is an admin
 * header, row 6 is a divider section, and all other rows are member entries. getView,
 * getItemViewType and getSwipeMenuType share one position rule, under which only rows 1 to 5 can
 * show a short number and a call button. The active user from QQConnectList and the active buddy
 * from TorneNexTool fill the header and decide who may edit or swipe. Taps go back to the caller's
 * Handler, or start the edit activity or a phone call.
 */
package com.tornenex.tracker.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.EditContactPeopleActivity;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.swipemenulistview.BaseSwipListAdapter;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.util.ArrayList;

public class NewContactListAdapter extends BaseSwipListAdapter {
	/**
	 * Holds the caller's list itself, not a copy, so the caller's changes show up once the list
	 * view redraws.
	 */
	public ArrayList<MyContactItem> mContactList;
	private LayoutInflater mInflater;
	private String mMyPhoneNumber = ""; // 我的手机号
	private Activity mContext;
	/**
	 * Receives what=1, with no payload, when the unsubscribe label in the header is tapped.
	 */
	private Handler handler;

	private QQConnect mQQConnect = null;

	public NewContactListAdapter(Activity context,
			ArrayList<MyContactItem> ContactList, Handler handler) {
		super();
		this.mContactList = ContactList;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The active user is read once here, so a later change of active user is not seen by this
		// adapter.
		mQQConnect = QQConnectList.getInstance().activedUser;
		if (mQQConnect != null) {
			mMyPhoneNumber = mQQConnect.getUserID();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "number: "
					+ mMyPhoneNumber + "  " + mContactList.size());
		}
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return mContactList != null ? mContactList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mContactList != null && mContactList.size() > 0
				&& mContactList.size() >= position ? mContactList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Rows 1 to 5 with a non-empty short number get type 2, and all other rows get 1; for
		// example, position 3 with short number "661" gives 2, while position 7 gives 1 whatever
		// its short number.
		int type = 1;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position="
				+ position);
		if (position < 1 || position > 5) {
			TrackerLog.println("getSwipeMenuType", "其他成员");
		} else {
			MyContactItem item = mContactList.get(position);
			if (null != item) {

				if (!item.getCornetNum().equals("")) {
					TrackerLog.println("getSwipeMenuType", "短号不等于空");
					type = 2;
				} else {
					TrackerLog.println("getSwipeMenuType", "短号等于空");
				}
			}
		}

		return type;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean result = true;
		// Rows 0 and 6 are disabled so list clicks on the header and the divider are ignored;
		// other rows defer to the base class.
		if (position == 0 || position == 6) {
			result = false;
		} else {
			result = super.isEnabled(position);
		}

		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int groupPosition = position;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "groupPosition:"
				+ groupPosition);

		int type = getItemViewType(groupPosition);
		TrackerLog.println(TrackerLog.getFileLineMethod(), "type:" + type);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contact_manage_item,
					parent, false);
			new MyViewHolder(convertView);
		}

		// The holder is read back from the row's tag; if none is found, the row is returned
		// without any binding.
		MyViewHolder viewHolder = (MyViewHolder) convertView.getTag();
		if (null != viewHolder) {
			// The notice text is set on every bind, with the device type name put into the
			// permission string.
			viewHolder.tv_notice.setText(mContext.getString(
					R.string.other_member_permission,
					mContext.getString(R.string.device_type)));
			if (mContext.getPackageName().equals("com.tornenex.ylbb")) {
				viewHolder.tv_other.setText(mContext
						.getString(R.string.other_contacter));
			}
			switch (position) {
			case 0:
				viewHolder.layout1.setVisibility(View.VISIBLE);
				viewHolder.layout2.setVisibility(View.GONE);
				viewHolder.layout3.setVisibility(View.GONE);

				// Header content depends on the active buddy; with no active buddy, none of the
				// header's children are touched.
				final Buddy buddy = TorneNexTool.getActiveBuddy();

				if (null != buddy) {
					// Only an admin sees the unsubscribe and admin labels.
					if (buddy.isAdmin()) {
						viewHolder.unsubsribedTv.setVisibility(View.VISIBLE);
						viewHolder.adminTv.setVisibility(View.VISIBLE);
					} else {
						viewHolder.unsubsribedTv.setVisibility(View.GONE);
						viewHolder.adminTv.setVisibility(View.GONE);
					}
					final MyContactItem firstContactItem = mContactList.get(0);
					// A null first item stops binding and makes getView return a null view.
					if (null == firstContactItem) {
						convertView = null;

						break;
					}
					// Avatar indexes are 1-based: index 3 shows avatars[2], while 0, a negative
					// value or anything above 20 shows avatars[0].
					int admin_avatarIdx = firstContactItem
							.getAvatarIndex();
					if (admin_avatarIdx >= 1 && admin_avatarIdx <= avatars.length) {
						admin_avatarIdx = admin_avatarIdx - 1;
					} else {
						admin_avatarIdx = 0;
					}
					Bitmap avatarBitmap = BitmapFactory.decodeResource(
							mContext.getResources(),
							avatars[admin_avatarIdx]);
					viewHolder.adminIv.setImageBitmap(avatarBitmap);
					viewHolder.adminRole
							.setText(firstContactItem
									.getNickName());

					// The phone number shown comes from TorneNexTool, not from the first item's
					// number.
					viewHolder.telephoneTv.setText(TorneNexTool
							.getUserId());
					String admin_cornet = firstContactItem.getCornetNum();

					// The short number appears in parentheses, as "(661)", only when it is
					// non-null and non-empty; otherwise its view is hidden.
					if ((null != admin_cornet)
							&& !admin_cornet.equals("")) {
						viewHolder.shortNumTv.setVisibility(View.VISIBLE);
						viewHolder.shortNumTv.setText("(" + admin_cornet
								+ ")");
					} else {
						viewHolder.shortNumTv.setVisibility(View.GONE);
					}

					viewHolder.unsubsribedTv
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Message msg = handler.obtainMessage();
									msg.what = 1;
									handler.sendMessage(msg);
								}
							});

					viewHolder.adminIv
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// These values are fixed when the row is bound, but admin
									// rights are checked again at tap time from the current active
									// buddy, and a non-admin only gets a toast.
									final int adminRoleIndex = buddy
											.getRoleIndex();
									final String telephone = firstContactItem
											.getNumber();
									final int avatarIdx = firstContactItem
											.getAvatarIndex();
									final String nickName = firstContactItem
											.getNickName();
									final String cornet = firstContactItem
											.getCornetNum();

									Buddy activeBuddy = TorneNexTool
											.getActiveBuddy();
									if (null != activeBuddy) {
										if (activeBuddy.isAdmin()) {
											Intent intent = new Intent();
											intent.putExtra("roleIndex",
													adminRoleIndex);
											intent.putExtra("telephone",
													telephone);
											intent.putExtra("avatar",
													avatarIdx);
											intent.putExtra("nickName",
													nickName);
											// The "number" extra carries the short number, while
											// "telephone" carries the full number.
											intent.putExtra("number", cornet);

											intent.setClass(mContext,
													EditContactPeopleActivity.class);
											mContext.startActivity(intent);
										} else {
											Toast.makeText(mContext,
													R.string.not_admin,
													Toast.LENGTH_SHORT)
													.show();
										}
									}
								}
							});
				}
				break;
			case 6:
				viewHolder.layout1.setVisibility(View.GONE);
				viewHolder.layout2.setVisibility(View.VISIBLE);
				viewHolder.layout3.setVisibility(View.GONE);
				break;
			default:
				viewHolder.layout1.setVisibility(View.GONE);
				viewHolder.layout2.setVisibility(View.GONE);
				viewHolder.layout3.setVisibility(View.VISIBLE);

				// The last row hides its divider line.
				if (position == (mContactList.size() - 1)) {
					viewHolder.lineView.setVisibility(View.GONE);
				} else {
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}

				MyContactItem item = mContactList.get(position);
				if (null == item) {
					convertView = null;
					break;
				}
				// The call icon is shown only on rows 1 to 5 that have a number.
				if (!(item.getNumber().equals("")) && (position <= 5)) {
					viewHolder.iv_phone.setVisibility(View.VISIBLE);
					viewHolder.iv_phone
							.setImageResource(R.drawable.contact_phone_selector);
				} else {
					viewHolder.iv_phone.setVisibility(View.GONE);
				}

				// Admins get the admin suffix appended to their nickname; for others, a null
				// nickname skips setting the name.
				if (item.isAdmin()) {
					viewHolder.tv_name.setText(item.getNickName()
							+ mContext
									.getString(R.string.fragment_left_tv_admin));
				} else {
					String name = item.getNickName();
					if (name != null) {
						viewHolder.tv_name.setText(name);
					}
				}

				// This uses the same 1-based mapping as the header, but an out-of-range index is
				// set to 1 before the subtraction, which also lands on avatars[0].
				int avatarIdx = item.getAvatarIndex();
				if ((avatarIdx <= 0) || (avatarIdx > avatars.length)) {
					avatarIdx = 1;
				}
				viewHolder.civ_avatar.setBackgroundResource(avatars[avatarIdx - 1]);

				String name1 = item.getNumber();
				String shortNum = item.getCornetNum();
				// With number N and short number 661, rows 1 to 5 show "N(661)" and later rows
				// show just N; an empty number shows the add-member text instead.
				if ((null != name1) && !"".equals(name1)) {
					if (position <= 5) {
						if (!shortNum.equals("")) {
							viewHolder.tv_number.setText(name1 + "(" + shortNum
									+ ")");
						} else {
							viewHolder.tv_number.setText(name1);
						}
					} else {
						viewHolder.tv_number.setText(name1);
					}
				} else {
					viewHolder.tv_number.setText(mContext
							.getString(R.string.add_member));
				}

				viewHolder.iv_phone.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The number is read again from the list at tap time by position, and a
						// call starts only for an 11-character string that passes
						// Util.isPhoneNumber; ACTION_CALL dials directly instead of opening the
						// dialer.
						String telephoneNumber = mContactList.get(position)
								.getNumber();
						if (Util.isPhoneNumber(telephoneNumber)
								&& !telephoneNumber.equals("")
								&& (telephoneNumber.length() == 11)) {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + telephoneNumber));
							mContext.startActivity(intent);
						}
					}
				});
				break;
			}
		}

		return convertView;
	}

	@Override
	public boolean getSwipEnableByPosition(int position) {

		// A row can be swiped only when there is no active buddy or the active buddy is admin, the
		// row is not 0 or 6, and its role index is outside 1 to 16 or its number is non-empty; for
		// example, role 3 with an empty number cannot be swiped, but role 3 with a number can.
		boolean canSwip = false;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position="
				+ position);
		Buddy word_buddy = TorneNexTool.getActiveBuddy();
		if ((null == word_buddy) || word_buddy.isAdmin()) {
			MyContactItem item = mContactList.get(position);
			if (null != item) {
				int index = item.getRoleIndex();
				if (((index < 1) || (index > 16) || !item.getNumber().equals(""))
						&& (position != 0) && (position != 6)) {
					canSwip = true;
				} else {
					canSwip = false;
				}
			} else {
				canSwip = false;
			}
		} else {
			canSwip = false;
		}

		return canSwip;
	}

	@Override
	public int getSwipeMenuType(int position) {
		// This follows the same short-number rule as getItemViewType, giving 2 only for rows 1 to
		// 5 with a non-empty short number.
		int type = 1;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position="
				+ position);
		MyContactItem item = mContactList.get(position);
		if (null != item) {
			int index = item.getRoleIndex();
			if ((position < 1) || (position > 5)) {
				TrackerLog.println("getSwipeMenuType", "其他成员");
			} else {
				if (!item.getCornetNum().equals("")) {
					TrackerLog.println("getSwipeMenuType", "短号不等于空");
					type = 2;
				} else {
					TrackerLog.println("getSwipeMenuType", "短号等于空");
				}
			}
		}

		return type;
	}

	/**
	 * Holds twenty avatar drawables; item avatar indexes 1 to 20 map to entries 0 to 19.
	 */
	private int[] avatars = { R.drawable.contact_avatar1,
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

}
