// Stand-in for the Bugly crash reporting SDK's CrashReport: reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private CrashReport() {
    }

    /**
     * Does nothing in this stub, unlike Bugly, which installs a crash handler.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void setUserId(String userId) {
    }
}
