// Stand-in for the pull-to-refresh library's PtrFrameLayout: a vertical layout (inflated from a
// layout) with the header view above the content. The header shows while refreshing: autoRefresh(),
// or a downward pull past the header's height that the PtrHandler's checkCanDoRefresh allows, calls
// onRefreshBegin; refreshComplete() ends the refresh and hides the header. PtrUIHandlers hear each stage.
package com.mx.pushtorefresh.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.mx.pushtorefresh.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

public class PtrFrameLayout extends LinearLayout {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private final List<PtrUIHandler> uiHandlers = new ArrayList<PtrUIHandler>();
    private final PtrIndicator indicator = new PtrIndicator();
    private final int touchSlop;
    private PtrHandler handler;
    private View header;
    private byte status = PTR_STATUS_INIT;
    private float downY;
    private boolean pulling;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        if (this.header != null) {
            removeView(this.header);
        }
        this.header = header;
        header.setVisibility(GONE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addPtrUIHandler(PtrUIHandler uiHandler) {
        uiHandlers.add(uiHandler);
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    /** Starts a refresh as if pulled: the header shows and the handler's onRefreshBegin is called. */
    public void autoRefresh() {
        if (status == PTR_STATUS_INIT) {
            prepare();
        }
        if (status == PTR_STATUS_PREPARE) {
            status = PTR_STATUS_LOADING;
            for (PtrUIHandler uiHandler : uiHandlers) {
                uiHandler.onUIRefreshBegin(this);
            }
            if (handler != null) {
                handler.onRefreshBegin(this);
            }
        }
    }

    /** Ends the running refresh and hides the header. */
    public void refreshComplete() {
        if (status != PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_COMPLETE;
        for (PtrUIHandler uiHandler : uiHandlers) {
            uiHandler.onUIRefreshComplete(this);
        }
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && status == PTR_STATUS_INIT
                && event.getY() - downY > touchSlop && handler != null
                && handler.checkCanDoRefresh(this, content(), header)) {
            pulling = true;
            prepare();
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        int pulled = Math.max(0, Math.round(event.getY() - downY));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The library moves the header and content down with the finger. This stub only
                // reports the raw pull distance to the PtrUIHandlers, and nothing on screen moves
                // until the header is shown.
                indicator.setCurrentPos(pulled);
                for (PtrUIHandler uiHandler : uiHandlers) {
                    uiHandler.onUIPositionChange(this, true, status, indicator);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= refreshDistance()) {
                    autoRefresh();
                } else {
                    reset();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void prepare() {
        status = PTR_STATUS_PREPARE;
        if (header != null) {
            header.setVisibility(VISIBLE);
        }
        for (PtrUIHandler uiHandler : uiHandlers) {
            uiHandler.onUIRefreshPrepare(this);
        }
    }

    private void reset() {
        status = PTR_STATUS_INIT;
        indicator.setCurrentPos(0);
        if (header != null) {
            header.setVisibility(GONE);
        }
        for (PtrUIHandler uiHandler : uiHandlers) {
            uiHandler.onUIReset(this);
        }
    }

    private int refreshDistance() {
        return header != null && header.getHeight() > 0 ? header.getHeight() : 3 * touchSlop;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
