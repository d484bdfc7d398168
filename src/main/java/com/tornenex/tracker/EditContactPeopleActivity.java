/*
 * Edits one contact slot of the active tracked device: its avatar, nickname, phone number and
 * short number. The slot can also be promoted to group owner or removed. initView reads the slot's
 * original values from the launching Intent and keeps them as a baseline, and
 * checkSaveButtonVisable shows the save button only while the form differs from that baseline.
 * Saving sends one request at a time through HttpsComposer. The HttpCallback response() method
 * then either starts the next changed field or finishes the activity, so a full save is a chain of
 * telephone, then avatar and nickname, then short number. Promote and delete each ask for
 * confirmation in a NoticeDialog before their request is sent.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.adapter.NewGalleryAdapter;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.ecogallery.EcoGallery;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView;
import com.tornenex.tracker.ecogallery.EcoGalleryAdapterView.OnItemSelectedListener;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.asynchttp.HttpsComposer.HttpCallback;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.ProgressDialogUtils.OnTimeOutListener;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;
import com.tornenex.tracker.widget.CircleImageViewWithEditFont;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own views, to the avatar gallery selection and to HttpsComposer results, so every
 * network reply for this screen comes back through response() on this instance.
 */
public class EditContactPeopleActivity extends BaseActivity implements OnClickListener,
        OnItemSelectedListener, HttpCallback {

    private final static String TAG = "EditContactPeopleActivity";
	private EditText tv_name;
	private ImageButton back;
	private Button btn_upto_admin;
    private Button btn_del_member;
	private CircleImageViewWithEditFont head;
	private EditText cornetNum;
	private EditText telephoneNum;
	private ImageButton btn_sure;
	private ImageButton btn_tel_clear;
	private ImageButton btn_name_clear;
	private ImageButton btn_shortNum_clear;
	private RelativeLayout rl_shortNum;
	private TextView tv_shortNum;
	private TextView tv_telephone;
	private LinearLayout ll_container;

	/**
	 * Holds the twenty indicator dots in gallery order, so index i matches avatar[i] and gallery
	 * position i.
	 */
	private ArrayList<ImageView> dot_list = new ArrayList<ImageView>();

	private ImageView iv_dot1;
	private ImageView iv_dot2;
	private ImageView iv_dot3;
	private ImageView iv_dot4;
	private ImageView iv_dot5;
	private ImageView iv_dot6;
	private ImageView iv_dot7;
	private ImageView iv_dot8;
	private ImageView iv_dot9;
	private ImageView iv_dot10;
	private ImageView iv_dot11;
	private ImageView iv_dot12;
	private ImageView iv_dot13;
	private ImageView iv_dot14;
	private ImageView iv_dot15;
	private ImageView iv_dot16;
	private ImageView iv_dot17;
	private ImageView iv_dot18;
	private ImageView iv_dot19;
	private ImageView iv_dot20;
	private LinearLayout ll_cover_bg;
	private TextView tv_title;
	private EcoGallery avatar_gallery;
	private LinearLayout ll_choose_avatar;//选择头像的布局，包括隐藏与选择控件
	private TextView tv_hide;//显示在选择头像界面上方的隐藏
	private RelativeLayout rl_gray_bg;

	/**
	 * Holds the activity itself, so the dialogs and toasts built inside anonymous listeners have a
	 * Context without needing the outer this.
	 */
	private Activity mContext;
	/**
	 * One-based avatar number from the Intent (default 1); gallery position = avatarIndex - 1.
	 * Stays the original value, so change detection compares against it.
	 */
	private int avatarIndex;
	/**
	 * One-based slot number from the Intent (default 1). Slots 1 to 6 get the full form; higher
	 * numbers are treated as other members. The contact list is indexed with roleIndex - 1.
	 */
	private int roleIndex;
	/**
	 * short_number, telephone and nickName hold the values at launch, never null after initView.
	 * They are never updated after a send, so the check methods keep comparing against the launch
	 * state.
	 */
	private String short_number;
	private String telephone;
	private String nickName;
	/**
	 * Snapshot of the active buddy taken at the end of initView. onClick does nothing at all while
	 * this is null.
	 */
	private Buddy buddy;
	/**
	 * Contact list of the active buddy, or null when there was no buddy when initView ran.
	 */
	private ArrayList<MyContactItem> mContactList;

	/**
	 * Adapter over the avatar array; onItemSelected tells it which position to draw as selected.
	 */
	private NewGalleryAdapter galleryadapter;

	/**
	 * Twenty avatar drawables, indexed by gallery position, so avatarIndex 1 is avatar[0] and
	 * avatarIndex 20 is avatar[19].
	 */
	private int[] avatar = { R.drawable.contact_avatar1,
			R.drawable.contact_avatar2, R.drawable.contact_avatar3,
			R.drawable.contact_avatar4, R.drawable.contact_avatar5,
			R.drawable.contact_avatar6, R.drawable.contact_avatar7,
			R.drawable.contact_avatar8, R.drawable.contact_avatar9,
			R.drawable.contact_avatar10, R.drawable.contact_avatar11,
			R.drawable.contact_avatar12, R.drawable.contact_avatar13,
			R.drawable.contact_avatar14, R.drawable.contact_avatar15,
			R.drawable.contact_avatar16, R.drawable.contact_avatar17,
			R.drawable.contact_avatar18, R.drawable.contact_avatar19,
			R.drawable.contact_avatar20, };

	/**
	 * Shared by the name, short number and telephone fields so that any edit re-runs the save
	 * button check.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			 
			// Runs on every keystroke and on every programmatic setText, including the clears done
			// in onClick and the initial fills in initView.
			checkSaveButtonVisable();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Registers with the application's activity list; onDestroy removes it again, so the two
		// calls must stay paired.
		TorneNexApplication.getInstance().addActivity(this);
		setContentView(R.layout.new_cornet_edit);
		mContext = this;
		// initView must run after setContentView, because every findViewById in it looks inside
		// that layout.
		initView();
	}

	

	/**
	 * Binds the views, fills them from the Intent extras, adapts the layout to the slot type,
	 * wires the listeners and finally sets the save button's starting visibility.
	 */
	private void initView() {
		avatar_gallery = (EcoGallery) findViewById(R.id.choose_avatar_gallery);
		iv_dot1 = (ImageView) findViewById(R.id.iv_dot1);
		iv_dot2 = (ImageView) findViewById(R.id.iv_dot2);
		iv_dot3 = (ImageView) findViewById(R.id.iv_dot3);
		iv_dot4 = (ImageView) findViewById(R.id.iv_dot4);
		iv_dot5 = (ImageView) findViewById(R.id.iv_dot5);
		iv_dot6 = (ImageView) findViewById(R.id.iv_dot6);
		iv_dot7 = (ImageView) findViewById(R.id.iv_dot7);
		iv_dot8 = (ImageView) findViewById(R.id.iv_dot8);
		iv_dot9 = (ImageView) findViewById(R.id.iv_dot9);
		iv_dot10 = (ImageView) findViewById(R.id.iv_dot10);
		iv_dot11 = (ImageView) findViewById(R.id.iv_dot11);
		iv_dot12 = (ImageView) findViewById(R.id.iv_dot12);
		iv_dot13 = (ImageView) findViewById(R.id.iv_dot13);
		iv_dot14 = (ImageView) findViewById(R.id.iv_dot14);
		iv_dot15 = (ImageView) findViewById(R.id.iv_dot15);
		iv_dot16 = (ImageView) findViewById(R.id.iv_dot16);
		iv_dot17 = (ImageView) findViewById(R.id.iv_dot17);
		iv_dot18 = (ImageView) findViewById(R.id.iv_dot18);
		iv_dot19 = (ImageView) findViewById(R.id.iv_dot19);
		iv_dot20 = (ImageView) findViewById(R.id.iv_dot20);
		// Order matters: changeDotSelect treats list index as gallery position, so dot n must be
		// added at index n - 1.
		dot_list.add(iv_dot1);
		dot_list.add(iv_dot2);
		dot_list.add(iv_dot3);
		dot_list.add(iv_dot4);
		dot_list.add(iv_dot5);
		dot_list.add(iv_dot6);
		dot_list.add(iv_dot7);
		dot_list.add(iv_dot8);
		dot_list.add(iv_dot9);
		dot_list.add(iv_dot10);
		dot_list.add(iv_dot11);
		dot_list.add(iv_dot12);
		dot_list.add(iv_dot13);
		dot_list.add(iv_dot14);
		dot_list.add(iv_dot15);
		dot_list.add(iv_dot16);
		dot_list.add(iv_dot17);
		dot_list.add(iv_dot18);
		dot_list.add(iv_dot19);
		dot_list.add(iv_dot20);

		tv_title = (TextView) findViewById(R.id.psw_title);
		tv_name = (EditText) findViewById(R.id.et_name);
		head = (CircleImageViewWithEditFont) findViewById(R.id.baby_info_iv_avatar);
		head.setUseBitmapShader(false);
		btn_upto_admin = (Button) findViewById(R.id.upto_admin_btn);
        btn_del_member = (Button) findViewById(R.id.delete_member_btn);
		cornetNum = (EditText) findViewById(R.id.et_phone);
		telephoneNum = (EditText) findViewById(R.id.et_cel_lphone);

		back = (ImageButton) findViewById(R.id.ib_back);
		btn_tel_clear = (ImageButton) findViewById(R.id.ib_tel_clear);
		btn_name_clear = (ImageButton) findViewById(R.id.ib_name_clear);
		btn_shortNum_clear = (ImageButton) findViewById(R.id.ib_short_num_clear);
		btn_sure = (ImageButton) findViewById(R.id.ensure_btn);
		rl_gray_bg = (RelativeLayout) findViewById(R.id.rl_cover);
		ll_cover_bg = (LinearLayout) findViewById(R.id.ll_gray_bg);
		ll_choose_avatar = (LinearLayout) findViewById(R.id.ll_set_avatar);
		tv_hide = (TextView) findViewById(R.id.tv_hide);
		rl_shortNum = (RelativeLayout) findViewById(R.id.short_num_rl);
		tv_shortNum = (TextView) findViewById(R.id.tv_short_num);
		tv_telephone = (TextView) findViewById(R.id.tv_telephone);
		ll_container = ((LinearLayout) findViewById(R.id.container_ll)); 
		
		// Listeners are attached before the fields are filled, so each setText below triggers
		// checkSaveButtonVisable. The call at the end of initView gives the final state once every
		// baseline is set.
		tv_name.addTextChangedListener(textWatcher);
		cornetNum.addTextChangedListener(textWatcher);
		telephoneNum.addTextChangedListener(textWatcher);
		
		
		ll_cover_bg.setVisibility(View.VISIBLE);
		galleryadapter = new NewGalleryAdapter(this, avatar);
		avatar_gallery.setAdapter(galleryadapter);
        
		// A missing string extra becomes "", so the equals() calls in the check methods never see
		// null.
		roleIndex = getIntent().getIntExtra("roleIndex", 1);
		short_number = getIntent().getStringExtra("number") == null ? "" : getIntent().getStringExtra("number");
		telephone = getIntent().getStringExtra("telephone") == null ? "" : getIntent().getStringExtra("telephone");
		avatarIndex = getIntent().getIntExtra("avatar", 1);
		nickName = getIntent().getStringExtra("nickName") == null ? "" : getIntent().getStringExtra("nickName");
        // Moves the gallery to the original avatar. For example, avatar 5 selects position 4.
        avatar_gallery.setSelection(avatarIndex-1);
		tv_title.setText(TorneNexTool.getNicName());
		tv_name.setText(nickName);
		// With no phone number there is nothing to delete, so the delete button is hidden.
		if (telephone != null && !"".equals(telephone)) {
			telephoneNum.setText(telephone);
		} else
        {
            btn_del_member.setVisibility(View.GONE);
        }
        // Slots 1 to 6 keep the short number row and lock the phone field. Clearing or editing the
        // number of those slots is then only possible through the delete flow.
        if (roleIndex <= 6) {
			btn_tel_clear.setVisibility(View.GONE);
			telephoneNum.setEnabled(false);
            //变为群主的按键，群主不能变为群主，所以要隐藏
            Buddy b = TorneNexTool.getActiveBuddy();
            // Compares the active buddy's own slot with the slot being edited. When they match,
            // both promote and delete are hidden.
            if(b!=null&&b.getRoleIndex()==roleIndex)
            {
                btn_upto_admin.setVisibility(View.GONE);
                btn_del_member.setVisibility(View.GONE);
            }
		} else {
			// Other members have no short number. The container is shrunk to 102dp, which at
			// density 3.0 is (int)(102 * 3.0 + 0.5) = 306 px. Promotion is not offered.
			rl_shortNum.setVisibility(View.GONE);
			tv_shortNum.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, 102f));
			ll_container.setLayoutParams(layoutParams);
			btn_upto_admin.setVisibility(View.GONE);
			tv_telephone.setText(getText(R.string.cellphone_short));
			telephoneNum.setHint(getText(R.string.other_member_hint));
		}

		// short_number was already defaulted to "" above, so this branch runs every time and the
		// field always receives the baseline value.
		if (short_number != null || !"".equals(short_number))
        {
			cornetNum.setText(short_number);
		}
		
		TrackerLog.println(TrackerLog.getFileLineMethod(), "position:"+roleIndex);
		// Converts the one-based avatarIndex to an array index. For example, 20 gives avatar[19],
		// while 21 or more skips the decode and leaves the layout's default image.
		if (avatarIndex - 1 < avatar.length) {
			Bitmap skin = BitmapFactory.decodeResource(getResources(),
					avatar[avatarIndex - 1]);
			head.setImageBitmap(skin);
		}

		// Every click lands in onClick, which tells the views apart by reference comparison.
		btn_sure.setOnClickListener(this);
		btn_upto_admin.setOnClickListener(this);
		btn_del_member.setOnClickListener(this);
		back.setOnClickListener(this);
		head.setOnClickListener(this);
		ll_cover_bg.setOnClickListener(this);
		tv_hide.setOnClickListener(this);
		btn_tel_clear.setOnClickListener(this);
		btn_name_clear.setOnClickListener(this);
		btn_shortNum_clear.setOnClickListener(this);
		avatar_gallery.setOnItemSelectedListener(this);
		
		// Taken last, after the views are set up; a null buddy leaves mContactList null and makes
		// onClick ignore every click.
		buddy = TorneNexTool.getActiveBuddy();
		if (buddy != null) {
			mContactList = buddy.getContactItems();
		}
		
		checkSaveButtonVisable();
	}



	//检查保存按钮是否可见
	private void checkSaveButtonVisable()
	{
		// Gallery positions are zero-based, so 1 is added to compare with the one-based
		// avatarIndex.
		int galleryIndex=avatar_gallery.getSelectedItemPosition()+1;
		String short_num_et=cornetNum.getText().toString();
		String telephone_et=telephoneNum.getText().toString();
		String nickName_tv=tv_name.getText().toString();
		// Hidden only when all four values match the launch state. For example, typing one digit
		// into the phone field and deleting it again hides the button once more.
		if(avatarIndex==galleryIndex&&short_number.equals(short_num_et)&&telephone.equals(telephone_et)&&nickName.equals(nickName_tv))
		{
			btn_sure.setVisibility(View.GONE);
		}else
		{
			btn_sure.setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the addActivity call in onCreate.
		TorneNexApplication.getInstance().removeActivity(this);
	}

	/**
	 * Dispatches on which view was clicked. The keyboard is closed first so it does not cover the
	 * dialogs, toasts or avatar panel that follow.
	 */
	@Override
	public void onClick(View v) {
		// No action of any kind, not even back, is handled while buddy is null.
		if (buddy != null) {
			// peekDecorView can return null before the window is set up, and a detached view has
			// no token, so both are checked before asking the input method manager.
			View view = getWindow().peekDecorView();
			if (view != null) {
				IBinder token = view.getWindowToken();
				if (token != null) {
					InputMethodManager inputmanger = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
				}
			}
			
			// Only opens the confirmation dialog; the admin check and the request happen in
			// upToAdmin after confirmation.
			if (v == btn_upto_admin)
            {
				//当前点击的不是自己的角色
                showUptoAdminDialog();

               
            } else if (v == btn_sure)
            {
				// The save is rejected only when the typed number and the stored number of this
				// slot are both empty. A slot index beyond the contact list makes the click do
				// nothing.
				String sumbitTel = telephoneNum.getText().toString();
				ArrayList<MyContactItem> contactItems = buddy.getContactItems();
				if (contactItems != null && contactItems.size() > roleIndex - 1) {
					MyContactItem contactItem = contactItems.get(roleIndex - 1);
					if (contactItem != null) {
						if (sumbitTel.equals("") && contactItem.getNumber().equals("")) {
							Toast.makeText(mContext, getString(R.string.error_enter_phonenumber_invalid_prompt_string), Toast.LENGTH_SHORT).show();
						} else {
							// Sends only the first changed item. response() sends the rest, so
							// telephone goes first, then avatar and nickname, then short number,
							// and each waits for the previous reply.
							if (checkTelephoneChange()) {
								sendChangeTelephoneCommand(sumbitTel);
							} else if (checkAvatarOrNickNameChange()) {
								sendChangeAvatarAndNickname();
							} else if (checkShortNumChange()) {
								sendChangeShortNum();
							}
						}
					}
				}

			} else if (v == back) {
				// Leaves without saving; any edits are dropped.
				finish();
			}else if(v==btn_del_member)
            {
                //如果当前要操作的是6个角色的之一
                if(roleIndex<=6&&roleIndex>=1)
                {

                    // For slots 1 to 6 the delete dialog opens only when the contact list exists,
                    // the slot is inside it, the user is admin and the stored number has exactly
                    // 11 characters; a number of any other length does nothing.
                    if(mContactList==null)
                    {
                        return;
                    }

                    //如果目标联系人序号在当前的联系人列表数目以内
                    if(mContactList.size()>(roleIndex-1))
                    {
                        // Checks the snapshot field buddy, which the outer guard has already
                        // proven non-null.
                        if(buddy.isAdmin())
                        {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "position:" + roleIndex);
                            // Uses the slot number stored on the contact item, not roleIndex, for
                            // the delete request.
                            MyContactItem myContactItem = mContactList.get(roleIndex - 1);

                            if (myContactItem != null) {
                                String numberString = myContactItem.getNumber();
                                if(numberString.length() == 11)
                                {
                                    showDelFamilyDialog(myContactItem.getNumber(),myContactItem.getRoleIndex());
                                }
                            }

                        }else
                        {
                            Toast.makeText(mContext,R.string.not_admin,Toast.LENGTH_SHORT).show();
                        }
                    }
                }else//如果是6个角色之外的联系人
                {
                    // This local buddy shadows the field and is read fresh from TorneNexTool.
                    Buddy buddy = TorneNexTool.getActiveBuddy();
                    // For other members, removal means sending an empty phone number for this slot
                    // through the normal telephone update.
                    if(buddy!=null)
                    {
                        if(buddy.isAdmin())
                        {
                            sendChangeTelephoneCommand("");
                        }else
                        {
                            Toast.makeText(mContext,R.string.not_admin,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (v == head) {
                // The check runs before the panel toggles so the save button reflects the current
                // gallery selection.
                checkSaveButtonVisable();
                // The panel is open when the cover is shown. Closing runs the out animations and
                // then hides the cover, the chooser and the gray background together.
                if (ll_cover_bg.isShown()) {
					Animation alphaoutAnimation = AnimationUtils.loadAnimation(
							this, R.anim.alpha_out);
					Animation topoutAnimation = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_out);
					ll_choose_avatar.startAnimation(topoutAnimation);
					ll_cover_bg.startAnimation(alphaoutAnimation);
					// Visibility is set right after startAnimation, so the views disappear as the
					// animation starts.
					ll_cover_bg.setVisibility(View.GONE);
					ll_choose_avatar.setVisibility(View.GONE);
					rl_gray_bg.setVisibility(View.GONE);
				} else {
					// The gray background is made visible before the animations start, so it is
					// already shown when the chooser slides in.
					rl_gray_bg.setVisibility(View.VISIBLE);
					Animation alphainAnimation = AnimationUtils.loadAnimation(
							this, R.anim.alpha_in);
					Animation topinAnimation = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_in);
					ll_choose_avatar.startAnimation(topinAnimation);
					ll_cover_bg.startAnimation(alphainAnimation);
					ll_cover_bg.setVisibility(View.VISIBLE);
					ll_choose_avatar.setVisibility(View.VISIBLE);
				}
			} else if (v == ll_cover_bg) {
				// A tap on the dimmed cover only closes the panel; it never opens it.
				if (ll_cover_bg.isShown()) {
					Animation alphaoutAnimation = AnimationUtils.loadAnimation(
							this, R.anim.alpha_out);
					Animation topoutAnimation = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_out);
					ll_choose_avatar.startAnimation(topoutAnimation);
					ll_cover_bg.startAnimation(alphaoutAnimation);
					ll_cover_bg.setVisibility(View.GONE);
					ll_choose_avatar.setVisibility(View.GONE);
					rl_gray_bg.setVisibility(View.GONE);
				}
			} else if (v == tv_hide) {
				// The hide label above the chooser closes the panel the same way as a tap on the
				// cover.
				if (ll_cover_bg.isShown()) {
					Animation alphaoutAnimation = AnimationUtils.loadAnimation(
							this, R.anim.alpha_out);
					Animation topoutAnimation = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_out);
					ll_choose_avatar.startAnimation(topoutAnimation);
					ll_cover_bg.startAnimation(alphaoutAnimation);
					ll_cover_bg.setVisibility(View.GONE);
					ll_choose_avatar.setVisibility(View.GONE);
					rl_gray_bg.setVisibility(View.GONE);
				}
			}else if (v == btn_name_clear) {
                // The text watcher runs the check again after setText(""), so the button ends up
                // matching the cleared field.
                checkSaveButtonVisable();
				tv_name.setText("");
			}else if (v == btn_tel_clear) {
                checkSaveButtonVisable();
				telephoneNum.setText("");
			}else if(v==btn_shortNum_clear){
                checkSaveButtonVisable();
				cornetNum.setText("");
			}
		}
	}

	/**
	 * Builds a confirm dialog at three quarters of the screen width. Confirming clears this slot's
	 * phone number only when isClearFriendTel is true; otherwise it just closes.
	 */
	private void showDialog(final boolean isClearFriendTel) {
		String text = TorneNexTool.getStringFromR(this,
				R.string.notification_string);
		String text1 = TorneNexTool.getStringFromR(this, R.string.clear_friend_tel);
		final NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(text)
				.setText1(text1)
				.setButtonLeftText(
						TorneNexTool.getStringFromR(this, R.string.ok_string))
				.setButtonRightText(
						TorneNexTool.getStringFromR(this, R.string.cancel_string))
				.setButtonLeftClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Read from the enclosing parameter, which is why it is declared final.
						if (isClearFriendTel)
                        {
							sendChangeTelephoneCommand("");
						}
						dialog.dismiss();
					}
				}).setButtonRightClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		// The window's layout params are changed after the content is set and applied before
		// show(), so the dialog opens at the chosen size.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Integer arithmetic; a 1080 px wide screen gives 1080 * 3 / 4 = 810 px.
		lp.width = dm.widthPixels * 3 / 4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width
				+ "  height: " + lp.height);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Shared final step for every phone number change, including clearing one with an empty
	 * string.
	 */
	private void sendTelephoneCommand(String telephoneStr) {
		// Without an active connection or buddy the method returns before the progress dialog, so
		// no dialog is left waiting for a reply.
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq == null)
        {
			return;
		}

		Buddy activeBuddy = qq.getActiveBuddy();
		if (activeBuddy == null)
        {
			return;
		}
		// The progress dialog is dismissed at the top of response(). If no reply arrives within
		// the limit of 60, the timeout listener shows its own toast.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
                TorneNexTool.getStringFromR(this, R.string.wait_string),
                getString(R.string.changing_contact), 60, new OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils progressDialog) {
						Toast.makeText(progressDialog.getmCurContext(),
								R.string.change_contact_timeout,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The result comes back asynchronously through response() on this activity.
		HttpsComposer.SetContacts(this, this, telephoneStr);
	}

	/**
	 * 修改联系人电话号码
	 */
	private void sendChangeTelephoneCommand(String s)
    {
		// Stays "" when buddy is null or roleIndex is beyond the contact list, and that empty
		// string is still sent.
		String telephoneStr = "";

		// All three conditions must hold to reject. An empty s always passes, which is how
		// clearing works, and a 12-digit string still passes if Util.isPhoneNumber accepts it.
		if (!s.equals("") && (s.length() < 3 || s.length() > 11) && !Util.isPhoneNumber(s))
        {
			Toast.makeText(mContext, getString(R.string.error_enter_phonenumber_invalid_prompt_string), Toast.LENGTH_SHORT).show();
			return;
		}
		// createNumberStr receives the one-based roleIndex and the new number, and builds the
		// string that is sent.
		if (buddy != null && roleIndex <= buddy.getContactItems().size())
        {
			telephoneStr = buddy.createNumberStr(true, roleIndex , s);
		}

		// Validation failures return above, so only checked input reaches the network call.
		sendTelephoneCommand(telephoneStr);
	}

	/**
	 * 修改联系人短号码
	 */
	private void sendChangeShortNum()
    {
		// Reads the field rather than short_number, because the user's edit is what is being
		// saved.
		String cornet = cornetNum.getText().toString();
		// An empty field is sent as "000", while typing "000" yourself is rejected below. Other
		// lengths from 3 to 7 are accepted; for example "12" is refused and "6601" is sent.
		if ("".equals(cornet))
        {
			changeCornet("000");
		} else if (cornet.length() < 3 || cornet.length() > 7
				|| (cornet.equals("000") ? true : false))
        {
			Toast.makeText(this,
					getResources().getString(R.string.short_num_error),
					Toast.LENGTH_SHORT).show();
		} else
        {
			changeCornet(cornet);
		}
	}

	/**
	 * 修改联系人昵称
	 */
	private void sendChangeAvatarAndNickname()
    {
		// This local nickName shadows the baseline field; the baseline is still used by
		// checkAvatarOrNickNameChange.
		String nickName = tv_name.getText().toString();
		if (nickName.equals(""))
        {
			Toast.makeText(mContext, getString(R.string.error_enter_nickname_is_null_prompt_string), Toast.LENGTH_SHORT).show();
		} else
        {
			// The length limit of 12 applies to the encoded text returned by getBase64, not to the
			// number of characters typed.
			String nickNameBase64 = TorneNexTool.getBase64(nickName);
			if (nickNameBase64.length() > 12)
            {
				Toast.makeText(mContext, getString(R.string.error_enter_nickname_length_prompt_string), Toast.LENGTH_SHORT).show();
			} else {
				String avatarStr = "";
				String nickNameStr = "";
				// Both strings stay "" when there is no buddy or the slot is beyond the contact
				// list, and the request is still sent.
				if (buddy != null && roleIndex <= buddy.getContactItems().size())
                {
					// This local avatarIndex is the newly selected one (gallery position + 1), not
					// the launch value held in the field.
					int avatarIndex = avatar_gallery.getSelectedItemPosition()+1;
					avatarStr = buddy.createAvatarStr(true, roleIndex , String.valueOf(avatarIndex));
					nickNameStr = buddy.createNickNameStr(true, roleIndex , nickName);
				}
			
				// Avatar and nickname are always sent together, even when only one of them
				// changed.
				setAvatarAndNickname(avatarStr, nickNameStr);
			}
		}
	}

	//判断联系人号码是否有变化
	private boolean checkTelephoneChange()
    {
		// Compares the field with the launch value only. Entering a number and then typing the
		// original back counts as no change.
		String currentTel = telephoneNum.getText().toString();
		if (telephone.equals(currentTel))
        {
			return false;
		}
		return true;
	}

	//判断短号码是否有变化
	private boolean checkShortNumChange()
    {
		// Same comparison for the short number. The empty-to-"000" conversion happens later in
		// sendChangeShortNum, so here "" and "000" are different values.
		String currentShortNum = cornetNum.getText().toString();
		if (short_number.equals(currentShortNum))
        {
			return false;
		}
		return true;
	}

	//判断所选头像或者昵称是否发生过变化
	private boolean checkAvatarOrNickNameChange()
    {
		// Compares zero-based gallery position with avatarIndex - 1, and the nickname text
		// exactly, so added spaces count as a change.
		if (avatarIndex-1 == avatar_gallery.getSelectedItemPosition() && nickName.equals(tv_name.getText().toString()))
        {
			return false;
		}
		return true;
	}

	/**
	 * 切换群主
	 * 
	 * @param newAdminRoleIndex
	 */
	public void changeAdmin(int newAdminRoleIndex)
    {
		// Called only from upToAdmin after the user confirms and the admin check passes.
		TrackerLog.println(TrackerLog.getFileLineMethod(), "newAdminRoleIndex="
				+ newAdminRoleIndex);
		// This reads the active user from QQConnectList, while the other senders use
		// TorneNexTool.fetchActiveQQ().
		QQConnect qq = QQConnectList.getInstance().activedUser;
		if (qq == null)
        {
			return;
		}

		Buddy activeBuddy = qq.getActiveBuddy();
		if (activeBuddy == null)
        {
			return;
		}

		// A timeout of 10 is used here and in delFamily, while the contact and short number
		// requests use 60.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
                getString(R.string.wait_string), "", 10,
                new OnTimeOutListener() {
                    @Override
                    public void onTimeOut(ProgressDialogUtils progressDialog) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(),
                                "change admin timeout!");
                        Toast.makeText(progressDialog.getmCurContext(),
                                R.string.change_admin_timeout,
                                Toast.LENGTH_SHORT).show();
                    }
                });

		// The literal "000000" is passed unchanged; newAdminRoleIndex comes from the contact item,
		// and the result arrives in response() under type 12.
		HttpsComposer.ExchangeFamilyMember(this, this, "000000",
				newAdminRoleIndex);

	}

	/**
	 * The number is shown in the message; the role index and number are passed on to delFamily
	 * only when the user confirms.
	 */
	private void showDelFamilyDialog(String familyNumber,int deleteRoleIndex)
    {

        final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
        // fla_tv_del is formatted with the phone number as its argument.
        dialog.setText1(mContext.getString(R.string.fla_tv_del,familyNumber))
                .setButtonLeftText(
                        TorneNexTool.getStringFromR(mContext,
                                R.string.ok_string))
                .setButtonRightText(
                        TorneNexTool.getStringFromR(mContext,
                                R.string.cancel_string))
                .setButtonLeftClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the method parameters from inside the anonymous listener, which
                        // requires them to be effectively final.
                        delFamily(deleteRoleIndex,familyNumber);
                        dialog.dismiss();
                    }
                }).setButtonRightClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // 设置宽度
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();


        // Integer arithmetic; a 1080 px wide screen gives 720 px.
        lp.width = dm.widthPixels*2/ 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: "+lp.width+"  height: "+
                        lp.height
        );
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

	/**
	 * Shows the nickname of the contact in this slot, or an empty name when the list or item is
	 * missing, before asking to confirm.
	 */
	private void showUptoAdminDialog()
    {
        String name = "";
        // roleIndex - 1 turns the one-based slot into a list index.
        if ((mContactList != null) && (mContactList.size() > (roleIndex-1))) {
            MyContactItem myContactItem = mContactList.get(roleIndex - 1);
            if (myContactItem != null ) {
                name = myContactItem.getNickName();
            }
        }

		NoticeDialog dialog = NoticeDialog.getInstance(this);
		dialog.setTitleText(getString(R.string.notification_string))
				.setText1(getString(R.string.upto_admin_notice,name))
				.setButtonLeftText(TorneNexTool.getStringFromR(this,R.string.ok_string))
				.setButtonLeftClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed after upToAdmin returns, so the progress dialog
						// opened there appears first.
						upToAdmin();
						dialog.dismiss();
					}
				})
				.setButtonRightText(TorneNexTool.getStringFromR(this,
						R.string.cancel_string))
				.setButtonRightClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Leaves a 40dp margin on each side. At density 3.0 that is 240 px, so a 1080 px screen
		// gives a dialog 840 px wide.
		int px = Utils.dip2px(this, 40 * 2);
		lp.width = this.getResources().getDisplayMetrics().widthPixels - px; // 宽度
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Does nothing unless the slot exists and its number is exactly 11 characters long. buddy is
	 * non-null here because this is only reached from a click that onClick's guard let through.
	 */
	public void upToAdmin()
    {
		if (mContactList != null && mContactList.size() > (roleIndex-1))
        {
			MyContactItem myContactItem = mContactList.get(roleIndex-1);
			if (myContactItem != null)
            {
				if (!"".equals(myContactItem.getNumber())
						&& myContactItem.getNumber().length() == 11)
                {
					// Only an admin may hand the owner role to another slot; others get the
					// not-admin toast.
					if (buddy.isAdmin())
                    {
						changeAdmin(myContactItem.getRoleIndex());
					} else
                    {
						Toast.makeText(mContext, R.string.not_admin,
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
	}

    /**
     * Sends the delete request for one family slot; the result is handled in response() under type
     * 11.
     */
    public void delFamily(int deleteRoleIndex,String deletePhoneNumber)
    {
        TrackerLog.println(TrackerLog.getFileLineMethod(),"deleteRoleIndex="
                +deleteRoleIndex+",deletePhoneNumber="+
                deletePhoneNumber);
        QQConnect qq=QQConnectList.getInstance().activedUser;
        if(qq==null)
        {
            return;
        }

        Buddy activeBuddy=qq.getActiveBuddy();
        if(activeBuddy==null)
        {
            return;
        }

        // Opened before the request so response() always has a dialog to dismiss.
        ProgressDialogUtils.getInstance()
                .createProgressDialog(this, getString(R.string.wait_string), "",
                        10, new OnTimeOutListener() {
                            @Override
                            public void onTimeOut(
                                    ProgressDialogUtils progressDialog) {
                                    TrackerLog.println(TrackerLog.getFileLineMethod(),"del family timeout!");
                                    Toast.makeText(
                                            progressDialog.getmCurContext(),
                                            R.string.del_member_timeout,
                                            Toast.LENGTH_SHORT).show();
                            }
                        });
        //发送删除家庭成员的请求
        HttpsComposer.DeleteFamilyMember(this,this,"000000",deleteRoleIndex,deletePhoneNumber);
    }

	/**
	 * 修改联系人短号码
	 * 
	 * @param cornet
	 */
	private void changeCornet(String cornet)
    {
		// Same guard as the other senders: no active connection or buddy means no dialog and no
		// request.
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq == null)
        {
			return;
		}
		
		Buddy activeBuddy = qq.getActiveBuddy();
		if (activeBuddy == null)
        {
			return;
		}
		// The result arrives in response() under type 40.
		ProgressDialogUtils.getInstance().createProgressDialog(this,
                TorneNexTool.getStringFromR(this, R.string.wait_string),
                getString(R.string.changing_cornet),
                60, new OnTimeOutListener() {
					@Override
					public void onTimeOut(ProgressDialogUtils progressDialog) {
						Toast.makeText(progressDialog.getmCurContext(), R.string.change_cornet_timeout, Toast.LENGTH_SHORT)
							.show();
					}
				});
		// Uses the field roleIndex, the one-based slot being edited.
		HttpsComposer.SetCornet(this, this, roleIndex, cornet);
	}

	/**
	 * 同时修改联系人昵称和头像
	 * 
	 * @param avatarStr
	 * @param nickNameStr
	 */
	private void setAvatarAndNickname(String avatarStr, String nickNameStr) {
		// Needs an active connection, because its user ID and password are sent along with the
		// device's IMEI, index and role.
		QQConnect qq = TorneNexTool.fetchActiveQQ();
		if (qq == null) {
			return;
		}

		Buddy activeBuddy = qq.getActiveBuddy();
		if (activeBuddy != null) {
			// Unlike the other senders, the null-buddy case is handled by skipping this block
			// rather than by returning early.
			ProgressDialogUtils.getInstance().createProgressDialog(this,
                    TorneNexTool.getStringFromR(this, R.string.wait_string),
                    getString(R.string.changing_contact),
                    60, new OnTimeOutListener() {
						@Override
						public void onTimeOut(ProgressDialogUtils progressDialog) {
							Toast.makeText(progressDialog.getmCurContext(), R.string.change_contact_timeout, Toast.LENGTH_SHORT)
								.show();
						}
					});
			// 使用用户的密码
			 HttpsComposer.SetAvatarAndNickname(this, this,
			 qq.getUserID(), qq.getPassword(),
			 activeBuddy.getImei(), activeBuddy.getIndex(),
			 activeBuddy.getRole(), avatarStr,nickNameStr);
		}
	}

	/**
	 * Turns the dot at position blue and every other dot gray. A position outside 0 to 19 leaves
	 * all dots gray.
	 */
	private void changeDotSelect(int position) {
		if (dot_list == null || dot_list.size() < 1) {
			return;
		}
		int length = dot_list.size();
		// Every dot is repainted, so the previous selection needs no tracking.
		for (int i = 0; i < length; i++) {
			if (i == position) {
				dot_list.get(i).setImageResource(R.drawable.dot_blue);
			} else {
				dot_list.get(i).setImageResource(R.drawable.dot_gray);
			}
		}
	}
	
	/**
	 * Called when the gallery selection changes, including the setSelection made in initView; it
	 * updates the save button, the adapter highlight, the dots and the head preview.
	 */
	@Override
	public void onItemSelected(EcoGalleryAdapterView<?> adapterView,
			View arg1, int position, long arg3) {
		// Runs before the preview changes; the comparison uses the gallery's current selected
		// position.
		checkSaveButtonVisable();
		// The adapter is marked once, when i equals position, but notifyDataSetChanged runs on
		// each of the 20 passes.
		for (int i = 0; i < 20; i++) {
			if (position == i) {
				galleryadapter.setIsSeleted(position);
			}
			galleryadapter.notifyDataSetChanged();
		}
		changeDotSelect(position);
		// Shows the chosen avatar at once in the header image; it is not saved until the save
		// chain runs.
		head.setImageResource(avatar[position]);
	}

	@Override
	public void onNothingSelected(EcoGalleryAdapterView<?> adapterView) {
		
	}
	
	/**
	 * Adding 0.5 before the cast rounds to the nearest int. At density 3.0, 300 px gives (int)(100
	 * + 0.5) = 100 dp.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Same rounding in the other direction. At density 2.0, 102 dp gives (int)(204 + 0.5) = 204
	 * px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}


	/**
	 * Single callback for every request sent from this screen. The reply type selects the branch,
	 * and the state says whether it succeeded, failed or timed out.
	 */
	@Override
	public void response(int htppsType, int httpsState, int errorCode,
			Object httpsObject) {
		
		// Dismissed first so that any later toast or finish() is not hidden behind the spinner.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		TrackerLog.i(TAG, "httpType="+htppsType+"   ,errorCode="+errorCode+
				"  ,httpsState="+httpsState+"  ,object="+httpsObject);
		// httpsState: 0 成功, 1 失败, 2 超时
		switch (htppsType) {
		// Delete reply. Success needs state 0 and a non-null object; the screen then closes.
		case 11://删除家庭成员
			if (httpsState == 1)
            {
					Toast.makeText(this, R.string.del_member_failed,
							Toast.LENGTH_SHORT).show();
			} else if (httpsState == 2)
            {
                   	Toast.makeText(this,
                           R.string.del_member_timeout,
                           Toast.LENGTH_SHORT).show();
			} else if (httpsState == 0) {
				// A success state with no object is still reported as a failure.
				if (httpsObject != null) {
					Toast.makeText(this,
							R.string.del_member_succ,
							Toast.LENGTH_SHORT).show();
					this.finish();
				} else {
					Toast.makeText(this,
							R.string.del_member_failed,
							Toast.LENGTH_SHORT).show();
				}

			}
			break;
		// Owner change reply, handled in the same way as the delete reply.
		case 12://切换群主
			if (httpsState == 1) {
				Toast.makeText(this, R.string.change_admin_failed,
						Toast.LENGTH_SHORT).show();
			} else if (httpsState == 2) {
				Toast.makeText(this, R.string.change_admin_timeout,
						Toast.LENGTH_SHORT).show();

			} else if (httpsState == 0) {
				if (httpsObject != null) {
					Toast.makeText(this, R.string.change_admin_succ,
							Toast.LENGTH_SHORT).show();
					this.finish();
				} else {
					Toast.makeText(this, R.string.change_admin_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Continues the save chain after the phone number step: avatar and nickname next if they
		// changed, otherwise the short number, otherwise the screen closes.
		case 19: {
			if (httpsState == 1) {
				Toast.makeText(this, R.string.change_contact_fail, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 2) {
				Toast.makeText(this, R.string.change_contact_timeout, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 0 && null != httpsObject) {
				// Matches the exact class, so a JSONObject subclass falls to the else branch and
				// shows the failure toast.
				if (httpsObject.getClass().equals(JSONObject.class)) {
					JSONObject jobj = (JSONObject) httpsObject;
					try {
						String currImei = TorneNexTool.getCurrentImei();
						// The reply is keyed by the current device IMEI. A missing key makes
						// getInt throw, which is caught below.
						int cmdCode = jobj.getInt(currImei);
						// Any code other than 0 ends the handling here without a toast.
						if (cmdCode == 0) {
							if (checkAvatarOrNickNameChange()) {
								sendChangeAvatarAndNickname();
							} else if(checkShortNumChange()) {
								sendChangeShortNum();
                            } else {
                                mContext.finish();
                            }
						}
					} catch (JSONException e) {
						// A parse failure is only printed; the screen stays open with no message.
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}

		// Short number reply, the last step of the save chain, so success closes the screen.
		case 40: {//修改短号码
			if (httpsState == 1) {
				Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 2) {
				Toast.makeText(this, R.string.change_cornet_timeout, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 0 && null != httpsObject) {
				// Exact class match again; any other object type is shown as a failure.
				if (httpsObject.getClass().equals(JSONObject.class)) {
					JSONObject jobj = (JSONObject) httpsObject;
					Buddy currBuddy = TorneNexTool.getActiveBuddy();
					if (currBuddy != null) {
						// Here the result is read by the active buddy's IMEI, not by
						// TorneNexTool.getCurrentImei() as in case 19. Any non-zero code counts as
						// failure.
						int cmdCode = Util.getIntegerFromJson(jobj, currBuddy.getImei());
						// No further step is checked here, because the short number is always the
						// last in the chain.
						if (cmdCode == 0) {
						    finish();
						} else {
                            Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
                        }
					}
				} else {
					Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}

		// Continues the chain after the avatar and nickname reply; the only remaining step it
		// checks is the short number.
		case 44: {
			if (httpsState == 1) {
				Toast.makeText(this, R.string.change_contact_fail, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 2) {
				Toast.makeText(this, R.string.change_contact_timeout, Toast.LENGTH_SHORT).show();
			} else if (httpsState == 0 && null != httpsObject) {
				if (httpsObject.getClass().equals(JSONObject.class)) {
					JSONObject jobj = (JSONObject) httpsObject;
					Buddy currBuddy = TorneNexTool.getActiveBuddy();
					if (currBuddy != null) {
						// Read by the active buddy's IMEI, the same way as the short number reply.
						int cmdCode = Util.getIntegerFromJson(jobj, currBuddy.getImei());
						if (cmdCode == 0) {
							// Sends the short number next when it differs from the launch value;
							// otherwise closes the screen.
							if(checkShortNumChange()) {
								sendChangeShortNum();
							} else {
								finish();
							}
						} else {
                            Toast.makeText(this, R.string.change_contact_fail, Toast.LENGTH_SHORT).show();
                        }
					}
				} else {
					Toast.makeText(this, R.string.change_contact_fail, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		// Replies of any other type only dismiss the progress dialog and are logged.
		default: {
			
		}
		}
	}
}
