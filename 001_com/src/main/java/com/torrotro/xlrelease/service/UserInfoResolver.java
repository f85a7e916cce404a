package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.repository.UserProfileRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The full name of a user: from the user's profile, else from LDAP or Crowd.
 */
@Service
public class UserInfoResolver {

    private final UserProfileRepository userProfileRepository;
    private final PrincipalDataProvider principalDataProvider;

    @Autowired
    public UserInfoResolver(UserProfileRepository userProfileRepository, PrincipalDataProvider principalDataProvider) {
        this.userProfileRepository = userProfileRepository;
        this.principalDataProvider = principalDataProvider;
    }

    /** The full name, or null when neither the profile nor the directory has one. */
    public String getFullNameOf(String username) {
        List<UserProfile> profiles = userProfileRepository.findById(username.toLowerCase());
        if (!profiles.isEmpty() && !Strings.isNullOrEmpty(profiles.get(0).getFullName())) {
            return profiles.get(0).getFullName();
        }
        return principalDataProvider.getUserData(username).getFullName();
    }

    public static String getFullNameOrUsernameOf(String username, String fullName) {
        return Strings.isNullOrEmpty(fullName) ? username : fullName;
    }
}
