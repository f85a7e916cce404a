// Stands in for the Crowd sign-in service's Spring Security provider: there is no Crowd server, so it authenticates no one.
package com.atlassian.crowd.integration.springsecurity;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;

public class RemoteCrowdAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) {
        return null;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return false;
    }
}
