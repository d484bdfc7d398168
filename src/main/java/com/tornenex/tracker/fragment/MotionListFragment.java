/*
 * Shows a tracked device's daily motion records in a list that supports pull-down refresh and
 * pull-up loading of older days. A refresh first gets the server's time list of available dates
 * through SendSportDataTimeListAynsc and handler message 9, and DecomposeMotionTimeListTask sorts
 * that list newest first. LoadDatasWithDirection then picks up to three dates next to those
 * already shown. Each date is read from the local database if a row exists, otherwise it is
 * requested with SendSportDataAynsc and comes back as message 10 for DecomposeMotionDataTask to
 * store and merge. A shared count of outstanding server requests and the isPullingDown/isPullingUp
 * flags decide when message 8 ends the spinners.
 */
package com.tornenex.tracker.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mx.pushtorefresh.ptr.PtrFrameLayout;
import com.mx.pushtorefresh.ptr.PtrHandler;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.asynchttp.SendSportDataTimeListAynsc;
import com.tornenex.tracker.asynchttp.SendSportDataAynsc;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.MotionsData;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.MotionListAdapter;
import com.tornenex.tracker.pullrefreshview.GetMoreListView;
import com.tornenex.tracker.pullrefreshview.WindmillHeader;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the get-more listener of the list and the PtrHandler of the pull frame, so both
 * gestures enter here; timer threads reach the UI only by posting codes to handler.
 */
public class MotionListFragment extends Fragment implements GetMoreListView.OnGetMoreListener, PtrHandler {
    private LinearLayout mListItemStepsDetailView;

    private LinearLayout mListItemSleepDetailView;

    private GetMoreListView mGetMoreListView;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the adapter and
     * header built there get a non-null context.
     */
    private Activity mContext;

    private MotionListAdapter mMotionsListAdapter;

    /**
     * True while a pull-down refresh waits for the server. It is set only in onRefreshBegin when
     * the time list must be fetched, and it is cleared by messages 3, 8 and 11 and by the
     * 20-second timer.
     */
    private boolean isPullingDown = false;

    /**
     * True from the start of a get-more until message 5, 6, 8 or 11 or its 20-second timer clears
     * it; while it is set, a pull-down refresh is refused.
     */
    private boolean isPullingUp = false;

    private PtrFrameLayout mListMainFrameLayout;

    /**
     * Day groups currently shown, kept newest first by MotionsGroupArrayComparator, with one group
     * per date (dates compared ignoring case). Its first and last entries are the bounds that
     * LoadDatasWithDirection extends from.
     */
    private ArrayList<MotionsData.MotionsGroup> motionGroupsSortedArray;

    /**
     * The server's dates with their row indices, sorted newest first after each parse.
     * LoadDatasWithDirection steps through positions in this list, not through the row indices.
     */
    private ArrayList<MotionServiceTimeListObject> timeListOnServerArray;

    /**
     * Local date stamped when a non-empty time list is parsed. It is null until then, which forces
     * the first refresh to fetch the time list.
     */
    String timeListOnServiceUpdatedDate;
    /**
     * 1 loads newer days (pull-down) and 2 loads older days (pull-up). The value is kept between
     * calls, so DecomposeMotionTimeListTask reuses the last one when neither flag is set.
     */
    private int prepareToLoadDataDirection = 1;

