/*
 * Holds a user's email and full name, with a found flag that tells real results apart from the
 * shared NOT_FOUND instance.
 */
package com.torrotro.xlrelease.principaldata;

public class UserData {
    private String email;
    private String fullName;
    private boolean found;

    public static final UserData NOT_FOUND = new UserData();

    public UserData(String email, String fullName) {
        this.email = email;
        this.fullName = fullName;
        this.found = true;
    }

    /**
     * Private, so NOT_FOUND is the only instance with found set to false and null fields.
     */
    private UserData() {
        this.found = false;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isFound() {
        return found;
    }
}
