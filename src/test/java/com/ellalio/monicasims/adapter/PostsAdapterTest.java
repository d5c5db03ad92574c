package com.ellalio.monicasims.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ellalio.monicasims.ActivityDashboard;
import com.ellalio.monicasims.AppTest;
import com.ellalio.monicasims.R;

import org.junit.Test;

/** Rows of the feed, seeded newest first: 112 free, 111 premium (liked by fan), 110 exclusive. */
public class PostsAdapterTest extends AppTest {

    /** The row the dashboard's adapter binds for position. */
    @SuppressWarnings("unchecked")
    private static View row(ActivityDashboard dashboard, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = waitForRows(dashboard, position + 1).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(dashboard.findViewById(R.id.rv_list), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A fan: subscribe button on locked posts only, no badge or delete; liked where the fan's id is listed. */
    @Test
    public void fanSeesLocksAndOwnLikes() {
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        View free = row(dashboard, 0), premium = row(dashboard, 1), exclusive = row(dashboard, 2);
        assertFalse(shown(free, R.id.img_post_subscribe) || shown(free, R.id.txt_post_type) || shown(free, R.id.img_post_delete));
        assertTrue(shown(premium, R.id.img_post_subscribe) && shown(exclusive, R.id.img_post_subscribe));
        assertFalse(shown(premium, R.id.txt_post_type) || shown(premium, R.id.img_post_delete));

        assertTrue(premium.findViewById(R.id.img_post_like).isSelected());
        assertFalse(free.findViewById(R.id.img_post_like).isSelected());
        assertEquals("1", text(premium, R.id.txt_post_likes));
    }

    /** The celebrity: category badges instead of the subscribe button, and the delete button. */
    @Test
    public void celebritySeesBadgesAndDelete() {
        ActivityDashboard dashboard = signIn("star", "star-password");
        View free = row(dashboard, 0), premium = row(dashboard, 1), exclusive = row(dashboard, 2);
        assertEquals("Premium!", text(premium, R.id.txt_post_type));
        assertEquals("Exclusive!", text(exclusive, R.id.txt_post_type));
        assertTrue(shown(premium, R.id.txt_post_type) && !shown(free, R.id.txt_post_type));
        assertFalse(shown(premium, R.id.img_post_subscribe) || shown(exclusive, R.id.img_post_subscribe));
        assertTrue(shown(free, R.id.img_post_delete));
    }

    /** A subscriber sees badges like the celebrity, but no delete button. */
    @Test
    public void subscriberSeesBadgesButNoDelete() {
        store.own("monicasims_subscription_1");
        ActivityDashboard dashboard = signIn("fan", "fan-password");
        View premium = row(dashboard, 1);
        assertTrue(shown(premium, R.id.txt_post_type) && !shown(premium, R.id.img_post_subscribe));
        assertFalse(shown(premium, R.id.img_post_delete));
    }
}
