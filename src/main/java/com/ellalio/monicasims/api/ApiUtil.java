/*
 * Static wrappers around the backend requests. Each one fills in the fixed values the server
 * expects, builds the request through ApiService.service(), and returns an unexecuted Retrofit
 * Call for the caller to enqueue or execute. The upload methods wrap their text fields as form
 * parts in a map and add one file part built from a Uri. prepareFilePart turns that Uri into a
 * re-encoded JPEG for photos or into the raw file for everything else.
 */
package com.ellalio.monicasims.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.ellalio.monicasims.model.AuthCookieModel;
import com.ellalio.monicasims.model.AvatarModel;
import com.ellalio.monicasims.model.CommentModel;
import com.ellalio.monicasims.model.ConfigModel;
import com.ellalio.monicasims.model.NonceModel;
import com.ellalio.monicasims.model.PostsModel;
import com.ellalio.monicasims.model.QandaAnswerModel;
import com.ellalio.monicasims.model.QandaRequestModel;
import com.ellalio.monicasims.model.QandaViewsModel;
import com.ellalio.monicasims.model.RegisterModel;
import com.ellalio.monicasims.model.StatusModel;
import com.ellalio.monicasims.model.UserMetaModel;
import com.ellalio.monicasims.model.VimeoVideoModel;
import com.ellalio.monicasims.util.ImagesUtil;
import com.ellalio.monicasims.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class ApiUtil {
    public static String getBaseUrl() {
        return ApiService.baseUrl();
    }

    public static Call<ConfigModel> getConfig() {
        return ApiService.service().getConfig();
    }

    public static Call<NonceModel> getNonceGenerateAuthCookie() {
        return ApiService.service().getNonceGenerateAuthCookie();
    }

    public static Call<NonceModel> getNonceRegister() {
        return ApiService.service().getNonceRegister();
    }

    /**
     * Package-private; LoginUtil chains this call with getUserMeta. The password goes in the form
     * body and the other values go in the query string (see IApi).
     */
    static Call<AuthCookieModel> generateAuthCookie(String username, String password, String nonce) {
        return ApiService.service().generateAuthCookie(username, password, nonce, "cool");
    }

    public static Call<StatusModel> retrievePassword(String email) {
        return ApiService.service().retrievePassword(email, "cool");
    }

    /**
     * The backend receives the same values under several names. firstName fills first_name and
     * firstName, and lastName fills both last-name fields. username goes into username, nickname,
     * nicename and every display-name field, and notify is fixed to "both".
     */
    public static Call<RegisterModel> register(String firstName, String lastName, String username, String email, String nonce, String password, String description) {
        return ApiService.service().register(firstName, lastName, firstName, lastName, username, username, username, username,
                email, nonce, username, username, username, "both", password, "cool", description);
    }

    public static Call<PostsModel> getAuthorPosts(String authorId, String count, String page) {
        // "get_author_posts" is sent as the json query parameter and a fixed value as rnd; count
        // and page pass through as strings.
        return ApiService.service().getAuthorPosts("get_author_posts", authorId, count, page, "34534542");
    }

    public static Call<VimeoVideoModel> getVimeoVideo(String videoId) {
        // Builds the player config address for the given video id and hands it to the backend as
        // the crossurl value, rather than calling the video host directly.
        String vimeoURL = String.format("https://player.vimeo.com/video/%s/config", videoId);
        return ApiService.service().getVimeoVideo(vimeoURL);
    }

    static Call<UserMetaModel> getUserMeta(String authCookie) {
        return ApiService.service().getUserMeta(authCookie, "cool");
    }

    /**
     * Sends the picture with fixed crop values (scale 1, angle 0, origin 0,0, 256 by 256) and
     * celId as the username field. The file is always treated as a photo, so it is re-encoded as
     * JPEG before upload.
     */
    public static Call<AvatarModel> setAvatar(Activity ctx, String token, String celId, String authCookie, Uri fileUri) {
        RequestBody mToken = createPartFromString(token);
        RequestBody mScale = createPartFromString("1");
        RequestBody mAngle = createPartFromString("0");
        RequestBody mX = createPartFromString("0");
        RequestBody mY = createPartFromString("0");
        RequestBody mW = createPartFromString(String.valueOf(256));
        RequestBody mH = createPartFromString(String.valueOf(256));
        RequestBody mUsername = createPartFromString(celId);
        RequestBody mAuthCookie = createPartFromString(authCookie);


        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("token", mToken);
        map.put("scale", mScale);
        map.put("angle", mAngle);
        map.put("x", mX);
        map.put("y", mY);
        map.put("w", mW);
        map.put("h", mH);
        map.put("username", mUsername);
        map.put("auth_cookie", mAuthCookie);

        MultipartBody.Part file = prepareFilePart(ctx, "file", fileUri, true);

        return ApiService.service().setAvatar(map, file);
    }

    public static Call<ResponseBody> addLike(int postId, String authCookie) {
        return ApiService.service().addLike(postId, authCookie);
    }

    /**
     * Only first and last name are sent; the auth cookie goes in as the cookie query value.
     */
    public static Call<ResponseBody> updateUser(String cookie, String firstname, String lastname) {
        return ApiService.service().updateUser(cookie, "cool", firstname, lastname);
    }

    /**
     * isPhoto decides three things: the title ("Picture Post" or "post video"), the isVideo flag
     * ("0" or "1") and how the file is packed. For example, isPhoto=false gives title "post
     * video", isVideo "1" and the file streamed unchanged. Location, coordinates, e-commerce link
     * and premium price go as empty parts, and ispaying goes as "0".
     */
    public static Call<ResponseBody> createPost(Activity ctx, String token, String mCeleId, boolean isPhoto, String mBody, String mAuthCookie, String mUserId, Uri fileUri) {
        RequestBody mToken = createPartFromString(token);
        RequestBody mPostCategory = createPartFromString(mCeleId);
        RequestBody mPostTitle;
        if(isPhoto)
            mPostTitle = createPartFromString("Picture Post");
        else
            mPostTitle = createPartFromString("post video");

        RequestBody mPostContent = createPartFromString(mBody);
        RequestBody mPostLocation = createPartFromString("");
        RequestBody mLatitude = createPartFromString("");
        RequestBody mLongitude = createPartFromString("");
        RequestBody mIsVideo;
        if(isPhoto)
            mIsVideo = createPartFromString("0");
        else
            mIsVideo = createPartFromString("1");
        RequestBody mIspaying = createPartFromString("0");
        RequestBody mEcommercelink = createPartFromString("");
        RequestBody mAuthCookie1 = createPartFromString(mAuthCookie);
        RequestBody mAuthorId = createPartFromString(mUserId);
        RequestBody mPremiumPrice = createPartFromString("");

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("token", mToken);
        map.put("postCategory", mPostCategory);
        map.put("postTitle", mPostTitle);
        map.put("postContent", mPostContent);
        map.put("postLocation", mPostLocation);
        map.put("latitude", mLatitude);
        map.put("longitude", mLongitude);
        map.put("isVideo", mIsVideo);
        map.put("ispaying", mIspaying);
        map.put("ecommercelink", mEcommercelink);
        map.put("auth_cookie", mAuthCookie1);
        map.put("author_id", mAuthorId);
        map.put("premiumPrice", mPremiumPrice);

        MultipartBody.Part file = prepareFilePart(ctx, "file", fileUri, isPhoto);

        return ApiService.service().createPost(map, file);
    }

    /**
     * Comments come newest first, ordered by date descending; page and count map to page and
     * per_page.
     */
    public static Call<ArrayList<CommentModel>> getComments(int postId, String page, String count) {
        return ApiService.service().getComments(postId, page, count, "date", "desc");
    }

    public static Call<ResponseBody> postComment(String auth_cookie, int postId, String content) {
        return ApiService.service().postComment(auth_cookie, postId, content, 1, "cool");
    }

    public static Call<ResponseBody> deletePost(String mAuthCookie, int authorId, int postId) {
        return ApiService.service().deletePost(mAuthCookie, authorId, postId);
    }

    public static Call<ResponseBody> setSubscribed(String authCookie, boolean subscribed) {
        // The boolean is sent as 1 or 0 through the same user-meta endpoint that updateUser uses.
        return ApiService.service().setSubscribed(authCookie, subscribed ? 1 : 0, "cool");
    }

    public static Call<QandaViewsModel> getQandaView(String celeUsername, String authCookie, int count, int page, String answered) {
        return ApiService.service().getQandaView(celeUsername, authCookie, count, page, answered);
    }

    /**
     * The file is optional: with a null Uri no part is built, and Retrofit leaves the null part
     * out of the request. Only type "photo" re-encodes the file as JPEG; any other type uploads it
     * as is.
     */
    public static Call<QandaAnswerModel> qandaAnswer(Activity ctx, String authCookie, int id, String type, String atext, Uri fileUri) {
        RequestBody mAuthCookie = createPartFromString(authCookie);
        RequestBody mId = createPartFromString(String.valueOf(id));
        RequestBody mType = createPartFromString(type);
        RequestBody mAtext = createPartFromString(atext);

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("auth_cookie", mAuthCookie);
        map.put("id", mId);
        map.put("type", mType);
        map.put("atext", mAtext);
        MultipartBody.Part file = null;
        if (fileUri != null) {
            file = prepareFilePart(ctx, "file", fileUri, "photo".equals(type));
        }
        return ApiService.service().qandaAnswer(map, file);
    }

    /**
     * Same shape as qandaAnswer, but the username is sent as the celebrity field, together with
     * cost and request text.
     */
    public static Call<QandaRequestModel> qandaRequest(Activity ctx, String username, String authCookie, String type, String cost, String rtext, Uri fileUri) {
        RequestBody mUsername = createPartFromString(username);
        RequestBody mAuthCookie = createPartFromString(authCookie);
        RequestBody mType = createPartFromString(type);
        RequestBody mCost = createPartFromString(cost);
        RequestBody mRtext = createPartFromString(rtext);

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("celebrity", mUsername);
        map.put("auth_cookie", mAuthCookie);
        map.put("type", mType);
        map.put("cost", mCost);
        map.put("rtext", mRtext);

        MultipartBody.Part file = null;
        if (fileUri != null) {
            file = prepareFilePart(ctx, "file", fileUri, "photo".equals(type));
        }
        return ApiService.service().qandaRequest(map, file);
    }

    public static Call<ResponseBody> callbackGoogleInappPayment(String username, String celebrity, String purchase) {
        return ApiService.service().callbackGoogleInappPayment(username, celebrity, purchase);
    }

    @NonNull
    private static RequestBody createPartFromString(String descriptionString) {
        // Each text value becomes a part with the multipart/form-data media type.
        return RequestBody.create(MultipartBody.FORM, descriptionString);
    }

    @NonNull
    private static MultipartBody.Part prepareFilePart(Activity ctx, String partName, Uri fileUri, boolean isPhoto) {

        // Tries the Uri's path as a file first; when nothing exists there, it asks Utils for the
        // gallery's real path.
        File file = new File(fileUri.getPath());

        if(!file.exists()) file = new File(Utils.getRealPathFromURIByGallery(ctx, fileUri));

        RequestBody requestFile = null;
        try {
            // Photos are decoded through ImagesUtil and then compressed to JPEG at quality 100, so
            // the bytes uploaded are the re-encoded image rather than the stored file.
            if (isPhoto) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ImagesUtil.handleSamplingAndRotationBitmap(ctx, fileUri).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                requestFile = RequestBody.create(MediaType.parse(getMimeType(ctx, fileUri)), byteArray);
            }
            else {
                requestFile = RequestBody.create(MediaType.parse(getMimeType(ctx, fileUri)), file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Sent as it is; if it can't be read either, the request fails and its callback reports it.
            requestFile = RequestBody.create(MediaType.parse(getMimeType(ctx, fileUri)), file);
        }

        // The part is named partName and carries the resolved file's name as its filename,
        // whichever branch produced the body.
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);

    }

    /**
     * Content Uris get their type from the ContentResolver. Any other Uri is looked up by the
     * lowercase extension of its string form, so "photo.JPG" resolves like "photo.jpg". The result
     * is null when the source does not know the type.
     */
    private static String getMimeType(Activity ctx, Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = ctx.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

}
