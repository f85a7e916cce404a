package com.torrotro.xlrelease.user;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * On whose behalf a change is made: the signed-in user, the server itself, or a script whose
 * output is recorded (scripts run signed in as the release's script user).
 */
public enum User {
    AUTHENTICATED_USER, SYSTEM, LOG_OUTPUT;

    /** The name of the signed-in user; the server itself is "SYSTEM". */
    public String getName() {
        if (this == SYSTEM) {
            return "SYSTEM";
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
