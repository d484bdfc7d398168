/*
 * Shows the contacts stored for the active tracked buddy and lets an admin edit them.
 * fetchContracts starts a GetPhonebook request under a progress dialog. Every request made here
 * reports back through response, which dismisses that dialog, stores the returned JSON in the
 * buddy and calls loadContactData to rebuild the list. loadContactData reorders the buddy's
 * contacts into mFriendList, binds them to the swipe list, and installs the swipe menus and row
 * taps. Swipe actions and confirmation dialogs send further requests: delete member, set contacts,
 * set short number and unsubscribe. Most successful replies call fetchContracts again, so the list
 * is reloaded from the server. The fields localIndex and deleteIndex carry the chosen row from the
 * menu handler to the method that sends the request.
 */
package com.tornenex.tracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.tornenex.tracker.adapter.NewContactListAdapter;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.asynchttp.HttpsComposer;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.swipemenulistview.SwipeMenu;
import com.tornenex.tracker.swipemenulistview.SwipeMenuCreator;
import com.tornenex.tracker.swipemenulistview.SwipeMenuItem;
import com.tornenex.tracker.swipemenulistview.SwipeMenuListView;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.view.NoticeDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces, but only onClick and response hold logic. The swipe-start,
 * swipe-end, menu-open and menu-close callbacks further down are empty.
 */
