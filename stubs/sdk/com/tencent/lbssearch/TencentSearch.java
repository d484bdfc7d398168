// Stand-in for the Tencent LBS search SDK's TencentSearch: answers geo2address on the main thread,
// with status 200 and a recommended address made from the coordinates, e.g. for 22.5431, 113.9532:
// "District 22.54N 113.95E, Place 22.5431N 113.9532E" (the same names as the AMap geocoder stand-in).
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import org.apache.http.Header;

import java.util.Locale;

public class TencentSearch {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    /**
     * In this stub no request is sent and onFailure is never called; the Tencent SDK queries its
     * web service and reports failed requests through onFailure.
     */
    public void geo2address(Geo2AddressParam param, final HttpResponseListener listener) {
        final Geo2AddressResultObject answer = new Geo2AddressResultObject();
        answer.result = new Geo2AddressResultObject.ReverseAddressResult();
        answer.result.formatted_addresses = new Geo2AddressResultObject.FormattedAddresses();
        answer.result.formatted_addresses.recommend = "District " + cell(param.location.lat, param.location.lng, 2)
                + ", Place " + cell(param.location.lat, param.location.lng, 4);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(200, new Header[0], answer);
            }
        });
    }

    /** The cell of the given size (decimals of a degree) holding the point, e.g. 22.54N 113.95E. */
    private static String cell(float lat, float lng, int decimals) {
        // Through the float's shortest decimal form, so 22.54f counts as 22.54, not 22.5399999.
        return degrees(Double.parseDouble(Float.toString(lat)), decimals, "N", "S") + " "
                + degrees(Double.parseDouble(Float.toString(lng)), decimals, "E", "W");
    }

    private static String degrees(double value, int decimals, String positive, String negative) {
        double scale = Math.pow(10, decimals);
        return String.format(Locale.US, "%." + decimals + "f", Math.floor(Math.abs(value) * scale + 1e-6) / scale)
                + (value < 0 ? negative : positive);
    }
}
