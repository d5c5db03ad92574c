/*
 * Shows the signed-in author's posts in a paged list, with a navigation drawer for the diary, Q&A,
 * media capture, profile, logout and customer service. On creation it reads the saved login
 * cookie, config, user meta and in-app state from the "GeneralPref" preferences, and it goes back
 * to the login screen when config or cookie is missing. Posts arrive page by page through
 * loadPosts: the first page builds the adapter and scroll listener, and later pages are appended
 * to the shared mList. A subscription check or purchase ends in setSubscription, which stores the
 * flag locally and on the server; when the user is subscribed, resetPosts cancels any pending
 * request and reloads from page one. Media chosen from the drawer comes back through
 * onActivityResult and is passed on to the post-creation screen.
 */
package com.ellalio.monicasims;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ellalio.monicasims.adapter.PostsAdapter;
import com.ellalio.monicasims.api.ApiUtil;
import com.ellalio.monicasims.billing.Purchase;
import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.InAppModel;
import com.ellalio.monicasims.model.PostModel;
import com.ellalio.monicasims.model.PostsModel;
import com.ellalio.monicasims.model.UserMetaModel;
import com.ellalio.monicasims.model.UserModel;
import com.ellalio.monicasims.ui.EndlessRecyclerViewScrollListener;
import com.ellalio.monicasims.util.FileManager;
import com.ellalio.monicasims.util.PermissionsUtil;
import com.ellalio.monicasims.util.PlayStoreUtil;
import com.ellalio.monicasims.util.ToolbarUtil;
import com.ellalio.monicasims.util.Utils;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDashboard extends AppCompatActivity
{
    /**
     * Holds the runtime class name as a string and is used only as the tag of the debug logs.
     */
    protected final String TAG = getClass().toString();

    /**
     * These three views are filled by ButterKnife.bind in onCreate and stay null until that call.
     */
    @BindView(R.id.rv_list) RecyclerView rv_list;
    @BindView(R.id.pb_progress) ProgressBar pb_progress;
    @BindView(R.id.txt_no_results) TextView txt_no_results;

    private Toolbar toolbar;
    private DrawerLayout mDrawer;
    private NavigationView nvDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private PostsAdapter mAdapter;
    private LinearLayoutManager llm;

    /**
     * Taken from the stored cookie's user and passed to the adapter.
     */
    private int userId;
    /**
     * Holds the 1-based page that the next loadPosts requests. The scroll listener raises it, and
     * resetPosts sets it back to POST_PAGE_DEFAULT.
     */
    private int postPage;
    /**
     * The total page count reported with the first page, and the upper limit that onLoadMore
     * checks.
     */
    private int postPageCount;
    private AuthCookieModel authCookieModel;
    private UserMetaModel userMetaModel;
    private InAppModel inAppModel;
    private ConfigModel configModel;
    /**
     * The one list the adapter shows. loadPosts appends to it, resetPosts clears it in place, and
     * a comments result replaces single entries.
     */
    private ArrayList<PostModel> mList;
    private PlayStoreUtil playStoreUtil;
    /**
     * The page size sent with each posts request, as a string.
     */
    private static int POST_COUNT_DEFAULT = 10;
    private static int POST_PAGE_DEFAULT = 1;
    /**
     * Set in onStop and read in onResume, so the update check runs only after the activity has
     * been stopped once and never on the first resume.
     */
    private boolean hasStoppedApp;
    /**
     * Set to true when a drawer item opens a screen and to false when the purchase flow starts;
     * onActivityResult passes results to the billing helper only while it is false.
     */
    private boolean returnFromActivity;
    private InterstitialAd mInterstitialAd;
    /**
     * Holds the latest posts request so that resetPosts can cancel it.
     */
    private Call<PostsModel> postsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Utils.screenCaptureDisabled(this);
        // Must follow setContentView, because the bound IDs are looked up in the layout that call
        // inflates.
        ButterKnife.bind(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawer = findViewById(R.id.drawer_layout);
        nvDrawer = findViewById(R.id.nvView);
        // Runs after toolbar and mDrawer are assigned, because setupDrawerToggle reads both.
        drawerToggle = setupDrawerToggle();
        mDrawer.addDrawerListener(drawerToggle);
        setupDrawerContent(nvDrawer);

        // The cookie and config are checked below before use, and a missing one sends the user
        // back to login.
        authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
        configModel = (ConfigModel) FileManager.readObjectPref(this, "GeneralPref", "Config", ConfigModel.class, null);
        userMetaModel = (UserMetaModel) FileManager.readObjectPref(this, "GeneralPref", "UserMeta", UserMetaModel.class, null);
        inAppModel = (InAppModel) FileManager.readObjectPref(this, "GeneralPref", "InApp", InAppModel.class, null);

        // A missing in-app record becomes a fresh model so that hasSubscription_1 can always be
        // read later.
        if(inAppModel == null)
            inAppModel = new InAppModel();

        postPage = POST_PAGE_DEFAULT;
        mList = new ArrayList<>();

        //Prepare ads management
        mInterstitialAd = new InterstitialAd(this);
        // One interstitial is created here and handed to every adapter built in loadPosts.
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        if(configModel != null && authCookieModel != null)
        {
            ToolbarUtil.setTitle(toolbar, configModel.getAuthor_displayname());
            userId = authCookieModel.getUser().getId();
            initLeftMenu(authCookieModel.getUser(), userMetaModel);
            // Both calls start asynchronous work, so the subscription result can arrive after the
            // first page and then reload the list through resetPosts.
            loadPlayStore();
            loadPosts(configModel, userMetaModel, false);
        }
        else
        {
            // Without a stored login or config, an error is shown and login opens; finish keeps
            // Back from returning to this empty screen.
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, ActivityLogin.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Creates the billing helper and asks whether the subscription is held, with setSubscription
     * receiving the result. playStoreUtil must exist before onActivityResult reads its helper, and
     * onDestroy disposes of it.
     */
    private void loadPlayStore()
    {
        //Prepare the in app billing for the subscription
        playStoreUtil = new PlayStoreUtil(this);
        playStoreUtil.hasSubscription("monicasims_subscription_1", subscriptionFinishedListener());
    }

    /**
     * Fills the drawer header. Users at level 2 or above get the storage permission check and a
     * "subscribed" label, and everyone else sees the stored subscription state and has the four
     * media items hidden.
     */
    private void initLeftMenu(UserModel user, UserMetaModel userMetaModel)
    {
        View header = nvDrawer.getHeaderView(0);
        TextView txt_username = header.findViewById(R.id.txt_username);
        TextView txt_subscription = header.findViewById(R.id.txt_subscription);
        ImageView img_avatar = header.findViewById(R.id.img_avatar);
        // Shows the name as "first last", with a single space between.
        txt_username.setText(String.format("%s %s", user.getFirstname(), user.getLastname()));

        //Ask storage permission directly for super admin
        if(userMetaModel.getWpkk_user_level() >= 2)
        {
            PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            txt_subscription.setText(getString(R.string.subscribed));
        }
        else
        {
            txt_subscription.setText(inAppModel.hasSubscription_1() ? getString(R.string.subscribed) : getString(R.string.not_subscribed));
            MenuItem navigation_snap_picture = nvDrawer.getMenu().findItem(R.id.navigation_snap_picture);
            MenuItem navigation_browse_picture = nvDrawer.getMenu().findItem(R.id.navigation_browse_picture);
            MenuItem navigation_capture_video = nvDrawer.getMenu().findItem(R.id.navigation_capture_video);
            MenuItem navigation_browse_video = nvDrawer.getMenu().findItem(R.id.navigation_browse_video);
            navigation_snap_picture.setVisible(false);
            navigation_browse_picture.setVisible(false);
            navigation_capture_video.setVisible(false);
            navigation_browse_video.setVisible(false);
        }

        // Memory and network caches are skipped, so an avatar changed on the profile screen shows
        // when this runs again after REQUEST_CODE_PROFILE; the placeholder stays until the image
        // loads.
        Picasso.with(this)
                .load(Utils.getAvatarURL(user.getUsername()))
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_avatar_default)
                .into(img_avatar);
    }

    /**
     * Requests page postPage of POST_COUNT_DEFAULT posts for the configured author. With
     * loadOtherPosts false it treats the response as a first page and builds the list. With true
     * it only appends and notifies the new range.
     */
    private void loadPosts(final ConfigModel configModel, final UserMetaModel userMetaModel, final boolean loadOtherPosts)
    {
        postsCall = ApiUtil.getAuthorPosts(configModel.getAuthor_id(), String.valueOf(POST_COUNT_DEFAULT), String.valueOf(postPage));
        postsCall.enqueue(new Callback<PostsModel>()
        {
            @Override
            public void onResponse(Call<PostsModel> call, Response<PostsModel> response)
            {
                // A missing body is passed on as a failure; the call has not been canceled, so the
                // error toast shows.
                if(response.body() == null)
                {
                    onFailure(call, null);
                }
                else if(response.body().isStatusOK())
                {
                    pb_progress.setVisibility(View.GONE);

                    // For example, with 10 posts shown and 10 more on page 2, the insert notice
                    // below becomes notifyItemRangeInserted(10, 10).
                    int currentSize = mList.size();
                    Log.d(TAG, "currentSize: " + currentSize);
                    mList.addAll(response.body().getPosts());
                    Log.d(TAG, "newSize: " + mList.size());

                    // When count is zero or less, the "no results" text is shown instead of the
                    // list.
                    if(response.body().getCount() > 0)
                    {
                        // Notifying only the inserted range keeps the current scroll position
                        // while more pages load.
                        if(loadOtherPosts)
                        {
                            mAdapter.notifyItemRangeInserted(currentSize, mList.size() - currentSize);
                            Log.d(TAG, "loadOtherPosts: " + currentSize + " " + mList.size());
                        }
                        else
                        {
                            // The page count is taken only from a first-page response and then
                            // bounds onLoadMore.
                            postPageCount = response.body().getPages();
                            // isAdmin holds for subscribers or users at level 2 and above, while
                            // isSuperAdmin holds only for that level.
                            boolean isAdmin = inAppModel.hasSubscription_1() || userMetaModel.getWpkk_user_level() >= 2;
                            boolean isSuperAdmin = userMetaModel.getWpkk_user_level() >= 2;
                            // A new layout manager is made on each first-page load, and it must be
                            // set before scrollListener(), which is built on llm.
                            llm = new LinearLayoutManager(ActivityDashboard.this);
                            rv_list.setLayoutManager(llm);
                            mAdapter = new PostsAdapter(ActivityDashboard.this, mList, response.body().getAuthor(), isSuperAdmin, isAdmin, userId, mInterstitialAd, authCookieModel.getCookie());
                            rv_list.setAdapter(mAdapter);
                            // Removing old listeners first keeps one built before a reset from
                            // also asking for pages.
                            rv_list.clearOnScrollListeners();
                            rv_list.addOnScrollListener(scrollListener());
                            rv_list.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        txt_no_results.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PostsModel> call, Throwable t)
            {
                //A request that a reset replaced is no failure
                if(!call.isCanceled())
                    Toast.makeText(ActivityDashboard.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Acts only on true; a false result leaves the header and the list as they are.
     */
    private void updateUI(boolean hasSubscription_1)
    {
        if(hasSubscription_1)
        {
            View header = nvDrawer.getHeaderView(0);
            TextView txt_subscription = header.findViewById(R.id.txt_subscription);
            txt_subscription.setText(getString(R.string.subscribed));

            //Reload posts
            resetPosts();
        }
    }

    /**
     * Starts the purchase flow. Clearing returnFromActivity makes the purchase result that reaches
     * onActivityResult go to the billing helper.
     */
    public void initSubscription()
    {
        returnFromActivity = false;
        playStoreUtil.initSubscription("monicasims_subscription_1", subscriptionFinishedListener());
    }

    /**
     * One listener serves both the ownership check and the purchase flow: success stores true and
     * failure stores false.
     */
    private PlayStoreUtil.SubscriptionFinishedListener subscriptionFinishedListener()
    {
        return new PlayStoreUtil.SubscriptionFinishedListener()
        {
            @Override
            public void onSuccess(Purchase purchase)
            {
                setSubscription(true);

                // Only a non-null purchase is sent to the server in its string form; a success
                // without one only stores the flag.
                if(purchase != null)
                {
                    //Ping confirmation of payment
                    ApiUtil.callbackGoogleInappPayment(authCookieModel.getUser().getUsername(),
                            configModel.getAuthor_username(),
                            purchase.toString()).enqueue(new Callback<ResponseBody>()
                    {
                        // Both callbacks are empty, so this confirmation gives the user no
                        // feedback either way.
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {}
                    });
                }
            }

            @Override
            public void onFailure()
            {
                setSubscription(false);
            }
        };
    }

    /**
     * Saves the flag locally, sends it to the server and then updates the UI, in that order. The
     * server reply is ignored.
     */
    private void setSubscription(boolean subscribed)
    {
        //Save the result in the local storage
        inAppModel.setHasSubscription_1(subscribed);
        // Stored under the "InApp" key that onCreate reads and logout removes.
        FileManager.saveObjectPref(this, "GeneralPref", "InApp", inAppModel, null);

        //Also save on the server
        ApiUtil.setSubscribed(authCookieModel.getCookie(), subscribed).enqueue(new Callback<ResponseBody>()
        {
            // Empty callbacks, so a failed server update is silent and only the local value
            // changes.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        //Change the UI content if subscription has been made
        updateUI(subscribed);
    }

    /**
     * Shows the progress bar, hides the list and reloads from the first page, which also rebuilds
     * the adapter and scroll listener.
     */
    private void resetPosts()
    {
        pb_progress.setVisibility(View.VISIBLE);
        rv_list.setVisibility(View.GONE);
        postPage = POST_PAGE_DEFAULT;
        //Drop a page still on its way, so that it isn't added to the new list
        postsCall.cancel();
        // Clearing in place keeps the list object the current adapter holds, until the new first
        // page builds a fresh adapter over it.
        mList.clear();
        loadPosts(configModel, userMetaModel, false);
    }

    /**
     * Turns the listener's page number into the next page to fetch. For example, with
     * postPageCount 3, page values 1 and 2 request pages 2 and 3, and page 3 gives 4, which is
     * skipped.
     */
    private EndlessRecyclerViewScrollListener scrollListener()
    {
        return new EndlessRecyclerViewScrollListener(llm)
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view)
            {
                int newPage = page + 1;

                if(newPage <= postPageCount)
                {
                    postPage = newPage;
                    loadPosts(configModel, userMetaModel, true);
                    Log.d(TAG, "scrollListener");
                }
            }
        };
    }

    /**
     * Sends every drawer selection to selectDrawerItem and reports it as handled.
     */
    private void setupDrawerContent(NavigationView navigationView)
    {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                selectDrawerItem(menuItem);
                return true;
            }
        });
    }

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; 99 is also the code
     * for permission requests and their results.
     */
    private static final int PICK_IMAGE_FROM_CAMERA = 0;
    private static final int PICK_IMAGE_FROM_GALLERY = 1;
    private static final int PICK_VIDEO_FROM_CAMERA = 2;
    private static final int PICK_VIDEO_FROM_GALLERY = 3;
    private static final int REQUEST_CODE_CREATE_POST = 4;
    private static final int REQUEST_CODE_PROFILE = 5;
    public static final int REQUEST_CODE_COMMENTS = 6;
    private static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 99;
    /**
     * The temp file targets for camera capture, kept across the round trip so that
     * onActivityResult can pass them on.
     */
    private Uri uriImage;
    private Uri uriVideo;
    /**
     * Sets returnFromActivity first, so results from screens opened here skip the billing helper.
     */
    public void selectDrawerItem(MenuItem menuItem)
    {
        returnFromActivity = true;

        switch(menuItem.getItemId())
        {
            // The diary is this screen itself, so selecting it only closes the drawer.
            case R.id.navigation_diary:
                mDrawer.closeDrawers();
                break;

            case R.id.navigation_qa:
                //Admins get a dedicated page to manage Q&A requests
                if(userMetaModel.getWpkk_user_level() >= 2)
                {
                    Intent intentQandaViewAdmin = new Intent(this, ActivityQandaViewAdmin.class);
                    startActivity(intentQandaViewAdmin);
                }
                else
                {
                    Intent intentQandaView = new Intent(this, ActivityQandaView.class);
                    startActivity(intentQandaView);
                }
                break;

            // Each media item goes ahead only when checkPermission returns true for storage
            // writing.
            case R.id.navigation_snap_picture:
                if(PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE))
                {
                    // The temp file URI is passed as EXTRA_OUTPUT so that the camera writes its
                    // picture there. capturePermission is given the intent and the URI before the
                    // camera starts.
                    uriImage = Utils.generateTempFile(this, ".jpg");
                    Intent intentSnapPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentSnapPicture.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);
                    PermissionsUtil.capturePermission(this, intentSnapPicture, uriImage);
                    startActivityForResult(intentSnapPicture, PICK_IMAGE_FROM_CAMERA);
                }
                break;

            case R.id.navigation_browse_picture:
                if(PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE))
                {
                    // A gallery pick returns the chosen item's URI in data.getData().
                    Intent intentBrowsePicture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentBrowsePicture, PICK_IMAGE_FROM_GALLERY);
                }
                break;

            case R.id.navigation_capture_video:
                if(PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE))
                {
                    uriVideo = Utils.generateTempFile(this, ".mp4");
                    Intent intentCaptureVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intentCaptureVideo.putExtra(MediaStore.EXTRA_OUTPUT, uriVideo);
                    PermissionsUtil.capturePermission(this, intentCaptureVideo, uriVideo);
                    startActivityForResult(intentCaptureVideo, PICK_VIDEO_FROM_CAMERA);
                }
                break;

            case R.id.navigation_browse_video:
                if(PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE))
                {
                    Intent intentBrowseVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentBrowseVideo, PICK_VIDEO_FROM_GALLERY);
                }
                break;

            case R.id.navigation_profile:
                // Opened for a result so the header can be refreshed on return.
                Intent i = new Intent(this, ActivityProfile.class);
                startActivityForResult(i, REQUEST_CODE_PROFILE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.navigation_logout:
            {
                // Removes the cookie, user meta and in-app state, but leaves "Config" and
                // "TimeLapse" stored.
                FileManager.removeObjectPref(this, "GeneralPref", "AuthCookie");
                FileManager.removeObjectPref(this, "GeneralPref", "UserMeta");
                FileManager.removeObjectPref(this, "GeneralPref", "InApp");
                Intent intent = new Intent(this, ActivityLogin.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            }

            case R.id.navigation_customer_service:
            {
                // Opens a send intent with the support recipient and a subject of the form "<app
                // name> - <customer service>".
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - %s", getString(R.string.app_name), getString(R.string.customer_service)));
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the result to the billing helper only after the purchase flow started, and to
        // super when the helper does not handle it.
        if(!returnFromActivity)
        {
            // Pass on the activity result to the helper for handling
            if (!playStoreUtil.getIabHelper().handleActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Runs for every RESULT_OK, whatever the billing branch above did.
        if(resultCode == Activity.RESULT_OK)
        {
            Intent intent;

            switch(requestCode)
            {
                // A camera picture is passed on with image true, and afterwards the read and write
                // grants on its temp URI are withdrawn.
                case PICK_IMAGE_FROM_CAMERA:
                    intent = new Intent(this, ActivityCreatePost.class);
                    intent.putExtra("uri", uriImage);
                    intent.putExtra("image", true);
                    startActivityForResult(intent, REQUEST_CODE_CREATE_POST);
                    revokeUriPermission(
                            uriImage,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                    break;

                // Gallery picks pass on the URI that the picker returned, since no temp file is
                // involved.
                case PICK_IMAGE_FROM_GALLERY:
                    intent = new Intent(this, ActivityCreatePost.class);
                    intent.putExtra("uri", data.getData());
                    intent.putExtra("image", true);
                    startActivityForResult(intent, REQUEST_CODE_CREATE_POST);
                    break;

                case PICK_VIDEO_FROM_CAMERA:
                    intent = new Intent(this, ActivityCreatePost.class);
                    intent.putExtra("uri", uriVideo);
                    intent.putExtra("image", false);
                    startActivityForResult(intent, REQUEST_CODE_CREATE_POST);
                    revokeUriPermission(
                            uriVideo,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                    break;

                case PICK_VIDEO_FROM_GALLERY:
                    intent = new Intent(this, ActivityCreatePost.class);
                    intent.putExtra("uri", data.getData());
                    intent.putExtra("image", false);
                    startActivityForResult(intent, REQUEST_CODE_CREATE_POST);
                    break;

                // The create screen reports "new_post"; when it is true, the list reloads from
                // page 1.
                case REQUEST_CODE_CREATE_POST:
                    if(data.getExtras().getBoolean("new_post"))
                    {
                        //Notify after posting
                        resetPosts();
                    }
                    break;

                case REQUEST_CODE_PROFILE:
                    //Refresh profile again
                    authCookieModel = (AuthCookieModel) FileManager.readObjectPref(this, "GeneralPref", "AuthCookie", AuthCookieModel.class, null);
                    initLeftMenu(authCookieModel.getUser(), userMetaModel);

                    //Mark the new subscription locally
                    if(data.getExtras().getBoolean("new_subscription"))
                    {
                        inAppModel.setHasSubscription_1(true);
                        // Refreshes the header and reloads the posts, with isAdmin now true for
                        // the new adapter.
                        updateUI(true);
                    }
                    break;

                case REQUEST_CODE_COMMENTS:
                    // The comments screen returns the edited post and its position; that entry is
                    // replaced and the whole adapter refreshed.
                    int position = data.getExtras().getInt("position");
                    PostModel postModel = (PostModel) data.getExtras().get("postModel");
                    mList.set(position, postModel);
                    mAdapter.notifyDataSetChanged();
                    break;

                case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                    // Checks the storage permission again after returning from the screen opened
                    // under that code.
                    PermissionsUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    break;
            }
        }
    }

    /**
     * Passes the grant results to PermissionsUtil, with the drawer layout as the view and the
     * denial message used when writing is refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                PermissionsUtil.hasPermissionEnabled(this,
                        findViewById(R.id.drawer_layout),
                        grantResults,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.permission_denied_write_external_storage,
                        PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    /**
     * Links the toolbar to the drawer and supplies the open and close description strings.
     */
    private ActionBarDrawerToggle setupDrawerToggle()
    {
        return new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The home button opens the drawer from the start edge.
                mDrawer.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toolbar indicator match whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle must hear of configuration changes to keep its indicator correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Closes the drawer without animation on every resume.
        mDrawer.closeDrawer(GravityCompat.START, false);

        //Reload posts when returning after a stop if an update is due
        if(hasStoppedApp)
        {
            // Only after at least one onStop; Utils.needUpdate decides whether the list reloads
            // from page 1.
            if(Utils.needUpdate(this))
                resetPosts();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        //Remember that the app has been stopped
        hasStoppedApp = true;

        //Save the last moment when the application went in stop state
        FileManager.saveObjectPref(this, "GeneralPref", "TimeLapse", System.currentTimeMillis(), null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // playStoreUtil is still null when onCreate went to login, so it is checked before
        // disposal.
        if (playStoreUtil != null)
            playStoreUtil.dispose();
    }
}