public class NewContactActivity extends BaseActivity implements android.view.View.OnClickListener,
        SwipeMenuListView.OnSwipeListener, HttpsComposer.HttpCallback, SwipeMenuListView.OnMenuStateChangeListener {

    private static final String TAG = "NewContactActivity";

    /**
     * The same object as this. showDelFamilyDialog uses it for the dialog, for the formatted
     * strings and for the display metrics.
     */
    private Activity mContext;

    /* views -- start */
    private ImageButton btn_back, btn_refresh;
    /**
     * Bound in initView. Its adapter, menu creator and listeners are installed again on every call
     * to loadContactData.
     */
    private SwipeMenuListView family_listview;
    /**
     * Shows the value from TorneNexTool.getNicName(), set once in initView.
     */
    private TextView contact_title_tv;

    /* views -- end */

    // 亲情用户列表
    private ArrayList<MyContactItem> mContactList;

    /**
     * A new instance is built on every call to loadContactData. onActivityResult reads its
     * mContactList, so that method does nothing before the first phonebook reply has arrived.
     */
    private NewContactListAdapter mFamilyListAdapter;
    /**
     * Receives CONTACTACTIVITY_UNSUBCRIBE messages. loadContactData passes it to the adapter, so
     * messages come from the list rows.
     */
    private Handler handler;
    /**
     * Role index of the row whose two-item swipe menu was used last, kept only when it lies in
     * 1..16. changeCornet sends it to the server, and onActivityResult uses it as a position in
     * the adapter's list.
     */
    private int localIndex = 0;
    /**
     * Zero-based index into mContactList whose number deleteFriendTelephone blanks. The menu
     * handler sets it just before that call.
     */
    private int deleteIndex = 0;

    /**
     * Set from TorneNexTool in initView and replaced in fetchContracts whenever an active
     * connection exists.
     */
    private Buddy activeBuddy;
    /**
     * Stays 0 unless the active buddy's role index is between 1 and 6. loadContactData moves the
     * contact at position roleIndex - 1 to the top of the list. With 0, no entry matches and the
     * order is kept.
     */
    private int roleIndex = 0;

    /**
     * The list shown on screen. loadContactData clears and refills this same instance, and the
     * adapter and click listeners index into it by row position.
     */
    private ArrayList<MyContactItem> mFriendList = new ArrayList<MyContactItem>();

    /**
     * The only message code initHandler reacts to: it opens the unsubscribe confirmation dialog.
     */
    public static final int CONTACTACTIVITY_UNSUBCRIBE = 1;

    /**
     * The order matters. initView reads roleIndex before any reply can reach loadContactData, and
     * the handler must exist before loadContactData hands it to the adapter. onResume also calls
     * fetchContracts, so a fresh start sends two phonebook requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the application here and removed in onDestroy.
        TorneNexApplication.getInstance().addActivity(this);
        setContentView(R.layout.contact_manage_activity);
        mContext = this;
        initView();
        initHandler();
        fetchContracts();
    }

    /**
     * Finds the views, wires the two buttons to onClick, and takes roleIndex from the active buddy
     * only when it lies in 1..6. For example, a role index of 7 leaves roleIndex at 0.
     */
    private void initView() {
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
        family_listview = (SwipeMenuListView) findViewById(R.id.family_listview);
        contact_title_tv = (TextView) findViewById(R.id.family_tv_title);
        contact_title_tv.setText(TorneNexTool.getNicName());

        btn_back.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);

        activeBuddy = TorneNexTool.getActiveBuddy();
        if (activeBuddy != null && (activeBuddy.getRoleIndex() >= 1 && activeBuddy.getRoleIndex() <= 6)) {
            roleIndex = activeBuddy.getRoleIndex();
        }

    }

    /**
     * Clears the handler's queue so that a pending CONTACTACTIVITY_UNSUBCRIBE no longer opens a
     * dialog once the activity is gone. The field is then nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TorneNexApplication.getInstance().removeActivity(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Builds the menu for view type 2. The orange clear-short-number button comes first and gets
     * menu index 0, and the red delete button gets index 1. onMenuItemClick relies on this order
     * to choose the action.
     */
    private void createMenu1(SwipeMenu menu) {
        SwipeMenuItem clearShortNumberItem = new SwipeMenuItem(getApplicationContext());
        clearShortNumberItem.setBackground(new ColorDrawable(Color.rgb(0xFE, 0x9D, 0x01)));
        // 80 dp turned into pixels by dp2px. At density 2.0 that is 160 px.
        clearShortNumberItem.setWidth(dp2px(80));
        clearShortNumberItem.setTitleSize(16);
        clearShortNumberItem.setTitleColor(Color.WHITE);
        clearShortNumberItem.setTitle(getString(R.string.clear_short_number));
        menu.addMenuItem(clearShortNumberItem);

        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dp2px(80));
        deleteItem.setTitleSize(16);
        deleteItem.setTitleColor(Color.WHITE);
        deleteItem.setTitle(getString(R.string.del_member));

        menu.addMenuItem(deleteItem);
    }

    /**
     * Builds the menu for view type 1: a single delete button, which onMenuItemClick receives as
     * index 0.
     */
    private void createMenu2(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(dp2px(80));
        deleteItem.setTitleSize(16);
        deleteItem.setTitleColor(Color.WHITE);
        deleteItem.setTitle(getString(R.string.del_member));

        menu.addMenuItem(deleteItem);
    }

    /**
     * Creates the handler only once. Any message code other than CONTACTACTIVITY_UNSUBCRIBE is
     * ignored.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    switch (what) {
                        case CONTACTACTIVITY_UNSUBCRIBE:
                            showUnsubscribeDialog();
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
     * Reloads the contacts whenever the screen comes back to the front, for example after
     * EditContactPeopleActivity or InviteActivity closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchContracts();
    }

    /**
     * Only result code 99 with data changes anything. The "number" extra replaces the short number
     * of the adapter item at localIndex, and the list redraws. No request is sent to the server
     * from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "----" + resultCode);
        if (100 != resultCode && resultCode == 99 && data != null && mFamilyListAdapter != null) {
            // Guards the list access. localIndex is a role index, so it must be below the adapter
            // list's size to be used as a position.
            if (localIndex < mFamilyListAdapter.mContactList.size()) {
                MyContactItem myContactItem = mFamilyListAdapter.mContactList.get(localIndex);
                if (myContactItem != null) {
                    myContactItem.setCornetNum(data.getStringExtra("number"));
                    mFamilyListAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the back key the same way as the on-screen back button: it finishes with the
     * bottom-out animation and consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_bottom_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh starts a new phonebook fetch. Back closes the screen with the same exit animation as
     * the back key.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_refresh:
                fetchContracts();
                break;
            case R.id.btn_back:
                finish();
                overridePendingTransition(0, R.anim.activity_bottom_out);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without an active connection that has an active buddy. Otherwise it opens a
     * progress dialog with timeout value 30, which shows a toast on timeout, and requests the
     * phonebook. The reply goes to response.
     */
    public void fetchContracts() {
        QQConnect fetchedUser = TorneNexTool.fetchActiveQQ();

        if (fetchedUser != null) {
            // Updates the activeBuddy field. roleIndex keeps the value initView gave it.
            this.activeBuddy = fetchedUser.getActiveBuddy();

            if (this.activeBuddy != null) {
                ProgressDialogUtils.getInstance().createProgressDialog(this,
                        getString(R.string.wait_string), getString(R.string.getting_contact), 30,
                        new ProgressDialogUtils.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(ProgressDialogUtils mProgressDialogUtils) {
                                Toast.makeText(mProgressDialogUtils.getmCurContext(), R.string.get_contact_timeout,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                HttpsComposer.GetPhonebook(this, this);
            }
        }

    }

    /**
     * Asks the user to confirm unsubscribing. The left button sends the request, then dismisses
     * the dialog. The right button only dismisses it.
     */
    private void showUnsubscribeDialog() {
        String message = this.getString(R.string.unsubscribe_message);
        final NoticeDialog dialog = NoticeDialog.getInstance(this);

        dialog.setText1(message).setButtonLeftText(this.getString(R.string.ok_string))
                .setButtonRightText(this.getString(R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendUnsubscribeInfo();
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
        // The dialog takes two thirds of the screen width. For example, a 1080-px wide screen
        // gives 720 px.
        lp.width = (getResources().getDisplayMetrics().widthPixels * 2 / 3);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Opens the progress dialog first, with timeout value 10. Unsubscribe is sent only when
     * QQConnectList has an active user with an active buddy, and its reply is handled in response.
     */
    private void sendUnsubscribeInfo() {
        ProgressDialogUtils.getInstance().createProgressDialog(this, getString(R.string.wait_string), "", 10,
                new ProgressDialogUtils.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(ProgressDialogUtils mProgressDialogUtils) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "unsubscribe timeout!");
                        Toast.makeText(mProgressDialogUtils.getmCurContext(), R.string.unsubscribe_string_timeout,
                                Toast.LENGTH_SHORT).show();
                    }
                });
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                HttpsComposer.Unsubscribe(this, this);
            }
        }
    }

    /**
     * Runs after each successful phonebook reply. It rebuilds mFriendList from the active buddy's
     * stored contacts, makes a new adapter, closes any open swipe menu, and installs the menu
     * creator, menu click listener and row click listener.
     */
    private void loadContactData() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "downloadData.....");
        QQConnect qqConnect = QQConnectList.getInstance().activedUser;
        if (qqConnect != null) {
            Buddy buddy = qqConnect.getActiveBuddy();
            if (buddy != null) {

                // This is the buddy's own list, not a copy made here. setType(0) below therefore
                // changes the stored item.
                mContactList = buddy.getContactItems();
                TrackerLog.println(TrackerLog.getFileLineMethod(), "size of mContactList=" + mContactList.size());
                mFriendList.clear();
                int len = mContactList.size();
                // Moves the entry at index roleIndex - 1 to the front with type 0 and keeps the
                // others in order. For example, with entries c0..c9 and roleIndex 3, the list
                // becomes c2, c0, c1, c3, …, c9.
                for (int i = 0; i < len; i++) {
                    if (roleIndex == i + 1) {
                        mContactList.get(i).setType(0);
                        mFriendList.add(0, mContactList.get(i));
                    } else {
                        mFriendList.add(mContactList.get(i));
                    }
                }
                // Inserts a blank entry at row 6. In the example above it lands between c5 and c6.
                // ArrayList.add(6, …) throws IndexOutOfBoundsException unless the list already
                // holds at least six entries.
                mFriendList.add(6, new MyContactItem(0, "", "", 1, "", false, -1));

                // The adapter gets the handler, so its rows can ask for the unsubscribe dialog.
                mFamilyListAdapter = new NewContactListAdapter(NewContactActivity.this, mFriendList, handler);
                family_listview.setAdapter(mFamilyListAdapter);
                mFamilyListAdapter.notifyDataSetChanged();

                // 关闭之前打开的菜单
                if (family_listview.mTouchView != null) {
                    family_listview.mTouchView.smoothCloseMenu();
                }

                // Picks the menu by the row's view type. Type 1 gets the single delete button from
                // createMenu2, and type 2 gets the clear-plus-delete pair from createMenu1. Any
                // other type gets no buttons.
                SwipeMenuCreator creator = new SwipeMenuCreator() {

                    @Override
                    public void create(SwipeMenu menu) {
                        switch (menu.getViewType()) {
                            case 1:
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "case 1");
                                createMenu2(menu);
                                break;
                            case 2:
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "case 2");
                                createMenu1(menu);
                                break;
                            default:
                                break;
                        }

                    }
                };
                // set creator
                family_listview.setMenuCreator(creator);

                // listener item click event
                family_listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                    // position indexes the reordered mFriendList. mContactList is read at
                    // roleindex - 1, so role index n is treated as the nth entry of the buddy's
                    // list.
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        int roleindex = mFriendList.get(position).getRoleIndex();

                        Buddy buddy = TorneNexTool.getActiveBuddy();
                        switch (menu.getViewType()) {
                            case 1:
                                switch (index) {
                                    case 0:
                                        // For rows 1 to 5, deleting needs admin rights and then
                                        // goes through the confirmation dialog and delFamily.
                                        if (position >= 1 && position <= 5) {
                                            if (mContactList != null && mContactList.size() > roleindex - 1) {

                                                if (buddy.isAdmin()) {
                                                    TrackerLog.println(TrackerLog.getFileLineMethod(), "position:" + roleindex);
                                                    MyContactItem mycontactItem = mContactList.get(roleindex - 1);
                                                    // Only an 11-character number opens the confirmation
                                                    // dialog. Any other length does nothing.
                                                    if (mycontactItem != null && mycontactItem.getNumber() != null
                                                            && mycontactItem.getNumber().length() == 11) {
                                                        showDelFamilyDialog(mycontactItem.getNumber(), mycontactItem.getRoleIndex());
                                                    }
                                                } else {
                                                    Toast.makeText(NewContactActivity.this, R.string.not_admin,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else {
                                            // For rows 0 and beyond 5, a non-empty number is
                                            // removed by blanking it and resending the list
                                            // through deleteFriendTelephone. No confirmation
                                            // dialog is shown.
                                            if (mContactList != null && mContactList.size() > roleindex - 1
                                                    && !mContactList.get(roleindex - 1).getNumber().equals("")) {
                                                deleteIndex = roleindex - 1;
                                                deleteFriendTelephone();
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                // Records the row for changeCornet and onActivityResult. Role
                                // indices outside 1..16 leave the earlier value in place.
                                if (roleindex >= 1 && roleindex <= 16) {
                                    localIndex = roleindex;
                                }
                                switch (index) {
                                    case 0:
                                        if (buddy != null) {
                                            if (buddy.isAdmin()) {
                                                // Clearing the short number is offered only on rows
                                                // 0 to 5, and only when a short number is set.
                                                // Non-admins get a toast instead.
                                                if (position <= 5) {
                                                    if (roleindex - 1 < mContactList.size()) {
                                                        if (!mContactList.get(roleindex - 1).getCornetNum().equals("")) {
                                                            changeCornet();
                                                        }
                                                    }
                                                }
                                            } else {
                                                Toast.makeText(NewContactActivity.this, R.string.not_admin,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        return true;
                                    case 1:
                                        // This is the second button of the type-2 menu. It follows
                                        // the same delete path as rows 1 to 5 in view type 1:
                                        // admin check, 11-character number, then confirmation.
                                        if (mContactList != null && mContactList.size() > roleindex - 1) {
                                            if (buddy.isAdmin()) {
                                                TrackerLog.println(TrackerLog.getFileLineMethod(), "position:" + roleindex);
                                                MyContactItem mycontactItem = mContactList.get(roleindex - 1);
                                                if (mycontactItem != null && mycontactItem.getNumber() != null
                                                        && mycontactItem.getNumber().length() == 11) {
                                                    showDelFamilyDialog(mycontactItem.getNumber(), mycontactItem.getRoleIndex());
                                                }

                                            } else {
                                                Toast.makeText(NewContactActivity.this, R.string.not_admin,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        return true;
                                }
                                break;
                        }
                        // false : close the menu; true : not close the menu
                        return true;
                    }
                });
                // A row tap opens the editor for an entry with a number, or for any row past the
                // blank one. An empty slot in rows 0 to 5 opens the invite screen instead. Row 6
                // with an empty number opens nothing.
                family_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        if (position < mFriendList.size()) {
                            String telephone = mFriendList.get(position).getNumber();
                            int roleIndex = mFriendList.get(position).getRoleIndex();
                            int avatarIndex = mFriendList.get(position).getAvatarIndex();
                            String nickName = mFriendList.get(position).getNickName();
                            String shortNum = mFriendList.get(position).getCornetNum();
                            // Each action needs admin rights, checked through
                            // TorneNexTool.getActiveBuddy() at tap time.
                            if ((telephone != null && !"".equals(telephone)) || position > 6) {
                                if (TorneNexTool.getActiveBuddy().isAdmin()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("roleIndex", roleIndex);
                                    intent.putExtra("telephone", telephone);
                                    intent.putExtra("avatar", avatarIndex);
                                    intent.putExtra("nickName", nickName);
                                    intent.putExtra("number", shortNum);
                                    intent.setClass(NewContactActivity.this, EditContactPeopleActivity.class);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(NewContactActivity.this, R.string.not_admin, Toast.LENGTH_SHORT).show();
                                }
                            } else if (position <= 5) {
                                Buddy buddy = TorneNexTool.getActiveBuddy();
                                if (buddy != null) {
                                    if (buddy.isAdmin()) {
                                        String imei = buddy.getImei();
                                        if (imei != null) {
                                            Intent intent = new Intent(NewContactActivity.this, InviteActivity.class);
                                            intent.putExtra("addRoleIndex", roleIndex);
                                            startActivity(intent);
                                        }
                                    } else {
                                        Toast.makeText(NewContactActivity.this, R.string.not_admin, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the list height to 60 dp per adapter row and returns early when there is no adapter.
     * For example, 8 rows at density 2.0 give 8 × 2.0 × 60 = 960 px.
     */
    public void setContactListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        } else {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            totalHeight = (int) (len * density * 60f);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight;
            listView.setLayoutParams(params);
        }
    }

    /**
     * Confirmation dialog for clearing a friend's number. The left button calls
     * deleteFriendTelephone only when isClearFriendTel is true, then dismisses. The right button
     * only dismisses.
     */
    private void showDialog(final boolean isClearFriendTel) {
        String title = TorneNexTool.getStringFromR(this, R.string.notification_string);
        String message = TorneNexTool.getStringFromR(this, R.string.clear_friend_tel);
        final NoticeDialog dialog = NoticeDialog.getInstance(this);
        dialog.setTitleText(title).setText1(message)
                .setButtonLeftText(TorneNexTool.getStringFromR(this, R.string.ok_string))
                .setButtonRightText(TorneNexTool.getStringFromR(this, R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isClearFriendTel) {
                            deleteFriendTelephone();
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
        WindowManager.LayoutParams lp = window.getAttributes();
        // This dialog takes three quarters of the screen width. For example, a 1080-px wide screen
        // gives 810 px.
        lp.width = (getResources().getDisplayMetrics().widthPixels * 3 / 4);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * 删除亲情号码
     */
    private void showDelFamilyDialog(final String familyNumber, final int deleteRoleIndex) {
        // The message is formatted with the number. Confirming passes both the role index and the
        // number to delFamily, which sends the request.
        final NoticeDialog dialog = NoticeDialog.getInstance(mContext);
        dialog.setText1(mContext.getString(R.string.fla_tv_del, familyNumber))
                .setButtonLeftText(TorneNexTool.getStringFromR(mContext, R.string.ok_string))
                .setButtonRightText(TorneNexTool.getStringFromR(mContext, R.string.cancel_string))
                .setButtonLeftClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        delFamily(deleteRoleIndex, familyNumber);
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
        lp.width = (mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "width: " + lp.width + "  height: " + lp.height);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();

    }

    /**
     * Sends the delete-member request for the given role index and number when there is an active
     * connection with an active buddy. The progress dialog uses timeout value 10.
     */
    public void delFamily(int deleteRoleIndex, String deletePhoneNumber) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "deleteRoleIndex=" + deleteRoleIndex + ",deletePhoneNumber="
                + deletePhoneNumber);
        QQConnect activeQQ = QQConnectList.getInstance().activedUser;
        if (activeQQ != null) {
            Buddy activeBuddy = activeQQ.getActiveBuddy();
            if (activeBuddy != null) {
                ProgressDialogUtils.getInstance().createProgressDialog(NewContactActivity.this,
                        getString(R.string.wait_string), "", 10, new ProgressDialogUtils.OnTimeOutListener() {

                            @Override
                            public void onTimeOut(ProgressDialogUtils mProgressDialogUtils) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "del family timeout!");
                                Toast.makeText(mProgressDialogUtils.getmCurContext(), R.string.del_member_timeout,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                // The result comes back to response. There, a non-null reply shows a success toast
                // and reloads the list.
                HttpsComposer.DeleteFamilyMember(NewContactActivity.this, this, "000000", deleteRoleIndex,
                        deletePhoneNumber);
            }
        }
    }

    /**
     * Sends SetCornet for the row recorded in localIndex, under a progress dialog with timeout
     * value 60. A success reply in response triggers fetchContracts.
     */
    private void changeCornet() {
        QQConnect fetchedUser = TorneNexTool.fetchActiveQQ();

        if (fetchedUser != null) {
            Buddy activeBuddy = fetchedUser.getActiveBuddy();

            if (activeBuddy != null) {
                ProgressDialogUtils.getInstance().createProgressDialog(this,
                        TorneNexTool.getStringFromR(this, R.string.wait_string), getString(R.string.changing_cornet), 60,
                        new ProgressDialogUtils.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(ProgressDialogUtils mProgressDialogUtils) {
                                Toast.makeText(mProgressDialogUtils.getmCurContext(), R.string.change_cornet_timeout,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                HttpsComposer.SetCornet(this, this, localIndex, "000");
            }
        }
    }

    /**
     * Copies every number from mContactList and blanks the one at deleteIndex. It joins the
     * entries from index 6 on, each followed by a comma, and sends that string with SetContacts.
     * For example, with eight numbers n0..n7 and deleteIndex 7, it sends "n6,,".
     */
    private void deleteFriendTelephone() {
        ArrayList<String> telephones = new ArrayList<String>();
        if (mContactList != null && mContactList.size() > 0) {
            int len = mContactList.size();
            for (int i = 0; i < len; i++) {
                telephones.add(mContactList.get(i).getNumber());
            }
            // deleteIndex must be below the list size, or ArrayList.set throws. The callers set it
            // from a role index that they first check against mContactList.size().
            telephones.set(deleteIndex, "");
            StringBuffer sbBuffer = new StringBuffer();
            int size = telephones.size();
            if (size != 0) {
                // Entries 0 to 5 are left out of the string. A deleteIndex below 6 therefore does
                // not change what is sent.
                for (int i = 6; i < size; i++) {
                    sbBuffer.append(telephones.get(i)).append(",");
                }
            }
            TrackerLog.println(TrackerLog.getFileLineMethod(), "command:" + sbBuffer.toString());
            QQConnect fetchedUser = TorneNexTool.fetchActiveQQ();
            if (fetchedUser != null) {
                Buddy activeBuddy = fetchedUser.getActiveBuddy();

                if (activeBuddy != null) {
                    ProgressDialogUtils.getInstance().createProgressDialog(this,
                            TorneNexTool.getStringFromR(this, R.string.wait_string), getString(R.string.changing_contact), 60,
                            new ProgressDialogUtils.OnTimeOutListener() {
                                @Override
                                public void onTimeOut(ProgressDialogUtils mProgressDialogUtils) {
                                    Toast.makeText(mProgressDialogUtils.getmCurContext(), R.string.change_contact_timeout,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    // The reply reaches response, which reloads the list only when the value under
                    // the current IMEI is 0.
                    HttpsComposer.SetContacts(this, this, sbBuffer.toString());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSwipeStart(int position) {
        // swipe start
    }

    @Override
    public void onSwipeEnd(int position) {
        // swipe end
    }

    @Override
    public void onMenuOpen(int position) {

    }

    @Override
    public void onMenuClose(int position) {

    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics. For
     * example, 80 dp at density 1.5 gives 120 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * One callback for every request started here. httpsState 2 shows a timeout toast, 1 shows a
     * failure toast, and 0 means a reply object arrived and is examined by type.
     */
    @Override
    public void response(int httpsType, int httpsState, int errorCode, Object object) {
        // Closes whichever progress dialog the request opened before any branch runs. This also
        // happens for types not handled below.
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        TrackerLog.i(TAG, "httpType=" + httpsType + "   ,errorCode=" + errorCode + "  ,httpsState=" + httpsState
                + "  ,object=" + object);
        switch (httpsType) {
            // Handled with the unsubscribe messages. On success the reply is applied to the active
            // user and the screen closes.
            case 9:
                if (httpsState == 2) {
                    Toast.makeText(this, R.string.unsubscribe_string_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 1) {
                    Toast.makeText(this, R.string.unsubscribe_string_failed, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            JSONObject object2 = (JSONObject) object;
                            QQConnect activeUser = QQConnectList.getInstance().activedUser;
                            // The screen finishes in both cases. The
                            // "tracker.action.hasNoValidBuddy" broadcast goes out only when the
                            // user has no valid buddy left.
                            activeUser.UnsubscribedBuddy(object2);
                            // Check valid buddy for jump
                            if (activeUser.hasValidBuddy()) {
                                this.finish();
                            } else {
                                sendBroadcast(new Intent().setAction("tracker.action.hasNoValidBuddy"));
                                this.finish();
                            }
                        } else {
                            Toast.makeText(this, R.string.unsubscribe_string_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Handled with the delete-member messages. A null reply with state 0 counts as a
            // failure.
            case 11:
                if (httpsState == 2) {
                    Toast.makeText(this, R.string.del_member_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 1) {
                    Toast.makeText(this, R.string.del_member_failed, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        Toast.makeText(this, R.string.del_member_succ, Toast.LENGTH_SHORT).show();
                        fetchContracts();

                    } else {
                        Toast.makeText(this, R.string.del_member_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Handled with the get-contact messages. The reply is stored in the buddy found by its
            // "IN" value, then the list is rebuilt.
            case 18:
                if (httpsState == 2) {
                    Toast.makeText(this, R.string.get_contact_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 1) {
                    Toast.makeText(this, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            JSONObject object2 = (JSONObject) object;
                            try {
                                // getInt throws JSONException when "IN" is missing. The catch
                                // below then only prints the trace and shows no toast.
                                int buddyId = object2.getInt("IN");
                                QQConnect qqConnect = QQConnectList.getInstance().activedUser;
                                if (qqConnect != null) {
                                    Buddy buddy = qqConnect.getBuddyWithIndex(buddyId);
                                    if (buddy != null) {
                                        buddy.decomposeJson(this, object2);
                                    }
                                    // Runs whenever an active user exists, even if no buddy
                                    // matched "IN". The list is then rebuilt from what is already
                                    // stored.
                                    loadContactData();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(this, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Handled with the change-contact messages. The reply holds an integer under the
            // current IMEI, and only 0 reloads the list.
            case 19:
                if (httpsState == 1) {
                    Toast.makeText(this, R.string.change_contact_fail, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(this, R.string.change_contact_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            JSONObject object2 = (JSONObject) object;
                            try {
                                String imei = TorneNexTool.getCurrentImei();
                                // A missing key throws JSONException, which is caught below
                                // without a toast. A non-zero value is ignored.
                                int returnVal = object2.getInt(imei);

                                if (returnVal == 0) {
                                    fetchContracts();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(this, R.string.get_contact_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Handled with the change-short-number messages. The result is read under the active
            // buddy's IMEI.
            case 40:
                if (httpsState == 1) {
                    Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 2) {
                    Toast.makeText(this, R.string.change_cornet_timeout, Toast.LENGTH_SHORT).show();
                } else if (httpsState == 0) {
                    if (object != null) {
                        if (object.getClass().equals(JSONObject.class)) {
                            JSONObject object2 = (JSONObject) object;
                            Buddy buddy = TorneNexTool.getActiveBuddy();
                            if (buddy != null) {

                                int result = Util.getIntegerFromJson(object2, buddy.getImei());

                                // 0 triggers a reload. Any other value shows the failure toast.
                                if (result == 0) {
                                    fetchContracts();
                                } else {
                                    Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.change_cornet_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
}
