/*
 * Carries a user between the user API and the stored profile. One constructor copies the fields of
 * a UserProfile in, and toUserProfile copies them back out. The password fields and the external
 * flag travel only in this object and never reach the profile. The external flag is the opposite
 * of the caller's internal flag.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlrelease.domain.UserProfile;

/**
 * A user as the user API shows and takes it: the profile, whether the user is external (known through LDAP or Crowd
 * only), and on writes the password and the previous one.
 */
public class UserAccount {
    private String username;
    private String password;
    private String previousPassword;
    private String email;
    private String fullName;
    /**
     * Starts as true, so a body built with the no-arg constructor allows login unless it sets this
     * to false.
     */
    private boolean loginAllowed = true;
    private boolean external;
    private String dateFormat;
    private String timeFormat;
    /**
     * An Integer rather than an int, so it can stay null when no first day is chosen.
     */
    private Integer firstDayOfWeek;

    public UserAccount() {
    }

    public UserAccount(String username, UserProfile profile, boolean internal) {
        this.username = username;
        this.email = profile.getEmail();
        this.fullName = profile.getFullName();
        this.loginAllowed = profile.isLoginAllowed();
        this.dateFormat = profile.getDateFormat();
        this.timeFormat = profile.getTimeFormat();
        this.firstDayOfWeek = profile.getFirstDayOfWeek();
        // Inverts the argument: passing internal = true gives external = false.
        this.external = !internal;
    }

    /**
     * Builds a fresh profile from the username, email, full name and login flag, then adds the
     * three display formats. The password, previous password and external flag are not copied.
     */
    public UserProfile toUserProfile() {
        UserProfile profile = new UserProfile(username, email, fullName, loginAllowed);
        profile.setDateFormat(dateFormat);
        profile.setTimeFormat(timeFormat);
        profile.setFirstDayOfWeek(firstDayOfWeek);
        return profile;
    }

    public boolean hasPassword() {
        // Null and "" both count as having no password, while a blank such as " " counts as one
        // because nothing is trimmed.
        return password != null && !password.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreviousPassword() {
        return previousPassword;
    }

    public void setPreviousPassword(String previousPassword) {
        this.previousPassword = previousPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public Integer getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }
}
