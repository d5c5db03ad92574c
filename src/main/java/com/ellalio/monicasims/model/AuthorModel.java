/*
 * Author id and name parts, with getters only, so the values are fixed when the object is built.
 */
package com.ellalio.monicasims.model;

public class AuthorModel {
    private int id;
    private String nickname;
    private String first_name;
    private String last_name;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }
}
