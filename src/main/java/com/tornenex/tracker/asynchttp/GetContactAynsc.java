/*
 * Fetches one device's contact data from the server and merges it into the matching buddy held in
 * the QQConnectList singleton. The caller builds the object with account number, password, device
 * id, index and role, then calls start(), which encrypts every field and posts it. The AsyncHttp
 * base later calls one of the two callbacks. Each callback reports back only through the supplied
 * Handler: what = 1 with a message string on any failure, what = 3 on success. The success path
 * reads the singleton's active user and changes a Buddy held there.
 */
package com.tornenex.tracker.asynchttp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datamanager.RSA;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.AsyncHttp;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @details：获取设备联系人
 */

public class GetContactAynsc extends AsyncHttp {
    /**
     * Only getRoleIndex() is read from this, to send as parameter "r" and to log.
     */
    private BuddyRole role;
    private String contacts;  //联系人数据
    /**
     * Receives the single result Message built by either callback, taken from its own pool through
     * obtainMessage().
     */
    private Handler handler;
    /**
     * Used for the post itself, for loading message strings from resources, and passed on to
     * Buddy.decomposeJson.
     */
    private Context context;
    private String number;
    private String psw;
    private String imei;
    /**
     * Sent as parameter "c" in text form, so an index of 0 is encrypted as "0".
     */
    private int index;

    /**
     * Only stores its arguments; no network work happens until start() is called.
     */
    public GetContactAynsc(String number, String psw, String imei, int index, BuddyRole role, Handler handler,
                           Context context) {
        this.number = number;
        this.psw = psw;
        this.imei = imei;
        this.index = index;
        this.role = role;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Each value is turned into a string and encrypted with RSA.encryptByPublic separately, one
     * field per parameter. For example, role index 2 becomes "2" before encryption. The token is
     * read from QQConnectList at call time, so it must already be set. The log line includes the
     * number, device id, index and role index but not the password or token.
     */
    public void start() {
        RequestParams params = new RequestParams();
        params.put("u", RSA.encryptByPublic(number));
        params.put("up", RSA.encryptByPublic(psw));
        params.put("tk", RSA.encryptByPublic(QQConnectList.getInstance().token));
        params.put("s", RSA.encryptByPublic(imei));
        params.put("r", RSA.encryptByPublic(String.valueOf(role.getRoleIndex())));
        params.put("c", RSA.encryptByPublic(String.valueOf(index)));
        TrackerLog.println(TrackerLog.getFileLineMethod(), "u=" + number + ", s=" + imei
                + ", c=" + index + ", r=" + role.getRoleIndex());
        // The post returns at once; the outcome arrives later in onAsyncHttpFailure or
        // onAsyncHttpSuccess.
        post(context, "https://app.tracker.example/php/appif/getdevphb.php", params);
    }

    /**
     * When no handler was given, nothing is reported. Otherwise the message carries what = 1 and
     * the change_avatar_fail string.
     */
    @Override
    public void onAsyncHttpFailure(int statusCode, Header[] headers, String errorResponse) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + errorResponse);
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = TorneNexTool.getStringFromR(context, R.string.change_avatar_fail);
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * The checks run in a fixed order: decrypt, server error, active user, active buddy, then the
     * "sets" array. The first check that fails sets what = 1 and a message. Exactly one message is
     * sent, at the end.
     */
    @Override
    public void onAsyncHttpSuccess(int statusCode, Header[] headers, String responseString) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
        Message msg = handler.obtainMessage();
        // A null or empty decrypted body stops processing with get_sublist_failed.
        String decodeContact = TorneNexTool.stringDecryptRSA(responseString);

        if (decodeContact == null || decodeContact.length() <= 0) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
            msg.what = 1;
            msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
        } else {
            String error = "";
            JSONObject jsonObject = TorneNexTool.string2JSON(decodeContact);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "jsonObject=" + jsonObject);
            // An empty string from dataIsError means no error. Any other text is passed unchanged
            // as msg.obj.
            error = TorneNexTool.dataIsError(jsonObject, context);
            if (!"".equals(error)) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
                msg.obj = error;
                msg.what = 1;
            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
                // Stays true unless the "sets" array has at least one element. It decides between
                // what = 1 and what = 3 below.
                boolean isError = true;
                QQConnect activeQQ = QQConnectList.getInstance().activedUser;
                if (activeQQ == null) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
                    msg.what = 1;
                    msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
                } else {
                    // activeBuddy is not updated here; it only has to be non-null for the update
                    // to go ahead.
                    Buddy activeBuddy = activeQQ.getActiveBuddy();
                    if (activeBuddy == null) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
                        msg.what = 1;
                        msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
                    } else {
                        JSONArray activeArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject,
                                "sets");
                        if (activeArray == null) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
                            msg.what = 1;
                            msg.obj = msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
                        } else {
                            // Only element 0 is read. Given [{"IN":1,...},{"IN":2,...}], only the
                            // buddy at index 1 is updated through decomposeJson. An empty array
                            // leaves isError true, so the handler gets what = 1.
                            if (activeArray.length() > 0) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "array size: " + activeArray.length());
                                isError = false;
                                try {
                                    JSONObject object = activeArray.getJSONObject(0);
                                    int imei_index = object.getInt("IN");
                                    Buddy old_buddy = activeQQ.getBuddyWithIndex(imei_index);
                                    old_buddy.decomposeJson(context, object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs whenever the array exists, even when it is empty. The earlier
                            // failure branches do not dismiss the dialog.
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                        }
                        if (isError) {
                            msg.what = 1;
                            msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
                        } else {
                            msg.what = 3;
                        }
                    }
                }
            }
        }
        // The only send on the success path, reached from every branch above.
        handler.sendMessage(msg);
    }
}
