/*
 * Server settings read from preferences under "Config". ActivityCreatePost sends upload_token with
 * each new post. Every value, author_id included, is a String.
 */
package com.ellalio.monicasims.model;

public class ConfigModel {
    private String author_id;
    private String author_username;
    private String author_displayname;
    private String upload_token;

    public String getAuthor_id() {
        return author_id;
    }

    public String getAuthor_username() {
        return author_username;
    }

    public String getAuthor_displayname() {
        return author_displayname;
    }

    public String getUpload_token() {
        return upload_token;
    }
}
