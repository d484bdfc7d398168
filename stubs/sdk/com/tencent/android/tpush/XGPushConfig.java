// Stand-in for the Tencent push SDK's XGPushConfig: the token of the last registration.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private XGPushConfig() {
    }

    /** The token registerPush made on this device, or "" before the first registration. */
    public static String getToken(Context context) {
        return XGPushManager.preferences(context).getString(XGPushManager.TOKEN, "");
    }
}
