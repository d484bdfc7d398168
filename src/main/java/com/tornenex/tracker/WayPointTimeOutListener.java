/*
 * Timeout callback for loading waypoints: when the progress dialog times out, it writes a log line
 * and shows a short waypoint-timeout toast using the dialog's current context.
 */
package com.tornenex.tracker;

import android.widget.Toast;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

class WayPointTimeOutListener implements ProgressDialogUtils.OnTimeOutListener{


    @Override
    public void onTimeOut(ProgressDialogUtils dialog) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "getwaypoints_timeout!");
        Toast.makeText(dialog.getmCurContext(), R.string.getwaypoints_timeout_string, Toast.LENGTH_SHORT).show();

    }
}
