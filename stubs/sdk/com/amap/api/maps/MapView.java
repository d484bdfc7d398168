// Stand-in for the AMap maps SDK's MapView: a View (inflated from a layout) that draws its AMap's
// polylines, circles and markers on a plain background over a Web Mercator projection, shows the info
// window above its marker, and turns drags and pinches into camera moves and taps into clicks.
// There are no map tiles.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private static final int NORMAL_COLOUR = 0xFFF2EFE9;
    private static final int SATELLITE_COLOUR = 0xFF3E5B3A;
    private static final int DEFAULT_MARKER_COLOUR = 0xFFE53935;

    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> resourceIcons = new HashMap<Integer, Bitmap>();
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinches;
    private boolean moving;
    private View infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new AMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moving = true;
                map.gesture(dx, dy, 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(markerAt(e.getX(), e.getY()), latLngAt(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(latLngAt(e));
            }
        });
        pinches = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                moving = true;
                map.gesture(0, 0, (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    /** The one AMap of this view; usable before onCreate. */
    public AMap getMap() {
        return map;
    }

    /**
     * onCreate, onResume, onPause, onDestroy and onSaveInstanceState do nothing in this stub. The
     * SDK's MapView needs them forwarded from its host to create, run, release and save its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    map.onLaidOut();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinches.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moving) {
            moving = false;
            map.gestureEnded();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOUR : NORMAL_COLOUR);
        Projection projection = map.getProjection();
        for (Polyline line : map.getPolylines()) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        for (Circle circle : map.getCircles()) {
            Point c = projection.toScreenLocation(circle.getCenter());
            float r = (float) (circle.getRadius() * projection.pixelsPerMetre(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = icon(marker);
            canvas.save();
            canvas.rotate(-marker.getRotateAngle(), p.x, p.y);
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                        p.y - marker.getAnchorV() * icon.getHeight(), null);
            } else {
                paint.setColor(DEFAULT_MARKER_COLOUR);
                float r = defaultMarkerRadius();
                canvas.drawCircle(p.x, p.y - (2 * marker.getAnchorV() - 1) * r, r, paint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = map.getInfoWindowMarker();
        if (infoWindow != null && marker != null) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            int bottomEdge = Math.round(p.y - marker.getAnchorV() * iconHeight(marker));
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            infoWindow.layout(p.x - w / 2, bottomEdge - h, p.x - w / 2 + w, bottomEdge);
        }
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    void cameraMoved() {
        invalidate();
        requestLayout();
    }

    /** Replaces the shown info window (null: none). */
    void showInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            if (window.getLayoutParams() == null) {
                addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            } else {
                addView(window);
            }
        }
    }

    private LatLng latLngAt(MotionEvent e) {
        return map.getProjection().fromScreenLocation(new Point(Math.round(e.getX()), Math.round(e.getY())));
    }

    /** The topmost marker whose icon covers the point, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = icon(marker);
            float w = icon != null ? icon.getWidth() : 2 * defaultMarkerRadius();
            float h = iconHeight(marker);
            float left = p.x - marker.getAnchorU() * w;
            float top = p.y - marker.getAnchorV() * h;
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                return marker;
            }
        }
        return null;
    }

    private float iconHeight(Marker marker) {
        Bitmap icon = icon(marker);
        return icon != null ? icon.getHeight() : 2 * defaultMarkerRadius();
    }

    private float defaultMarkerRadius() {
        return 8 * density();
    }

    private Bitmap icon(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        if (descriptor == null) {
            return null;
        }
        if (descriptor.getBitmap() != null || descriptor.getResourceId() == 0) {
            return descriptor.getBitmap();
        }
        Bitmap icon = resourceIcons.get(descriptor.getResourceId());
        if (icon == null) {
            Drawable drawable = getContext().getDrawable(descriptor.getResourceId());
            int side = Math.round(2 * defaultMarkerRadius());
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : side;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : side;
            icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(icon));
            resourceIcons.put(descriptor.getResourceId(), icon);
        }
        return icon;
    }
}
