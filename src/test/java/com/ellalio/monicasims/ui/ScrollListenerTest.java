/*
 * Tests the endless-scroll listeners against a real RecyclerView whose adapter reads its item
 * count from the items field. scrollWith changes that count, scrolls to the last row, forces a 480
 * by 400 layout and then calls onScrolled directly, so each call stands for one scroll with fresh
 * visible positions. Each onLoadMore override records the requested page in pages, which the tests
 * compare whole.
 */
package com.ellalio.monicasims.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollListenerTest {
    private final List<Integer> pages = new ArrayList<>();
    private RecyclerView list;
    private LinearLayoutManager llm;
    /**
     * Read by getItemCount; scrollWith sets it before notifyDataSetChanged so that the next layout
     * sees the new count.
     */
    private int items;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        llm = new LinearLayoutManager(activity);
        list.setLayoutManager(llm);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Rows are 50 px high, so a 400 px list shows 8 of them: with 10 items scrolled to
                // the end, positions 2 to 9 are visible.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return items;
            }
        });
        activity.setContentView(list);
    }

    /** Shows count rows, scrolled to the last one, and scrolls the listener. */
    private void scrollWith(RecyclerView.OnScrollListener listener, int count) {
        items = count;
        list.getAdapter().notifyDataSetChanged();
        // Skipped for an empty list, where the last position would be -1.
        if (count > 0) list.scrollToPosition(count - 1);
        // Measured and laid out by hand so that the layout manager holds real child positions when
        // the listener asks for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        // A dy of 10 stands for a downward scroll; this call does not actually move the list.
        listener.onScrolled(list, 0, 10);
    }

    /** Feeds page on: pages 1 then 2, once a page while it loads, and from 1 again after a reset. */
    @Test
    public void asksForEachPageOnceAndStartsAgainWhenEmptied() {
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        };
        scrollWith(listener, 10);
        // The same count again: the single expected 1 shows that a repeated scroll does not ask
        // again while the count has not grown.
        scrollWith(listener, 10);
        assertEquals(Arrays.asList(1), pages);
        scrollWith(listener, 20);
        scrollWith(listener, 20);
        assertEquals(Arrays.asList(1, 2), pages);
        // Dropping to 0 items is the reset, so at 10 items again the listener must start over from
        // page 1.
        scrollWith(listener, 0);
        scrollWith(listener, 10);
        assertEquals(Arrays.asList(1, 2, 1), pages);
    }

    /** The Q&A thread shows its first page already, so its first call asks for page 2. */
    @Test
    public void topListenerStartsAtPageTwo() {
        // Reverse layout puts position 0 at the bottom, so scrolling to the last position shows
        // the top end of the list.
        llm.setReverseLayout(true);
        scrollWith(new EndlessTopRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        }, 10);
        assertEquals(Arrays.asList(2), pages);
    }
}
