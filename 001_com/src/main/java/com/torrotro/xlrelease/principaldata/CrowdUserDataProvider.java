package com.torrotro.xlrelease.principaldata;

import com.atlassian.crowd.integration.springsecurity.user.CrowdUserDetailsServiceImpl;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Looks users up in Crowd; Crowd's user details carry no email or full name, so a known user is found without them.
 */
class CrowdUserDataProvider implements UserDataProvider {

    private final CrowdUserDetailsServiceImpl userDetailsService;

    CrowdUserDataProvider(CrowdUserDetailsServiceImpl userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    public UserData getUserData(String username) {
        try {
            userDetailsService.loadUserByUsername(username);
            return new UserData(null, null);
        } catch (UsernameNotFoundException e) {
            return UserData.NOT_FOUND;
        }
    }
}
