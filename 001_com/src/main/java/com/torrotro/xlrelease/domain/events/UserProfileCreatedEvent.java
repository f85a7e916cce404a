package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileCreatedEvent extends XLReleaseEvent {
    private final UserProfile profile;

    public UserProfileCreatedEvent(UserProfile profile) {
        this.profile = profile;
    }

    public UserProfile profile() {
        return profile;
    }
}
