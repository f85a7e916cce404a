/*
 * Serves the signed-in user's own profile as JSON at /profile, always identifying the user from
 * the current authentication rather than from the request body. A GET loads the stored profile and
 * wraps it in a UserAccount. A PUT copies the editable fields onto the stored profile and saves
 * it, then may change the password. A password change runs only for users found in the repository,
 * and on success it removes that user's cookie-linked persistent tokens.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/profile")
@Consumes("application/json")
@Produces("application/json")
@Controller
public class ProfileResource {

    private UserProfileService userProfileService;

    private UserService userService;

    private Users users;

    private CustomPersistentTokenRepository customPersistentTokenRepository;

    private UserAccountValidator userAccountValidator;

    @Autowired
    public ProfileResource(UserProfileService userProfileService, UserService userService, Users users, CustomPersistentTokenRepository customPersistentTokenRepository, UserAccountValidator userAccountValidator) {
        this.userProfileService = userProfileService;
        this.userService = userService;
        this.users = users;
        this.customPersistentTokenRepository = customPersistentTokenRepository;
        this.userAccountValidator = userAccountValidator;
    }

    @GET
    public UserAccount getProfile() {
        final String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile userProfile = userProfileService.findByUsername(authenticatedUsername);
        // The third argument tells the client whether the account exists in the repository, the
        // same check that later decides whether a password change is allowed.
        return new UserAccount(userProfile.getName(), userProfile, users.userExistsInRepository(authenticatedUsername));
    }

    @PUT
    public UserAccount saveProfile(UserAccount account) {
        final String authenticatedUsername = Permissions.getAuthenticatedUserName();
        UserProfile profile = userProfileService.findByUsername(authenticatedUsername);
        // The profile is saved before any password handling, so these field changes stay persisted
        // even if the password step below throws.
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());
        profile.setDateFormat(account.getDateFormat());
        profile.setTimeFormat(account.getTimeFormat());
        profile.setFirstDayOfWeek(account.getFirstDayOfWeek());
        userProfileService.updateProfile(profile);

        // If either condition fails, any password sent in the request is ignored without an error.
        if (account.hasPassword() && users.userExistsInRepository(authenticatedUsername)) {
            // This check sits outside the try block, so a blank previous password raises a plain
            // IllegalArgumentException and is not turned into InvalidPreviousPasswordException.
            Preconditions.checkArgument(Strings.isNotBlank(account.getPreviousPassword()), "Previous password must be provided when changing the password.");

            // validate password according to the same policy as for user accounts
            userAccountValidator.checkPassword(account.getPassword());

            try {
                // An IllegalArgumentException from this call skips the token removal and is
                // rethrown as InvalidPreviousPasswordException.
                userService.modifyPassword(authenticatedUsername, account.getPassword(), account.getPreviousPassword());
                // reset cookie-linked tokens
                customPersistentTokenRepository.removeUserTokens(authenticatedUsername);
            } catch (IllegalArgumentException e) {
                throw new InvalidPreviousPasswordException(e);
            }
        }
        return new UserAccount(profile.getName(), profile, users.userExistsInRepository(authenticatedUsername));

    }

    /**
     * The annotation maps this exception to an HTTP 400 response.
     */
    @HttpResponseCodeResult(statusCode = 400)
    public static class InvalidPreviousPasswordException extends DeployitException {
        public InvalidPreviousPasswordException(Throwable cause) {
            super(cause);
        }
    }
}
