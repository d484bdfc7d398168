/*
 * Draws a centered windmill image inside a padded FrameLayout and drives it from the
 * pull-to-refresh frame's UI callbacks. Position changes set a rotation in proportion to the pull.
 * Refresh begin starts an endless spin, and prepare, complete and reset stop it; reset also turns
 * the windmill back to 0 degrees.
 */
package com.tornenex.tracker.pullrefreshview;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mx.pushtorefresh.ptr.PtrFrameLayout;
import com.mx.pushtorefresh.ptr.PtrUIHandler;
import com.mx.pushtorefresh.ptr.indicator.PtrIndicator;
import com.tornenex.PublicVersionTracker.R;

/**
 * Pull-to-refresh header: a windmill that turns as the header is pulled down and spins on its own
 * while the refresh runs.
 */
public class WindmillHeader extends FrameLayout implements PtrUIHandler {

    /** Turns of the windmill over one full header height of pull. */
    private static final float DEGREES_PER_HEIGHT = 360f;

    private final ImageView mWindmill;

    public WindmillHeader(Context context) {
        super(context);
        // Twelve density-independent pixels; at density 2.0 this is 24 px above and 24 px below
        // the windmill.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        mWindmill = new ImageView(context);
        mWindmill.setImageResource(R.drawable.windmill);
        addView(mWindmill, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mWindmill.clearAnimation();
        mWindmill.setRotation(0);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mWindmill.clearAnimation();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // The pivot sits at half the image's own width and height, so the windmill turns about its
        // center.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 800 ms at even speed, repeated until some callback clears the
        // animation.
        spin.setDuration(800);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        mWindmill.startAnimation(spin);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mWindmill.clearAnimation();
    }

    /** The frame moves the header down as it is pulled; how far its bottom has come sets the turn. */
    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (getHeight() > 0) {
            // For example, a 100 px header whose bottom is at 50 px turns 180 degrees. The height
            // check avoids dividing by zero before layout.
            mWindmill.setRotation(DEGREES_PER_HEIGHT * getBottom() / getHeight());
        }
    }
}
