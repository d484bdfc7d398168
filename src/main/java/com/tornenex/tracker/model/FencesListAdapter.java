/*
 * Binds a list of fences to list rows that show each fence's mode title, name, period, address and
 * radius. Deleting takes two steps: the delete button records the row position and sends message
 * 11 with that position to the supplied handler, and deleteFence later removes that row and the
 * matching fence from the active buddy's fence list. Tapping edit, or any of the four detail
 * areas, copies the fence into the active buddy's fence list by its index and then broadcasts an
 * action carrying that index, followed by a finish broadcast. After a delete, dataChanged replaces
 * the adapter's list with the active buddy's valid fences, so the rows then follow that shared
 * list and not the one passed to the constructor.
 */
package com.tornenex.tracker.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.datastorage.FenceList;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;

public class FencesListAdapter extends BaseAdapter {
    /**
     * Row position of the fence to delete. The delete button sets it, deleteFence reads it, and
     * deleteFence resets it to 0 afterwards.
     */
    private int mDeleteFenceIndex;
    private Context mContext;
    private ArrayList<Fence> mList = null;
    private LayoutInflater mInflater;
    /**
     * The fence's own index from getIndex, which is not its row position. It is used to find the
     * same fence in the shared FenceList.
     */
    private int mFenceIndex;
    /**
     * Receives a message with what set to 11 and the row position in obj whenever a delete button
     * is tapped.
     */
    private Handler handler;

