// Stands in for the maker's library: the authentication of the current request or thread.
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class Permissions {

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The name of the current user, or null when no one is authenticated. */
    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
