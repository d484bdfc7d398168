package com.tornenex.tracker.view.rangebar;

import android.view.View;

/**
 * Easier access to possible modes that can be stored in the <a
 * href="http://developer.android.com/reference/android/view/View.MeasureSpec.html">View.MeasureSpec</a> bitmask.
 */
public enum MeasureSpecMode {
    /**
     * Measure specification mode: The child can be as large as it wants up to the specified size.
     */
    AT_MOST(View.MeasureSpec.AT_MOST),
    /**
     * Measure specification mode: The parent has determined an exact size for the child. The child is going to be given
     * those bounds regardless of how big it wants to be.
     */
    EXACTLY(View.MeasureSpec.EXACTLY),
    /**
     * Measure specification mode: The parent has not imposed any constraint on the child. It can be whatever size it
     * wants.
     */
    UNSPECIFIED(View.MeasureSpec.UNSPECIFIED);

    private final int mModeValue;

    private MeasureSpecMode(final int modeValue) {
        mModeValue = modeValue;
    }

    /**
     * Gets the specification mode from a given specification value.
     * <p/>
     * This is a convenience for <a
     * href="http://developer.android.com/reference/android/view/View.MeasureSpec.html#getMode(int)"
     * >View.MeasureSpec.getMode</a>.
     *
     * @param measureSpec The measure specification, encoded into an integer value.
     * @return {@link #UNSPECIFIED}, {@link #EXACTLY} or {@link #AT_MOST}.
     */
    public static MeasureSpecMode getMode(final int measureSpec) {
        // View.MeasureSpec.getMode keeps only the mode bits and drops the size, so the loop below
        // compares mode constants only.
        final int modeValue = View.MeasureSpec.getMode(measureSpec);

        // A linear scan over three constants; this works because each constant wraps a distinct
        // View.MeasureSpec mode value.
        for (final MeasureSpecMode mode : values()) {
            if (mode.getModeValue() == modeValue) {
                return mode;
            }
        }

        // Reached only when the masked value matches none of the three modes; callers must be
        // ready for null.
        return null;
    }

    /**
     * Gets the value corresponding to this {@code MeasureSpecMode} within the bitmask.
     *
     * @return A value that matches one of the <a
     * href="http://developer.android.com/reference/android/view/View.MeasureSpec.html">View.MeasureSpec</a> values.
     */
    public int getModeValue() {
        return mModeValue;
    }
}
