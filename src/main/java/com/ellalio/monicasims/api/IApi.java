/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each annotated method into a
 * request against ApiService's base URL. Paths are relative to that URL, and a query string
 * written into a path is sent with any @Query values added after it. GET calls carry everything in
 * the query string, while form POSTs put only their @Field values in the body. Multipart POSTs
 * take a map of text parts plus one file part, all built by ApiUtil.
 */
package com.ellalio.monicasims.api;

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

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface IApi {
    @GET("config/conf.php?appid=YOUR_APP_ID")
    @Headers("Content-Type: application/json")
    Call<ConfigModel> getConfig();

    /**
     * The two nonce requests differ only in the method named in the query, so a nonce for login
     * and one for registration are fetched separately.
     */
    @GET("wp/api/get_nonce/?controller=user&method=generate_auth_cookie&insecure=cool")
    @Headers("Content-Type: application/json")
    Call<NonceModel> getNonceGenerateAuthCookie();

    @GET("wp/api/get_nonce/?controller=user&method=register&insecure=cool")
    @Headers("Content-Type: application/json")
    Call<NonceModel> getNonceRegister();

    @FormUrlEncoded
    @POST("wp/api/user/generate_auth_cookie/")
    Call<AuthCookieModel> generateAuthCookie(@Query("username") String username,
                                             @Field("password") String password,
                                             @Query("nonce") String nonce, @Query("insecure") String insecure);


    @GET("wp/api/user/retrieve_password/")
    @Headers("Content-Type: application/json")
    Call<StatusModel> retrievePassword(@Query("user_login") String email, @Query("insecure") String insecure);

    /**
     * Only user_pass is a form field; every other registration value, including the email, is a
     * query parameter.
     */
    @FormUrlEncoded
    @POST("wp/api/user/register/")
    Call<RegisterModel> register(@Query("first_name") String first_name,
                                 @Query("last_name") String last_name,
                                 @Query("firstName") String firstName,
                                 @Query("lastName") String lastName,
                                 @Query("username") String username,
                                 @Query("nickname") String nickname,
                                 @Query("nicename") String nicename,
                                 @Query("user_displayname") String user_displayname,
                                 @Query("email") String email,
                                 @Query("nonce") String nonce,
                                 @Query("user_nicename") String user_nicename,
                                 @Query("display_name") String display_name,
                                 @Query("displayName") String displayName,
                                 @Query("notify") String notify,
                                 @Field("user_pass") String user_pass,
                                 @Query("insecure") String insecure,
                                 @Query("description") String description);

    /**
     * All five values ride on the wp/ root path; ApiUtil supplies the json and rnd values.
     */
    @GET("wp/")
    @Headers("Content-Type: application/json")
    Call<PostsModel> getAuthorPosts(@Query("json") String action, @Query("author_id") String author_id,
                                    @Query("count") String count,
                                    @Query("page") String page,
                                    @Query("rnd") String rnd);

    /**
     * crossurl carries the full player config address built by ApiUtil.getVimeoVideo.
     */
    @GET("vimeo/proxyapicors.php")
    @Headers("Content-Type: application/json")
    Call<VimeoVideoModel> getVimeoVideo(@Query("crossurl") String crossurl);

    @GET("wp/api/user/get_user_meta/")
    @Headers("Content-Type: application/json")
    Call<UserMetaModel> getUserMeta(@Query("cookie") String cookie,
                                    @Query("insecure") String insecure);

    /**
     * The map's keys become the part names and each value becomes a part body. The file part is
     * added after them, with the name and filename set in ApiUtil.prepareFilePart.
     */
    @Multipart
    @POST("private/setAvatar.php")
    Call<AvatarModel> setAvatar(@PartMap Map<String, RequestBody> params,
                                @Part MultipartBody.Part file);

    /**
     * A plain GET with the post id and cookie in the query; the raw ResponseBody is returned
     * unparsed.
     */
    @GET("private/addLike.php")
    Call<ResponseBody> addLike(@Query("postId") int postId, @Query("auth_cookie") String authCookie);

    /**
     * Shares its path with setSubscribed; which user fields change depends only on the query
     * values sent.
     */
    @GET("wp/api/user/update_user_meta_vars/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> updateUser(@Query("cookie") String cookie, @Query("insecure") String insecure,
                                  @Query("first_name") String first_name,
                                  @Query("last_name") String last_name);

    /**
     * Photos go to this video upload script too; the isVideo part in the map carries the kind.
     */
    @Multipart
    @POST("vimeo/upload/index.php")
    Call<ResponseBody> createPost(@PartMap Map<String, RequestBody> params,
                                  @Part MultipartBody.Part file);

    /**
     * Gson decodes the response straight into a list, so the response body must be a JSON array of
     * comments.
     */
    @GET("wp/wp-json/wp/v2/comments/")
    @Headers("Content-Type: application/json")
    Call<ArrayList<CommentModel>> getComments(@Query("post") int post,
                                              @Query("page") String page,
                                              @Query("per_page") String perPage,
                                              @Query("orderby") String orderby,
                                              @Query("order") String order);

    @GET("wp/api/user/post_comment/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> postComment(@Query("cookie") String cookie, @Query("post_id") int postId,
                                   @Query("content") String content,
                                   @Query("comment_status") int commentStatus,
                                   @Query("insecure") String insecure);

    /**
     * Deleting uses a GET on modifyPost.php with the author id and post id; the response is
     * returned raw.
     */
    @GET("vimeo/upload/modifyPost.php")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> deletePost(@Query("auth_cookie") String authCookie, @Query("author_id") int authorId, @Query("postId") int postId);

    @GET("wp/api/user/update_user_meta_vars/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> setSubscribed(@Query("cookie") String cookie,
                                     @Query("subscribed") int subscribed,
                                     @Query("insecure") String insecure);

    /**
     * answered is passed through as whatever string the caller chooses; count and page are
     * integers here, unlike getAuthorPosts.
     */
    @GET("private/qandaView.php")
    @Headers("Content-Type: application/json")
    Call<QandaViewsModel> getQandaView(@Query("celebrity") String celebrity,
                                       @Query("auth_cookie") String auth_cookie,
                                       @Query("count") int count,
                                       @Query("page") int page,
                                       @Query("answered") String answered);

    /**
     * qandaAnswer and qandaRequest share this shape; a null file argument produces a request with
     * only the map's parts.
     */
    @Multipart
    @POST("private/qandaAnswer.php")
    Call<QandaAnswerModel> qandaAnswer(@PartMap Map<String, RequestBody> params,
                                       @Part MultipartBody.Part file);

    @Multipart
    @POST("private/qandaRequest.php")
    Call<QandaRequestModel> qandaRequest(@PartMap Map<String, RequestBody> params,
                                         @Part MultipartBody.Part file);

    /**
     * Reports a purchase to the backend; the first argument is sent as username.
     */
    @GET("private/callbackGoogleInAppPayment.php")
    Call<ResponseBody> callbackGoogleInappPayment(@Query("username") String buyer,
                                                  @Query("celebrity") String celebrity,
                                                  @Query("purchase") String purchase);
}
