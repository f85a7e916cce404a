/*
 * Keeps a user's profile as an unversioned configuration item under the configuration root: login
 * name, mail, full name, login permission, and optional date, time and first-day-of-week
 * preferences. The four-argument constructor sets the identity fields and derives the id from the
 * lower-cased name. The no-argument one leaves id and name unset. The name has no setter here.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Locale;

/**
 * The profile of a user: name and mail, whether the user may log in, and display preferences.
 * Its id is "Configuration/Users/" and the user name in lower case.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false, description = "The profile of a user.")
public class UserProfile extends BaseConfigurationItem {
    /**
     * Prefix of the id that the four-argument constructor builds.
     */
    static final String ROOT = "Configuration/Users";

    @Property(required = false)
    private String name;
    @Property(required = false)
    private String email;
    @Property(required = false)
    private String fullName;
    /**
     * Defaults to true, so a profile made with the no-argument constructor may log in.
     */
    @Property(required = false)
    private boolean loginAllowed = true;
    @Property(required = false)
    private String dateFormat;
    @Property(required = false)
    private String timeFormat;
    /**
     * Boxed, so it stays null until a value is set.
     */
    @Property(required = false)
    private Integer firstDayOfWeek;

    public UserProfile() {
    }

    public UserProfile(String name, String email, String fullName, boolean loginAllowed) {
        this.name = name;
        this.email = email;
        this.fullName = fullName;
        this.loginAllowed = loginAllowed;
        // Must run after name is assigned, since getCanonicalId reads it: for name "Alice" the id
        // becomes "Configuration/Users/alice", and a null name gives "Configuration/Users/null".
        setId(ROOT + "/" + getCanonicalId());
    }

    public String getName() {
        return name;
    }

    /** The user name in lower case, which identifies the user whatever case it is typed in. */
    public String getCanonicalId() {
        // Locale.ROOT keeps the lower-casing the same on every machine; with a Turkish default
        // locale, for example, "I" would not become "i".
        return name == null ? null : name.toLowerCase(Locale.ROOT);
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
