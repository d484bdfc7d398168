// Stand-in for the Tencent push SDK's XGPushClickedResult. The stand-in shows no notifications, so it never makes one.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private XGPushClickedResult() {
    }
}
