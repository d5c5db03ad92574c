/*
 * Holds a login answer: its status, the session cookie and the user.
 */
package com.ellalio.monicasims.model;

public class AuthCookieModel {
    private String status;
    private String cookie;
    private UserModel user;

    /**
     * A missing status gives false, not an exception.
     */
    public boolean isStatusOK() {
        return "ok".equals(status);
    }

    public String getCookie() {
        return cookie;
    }

    public UserModel getUser() {
        return user;
    }
}
