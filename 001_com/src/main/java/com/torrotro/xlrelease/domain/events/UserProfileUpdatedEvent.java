/*
 * Event for an updated user profile, built from that profile.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileUpdatedEvent extends XLReleaseEvent {
    public UserProfileUpdatedEvent(UserProfile profile) {
    }
}
