package com.ellalio.monicasims.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once a page as the list nears its last item. Pages count on from the starting
 * page, so the first call gives 1 here: callers that load server pages from 1 request page + 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many items before the last one the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager mLayoutManager;
    private final int mStartingPage;
    private int currentPage;
    private int previousTotalItemCount;
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this(layoutManager, 0);
    }

    protected EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int startingPage) {
        mLayoutManager = layoutManager;
        mStartingPage = startingPage;
        currentPage = startingPage;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        // The list was emptied: start again from the first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = mStartingPage;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // The page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
