/*
 * Checks that the player list drops its adapter once it is taken out of its window. The test
 * inflates the audio_main layout into a real activity and finds its recycler. It gives the
 * recycler a layout manager and a three-row adapter, idles the main looper, and confirms the
 * adapter is still set before removing the view from its parent.
 */
package com.ixlerel.dev470543.app725817;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void playerListDropsItsAdapterWhenItLeavesTheWindow() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Idling runs the posted layout pass, so the list is attached and laid out before it is
        // removed, and the assertNotNull shows that setting the adapter did not clear it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // No looper idle follows the removal, so the adapter has to be gone as soon as removeView
        // returns.
        assertNull(list.getAdapter());
    }
}
