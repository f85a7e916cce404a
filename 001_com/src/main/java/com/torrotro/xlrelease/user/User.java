package com.torrotro.xlrelease.user;

import com.torrotro.deployit.security.Permissions;

/**
 * Who does something: the user of the current request or script, the system itself, or the output of a script.
 */
public enum User {
    AUTHENTICATED_USER(null), SYSTEM("SYSTEM"), LOG_OUTPUT("log output");

    private final String name;

    User(String name) {
        this.name = name;
    }

    /** For AUTHENTICATED_USER the name of the current user, or null when no one is authenticated. */
    public String getName() {
        return this == AUTHENTICATED_USER ? Permissions.getAuthenticatedUserName() : name;
    }
}
