/*
 * Lists the author's questions, fetched through ApiUtil.getQandaView in pages of up to 1000 with
 * the stored auth cookie and config. The first response creates the layout manager, adapter and
 * scroll listener and records the total page count; further pages come from the listener and are
 * appended to the shared mList. When an activity started with REQUEST_CODE_QA_ANSWER returns OK
 * with a position extra, that row is dropped from the list. Empty results show an indefinite
 * Snackbar, and a failed or bodiless response closes the screen.
 */
package com.ellalio.monicasims;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.adapter.QandaViewAdminAdapter;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.QandaViewModel;
import com.ellalio.monicasims.model.QandaViewsModel;
import com.ellalio.monicasims.ui.EndlessRecyclerViewScrollListener;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.ToolbarUtil;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityQandaViewAdmin extends AppCompatActivity {
    /**
     * Public, so code outside this class can start an activity with it; onActivityResult acts only
     * on this code.
     */
    public static int REQUEST_CODE_QA_ANSWER = 99;
    private static int POST_COUNT_DEFAULT = 1000;
    private static int POST_PAGE_DEFAULT = 1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_list)
    RecyclerView rv_list;
    @BindView(R.id.pb_progress)
    ProgressBar pb_progress;

    private AuthCookieModel authCookieModel;
    private ConfigModel configModel;
    /**
     * postPage is the page to request next. postPageCount is the total from the first response and
     * caps paging.
     */
    private int postPage, postPageCount;
    private LinearLayoutManager mLlm;
    private QandaViewAdminAdapter mAdapter;
    private ArrayList<QandaViewModel> mList;
    private QandaViewsModel qandaViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qanda_view_admin);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.qa));
        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class, null);
        postPage = POST_PAGE_DEFAULT;
        mList = new ArrayList<>();
        initUI();
    }

    private void initUI() {
        loadQanda(false);
    }

    private void loadQanda(final boolean loadOtherPosts) {
        // The last argument is a fixed string passed unchanged.
        ApiUtil.getQandaView(configModel.getAuthor_username(), authCookieModel.getCookie(), POST_COUNT_DEFAULT,
                postPage, "0").enqueue(new retrofit2.Callback<QandaViewsModel>() {
            @Override
            public void onResponse(Call<QandaViewsModel> call, Response<QandaViewsModel> response) {
                // The progress bar is hidden on any response, before the body is checked.
                pb_progress.setVisibility(View.GONE);
                if (response.body() != null) {
                    qandaViews = response.body();
                    // Zero results means either nothing at all or no further page, told apart by
                    // whether anything was loaded before.
                    if (qandaViews.getData().getTotResults() == 0) {
                        if (mList.isEmpty()) {
                            Snackbar.make(findViewById(R.id.ll_root), R.string.no_messages, Snackbar.LENGTH_INDEFINITE).show();
                        } else {
                            Snackbar.make(findViewById(R.id.ll_root), R.string.end_list_qa, Snackbar.LENGTH_INDEFINITE).show();
                        }
                    } else {
                        // With 1000 items loaded and a full second page, rows 1000 to 1999 are
                        // announced as inserted.
                        int currentSize = mList.size();
                        mList.addAll(qandaViews.getData().getQanda());
                        if (loadOtherPosts) {
                            mAdapter.notifyItemRangeInserted(currentSize, mList.size() - currentSize);
                        } else {
                            // Stored only on the first load; the scroll listener relies on this
                            // value for every later page.
                            postPageCount = response.body().getData().getTotPages();
                            mLlm = new LinearLayoutManager(ActivityQandaViewAdmin.this);
                            rv_list.setLayoutManager(mLlm);
                            mAdapter = new QandaViewAdminAdapter(ActivityQandaViewAdmin.this, mList);
                            rv_list.setAdapter(mAdapter);
                            rv_list.addOnScrollListener(scrollListener());
                            // Nested scrolling is turned off so the list does not coordinate its
                            // scrolling with an enclosing scrolling parent.
                            rv_list.setNestedScrollingEnabled(false);
                            rv_list.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    Toast.makeText(ActivityQandaViewAdmin.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }

            @Override
            public void onFailure(Call<QandaViewsModel> call, Throwable t) {
                Toast.makeText(ActivityQandaViewAdmin.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

    }

    private EndlessRecyclerViewScrollListener scrollListener() {
        return new EndlessRecyclerViewScrollListener(mLlm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page is offset by one here, so page 1 requests page 2. Nothing is
                // loaded once that exceeds postPageCount.
                int currentPage = 1 + page;
                if (currentPage <= postPageCount) {
                    postPage = currentPage;
                    loadQanda(true);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_QA_ANSWER) {
                // The returning activity must put the row index under "position". The row is
                // removed locally and the list is not reloaded.
                int position = data.getExtras().getInt("position");
                mList.remove(position);
                mAdapter.notifyItemRemoved(position);
                // Rows after the removed one shift up by one. Removing index 2 of 5 moves items 3
                // and 4 to 2 and 3, so rows are rebound from the removed index on.
                mAdapter.notifyItemRangeChanged(position, mList.size());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Closes with the same slide-out animation as the toolbar and error paths.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
