/*
 * One page of a posts answer: status, count, page total, author and posts. isStatusOK returns
 * false when the status is missing.
 */
package com.ellalio.monicasims.model;

import java.util.ArrayList;

public class PostsModel {
    private String status;
    private int count;
    private int pages;
    private AuthorModel author;
    private ArrayList<PostModel> posts;

    public boolean isStatusOK() {
        return "ok".equals(status);
    }

    public int getCount() {
        return count;
    }

    public int getPages() {
        return pages;
    }

    public AuthorModel getAuthor() {
        return author;
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }
}
