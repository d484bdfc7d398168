/*
 * Lays out an EcoGallery of ten 100 by 80 text items in a Robolectric activity and drives it with
 * synthetic touch drags on a fake clock. The selection listener records each report as text and
 * id. This lets the test check that a selection set before layout is reported exactly once, and
 * that a drag slightly over one item width moves the selection by one and recentres it. It also
 * checks that dragging the first item towards the right leaves it selected.
 */
package com.tornenex.tracker.ecogallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcoGalleryTest {

    /**
     * Set by the test before drag() is used, since drag dispatches to it.
     */
    private EcoGallery gallery;
    /**
     * Every onItemSelected or onNothingSelected call in order, as "text/id" or "none".
     */
    private final List<String> selections = new ArrayList<String>();

    private void idle() {
        // Advances the main looper's fake clock by one second and runs what falls due, so scrolls
        // and queued selection reports finish before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drags from one x to another, then holds still so the release carries no fling. */
    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        // Five moves 20 ms apart, each a fifth of the way: from centre + 60 to centre - 60, that
        // is 24 px per step.
        for (int step = 1; step <= 5; step++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, 50, 0));
        }
        // A last move at the end point, 300 ms after the fifth step, gives the velocity tracker a
        // still finger before the release.
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, toX, 50, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, toX, 50, 0));
        idle();
    }

    @Test
    public void selectionIsReportedOnceAfterLayoutAndFollowsADrag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        gallery = new EcoGallery(activity);
        gallery.setAdapter(new BaseAdapter() {
            public int getCount() { return 10; }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled view when given one; each item has a fixed 100 by 80 size.
                TextView item = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                item.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
                item.setText("item " + position);
                return item;
            }
        });
        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                selections.add(((TextView) view).getText() + "/" + id);
            }

            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
                selections.add("none");
            }
        });
        // Set before the gallery is attached, so the only report comes once layout has run.
        gallery.setSelection(3);
        activity.setContentView(gallery);
        idle();
        assertEquals("[item 3/3]", selections.toString());
        View selected = gallery.getSelectedView();
        // The selected item is laid out centred: its midpoint equals half the gallery width.
        assertEquals(gallery.getWidth() / 2, (selected.getLeft() + selected.getRight()) / 2);

        // A drag of a little over one item to the left brings item 4 to the centre.
        int centre = gallery.getWidth() / 2;
        // 120 px to the left is more than one 100 px item, so the gallery settles on the next
        // item, 4.
        drag(centre + 60, centre - 60);
        assertEquals(4, gallery.getSelectedItemPosition());
        // The drag adds exactly one report, for the new selection.
        assertEquals("[item 3/3, item 4/4]", selections.toString());
        selected = gallery.getSelectedView();
        assertEquals(centre, (selected.getLeft() + selected.getRight()) / 2);

        // The first item cannot be dragged past the centre.
        gallery.setSelection(0);
        idle();
        // A 260 px drag to the right cannot move the selection before item 0, so the drag reports
        // no new selection.
        drag(centre - 60, centre + 200);
        assertEquals(0, gallery.getSelectedItemPosition());
        // The item 0 entry comes from setSelection(0); the drag adds nothing.
        assertEquals("[item 3/3, item 4/4, item 0/0]", selections.toString());
    }
}
