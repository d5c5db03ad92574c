/*
 * One post with its categories, comments and custom fields. The class and all nested types are
 * Serializable, so a post can go into an Intent extra or a Bundle. Most fields have getters only.
 * The comment count, the comments list, user_likes, locked and videoUrl can be changed after
 * construction.
 */
package com.ellalio.monicasims.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PostModel implements Serializable {
    private int id;
    private String date;
    private String content;
    /**
     * Category ids; ActivityCreatePost sends 2, 3 or 13 for free, premium and exclusive posts.
     */
    private Category[] categories;
    /**
     * Has its own setter, and nothing here keeps it in step with the size of the comments list.
     */
    private int comment_count;
    private ArrayList<PostCommentModel> comments;
    private CustomFields custom_fields;
    /** Not in the JSON: true until this viewer unlocks the post. */
    private boolean locked = true;
    private String videoUrl;

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public Category[] getCategories() {
        return categories;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public ArrayList<PostCommentModel> getComments() {
        return comments;
    }

    public void setComments(ArrayList<PostCommentModel> comments) {
        this.comments = comments;
    }

    public CustomFields getCustom_fields() {
        return custom_fields;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Only the id is kept from each category object.
     */
    public static class Category implements Serializable {
        private int id;

        public int getId() {
            return id;
        }
    }

    /**
     * A comment's name, date and content as plain strings, unlike CommentModel's nested rendered
     * content.
     */
    public static class PostCommentModel implements Serializable {
        private String name;
        private String date;
        private String content;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Each custom field is a String array or list; a key absent from the data leaves its field
     * null.
     */
    public static class CustomFields implements Serializable {
        private String[] post_likes;
        /**
         * This is the only field here that is a mutable ArrayList with a setter; the others are
         * arrays without setters.
         */
        private ArrayList<String> user_likes;
        private String[] postType;
        private String[] imageURL;
        private String[] imageURLOriginal;
        private String[] imageURLBlurred;
        private String[] videoURL;
        private String[] videoId;

        public String[] getPost_likes() {
            return post_likes;
        }

        public ArrayList<String> getUser_likes() {
            return user_likes;
        }

        public void setUser_likes(ArrayList<String> user_likes) {
            this.user_likes = user_likes;
        }

        public String[] getPostType() {
            return postType;
        }

        public String[] getImageURL() {
            return imageURL;
        }

        public String[] getImageURLOriginal() {
            return imageURLOriginal;
        }

        public String[] getImageURLBlurred() {
            return imageURLBlurred;
        }

        public String[] getVideoURL() {
            return videoURL;
        }

        public String[] getVideoId() {
            return videoId;
        }
    }
}
