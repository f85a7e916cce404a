/*
 * Stamps a user's profile with the current server time as the last moment of activity.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.UserProfileRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records when a user was last active, on the user's profile.
 */
@Service
public class UserLastActiveActorService {

    private final UserProfileRepository userProfileRepository;

    @Autowired
    public UserLastActiveActorService(UserProfileRepository userProfileRepository) {
        this.userProfileRepository = userProfileRepository;
    }

    public void updateLastActive(String username) {
        // The name is lowercased, as UserInfoResolver does for profile lookups, so logins
        // differing only in case update the same profile.
        userProfileRepository.updateLastActive(username.toLowerCase(), new Date());
    }
}
