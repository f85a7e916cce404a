package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * Asks for the welcome releases of a user who logs in for the first time.
 */
public class StartWelcomeReleaseEvent extends XLReleaseEvent {
    private final String welcomeUser;
    private final String fullName;

    public StartWelcomeReleaseEvent(String welcomeUser, String fullName) {
        this.welcomeUser = welcomeUser;
        this.fullName = fullName;
    }

    public String getWelcomeUser() {
        return welcomeUser;
    }

    public String getFullName() {
        return fullName;
    }
}
