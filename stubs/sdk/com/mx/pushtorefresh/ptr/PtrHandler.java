// Stand-in for the pull-to-refresh library's PtrHandler: decides whether a pull may refresh, and refreshes.
package com.mx.pushtorefresh.ptr;

import android.view.View;

public interface PtrHandler {
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