    public FencesListAdapter(ArrayList<Fence> list, Context mcontext,
							 Handler handler) {
        mList = list;
        mContext = mcontext;
        this.handler = handler;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Does nothing when mList is empty. Example: rows hold fences with indexes 4 and 7, and the
     * delete button on row 1 was tapped, so mFenceIndex becomes 7. Row 1 is removed and
     * deleteFenceWithIndex(7) runs, but only if the active user, buddy and fence list all exist
     * and the list has at least one valid fence. mDeleteFenceIndex must be a valid row position
     * when this is called.
     */
    public void deleteFence() {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "deleteFence :");
        if (!mList.isEmpty()) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "mList :" + mList.size());
            // The fence index is read before the row is removed, because afterwards that position
            // holds a different fence or none.
            mFenceIndex = mList.get(mDeleteFenceIndex).getIndex();
            mList.remove(mDeleteFenceIndex);
            QQConnect activeQQConnect = QQConnectList.getInstance().activedUser;
            if (activeQQConnect != null) {
                Buddy activeBuddy = activeQQConnect.getActiveBuddy();
                if (activeBuddy != null) {
                    FenceList fenceList = activeBuddy.getFencesList();
                    if (fenceList != null
                            && fenceList.getAllValidFences().size() > 0) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(),
                                "fenceList :" + fenceList.getAllValidFences().size() + "  " + fenceList.getAllValidFences().get(0).getIndex());
                        fenceList.deleteFenceWithIndex(mFenceIndex);
                        TrackerLog.println(TrackerLog.getFileLineMethod(),
                                "fenceList :" + fenceList.getAllValidFences().size() +
                                        " mDeleteFenceIndex " + mDeleteFenceIndex);
                    }
                }
            }
            mDeleteFenceIndex = 0;
            // Reloads the rows from the shared list whether or not the shared delete ran.
            dataChanged();
        }
    }

    /**
     * Replaces mList with the active buddy's valid fences and redraws. It needs an active user, an
     * active buddy and a fence list to be present, because none of them is null-checked here.
     */
    public void dataChanged() {
        mList = QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList().getAllValidFences();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        if (mList == null) {
            return 0;
        } else {
            return mList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FenceViewHolder holder = null;
        // A new row is inflated and its child views are cached in a holder stored as the tag. A
        // recycled row takes its holder back from the tag, so findViewById runs only once per row
        // view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fence_item, null);
            holder = new FenceViewHolder();
            holder.mFenceEdit = (Button) convertView
                    .findViewById(R.id.fence_edit);
            holder.mFenceDelete = (Button) convertView
                    .findViewById(R.id.fence_delete);
            holder.mFenceTitle = (TextView) convertView
                    .findViewById(R.id.fence_title_name);
            holder.mFenceName = (TextView) convertView
                    .findViewById(R.id.fence_name);
            holder.mFenceTime = (TextView) convertView
                    .findViewById(R.id.fence_time);
            holder.mFenceCenter = (TextView) convertView
                    .findViewById(R.id.fence_center);
            holder.mFenceRadius = (TextView) convertView
                    .findViewById(R.id.fence_radius);
            holder.mRlFenceName = (RelativeLayout) convertView.findViewById(R.id.fence_rl_name);
            holder.mRlFenceTime = (RelativeLayout) convertView.findViewById(R.id.fence_rl_time);
            holder.mRlFenceCenter = (RelativeLayout) convertView.findViewById(R.id.fence_rl_center);
            holder.mRlFenceRadius = (RelativeLayout) convertView.findViewById(R.id.fence_rl_radius);
            convertView.setTag(holder);
        } else {
            holder = (FenceViewHolder) convertView.getTag();
        }
        TrackerLog.println(TrackerLog.getFileLineMethod(), "mLIst size:" + mList.size());
        // An in/out mode of 1 shows the danger title, and any other value shows the safe title.
        holder.mFenceTitle.setText(mList.get(position).getInOutMode() == 1 ? R.string.fence_danger
                : R.string.fence_safe);
        holder.mFenceName.setText(mList.get(position).getName());
        holder.mFenceCenter.setText(mList.get(position).getLocalAddress());
        holder.mFenceTime.setText(mList.get(position).getPeriodPlaceHolder());
        // Adds a metre suffix, so a radius of 200 shows as "200m".
        holder.mFenceRadius.setText(mList.get(position).getRadius() + "m");
        // Listeners are set again on every bind, so a recycled row acts on the position it
        // currently shows.
        holder.mFenceEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQConnect activeQQConnect = QQConnectList.getInstance().activedUser;
                if (activeQQConnect != null) {
                    Buddy activeBuddy = activeQQConnect
                            .getActiveBuddy();
                    if (activeBuddy != null) {
                        // Only an admin buddy can edit. Other users get a short toast and nothing
                        // is copied or broadcast.
                        if (activeBuddy.isAdmin()) {
                            FenceList fenceList = activeBuddy.getFencesList();
                            if (fenceList != null) {
                                // The fence is copied into the modify parameter before the
                                // broadcasts, so whatever handles them finds it ready.
                                fenceList
                                        .copyFenceToModifyParameterWithIndex(mList
                                                .get(position).getIndex());
                                mContext.sendBroadcast(new Intent(
                                        "tracker.action.starteditfence")
                                        .putExtra("fenceIndex", mList.get(
                                                position).getIndex()));
                                mContext.sendBroadcast(new Intent(
                                        "tracker.action.finishfenceactivity"));
                            }
                        } else {
                            Toast.makeText(mContext, R.string.no_admin_no_oper,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        holder.mFenceDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the position for deleteFence and also sends it in msg.obj. The handler
                // decides what happens next, and nothing is deleted at this point.
                mDeleteFenceIndex = position;
                Message msg = handler.obtainMessage();
                msg.what = 11;
                msg.obj = position;
                handler.sendMessage(msg);
            }
        });

        // Each of the four detail areas opens the fence's location in the same way.
        holder.mRlFenceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findFenceLocation(position);
            }
        });

        holder.mRlFenceTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findFenceLocation(position);
            }
        });

        holder.mRlFenceCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findFenceLocation(position);
            }
        });

        holder.mRlFenceRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findFenceLocation(position);
            }
        });

        // Edit and delete are hidden when the active buddy is not an admin.
        QQConnect activeQQConnect = QQConnectList.getInstance().activedUser;
        if (activeQQConnect != null) {
            Buddy activeBuddy = activeQQConnect
                    .getActiveBuddy();
            if (activeBuddy != null) {
                if (!activeBuddy.isAdmin()) {
                    holder.mFenceEdit.setVisibility(View.GONE);
                    holder.mFenceDelete.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Works like the edit path but broadcasts the find-location action, with no admin check and no
     * null checks on the active user, buddy or fence list.
     */
    private void findFenceLocation(final int position){
        QQConnectList.getInstance().activedUser.getActiveBuddy().getFencesList()
                .copyFenceToModifyParameterWithIndex(mList.get(position).getIndex());
        mContext.sendBroadcast(new Intent("tracker.action.findfenceloaction").
                putExtra("fenceIndex", mList.get(position).getIndex()));
        mContext.sendBroadcast(new Intent(
                "tracker.action.finishfenceactivity"));
    }

    class FenceViewHolder {
        public TextView mFenceTitle, mFenceName, mFenceTime, mFenceCenter,
                mFenceRadius;
        public Button mFenceEdit, mFenceDelete;
        public RelativeLayout mRlFenceName,mRlFenceTime,mRlFenceCenter,mRlFenceRadius;
    }

}
