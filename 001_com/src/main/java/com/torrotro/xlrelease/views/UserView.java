/*
 * Plain holder that pairs a username with a full name. It is built either empty for JSON binding
 * and filled through the setters, or in one step by the two-argument constructor.
 */
package com.torrotro.xlrelease.views;

/**
 * A user by name and full name.
 */
public class UserView {
    private String username;
    private String fullName;

    public UserView() {
    }

    public UserView(String username, String fullName) {
        this.username = username;
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
