/*
 * Expires every registered session of the user named, comparing names without regard to case; it
 * goes through every principal the Spring Security session registry holds and marks each session
 * of each matching principal as expired.
 */
package com.torrotro.xlrelease.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Ends the web sessions of a user, e.g. when the user is deleted or may no longer log in.
 */
@Service
public class SessionService {

    private final SessionRegistry sessionRegistry;

    @Autowired
    public SessionService(SessionRegistry sessionRegistry) {
        this.sessionRegistry = sessionRegistry;
    }

    public void disconnect(String username) {
        for (Object principal : sessionRegistry.getAllPrincipals()) {
            // A principal that is not a UserDetails is matched by its toString form.
            String name = principal instanceof UserDetails ? ((UserDetails) principal).getUsername() : principal.toString();
            if (name.equalsIgnoreCase(username)) {
                // Passing false leaves out sessions that are already expired.
                sessionRegistry.getAllSessions(principal, false).forEach(SessionInformation::expireNow);
            }
        }
    }
}
