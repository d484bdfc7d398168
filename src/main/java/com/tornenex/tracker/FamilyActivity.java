/*
 * Hosts either a family list or an invite screen in R.id.family_fl and swaps between them.
 * Switches come from a broadcast receiver, the InviteInterface callback from InviteFragment, and
 * the public FamilyAdd and FramilAddSucc methods. The receiver is registered in onCreate and
 * unregistered in onDestroy. Every switch goes through selectFragmentByIndex, which records
 * mCurrentFragmentIndex so onBackPressed knows whether to finish or fall back to the family list.
 * An add request carries an imei and a role index that are handed to the invite fragment.
 */
package com.tornenex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.familyfagment.FamilyFragment;
import com.tornenex.tracker.familyfagment.InviteFragment;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.utils.TrackerLog;

public class FamilyActivity extends AtttacBaseActivity implements InviteFragment.InviteInterface {
    private Fragment mFamilyFragment = null;
    private Fragment mInviteFragment = null;

    /**
     * Index of the fragment most recently placed, 0 for family and 1 for invite; read only by
     * onBackPressed.
     */
    private int mCurrentFragmentIndex;

    private int mFamilyFragmentIndex = 0x00;
    private int mInviteFragmentIndex = 0x01;

    /**
     * Handles two actions: an add request switches to the invite screen and passes on its imei and
     * requestRoleIndex (default 0), and "addFamilySuccessful" returns to the family list.
     */
    private BroadcastReceiver FamilyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("tracker.action.familyrequestaddAction")) {
                String imei = intent.getStringExtra("imei");
                int requestRoleIndex = intent.getIntExtra("requestRoleIndex", 0);
                selectFragmentByIndex(mInviteFragmentIndex);
                if (mInviteFragment != null) {
                    ((InviteFragment) mInviteFragment).setImei(imei, requestRoleIndex);
                }
            }else if(action.equals("addFamilySuccessful")){
                selectFragmentByIndex(mFamilyFragmentIndex);
            }
        }
    };

    /**
     * Same effect as the add-request broadcast, for callers that hold the activity directly.
     */
    public void FamilyAdd(String imei,int requestRoleIndex) {
        selectFragmentByIndex(mInviteFragmentIndex);
        if (mInviteFragment != null) {
            ((InviteFragment) mInviteFragment).setImei(imei,requestRoleIndex);
        }
    }

    public void FramilAddSucc() {
        selectFragmentByIndex(mFamilyFragmentIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familylist_layout);
        TorneNexApplication.addActivity(this);
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "onCreate----------------------");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("tracker.action.familyrequestaddAction");
        intentFilter.addAction("addFamilySuccessful");
        registerReceiver(FamilyBroadcastReceiver, intentFilter);
        selectFragmentByIndex(mFamilyFragmentIndex);
    }

    /**
     * Builds one replace transaction per call and always adds it to the back stack, committing
     * with state loss allowed so calls that arrive after onSaveInstanceState do not throw.
     */
    private void selectFragmentByIndex(int index) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();

        TrackerLog.println(TrackerLog.getFileLineMethod(), "index: " + index);
        switch (index) {
            case 0x00: {
                // An existing family fragment found by its tag is reused; a new one is created
                // only when none is registered.
                mFamilyFragment = mFragmentManager.findFragmentByTag("mFamilyFragment");
                if (mFamilyFragment == null) {
                    mFamilyFragment = new FamilyFragment();
                }
                mFragmentTransaction.replace(R.id.family_fl, mFamilyFragment,
                        "mFamilyFragment");
                TrackerLog.println(TrackerLog.getFileLineMethod(),
                        "mFamilyFragment is null");
                mCurrentFragmentIndex = mFamilyFragmentIndex;
            }
                break;
            case 0x01:
                mInviteFragment = mFragmentManager.findFragmentByTag("mInviteFragment");
                // The invite fragment is always a new instance, replacing whatever the tag lookup
                // returned, so each request starts with fresh state before setImei.
                mInviteFragment = new InviteFragment();
                mFragmentTransaction.replace(R.id.family_fl,
                        mInviteFragment, "mInviteFragment");
                mCurrentFragmentIndex = mInviteFragmentIndex;
                break;

            default:
                break;
        }
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "mFragmentTransaction.commit()----------------------");

    }

    @Override
    public void onResume() {
        super.onResume();
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "onResume----------------------");
    }

    @Override
    public void onPause() {
        super.onPause();
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "onPause----------------------");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(FamilyBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // super pops the back stack first; then the recorded index decides, so from the family
        // list the activity finishes and from the invite screen the family list is placed again.
        super.onBackPressed();
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "current index: " + mCurrentFragmentIndex);
        if (mCurrentFragmentIndex == 0) {
            finish();
        } else if (mCurrentFragmentIndex == 1) {
            selectFragmentByIndex(mFamilyFragmentIndex);
        }
    }

    @Override
    public void inviteDataHandle() {
        selectFragmentByIndex(mFamilyFragmentIndex);
    }
}