    /**
     * Number of day requests sent to the server and not yet parsed in the current pass. It is
     * reset in LoadDatasWithDirection, raised in GetMotionDatasWithDate and lowered in
     * DecomposeMotionDataTask, and message 8 is sent when it reaches zero.
     */
    private int hasReceivedMotionDataCountInOneRefreshing = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_health, null);

        mListItemStepsDetailView = (LinearLayout) view.findViewById(R.id.motion_step_cell);
        mListItemSleepDetailView = (LinearLayout) view.findViewById(R.id.motion_calorie_cell);

        mGetMoreListView = (GetMoreListView) view.findViewById(R.id.refreshable_view);
        mGetMoreListView.setOnGetMoreListener(this);
        // Starts with no data; the adapter is given motionGroupsSortedArray each time a day group
        // is merged.
        mMotionsListAdapter = new MotionListAdapter(mContext, null);
        mGetMoreListView.setAdapter(mMotionsListAdapter);

        mListMainFrameLayout = (PtrFrameLayout) view.findViewById(R.id.ptr_main);
        WindmillHeader header = new WindmillHeader(mContext);

        // The header is set as the frame's header view and also registered as a UI handler so it
        // follows the pull; the refresh itself is started through this fragment as PtrHandler.
        mListMainFrameLayout.setHeaderView(header);
        mListMainFrameLayout.addPtrUIHandler(header);
        mListMainFrameLayout.setPtrHandler(this);

        timeListOnServerArray = new ArrayList<MotionServiceTimeListObject>();
        motionGroupsSortedArray = new ArrayList<MotionsData.MotionsGroup>();

        // Posted rather than called directly, so the automatic refresh runs after onCreateView has
        // returned and reaches onRefreshBegin as if the user had pulled down.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                mListMainFrameLayout.autoRefresh();
            }
        }, 100);



        return view;
    }

    /**
     * Requests the server time list for the active buddy, and handler message 9 later carries it
     * to DecomposeMotionTimeListTask. With no active connection or buddy nothing is sent, so only
     * the 20-second timer ends the gesture.
     */
    public void GetMotionTimeList()
    {
        QQConnect qqconnect = TorneNexTool.fetchActiveQQ();

        if (qqconnect == null)
            return ;

        Buddy buddy = qqconnect.getActiveBuddy();

        if (buddy == null)
            return ;

        new SendSportDataTimeListAynsc(qqconnect.getUserID(), qqconnect.getPassword(), buddy.getImei(),
                buddy.getIndex(), buddy.getRole(), 1, handler, mContext).start();
    }

    /**
     * Requests one day's detail by its server row index, and the reply comes back on handler as
     * message 10. GetMotionDatasWithDate has already checked the same connection and buddy before
     * calling this.
     */
    public void GetMotionDataWithServiceRowIndex(int timeListIndexOnService)
    {
        TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod());
        QQConnect qqconnect = TorneNexTool.fetchActiveQQ();

        if (qqconnect == null)
            return ;

        Buddy buddy = qqconnect.getActiveBuddy();

        if (buddy == null)
            return ;

        new SendSportDataAynsc(qqconnect.getUserID(), qqconnect.getPassword(), buddy.getImei(),
                buddy.getIndex(), buddy.getRole(), timeListIndexOnService, handler, mContext).start();

    }

    /**
     * True when no time list has been parsed yet. Otherwise it returns what
     * Utils.dateIsYesterdayAgoFromCurrentDate reports for the stamp date, so an earlier list can
     * be reused without another server call.
     */
    private boolean NeedGettingMotionTimeList()
    {
        boolean needGettingMotionTimeList = true;
        if (timeListOnServiceUpdatedDate != null)
        {
            needGettingMotionTimeList = Utils.dateIsYesterdayAgoFromCurrentDate(timeListOnServiceUpdatedDate);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "needGettingMotionTimeList = " + needGettingMotionTimeList);
        }
        return needGettingMotionTimeList;
    }

    /**
     * Finds the server row index for a date by case-insensitive match in timeListOnServerArray;
     * returns 0 when the date is null, the list is empty or no entry matches.
     */
    private int GetMotionServiceTimeListDBRowIndex(String motionDate)
    {
        int timeListOnServiceDBRowIndex = 0;
        if ( (motionDate == null) || (timeListOnServerArray == null) || (timeListOnServerArray.size() <= 0) )
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "date = " + motionDate);
            return 0;
        }
        for (int i = 0;i < timeListOnServerArray.size();i ++)
        {
            MotionServiceTimeListObject obj = timeListOnServerArray.get(i);
            if (obj != null)
            {
                if (obj.getServiceMotionDate().equalsIgnoreCase(motionDate))
                {
                    timeListOnServiceDBRowIndex = obj.getServiceDBRowIndex();
                    break;
                }
            }
        }
        return timeListOnServiceDBRowIndex;
    }

    /**
     * Returns the position of a date in timeListOnServerArray, or 0 when the date is null, the
     * list is empty or no entry matches, so a miss looks the same as a match at the newest
     * position.
     */
    private int GetIndexOfMotionServiceTimeList(String motionDate)
    {
        int index = 0;
        if ( (motionDate == null) || (timeListOnServerArray == null) || (timeListOnServerArray.size() <= 0) )
        {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "date = " + motionDate);
            return 0;
        }
        for (int i = 0;i < timeListOnServerArray.size();i ++)
        {
            MotionServiceTimeListObject obj = timeListOnServerArray.get(i);
            if (obj != null)
            {
                if (obj.getServiceMotionDate().equalsIgnoreCase(motionDate))
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Merges one day group: a group whose date matches an existing one (ignoring case) replaces it
     * in place, otherwise it is appended. Order is not kept here, so callers sort afterwards.
     */
    private void AddMotionGrouopToArray(MotionsData.MotionsGroup motionGroup)
    {
        if (motionGroup == null)
            return ;
        if (motionGroupsSortedArray != null)
        {
            boolean existMotionGroupDate = false;
            for (int i = 0;i < motionGroupsSortedArray.size();i ++)
            {
                MotionsData.MotionsGroup tempMotionGroup = motionGroupsSortedArray.get(i);
                TrackerLog.println(TrackerLog.getFileLineMethod(),
                        "i:" + i + ", motionGroup date:" + motionGroup.getDate() + ", temp date:" + tempMotionGroup.getDate());
                if (motionGroup.getDate().equalsIgnoreCase(tempMotionGroup.getDate()))
                {
                    existMotionGroupDate = true;
                    motionGroupsSortedArray.set(i, motionGroup);
                    break;
                }
            }
            if (!existMotionGroupDate)
            {
                TrackerLog.println(TrackerLog.getFileLineMethod(),
                        "motion group date not exist:" + motionGroup.getDate());
                motionGroupsSortedArray.add(motionGroup);
            }
            return ;
        }
        else
        {
            // A null array is recreated holding only this group.
            TrackerLog.println(TrackerLog.getFileLineMethod(), "motionGroupsSortedArray is null");
            motionGroupsSortedArray = new ArrayList<MotionsData.MotionsGroup>();
            motionGroupsSortedArray.add(motionGroup);
        }
    }

    /**
     * Picks which dates to load. First it walks the range already shown and fetches past dates
     * that are missing from the database. Then it takes three positions beyond that range: with
     * direction 1, the three before the first shown date (or positions 0 to 2 when that date is at
     * 0); with direction 2, the three after the last. Example: ten dates with positions 4 to 6
     * shown give 3, 2, 1 for direction 1 and 7, 8, 9 for direction 2.
     */
    private void LoadDatasWithDirection(int direction)
    {
        //direction == 1，表示下拉加载新的数据
        // direction == 2，表示上拉取更多的老的数据
        TrackerLog.println(TrackerLog.getFileLineMethod(), "direction = " + direction);
        // Reset per call, so only requests from this pass decide whether message 8 is sent at the
        // end.
        hasReceivedMotionDataCountInOneRefreshing = 0;
        // With nothing shown, the first index stays 3 and the last stays -1, so direction 1 yields
        // positions 2, 1, 0 and direction 2 yields 0, 1, 2: either way the three newest dates.
        int check_index = 3;//only check and updates 3 days motion datas
        int existFirstDateOnServiceTimeListIndex = check_index;
        int existLastDateOnServiceTimeListIndex = -1;
        if ( (motionGroupsSortedArray != null) && (motionGroupsSortedArray.size() > 0) )
        {
            int motionGroupsSortedArraySize = motionGroupsSortedArray.size();
            String existFirstDate = motionGroupsSortedArray.get(0).getDate();
            String existLastDate = motionGroupsSortedArray.get(motionGroupsSortedArraySize - 1).getDate();

            existFirstDateOnServiceTimeListIndex = GetIndexOfMotionServiceTimeList(existFirstDate);
            existLastDateOnServiceTimeListIndex = GetIndexOfMotionServiceTimeList(existLastDate);

            TrackerLog.println(TrackerLog.getFileLineMethod(),
                    "existFirstDate = " + existFirstDate
                            + ", existLastDate = " + existLastDate
                            + ", existFirstDateOnServiceTimeListIndex = " + existFirstDateOnServiceTimeListIndex
                            + ", existLastDateOnServiceTimeListIndex = " + existLastDateOnServiceTimeListIndex);

            // GetIndexOfMotionServiceTimeList never returns a negative value, so only the ordering
            // part of this test can fail.
            if ( (existFirstDateOnServiceTimeListIndex >= 0)
                    && (existLastDateOnServiceTimeListIndex >= 0) && (existLastDateOnServiceTimeListIndex >= existFirstDateOnServiceTimeListIndex) )
            {
                QQConnect qqconnect = TorneNexTool.fetchActiveQQ();

                // Without an active connection or buddy no request can go out, so message 8 ends
                // the refresh at once.
                if (qqconnect == null) {
                    sendMessage(8);
                    return ;
                }

                Buddy buddy = qqconnect.getActiveBuddy();
                if (buddy == null) {
                    sendMessage(8);
                    return ;
                }

                // The upper bound is exclusive, so the last shown date is not rechecked here;
                // direction 2 starts from the position after it.
                for (int i = existFirstDateOnServiceTimeListIndex;i < existLastDateOnServiceTimeListIndex;i ++)
                {
                    MotionServiceTimeListObject motionServiceTimeListObject = timeListOnServerArray.get(i);
                    if (motionServiceTimeListObject != null)
                    {
                        String date = motionServiceTimeListObject.getServiceMotionDate();
                        // Only dates that Utils.dateIsYesterdayAgoFromCurrentDate accepts are
                        // checked; other dates inside the shown range are not fetched by this
                        // loop.
                        boolean isFinished = Utils.dateIsYesterdayAgoFromCurrentDate(date);
                        if (isFinished)
                        {
                            //检测数据库中是否存在该天的数据，如果不存在，就去服务器获取
                            int id = timeListOnServerArray.get(i).getServiceDBRowIndex();
                            JSONObject motionJSONForOneDay = DataBaseAdapter.GetDBAdapter(mContext).GetMotionsJSON(buddy.getImei(), date);

                            TrackerLog.println(TrackerLog.getFileLineMethod(), "GetMotionsJSON=" + motionJSONForOneDay);

                            // The database row is only tested for presence, and its content is not
                            // compared; GetMotionDatasWithDate repeats the same lookup before it
                            // contacts the server.
                            if (motionJSONForOneDay != null)//for now only judge data existance
                            {
                                //Do nothing
                            }
                            else
                            {
                                //get it from Cloud server
                                GetMotionDatasWithDate(date, id);
                            }
                        }
                    }
                }
            }
        }
        //no matter what, always check and process 3 days of data
        for (int i = 0;i < 3;i ++)
        {
            int index = 0;
            // A direction other than 1 or 2 leaves index at 0 for all three rounds, so position 0
            // would be loaded three times.
            if (direction == 1)
            {
                if (existFirstDateOnServiceTimeListIndex == 0)
                    index = existFirstDateOnServiceTimeListIndex + i;
                else
                    index = existFirstDateOnServiceTimeListIndex - (i + 1);
            }
            else if (direction == 2)
            {
                index = existLastDateOnServiceTimeListIndex + (i + 1);
            }
            TrackerLog.println(TrackerLog.getFileLineMethod(), "index = " + index);
            // Out-of-range positions are skipped, so near either end of the time list fewer than
            // three days are requested.
            if ( (index < 0) || (timeListOnServerArray.size() <= index) )
            {

            }
            else
            {
                String dateOfIndex = timeListOnServerArray.get(index).getServiceMotionDate();
                int id = timeListOnServerArray.get(index).getServiceDBRowIndex();
                //也许是最新的数据，也许是更加老的数据
                GetMotionDatasWithDate(dateOfIndex, id);
            }
        }
        // Nothing went to the server in this pass: every date came from the database or was out of
        // range. No reply will send message 8, so it is sent here.
        if (hasReceivedMotionDataCountInOneRefreshing <= 0)
        {
            sendMessage(8);
        }
    }

    /**
     * Loads one date from the database when a row exists for the buddy's getImei() value and the
     * date, which updates the list at once. Otherwise it raises the request count and asks the
     * server by row index. A null date, or a missing connection or buddy, returns without doing
     * either.
     */
    private void GetMotionDatasWithDate(String date, int timeListOnServiceDBRowIndex)
    {
        if (date == null)
            return ;
        TrackerLog.println(TrackerLog.getFileLineMethod(), "date = " + date + ", timeListOnServiceDBRowIndex = " + timeListOnServiceDBRowIndex);

        QQConnect qqconnect = TorneNexTool.fetchActiveQQ();

        if (qqconnect == null)
            return ;

        Buddy buddy = qqconnect.getActiveBuddy();
        if (buddy == null)
            return ;

        JSONObject motionJSONForOneDay = DataBaseAdapter.GetDBAdapter(mContext).GetMotionsJSON(buddy.getImei(), date);
        if (motionJSONForOneDay != null)//for now only judge data existance
        {
            //在数据库中找到了当前日期的数据，那么就直接在这里加载就可以了
            TrackerLog.println(TrackerLog.getFileLineMethod(), "从数据库中加载 getmotionData="+motionJSONForOneDay.toString());
            CreateListDatasFromDB(motionJSONForOneDay);
        }
        else
        {
            //get it from Cloud server
            TrackerLog.println(TrackerLog.getFileLineMethod(), "开始从服务器请求 motionData");
            hasReceivedMotionDataCountInOneRefreshing ++;
            GetMotionDataWithServiceRowIndex(timeListOnServiceDBRowIndex);
        }
    }

    /**
     * Builds a day group from a database row, merges it, sorts newest first and hands the array to
     * the adapter; null or empty JSON leaves the list unchanged.
     */
    private void CreateListDatasFromDB(JSONObject json) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), TrackerLog.getFileLineMethod());
        if (json != null) {
            if (json.length() > 0)
            {
                MotionsData.MotionsGroup motionsOneDayGroup = new MotionsData.MotionsGroup(json);
                AddMotionGrouopToArray(motionsOneDayGroup);
                if (motionGroupsSortedArray.size() > 0) {
                    Collections.sort(motionGroupsSortedArray, MotionsGroupArrayComparator);
                }
                mMotionsListAdapter.setMotionsGroupArray(motionGroupsSortedArray);
            }
        }
    }

    /**
     * Ends both spinners, because message 8 does not know which gesture started the load.
     */
    private void stopRefresh() {

        mGetMoreListView.getMoreComplete();
        mListMainFrameLayout.refreshComplete();
    }

    // 对时间list按日期从新到旧排序
    Comparator<MotionServiceTimeListObject> MotionServiceTimeListObjectComparator
            = new Comparator<MotionServiceTimeListObject>() {

        @Override
        public int compare(MotionServiceTimeListObject item1,
                           MotionServiceTimeListObject item2) {
            // Both dates are parsed as yyyy-MM-dd, and date2.compareTo(date1) reverses the natural
            // order so newer dates sort first. If either date fails to parse, the pair counts as
            // equal.
            long offSet = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = Utils.dateFromStringWithFormat(item1.getServiceMotionDate(), formatter);
            Date date2 = Utils.dateFromStringWithFormat(item2.getServiceMotionDate(), formatter);
            if ( (date1 != null) && (date2 != null) )
            {
                offSet = date2.compareTo(date1);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "date1=" + item1.getServiceMotionDate() +
                        ",date2=" + item2.getServiceMotionDate() + ",offset = " + offSet);
            }
            return (int) offSet;
        }
    };

    // 对Motions group list按日期从新到旧排序
    Comparator<MotionsData.MotionsGroup> MotionsGroupArrayComparator
            = new Comparator<MotionsData.MotionsGroup>() {

        @Override
        public int compare(MotionsData.MotionsGroup item1,
                           MotionsData.MotionsGroup item2) {
            // Same newest-first ordering as the time-list comparator, applied to group dates; a
            // group whose date does not parse compares equal to every other group.
            long offSet = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = Utils.dateFromStringWithFormat(item1.getDate(), formatter);
            Date date2 = Utils.dateFromStringWithFormat(item2.getDate(), formatter);
            if ( (date1 != null) && (date2 != null) )
            {
                offSet = date2.compareTo(date1);
                TrackerLog.println(TrackerLog.getFileLineMethod(), "date1=" + item1.getDate() +
                        ",date2=" + item2.getDate() + ",offset = " + offSet);
            }
            return (int) offSet;
        }
    };

    /**
     * Receives status codes from this fragment, its timers and the request classes it starts. It
     * is built without a looper argument, so messages run on the thread that created the fragment.
     * Codes 9 and 10 carry reply text in msg.obj, and code 7 carries a string to show.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            TrackerLog.println(TrackerLog.getFileLineMethod(), "msg.what: " + msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 1 and 2 end a pull-down with a toast; onRefreshBegin sends 2 when there is
                // no network.
                case 1:
                    mListMainFrameLayout.refreshComplete();
                    Toast.makeText(mContext, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    mListMainFrameLayout.refreshComplete();
                    Toast.makeText(mContext, R.string.is_last_data, Toast.LENGTH_SHORT).show();
                    break;
                // Ends the pull-down spinner and clears its flag. The pull-down timer sends it,
                // and so does onGetMore when a pull-up meets a running pull-down.
                case 3:
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "Dwon:"+isPullingDown);
                    mListMainFrameLayout.refreshComplete();
                    isPullingDown = false;
                    break;
                // Codes 4 to 6 are the pull-up counterparts: onGetMore sends 4 without a network,
                // its timer sends 5, and onRefreshBegin sends 6 when a pull-down meets a running
                // pull-up.
                case 4:
                    mGetMoreListView.getMoreComplete();
                    Toast.makeText(mContext, R.string.error_network_prompt_string, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    mGetMoreListView.getMoreComplete();
                    Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    isPullingUp = false;
                    break;
                case 6:
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "Up:"+isPullingUp);
                    mGetMoreListView.getMoreComplete();
                    isPullingUp = false;
                    break;
                case 7:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    String errorString = (String) msg.obj;
                    Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
                    break;
                // The common end of a load: it clears both flags and stops both spinners, whatever
                // started the load.
                case 8:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();

                    isPullingDown = false;
                    isPullingUp = false;
                    stopRefresh();
                    break;
                // An empty or null time list reply is ignored, which leaves ending the gesture to
                // the 20-second timers.
                case 9: {//获得了Motion的时间列表
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    String timeList = (String) msg.obj;
                    if ( (timeList != null) && (timeList.length() > 0) )//has received items of time list
                    {
                        TrackerLog.println(TrackerLog.getFileLineMethod(),
                                "get timeList success-----" + timeList.toString());
                        new DecomposeMotionTimeListTask(timeList).execute();
                    }
                    break;
                }
                // Each reply is parsed in a background task, and that task lowers the outstanding
                // request count.
                case 10: {//获取到详细数据
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    String sportList = (String) msg.obj;
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "get sportList success-----" + sportList);
                    if (sportList != null)
                    {
                        new DecomposeMotionDataTask(sportList).execute();
                    }
                    break;
                }
                case 11:
                    ProgressDialogUtils.getInstance().dismissProgressDialog();
                    isPullingDown = false;
                    isPullingUp = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps a bare status code; it can be called from timer and AsyncTask background threads
     * because handler delivers the code on its own looper.
     */
    private void sendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Starts a pull-up load of older days. A pull-up during a pull-down only sends message 3 and
     * returns, because isPullingDown is still true until that message is handled, so that gesture
     * loads nothing. Otherwise it sets isPullingUp and either fetches a fresh time list (the list
     * task then loads direction 2) or loads direction 2 at once.
     */
    @Override
    public void onGetMore() {
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "onLoadMore--------Down:" + isPullingDown + ", Up:" + isPullingUp);
        if (!Utils.isNetworkConnected(mContext)) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "onGetMore 4...");
            sendMessage(4);
        }
        else
        {
            if (isPullingDown) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "onGetMore 3...");
                sendMessage(3);
            }
            if (isPullingDown || isPullingUp) {
                return;
            }

            isPullingUp = true;

            boolean needGettingMotionTimeList = NeedGettingMotionTimeList();

            if (needGettingMotionTimeList == true)//get time list
            {
                GetMotionTimeList();
            }
            else
            {
                prepareToLoadDataDirection = 2;
                LoadDatasWithDirection(prepareToLoadDataDirection);//load data from local database
            }

            // If nothing has cleared isPullingUp within 20 seconds, the get-more is ended with
            // message 5; each call creates its own Timer.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (isPullingUp) {
                        isPullingUp = false;
                        sendMessage(5);
                    }
                }
            };
            timer.schedule(task, 20000);
        }
    }

    /**
     * Pull-down is allowed only while mGetMoreListView.canScroll(-1) reports false.
     */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return !mGetMoreListView.canScroll(-1);
    }

    /**
     * Starts a pull-down load of newer days in the same way as onGetMore: a refresh during a
     * pull-up sends 6 and returns. isPullingDown is set only when the time list must be fetched;
     * in the local branch the flag stays false, so the timer below does not end that load.
     */
    @Override
    public void onRefreshBegin(final PtrFrameLayout ptrFrameLayout) {
        TrackerLog.println(TrackerLog.getFileLineMethod(),
                "onRefresh--------Dwon:" + isPullingDown + ", Up:" + isPullingUp);
        if (!Utils.isNetworkConnected(mContext)) {
            sendMessage(2);
        }
        else
        {
            if (isPullingUp)
            {
                sendMessage(6);
            }
            if (isPullingDown || isPullingUp)
            {
                return ;
            }

            boolean needGettingMotionTimeList = NeedGettingMotionTimeList();
            if (needGettingMotionTimeList == true)//get time list
            {
                isPullingDown = true;

                TrackerLog.println(TrackerLog.getFileLineMethod(), "onRefreshBegin 从服务器获取TimeList");
                GetMotionTimeList();
            }
            else
            {
                prepareToLoadDataDirection = 1;
                LoadDatasWithDirection(prepareToLoadDataDirection);//load data from local database
            }

            // Ends a stuck pull-down with message 3 after 20 seconds if the flag is still set.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (isPullingDown) {
                        isPullingDown = false;
                        sendMessage(3);
                    }
                }
            };
            timer.schedule(task, 20000);
        }
    }


    /**
     * Parses the time-list reply. The JSON is decoded in the constructor on the calling thread,
     * where a parse failure leaves the array null, and the list is rebuilt in the background.
     */
    class DecomposeMotionTimeListTask extends AsyncTask<Object, Void, Void>
    {
        private JSONArray motionTimeListJSONArray = null;
        DecomposeMotionTimeListTask(String timeListStr)
        {
            if (timeListStr != null)
            {
                try {
                    motionTimeListJSONArray = new JSONArray(timeListStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {

            // A null or empty array keeps the previous time list and stamp and sends message 8;
            // onPostExecute still runs afterwards and loads from whatever list remains.
            if ( (motionTimeListJSONArray != null) && (motionTimeListJSONArray.length() > 0) )
            {
                // Cleared before refilling, so each parse replaces the list whole instead of
                // merging with it.
                timeListOnServerArray.clear();

                // Stamped before the items are read, so NeedGettingMotionTimeList treats the list
                // as current even if some items fail to parse.
                timeListOnServiceUpdatedDate = Utils.getNowDate();

                for (int i = 0;i < motionTimeListJSONArray.length();i ++)
                {
                    try {
                        JSONObject timeListItemJSONObject = (JSONObject) motionTimeListJSONArray.get(i);
                        if (timeListItemJSONObject != null)
                        {
                            // Each item gives the server row index under key "I" and the date
                            // under "T". An item that throws JSONException is skipped, and the
                            // rest still load.
                            int dbRowIndex = Util.getIntegerFromJson(timeListItemJSONObject, "I");
                            String serviceReturnDate = Util.getStringFromJson(timeListItemJSONObject, "T");
                            MotionServiceTimeListObject motionServiceTimeListObject =
                                    new MotionServiceTimeListObject(serviceReturnDate, dbRowIndex);
                            timeListOnServerArray.add(motionServiceTimeListObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (timeListOnServerArray.size() > 0)
                {
                    // Sorted newest first so that position 0 is the latest date, which the
                    // direction arithmetic in LoadDatasWithDirection relies on.
                    Collections.sort(timeListOnServerArray, MotionServiceTimeListObjectComparator);
                    for (int k = 0;k < timeListOnServerArray.size();k ++)
                    {
                        MotionServiceTimeListObject motionServiceTimeListObject = timeListOnServerArray.get(k);
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "timelist index:"+k
                                +", date:"+motionServiceTimeListObject.getServiceMotionDate());
                    }
                }
            }
            else
            {
                sendMessage(8);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The direction follows the gesture that asked for the list, with pull-up taking
            // precedence; when neither flag is set, the previous value is kept.
            if (isPullingUp)
                prepareToLoadDataDirection = 2;
            else if (isPullingDown)
                prepareToLoadDataDirection = 1;

            if ( (timeListOnServerArray != null) && (timeListOnServerArray.size() > 0) )
                LoadDatasWithDirection(prepareToLoadDataDirection);//load data from local database
            else
            {
                sendMessage(8);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Pairs a date from the server time list with the row index the server uses to return that
     * day's detail.
     */
    private class MotionServiceTimeListObject
    {
        private String serviceMotionDate;
        private int serviceDBRowIndex;
        public MotionServiceTimeListObject(String sD, int sRI)
        {
            serviceMotionDate = sD;
            serviceDBRowIndex = sRI;
        }
        public int getServiceDBRowIndex() {
            return serviceDBRowIndex;
        }
        public void setServiceDBRowIndex(int serviceDBRowIndex) {
            this.serviceDBRowIndex = serviceDBRowIndex;
        }
        public String getServiceMotionDate() {
            return serviceMotionDate;
        }
        public void setServiceMotionDate(String serviceMotionDate) {
            this.serviceMotionDate = serviceMotionDate;
        }
    }

    /**
     * Parses one day's reply. The first key of the object decides storage. With an "mwp" prefix,
     * the date is the text after the prefix, and the data is written only if
     * Utils.dateIsYesterdayAgoFromCurrentDate accepts that date. An "md" prefix is always written.
     * Any other key is not stored, but the group is still built and shown.
     */
    class DecomposeMotionDataTask extends AsyncTask<Object, Void, Void>
    {
        private JSONObject motionDataJSONObject = null;

        private MotionsData.MotionsGroup motionsGroup = null;

        DecomposeMotionDataTask(String dataStr)
        {
            if (dataStr != null)
            {
                try {
                    motionDataJSONObject = new JSONObject(dataStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Lowered before parsing, so a reply that fails to parse still counts as received.
            hasReceivedMotionDataCountInOneRefreshing --;
            if (motionDataJSONObject != null)
            {
                //保存json数据
                Iterator<String> iterator = motionDataJSONObject.keys();
                // Only the first key returned by keys() is examined; the whole object is then
                // passed to AddMotions.
                if ( (iterator != null) && (iterator.hasNext()) )
                {
                    String keyString= iterator.next();
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "next key=" + keyString);
                    if (keyString	!= null)
                    {
                        //老的返回数据
                        if ( (keyString.length() > 2) && keyString.startsWith("mwp") )
                        {
                            String motionDate = keyString.substring(3);
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "date=" + motionDate);
                            boolean isFinished = Utils.dateIsYesterdayAgoFromCurrentDate(motionDate);
                            if (isFinished)
                            {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "AddMotions call.");
                                //Add this date Motion Data into DB
                                DataBaseAdapter.GetDBAdapter(mContext).AddMotions(motionDataJSONObject);//Add motion to DB
                            }
                        }
                        //新的返回数据
                        else if ( (keyString != null) && keyString.startsWith("md") )
                        {
                            DataBaseAdapter.GetDBAdapter(mContext).AddMotions(motionDataJSONObject);//Add motion to DB
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "新的接口");
                        }

                    }
                }
                //create the data structure in memory
                motionsGroup = new MotionsData.MotionsGroup(motionDataJSONObject);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Zero means this was the last outstanding reply of the pass, so message 8 stops the
            // spinners; the list is still updated below.
            if (hasReceivedMotionDataCountInOneRefreshing == 0)
            {
                sendMessage(8);
            }
            //update the UI
            if (motionsGroup != null)
            {
                AddMotionGrouopToArray(motionsGroup);
                if (motionGroupsSortedArray.size() > 0) {
                    Collections.sort(motionGroupsSortedArray, MotionsGroupArrayComparator);
                }
            }
            // The adapter is reset even when parsing failed, so it keeps pointing at the current
            // array.
            mMotionsListAdapter.setMotionsGroupArray(motionGroupsSortedArray);

            super.onPostExecute(result);
        }
    }

}
