/*
 * Event for a newly created user profile, built from that profile.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileCreatedEvent extends XLReleaseEvent {
    public UserProfileCreatedEvent(UserProfile profile) {
    }
}
