// Stand-in for the Umeng update SDK's UmengUpdateAgent: checks for no update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private UmengUpdateAgent() {
    }

    /**
     * Does nothing here; Umeng's version queries its server for a newer version.
     */
    public static void update(Context context) {
    }
}
