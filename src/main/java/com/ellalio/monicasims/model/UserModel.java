/*
 * Holds a user's id, username, email and first and last names. Only the two names have setters, so
 * they can be changed after the object is filled while id, username and email stay read-only.
 */
package com.ellalio.monicasims.model;

public class UserModel {
    private int id;
    private String username;
    private String email;
    private String firstname;
    private String lastname;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
}
