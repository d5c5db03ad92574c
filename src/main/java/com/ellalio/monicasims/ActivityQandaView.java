/*
 * Shows the signed-in user's question-and-answer thread with the author in a reverse-ordered list,
 * loading it page by page through ApiUtil.getQandaView with the stored auth cookie and config. The
 * first response builds the layout manager, adapter and scroll listener, and later pages requested
 * from that listener are appended to the shared mList and announced to the adapter. When the first
 * item is marked answered, the matching in-app product is looked up through PlayStoreUtil and
 * consumed before the list is shown, and the send button is activated so sendRequest will open
 * ActivityQandaRequest. A successful result from that screen clears the list and reloads from page
 * one.
 */
package com.ellalio.monicasims;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.adapter.QandaViewAdapter;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.billing.IabHelper;
import com.ellalio.monicasims.billing.IabResult;
import com.ellalio.monicasims.billing.Inventory;
import com.ellalio.monicasims.billing.Purchase;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.QandaViewModel;
import com.ellalio.monicasims.model.QandaViewsModel;
import com.ellalio.monicasims.ui.EndlessTopRecyclerViewScrollListener;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.PlayStoreUtil;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityQandaView extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult in sendRequest and checked in onActivityResult
     * to start the reload.
     */
    private static int REQUEST_CODE_QA_REQUEST = 99;
    /**
     * Page size sent with every request; page numbers start at POST_PAGE_DEFAULT.
     */
    private static int POST_COUNT_DEFAULT = 10;
    private static int POST_PAGE_DEFAULT = 1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_list)
    RecyclerView rv_list;
    @BindView(R.id.pb_progress)
    ProgressBar pb_progress;
    @BindView(R.id.btn_qanda_view_send_request)
    Button btn_qanda_view_send_request;
    @BindView(R.id.layout_header)
    LinearLayout layout_header;
    @BindView(R.id.txt_header_post_content)
    TextView txt_header_post_content;
    @BindView(R.id.img_header_post_avatar)
    ImageView img_header_post_avatar;

    private AuthCookieModel authCookieModel;
    private ConfigModel configModel;

    /**
     * Page index sent on the next request. It is reset to 1 on create and after a new question is
     * sent, and the scroll listener sets it before each further load.
     */
    private int postPage;
    private LinearLayoutManager mLlm;
    private QandaViewAdapter mAdapter;
    /**
     * Backing list shared with the adapter. It is changed in place and not replaced, so the
     * adapter's insert notifications line up with it.
     */
    private ArrayList<QandaViewModel> mList;
    /**
     * Last response received; the scroll listener reads its total page count to stop paging.
     */
    private QandaViewsModel qandaViews;

    /**
     * Product id for the answered question's type, read later from inside the inventory callback.
     */
    private String mSkuProduct;

    private PlayStoreUtil playStoreUtil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qanda_view);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ToolbarUtil.setTitle(toolbar, getString(R.string.qa));
        // Both models are read from the "GeneralPref" preferences with a null default, and
        // loadQanda dereferences them without checks, so they must have been stored before this
        // screen opens.
        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class, null);
        postPage = POST_PAGE_DEFAULT;
        mList = new ArrayList<>();
        playStoreUtil = new PlayStoreUtil(this);
        initUI();
    }

    private void initUI() {
        loadQanda(false);
    }

    /**
     * With loadOtherPosts false, this builds the list from scratch and decides what becomes
     * visible; with true, it only appends the next page. Results arrive asynchronously on the
     * Retrofit callback, so the progress bar stays up until a branch below hides it.
     */
    private void loadQanda(final boolean loadOtherPosts) {
        // The last argument is a fixed string passed unchanged; the admin screen passes a
        // different one.
        ApiUtil.getQandaView(configModel.getAuthor_username(), authCookieModel.getCookie(), POST_COUNT_DEFAULT,
                postPage, "2").enqueue(new retrofit2.Callback<QandaViewsModel>() {
            @Override
            public void onResponse(Call<QandaViewsModel> call, Response<QandaViewsModel> response) {
                // A null body, such as from an error status, is handled like a network failure:
                // toast and close.
                if (response.body() != null) {
                    qandaViews = response.body();
                    if (qandaViews.getData().getTotResults() != 0) {
                        // The size before appending, so only the new rows are announced. With 10
                        // items and a 10-item page, this gives notifyItemRangeInserted(10, 10).
                        int currentSize = mList.size();
                        mList.addAll(qandaViews.getData().getQanda());
                        // Index 0 stays the first item of page one because pages are appended at
                        // the end, so this check gives the same answer on every page. Activation
                        // is what sendRequest checks before allowing a new question.
                        if (mList.get(0).getAnswered() == 1) {
                            btn_qanda_view_send_request.setActivated(true);
                        }
                        if (loadOtherPosts) {
                            mAdapter.notifyItemRangeInserted(currentSize, mList.size() - currentSize);
                        } else {
                            // Reverse layout draws item 0 at the bottom, so later pages appended
                            // to the list appear above the earlier ones.
                            mLlm = new LinearLayoutManager(ActivityQandaView.this);
                            mLlm.setReverseLayout(true);
                            rv_list.setLayoutManager(mLlm);
                            mAdapter = new QandaViewAdapter(ActivityQandaView.this, mList, authCookieModel.getUser().getFirstname(), configModel.getAuthor_displayname());
                            rv_list.setAdapter(mAdapter);
                            // The listener is created only after mLlm exists, since it is built
                            // from that layout manager.
                            rv_list.addOnScrollListener(scrollListener());
                            // Text question is the default product. Photo and video types override
                            // it below, and only when the item is answered.
                            mSkuProduct = "monicasims_textquestion_1";
                            String requestType = mList.get(0).getType();
                            boolean answered = mList.get(0).getAnswered() == 1;
                            if (answered) {
                                if ("photo".equals(requestType)) {
                                    mSkuProduct = "monicasims_imagequestion_1";
                                } else if ("video".equals(requestType)) {
                                    mSkuProduct = "monicasims_videoquestion_1";
                                }
                                // Consume the purchase of the answered question so a new one can be bought
                                playStoreUtil.queryInventory(Utils.getSkuList(), new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        // An inventory or consume failure closes the screen, so on
                                        // this path the thread is shown only after the purchase
                                        // check completes.
                                        if (result.isSuccess()) {
                                            // If no purchase of this product is held, there is
                                            // nothing to consume and the thread is shown straight
                                            // away.
                                            if (inv.hasPurchase(mSkuProduct)) {
                                                playStoreUtil.consumeProduct(inv.getPurchase(mSkuProduct), new IabHelper.OnConsumeFinishedListener() {
                                                    @Override
                                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                        if (result.isSuccess()) {
                                                            pb_progress.setVisibility(View.GONE);
                                                            rv_list.setVisibility(View.VISIBLE);
                                                            btn_qanda_view_send_request.setVisibility(View.VISIBLE);
                                                        } else {
                                                            Toast.makeText(ActivityQandaView.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                                            finish();
                                                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                                        }
                                                    }
                                                });
                                            } else {
                                                pb_progress.setVisibility(View.GONE);
                                                rv_list.setVisibility(View.VISIBLE);
                                                btn_qanda_view_send_request.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            Toast.makeText(ActivityQandaView.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                                            finish();
                                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                        }
                                    }
                                });
                            } else {
                                // Unanswered question: there is no purchase handling and the
                                // thread is shown directly. The send button stays inactive, so
                                // tapping it shows the one-question-at-a-time message.
                                pb_progress.setVisibility(View.GONE);
                                rv_list.setVisibility(View.VISIBLE);
                                btn_qanda_view_send_request.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // No questions yet: the button is enabled and a greeting header with the
                        // author's avatar is shown; the list's visibility is left unchanged.
                        btn_qanda_view_send_request.setActivated(true);
                        btn_qanda_view_send_request.setVisibility(View.VISIBLE);
                        layout_header.setVisibility(View.VISIBLE);
                        pb_progress.setVisibility(View.GONE);
                        txt_header_post_content.setText(String.format(getString(R.string.hello_username), authCookieModel.getUser().getFirstname()));
                        // Picasso shows the default avatar drawable until the author's image has
                        // loaded.
                        Picasso.with(ActivityQandaView.this).load(Utils.getAvatarURL(configModel.getAuthor_username()))
                                .placeholder(R.drawable.ic_avatar_default)
                                .into(img_header_post_avatar);

                    }
                } else {
                    Toast.makeText(ActivityQandaView.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }

            @Override
            public void onFailure(Call<QandaViewsModel> call, Throwable t) {
                Toast.makeText(ActivityQandaView.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

    }

    /**
     * Click handler for the send button, taking the clicked View. The activation state set in
     * loadQanda decides whether a new question may be sent.
     */
    public void sendRequest(View v) {
        if (v.isActivated()) {
            Intent i = new Intent(this, ActivityQandaRequest.class);
            startActivityForResult(i, REQUEST_CODE_QA_REQUEST);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            Toast.makeText(this, R.string.please_one_question_at_time, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The listener's page value is used directly as the page to request. Loading stops once it
     * exceeds the total pages of the last response; for example, with 3 total pages a call with
     * page 4 does nothing.
     */
    private EndlessTopRecyclerViewScrollListener scrollListener() {
        return new EndlessTopRecyclerViewScrollListener(mLlm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (page <= qandaViews.getData().getTotPages()) {
                    postPage = page;
                    loadQanda(true);
                }
            }
        };
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the request screen triggers a reload; a cancelled one
        // leaves the thread as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_QA_REQUEST) {
                // The UI is put back in its loading state and the button deactivated, so loadQanda
                // can decide again what to show.
                pb_progress.setVisibility(View.VISIBLE);
                rv_list.setVisibility(View.GONE);
                layout_header.setVisibility(View.GONE);
                btn_qanda_view_send_request.setActivated(false);
                // The list is emptied and the reload starts from the first page, so it does not
                // append to the old items.
                postPage = POST_PAGE_DEFAULT;
                mList.clear();
                initUI();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen with the same slide-out used on back press
            // and on errors.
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
        // The slide-out animation mirrors the slide-in used when sendRequest opens the request
        // screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
