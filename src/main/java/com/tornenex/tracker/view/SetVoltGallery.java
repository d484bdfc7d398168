/*
 * Gallery that turns each fling into a single directional key press. The Gallery's own key
 * handling then moves the selection by exactly one item.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery for choosing the watch's report interval. A fling moves the choice by one interval
 * only, so a quick swipe cannot skip past several settings.
 */
public class SetVoltGallery extends Gallery {

    public SetVoltGallery(Context context) {
        super(context);
    }

    public SetVoltGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetVoltGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A positive horizontal velocity (a swipe to the right) acts as DPAD_LEFT, the previous
        // item. Any other velocity, zero included, acts as DPAD_RIGHT.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // Returning true consumes the fling, so no velocity-driven scroll follows.
        return true;
    }
}
