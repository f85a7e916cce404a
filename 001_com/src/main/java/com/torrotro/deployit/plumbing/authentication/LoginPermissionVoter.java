/*
 * Decides whether an authenticated user may log in, as a Spring Security voter that never
 * abstains. `vote` makes sure a profile exists for the user. Admins are granted and their activity
 * is recorded under the literal `admin`. Other users are granted only if their profile allows
 * login. On a grant for a non-admin, the security context's authentication is swapped for a plain
 * username/password token whose principal is the profile's name.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfileService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class LoginPermissionVoter implements AccessDecisionVoter<Object> {
    private static final Logger logger = LoggerFactory.getLogger(LoginPermissionVoter.class);

    private UserProfileService userProfileService;
    private UserLastActiveActorService userLastActiveActorService;

    @Autowired
    public LoginPermissionVoter(UserProfileService userProfileService, UserLastActiveActorService userLastActiveActorService) {
        this.userProfileService = userProfileService;
        this.userLastActiveActorService = userLastActiveActorService;
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        // Returning true here and below means this voter takes part for every attribute and every
        // kind of secured object.
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        String username = authentication.getName();
        logger.debug("Checking login permission for [{}]", username);

        // The profile is created before the lookup below, so a first-time user can still get a
        // profile that decides their access.
        userProfileService.ensureCreated(username);

        if (XLReleasePermissions.isAdmin(username)) {
            // Admins skip the profile check, and their security context is left as it was.
            userLastActiveActorService.updateLastActive("admin");
            return ACCESS_GRANTED;
        } else {
            UserProfile userProfile = userProfileService.findByUsername(username);
            // A missing profile and a profile that disallows login are both denied.
            if (userProfile != null && userProfile.isLoginAllowed()) {
                logger.debug("User [{}] is authorized for login", username);
                onAccessGranted(authentication, userProfile);
                return ACCESS_GRANTED;
            } else {
                logger.error("User [{}] is not authorized for login", username);
                return ACCESS_DENIED;
            }
        }
    }

    private void onAccessGranted(Authentication authentication, UserProfile userProfile) {
        // Last-active time is recorded under the profile's canonical id, not the typed username.
        userLastActiveActorService.updateLastActive(userProfile.getCanonicalId());

        // replace authentication instance with a simpler one
        Object details = authentication.getDetails();
        // The new principal is the profile's name, which may differ from
        // `authentication.getName()`. Credentials, authorities and details are carried over
        // unchanged.
        String realUserName = userProfile.getName();
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(
            realUserName, authentication.getCredentials(), authentication.getAuthorities());
        token.setDetails(details);
        // The replaced token is what later code on this request sees as the current
        // authentication.
        SecurityContextHolder.getContext().setAuthentication(token);
    }
}
