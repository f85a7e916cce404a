// Stands in for the Crowd sign-in service's user lookup: there is no Crowd server, so no user is found.
package com.atlassian.crowd.integration.springsecurity.user;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CrowdUserDetailsServiceImpl implements UserDetailsService {

    @Override
    public UserDetails loadUserByUsername(String username) {
        throw new UsernameNotFoundException("No Crowd server: user [" + username + "] not found");
    }
}
