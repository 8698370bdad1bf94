/*
 * Checks how ColumnGridLayoutManager picks its span count. With a large-screen qualifier it starts
 * at the given minimum of 2 and moves to 3 once its RecyclerView is laid out 1800 pixels wide, and
 * a manager attached to an already laid-out view takes 3 at once. On a normal screen it keeps 2
 * even after layout.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView recyclerView(Activity activity) {
        RecyclerView view = new RecyclerView(activity);
        FrameLayout frame = new FrameLayout(activity);
        // A fixed width of 1800 px; at mdpi one dp is one pixel, so the manager sees 1800.
        frame.addView(view, new FrameLayout.LayoutParams(1800, 400));
        activity.setContentView(frame);
        return view;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenTakesTheBestFittingColumnCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = recyclerView(activity);
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(waiting);
        assertEquals(2, waiting.getSpanCount());

        // Idling runs the pending layout pass; until then the view has no width and the span count
        // stays at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, view.getWidth());
        assertEquals(3, waiting.getSpanCount());

        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(laidOut);
        assertEquals(3, laidOut.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void otherScreensKeepTheMinimum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = recyclerView(activity);
        // Layout runs before the manager is attached, so the width is known, yet the normal screen
        // still keeps the minimum.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }
}
