// Stand-in for the pull-to-refresh library's PtrUIHandler: a header following the refresh's stages.
package com.mx.pushtorefresh.ptr;

import com.mx.pushtorefresh.ptr.indicator.PtrIndicator;

public interface PtrUIHandler {
    /** Back to idle, header hidden. */
    void onUIReset(PtrFrameLayout frame);

    /** A pull has started (or autoRefresh was called); the header shows. */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    /** The pull moved; status is one of PtrFrameLayout's PTR_STATUS_ values. */
    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator);
}
