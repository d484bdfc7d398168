/*
 * Loads one device's electronic fence record from the server, stores it on the matching buddy, and
 * hands its JSON text to the caller. start() encrypts the credentials, token, device id, role
 * index and index, then posts them. The AsyncHttp base answers through one of two callbacks, and
 * both report through the supplied Handler. On success the message carries what = 9 and, in obj,
 * the first "efence" element as a string. Every failure carries what = 1 and a message string. The
 * buddy is found through the active user in the QQConnectList singleton and updated with
 * decomposeFenceJson.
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
 * @details：获取设备电子围栏
 */

public class GetFenceAynsc extends AsyncHttp {
    /**
     * Read only for getRoleIndex(), which is sent as "r" and logged.
     */
    private BuddyRole role;
    private String contacts;  //联系人数据
    /**
     * Receives the single Message from whichever callback runs.
     */
    private Handler handler;
    /**
     * Used for the post, the resource strings and decomposeFenceJson.
     */
    private Context context;
    private String number;
    private String psw;
    private String imei;
    /**
     * Sent as "c" in text form, so 1 is encrypted as "1".
     */
    private int index;

    /**
     * Stores the arguments; start() makes the request.
     */
    public GetFenceAynsc(String number, String psw, String imei, int index, BuddyRole role, Handler handler,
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
     * Each value is encrypted with RSA.encryptByPublic on its own. The token is taken from
     * QQConnectList when this runs. The log line omits the password and the token.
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
        // Returns at once; one of the two overrides below receives the result.
        post(context, "https://app.tracker.example/php/appif/getdevfence.php", params);
    }

    /**
     * Nothing is reported when handler is null. Otherwise it gets what = 1 with get_fence_fail.
     */
    @Override
    public void onAsyncHttpFailure(int statusCode, Header[] headers, String errorResponse) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + errorResponse);
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = TorneNexTool.getStringFromR(context, R.string.get_fence_fail);
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Checks run in order: decrypted body, server error, active user, active buddy, "efence"
     * array. Each failed check sets what = 1. The message text depends on the branch: the
     * decryption and missing-array branches use get_sublist_failed, and the others use
     * get_fence_fail.
     */
    @Override
    public void onAsyncHttpSuccess(int statusCode, Header[] headers, String responseString) {
        TrackerLog.println(TrackerLog.getFileLineMethod(), "response=" + responseString);
        Message msg = handler.obtainMessage();
        // RSA-decrypts the body. A null or empty result stops here.
        String decodeContact = TorneNexTool.stringDecryptRSA(responseString);

        if (decodeContact == null || decodeContact.length() <= 0) {
            TrackerLog.println(TrackerLog.getFileLineMethod(), "sDecryptRSA is null");
            msg.what = 1;
            msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
        } else {
            String error = "";
            JSONObject jsonObject = TorneNexTool.string2JSON(decodeContact);
            TrackerLog.println(TrackerLog.getFileLineMethod(), "jsonObject=" + jsonObject);
            // An empty return means the server reported no error. A non-empty one is forwarded as
            // msg.obj.
            error = TorneNexTool.dataIsError(jsonObject, context);
            if (!"".equals(error)) {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "error=" + error);
                msg.obj = error;
                msg.what = 1;
            } else {
                TrackerLog.println(TrackerLog.getFileLineMethod(), "-----------");
                // Only a non-empty "efence" array clears this, which leads to what = 9.
                boolean isError = true;
                QQConnect activeQQ = QQConnectList.getInstance().activedUser;
                if (activeQQ == null) {
                    TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
                    msg.what = 1;
                    msg.obj = TorneNexTool.getStringFromR(context, R.string.get_fence_fail);
                } else {
                    Buddy activeBuddy = activeQQ.getActiveBuddy();
                    // The local activeBuddy only gates the update. The buddy updated is the one
                    // chosen by "IN".
                    if (activeBuddy == null) {
                        TrackerLog.println(TrackerLog.getFileLineMethod(), "qqConnect is null");
                        msg.what = 1;
                        msg.obj = TorneNexTool.getStringFromR(context, R.string.get_fence_fail);
                    } else {
                        JSONArray activeArray = TorneNexTool.checkDataLocalityJSONIsValidAndGetArray(jsonObject,
                                "efence");
                        // Starts as an empty object so that toString() below always has a value.
                        // It is replaced by element 0 once that element is read.
                        JSONObject fence_object = new JSONObject();
                        if (activeArray == null) {
                            TrackerLog.println(TrackerLog.getFileLineMethod(), "array is null");
                            msg.what = 1;
                            msg.obj = msg.obj = TorneNexTool.getStringFromR(context, R.string.get_sublist_failed);
                        } else {
                            // Only the first element is used. With [{"IN":2,...}], buddy 2 is
                            // updated and that object's text becomes msg.obj. An empty array
                            // leaves isError true, so what = 1 is sent.
                            if (activeArray.length() > 0) {
                                TrackerLog.println(TrackerLog.getFileLineMethod(), "array size: " + activeArray.length());
                                isError = false;
                                try {
                                    fence_object = activeArray.getJSONObject(0);
                                    int imei_index = fence_object.getInt("IN");
                                    Buddy old_buddy = activeQQ.getBuddyWithIndex(imei_index);
                                    old_buddy.decomposeFenceJson(context, fence_object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs for any non-null array, including an empty one. The earlier
                            // failure paths leave the dialog open.
                            ProgressDialogUtils.getInstance().dismissProgressDialog();
                        }
                        if (isError) {
                            msg.what = 1;
                            msg.obj = TorneNexTool.getStringFromR(context, R.string.get_fence_fail);
                        } else {
                            msg.what = 9;
                            // The caller receives the fence as JSON text, not as a JSONObject.
                            msg.obj = fence_object.toString();
                        }
                    }
                }
            }
        }
        // The only send on the success path, reached from every branch.
        handler.sendMessage(msg);
    }
}
