package com.ixlerel.dev470543.app725817;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    public void adaptiveThemeFitsColumnCountToLaidOutWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // The count passed here holds only until a layout pass fits it to the width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(720, 400));
        // No layout pass has run before the main looper is idled, so the count is still the one
        // given to the constructor.
        assertEquals(2, layoutManager.getSpanCount());

        // Runs the pending layout; this is where the count is fitted to the 720 px width.
        shadowOf(Looper.getMainLooper()).idle();

        // AppTheme: adaptive, 360dp layout width (360 px at mdpi) over 2 columns = 180 px target;
        // 720 px / 4 columns comes closest.
        assertEquals(4, layoutManager.getSpanCount());

        // laid out again after being attached anew: the same width keeps the same count
        activity.setContentView(new View(activity));
        // The same 720 px width as the first attach, so a changed count would come from the
        // reattach and not from the width.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(720, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
