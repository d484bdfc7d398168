// Stand-in for the Tencent push SDK's XGPushShowedResult. The stand-in shows no notifications, so it never makes one.
package com.tencent.android.tpush;

public class XGPushShowedResult {
    private XGPushShowedResult() {
    }
}
