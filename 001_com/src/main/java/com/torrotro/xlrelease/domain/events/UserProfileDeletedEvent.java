/*
 * Event for a deleted user profile, built from that profile.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.UserProfile;

public class UserProfileDeletedEvent extends XLReleaseEvent {
    public UserProfileDeletedEvent(UserProfile profile) {
    }
}
