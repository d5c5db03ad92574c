package com.ellalio.monicasims.ui;

import android.support.v7.widget.LinearLayoutManager;

/**
 * For a reversed list, whose last item stands at the top: older pages load as the list nears its
 * top. The first page is already shown, so the first call gives page 2, the server's own number.
 */
public abstract class EndlessTopRecyclerViewScrollListener extends EndlessRecyclerViewScrollListener {

    public EndlessTopRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        super(layoutManager, 1);
    }
}
