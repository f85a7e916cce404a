/*
 * Exposes user accounts as a JSON REST resource and as public Java methods. The HTTP handlers copy
 * the path username into the body, then delegate to the public methods of the same name, and those
 * methods run the permission checks and validation. A user has a profile kept by
 * userProfileService and, for repository (internal) users, credentials kept by userService, so
 * create, delete and password changes reach both in a fixed order. Most operations need the global
 * EDIT_SECURITY permission, but reading, updating and changing the password are also allowed on
 * the account whose name matches the authenticated user. Self and internal-user checks compare
 * names case-insensitively.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plumbing.DateParam;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.internal.ProfileResource;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ChangePasswordView;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/users")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AllCILevels
@PublicApi
@ShowOnlyPublicApiMembers
public class UserApi implements ApiService {

    private static final Logger logger = LoggerFactory.getLogger(UserApi.class);

    private UserProfileService userProfileService;
    private PermissionChecker permissions;
    private Users users;
    private UserService userService;
    private SessionService sessionService;
    private UserAccountValidator userAccountValidator;

    @Autowired
    public UserApi(UserProfileService userProfileService,
                   PermissionChecker permissions,
                   Users users,
                   UserService userService,
                   SessionService sessionService,
                   UserAccountValidator userAccountValidator) {
        this.userProfileService = userProfileService;
        this.permissions = permissions;
        this.users = users;
        this.userService = userService;
        this.sessionService = sessionService;
        this.userAccountValidator = userAccountValidator;
    }

    @Override
    public String serviceName() {
        return "userApi";
    }

    @POST
    @Path("/{username:[^/]+}")
    @Timed
    public Response createUser(@PathParam("username") String username, UserAccount userAccount) {
        // The username in the path takes precedence over any username sent in the body. The
        // overloaded createUser does the checks and the storage.
        userAccount.setUsername(username);
        final UserAccount createdAccount = createUser(userAccount);
        return Response.ok(createdAccount).build();
    }

    /**
     * Unlike POST, the pattern .* lets the username span several segments, so PUT
     * /api/v1/users/a/b updates the user "a/b".
     */
    @PUT
    @Path("/{username:.*}")
    @Timed
    public Response updateUser(@PathParam("username") String username, UserAccount userAccount) {
        userAccount.setUsername(username);
        // The email is checked here because the Java-level updateUser(UserAccount) runs no email
        // check itself.
        userAccountValidator.checkEmail(userAccount);
        final UserAccount updatedAccount = updateUser(userAccount);
        return Response.ok(updatedAccount).build();
    }

    /**
     * PUT on the collection path updates many profiles in one call and answers 204 with no body.
     */
    @PUT
    @Timed
    public Response updateUsersRest(Collection<UserAccount> userAccounts) {
        updateUsers(userAccounts);
        return Response.noContent().build();
    }

    /**
     * The pattern [^/]+ keeps the username to one segment, so the trailing /password is matched
     * literally instead of being absorbed into the name.
     */
    @POST
    @Path("/{username:[^/]+}/password")
    @Timed
    public Response updatePassword(@PathParam("username") String username, ChangePasswordView changePasswordView) {
        updatePassword(username, changePasswordView.getCurrentPassword(), changePasswordView.getNewPassword());
        return Response.noContent().build();
    }

    /**
     * Accepts multi-segment names, like GET and PUT, and answers 204 after deleteUser returns.
     */
    @DELETE
    @Path("/{username:.*}")
    @Timed
    public Response deleteUserRest(@PathParam("username") String username) {
        deleteUser(username);
        return Response.noContent().build();
    }

    @GET
    @PublicApiMember
    @Timed
    public List<UserAccount> findUsers(@QueryParam("email") String email,
                                       @QueryParam("fullName") String fullName,
                                       @QueryParam("loginAllowed") Boolean loginAllowed,
                                       @QueryParam("external") Boolean external,
                                       @QueryParam("lastActiveAfter") @DateParam Date lastActiveAfter,
                                       @QueryParam("lastActiveBefore") @DateParam Date lastActiveBefore,
                                       @QueryParam("page") @DefaultValue("0") Long page,
                                       @QueryParam("resultsPerPage") @DefaultValue("100") Long resultsPerPage) {
        // Searching all users needs EDIT_SECURITY, with no exception for the caller's own account.
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        final List<UserProfile> userProfiles = userProfileService.search(email, fullName, loginAllowed, lastActiveAfter,
            lastActiveBefore, page, resultsPerPage);
        // Repository usernames are fetched once, so each profile's internal flag is an in-memory,
        // case-insensitive lookup rather than one repository query per user.
        final List<String> internalNames = users.getRepositoryUsernames();
        // The external filter runs after paging, so a page of 100 profiles can yield fewer than
        // 100 accounts. A null external keeps every account.
        return userProfiles.stream()
            .map(p -> new UserAccount(p.getCanonicalId(), p, isInternalUser(internalNames, p.getCanonicalId())))
            .filter(u -> external == null || u.isExternal() == external)
            .collect(Collectors.toList());
    }

    @GET
    @Path("/{username:.*}")
    @PublicApiMember
    @Timed
    public UserAccount getUser(@PathParam("username") String username) {
        // The caller must either ask for their own account or hold EDIT_SECURITY globally;
        // otherwise the request is denied before any lookup.
        if (!isUsernameLoggedIn(username) && !permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY)) {
            throw PermissionDeniedException.forPermission(PlatformPermissions.EDIT_SECURITY, (String) null);
        }
        // A null from findByUsername becomes an empty Optional and ends in NotFoundException,
        // which JAX-RS answers with 404.
        Optional<UserProfile> byUsername = Optional.ofNullable(userProfileService.findByUsername(username));
        Optional<UserAccount> userAccount = byUsername.flatMap(u -> Optional
            .of(new UserAccount(username, u, users.userExistsInRepository(username))));
        return userAccount.orElseThrow(() -> new NotFoundException(String.format("User [%s] not found", username)));
    }

    @PublicApiMember
    @Timed
    public UserAccount createUser(UserAccount userAccount) {
        // The permission check and account validation run before anything is written.
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        userAccountValidator.check(userAccount);

        logger.info(String.format("Creating user [%s]", userAccount.getUsername()));
        // The profile is validated before userService.create, so bad profile data fails before any
        // credentials are stored.
        UserProfile userProfile = userAccount.toUserProfile();
        userProfileService.validate(userProfile);

        // Credentials are created first and the profile is saved second. The result is then
        // re-read through getUser, so it carries the stored profile and the repository flag rather
        // than the input object.
        userService.create(userAccount.getUsername(), userAccount.getPassword());
        userProfileService.save(userProfile);
        return getUser(userAccount.getUsername());
    }

    @PublicApiMember
    @Timed
    public UserAccount updateUser(UserAccount userAccount) {
        String username = userAccount.getUsername();
        // Uses the same self-or-EDIT_SECURITY rule as getUser.
        if (!isUsernameLoggedIn(username) && !permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY)) {
            throw PermissionDeniedException.forPermission(PlatformPermissions.EDIT_SECURITY, (String) null);
        } else {
            logger.info(String.format("Updating user [%s]", username));
            UserProfile profile = userAccount.toUserProfile();
            userProfileService.updateProfile(profile);
            // Returns the caller's object as given, not a re-read of the stored profile.
            return userAccount;
        }
    }

    @PublicApiMember
    @Timed
    public void updateUsers(Collection<UserAccount> userAccounts) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        // Every entry is checked before any profile is built, so one invalid email or blank
        // username rejects the whole batch before this method writes anything.
        userAccounts.forEach(user -> {
            userAccountValidator.checkEmail(user);
            Preconditions.checkArgument(Strings.isNotBlank(user.getUsername()), "Username is required");
        });

        logger.info(String.format("Updating %d users", userAccounts.size()));

        // All profiles go to updateProfile in a single call. An empty collection passes an empty
        // array.
        UserProfile[] userProfilesToUpdate = userAccounts.stream()
                .map(UserAccount::toUserProfile)
                .toArray(UserProfile[]::new);
        userProfileService.updateProfile(userProfilesToUpdate);
    }

    @PublicApiMember
    @Timed
    public void updatePassword(String username, String currentPassword, String newPassword) {
        // The global permission is read once because it decides both access and whether the
        // current password is passed on.
        boolean canEditSecurity = permissions.hasGlobalPermission(PlatformPermissions.EDIT_SECURITY);
        // Holders of EDIT_SECURITY may change any user's password; other callers may change only
        // their own.
        if (!canEditSecurity && !isUsernameLoggedIn(username)) {
            throw PermissionDeniedException.forPermission(PlatformPermissions.EDIT_SECURITY, (String) null);
        }

        // Only repository users have a password here. For any other user the request fails with
        // IncorrectArgumentException.
        if (users.userExistsInRepository(username)) {
            // checkPassword runs outside the try, so whatever it throws propagates unchanged.
            userAccountValidator.checkPassword(newPassword);
            try {
                Preconditions.checkArgument(Strings.isNotBlank(newPassword), "Password cannot be empty.");
                logger.info(String.format("Updating password of user [%s]", username));
                // An EDIT_SECURITY holder sets the password without the current one. A user
                // changing their own password must also pass the current password to userService.
                if (canEditSecurity) {
                    userService.modifyPassword(username, newPassword);
                } else {
                    userService.modifyPassword(username, newPassword, currentPassword);
                }
            } catch (IllegalArgumentException e) {
                throw new ProfileResource.InvalidPreviousPasswordException(e);
            }
        } else {
            throw new Checks.IncorrectArgumentException("Cannot update a password of an external user");
        }
    }

    @PublicApiMember
    @Timed
    public void deleteUser(String username) {
        permissions.check(PlatformPermissions.EDIT_SECURITY);
        // The admin account and the caller's own account are refused before any lookup.
        Preconditions.checkArgument(!XLReleasePermissions.isAdmin(username), "Admin user cannot be deleted.");
        Preconditions.checkArgument(!isUsernameLoggedIn(username), "Your own account cannot be deleted.");
        // Called for its checks: it throws NotFoundException when no profile exists, so nothing is
        // deleted for an unknown name.
        getUser(username);
        logger.info(String.format("Deleting user [%s]", username));
        // Only repository users have credentials to remove. The profile is deleted for every user,
        // and then the open sessions for that name are disconnected.
        if (users.userExistsInRepository(username)) {
            userService.delete(username);
        }
        userProfileService.deleteByUsername(username);
        sessionService.disconnect(username);
    }

    /**
     * True when the given name equals the name of User.AUTHENTICATED_USER, ignoring case.
     */
    private boolean isUsernameLoggedIn(String username) {
        return username.equalsIgnoreCase(User.AUTHENTICATED_USER.getName());
    }

    /**
     * Linear, case-insensitive scan: "Alice" matches an entry "alice".
     */
    private boolean isInternalUser(List<String> internalNames, String name) {
        for (String n : internalNames) {
            if (name.equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }
}
