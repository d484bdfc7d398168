// Stand-in for the pull-to-refresh library's PtrIndicator: how far the content is pulled down.
package com.mx.pushtorefresh.ptr.indicator;

public class PtrIndicator {
    private int currentPosY;

    public PtrIndicator() {
    }

    /** Pixels pulled down. */
    public int getCurrentPosY() {
        return currentPosY;
    }

    public void setCurrentPos(int posY) {
        currentPosY = posY;
    }
}
