/*
 * Exposes JSON endpoints to list, create, update and delete user accounts and to check a password
 * against the validator's rules. An account joins a repository user, handled through UserService
 * and Users, with a profile held by UserProfileService. The list merges both sources, and writes
 * touch both in a fixed order. Most endpoints require the platform EDIT_SECURITY permission before
 * doing anything, and deleting a user also disconnects their sessions through SessionService.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.api.v1.forms.PasswordValidationResult;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.UserView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/users")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class UserAccountResource {

    private UserService userService;
    private Users users;
    private UserProfileService userProfileService;
    private PermissionChecker permissionChecker;
    private SessionService sessionService;
    private UserAccountValidator userAccountValidator;

    @Autowired
    public UserAccountResource(UserService userService, Users users, UserProfileService userProfileService,
                               PermissionChecker permissionChecker, SessionService sessionService, UserAccountValidator userAccountValidator) {
        this.userService = userService;
        this.users = users;
        this.userProfileService = userProfileService;
        this.permissionChecker = permissionChecker;
        this.sessionService = sessionService;
        this.userAccountValidator = userAccountValidator;
    }

    /**
     * Guava function that keys a profile by its id with every occurrence of
     * UserProfileService.ROOT plus "/" removed, so an id of ROOT + "/jdoe" becomes "jdoe".
     */
    private static final Function<UserProfile, String> BY_NAME = new Function<UserProfile, String>() {
        @Override
        public String apply(UserProfile profile) {
            return extractName(profile.getId());
        }

        private String extractName(String id) {
            return id.replace(UserProfileService.ROOT + "/", "");
        }
    };

    @GET
    public List<UserAccount> find() {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);
        return getUserAccounts();
    }
    
    @GET
    @Timed
    @Path("names")
    public List<UserView> getUsernames() {
        // Built from the same merged account list as find, keeping only each account's username
        // and full name.
        return getUserAccounts().stream()
                .map(user -> new UserView(user.getUsername(), user.getFullName()))
                .collect(Collectors.toList());
    }

    private List<UserAccount> getUserAccounts() {
        // uniqueIndex throws IllegalArgumentException if two profiles give the same name, so
        // profile names must be unique once the prefix is stripped.
        Map<String, UserProfile> profiles = Maps.uniqueIndex(userProfileService.findAll(), BY_NAME);

        List<String> internalNames = users.getRepositoryUsernames();

        // Sorted with the locale's Collator: the users that have a profile, and the repository users
        // with no profile yet, whose profile is resolved without being saved.
        SortedSet<String> allNames = new TreeSet<>(Collator.getInstance());
        allNames.addAll(profiles.keySet());
        // A repository name is added only if no profile is keyed by its lower-case form. For
        // example, "JDoe" is skipped when a profile "jdoe" exists and is otherwise added as
        // written. Names the Collator ranks as equal are kept once.
        internalNames.stream().filter(name -> !profiles.containsKey(name.toLowerCase(Locale.ROOT))).forEach(allNames::add);
        List<UserAccount> accounts = new ArrayList<>(allNames.size());
        for (String name : allNames) {
            // A name with no profile under exactly that key is resolved through
            // UserProfileService. The account is flagged internal when the name matches a
            // repository username ignoring case.
            UserProfile profile = profiles.containsKey(name) ? profiles.get(name) : userProfileService.resolveUserProfile(name);
            accounts.add(new UserAccount(name, profile, isInternalUser(internalNames, name)));
        }

        return accounts;
    }

    private boolean isInternalUser(List<String> internalNames, String name) {
        for (String internalName : internalNames) {
            if (name.equalsIgnoreCase(internalName)) {
                return true;
            }
        }
        return false;
    }

    @POST
    public void create(UserAccount account) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        // Validation runs before anything is written. The profile is saved only after the
        // repository user has been created, so an existing username leaves the stored profile
        // untouched.
        userAccountValidator.check(account);

        // throw exception if user already exists
        boolean created = insertUser(account);
        if (!created) {
            throw new UserAlreadyExistsException(account.getUsername());
        }
        userProfileService.save(account.toUserProfile());
    }

    @PUT
    @Timed
    public Response update(UserAccount account) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        String username = account.getUsername();
        Preconditions.checkArgument(Strings.isNotBlank(username), "User name cannot be empty.");

        // An unknown username yields 404 with nothing changed. Otherwise email, full name and
        // login flag are copied from the request, and the profile is saved before any password
        // change.
        UserProfile profile = userProfileService.findByUsername(username);
        if (profile == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        profile.setEmail(account.getEmail());
        profile.setFullName(account.getFullName());

        profile.setLoginAllowed(account.isLoginAllowed());
        userProfileService.updateProfile(profile);

        // The password changes only when one is supplied and the user exists in the repository; a
        // profile-only user gets just the profile update.
        if (account.hasPassword() && users.userExistsInRepository(username)) {
            userAccountValidator.checkPassword(account.getPassword());

            // When the account matches the name of User.AUTHENTICATED_USER, ignoring case, the
            // previous password is passed along too; for any other user only the new one is sent.
            if (isUsernameLoggedIn(username)) {
                userService.modifyPassword(username, account.getPassword(), account.getPreviousPassword());
            } else {
                userService.modifyPassword(username, account.getPassword());
            }
        }
        return Response.ok().build();
    }

    @DELETE
    @Timed
    public void delete(UserAccount account) {
        permissionChecker.check(PlatformPermissions.EDIT_SECURITY);

        String username = account.getUsername();
        Preconditions.checkArgument(Strings.isNotBlank(username), "User name cannot be empty.");
        // The admin username is refused before anything is removed. After that the repository
        // user, then the profile, then the sessions of that username are removed in that order.
        Preconditions.checkArgument(!XLReleasePermissions.isAdmin(username), "Admin user cannot be deleted.");
        userService.delete(username);
        userProfileService.deleteByUsername(username);
        sessionService.disconnect(username);
    }

    @POST
    @Timed
    @Path("validatePassword")
    public List<PasswordValidationResult> validatePassword(UserAccount account) {
        // A missing password is validated as the empty string, so the validator always receives a
        // non-null value.
        final String password = account.getPassword() == null ? "" : account.getPassword();
        return userAccountValidator.validatePassword(password);
    }

    private boolean isUsernameLoggedIn(String username) {
        return username.equalsIgnoreCase(User.AUTHENTICATED_USER.getName());
    }

    /**
     * Returns false instead of throwing when the repository already has the username, which lets
     * create report it with its own exception; other failures propagate.
     */
    private boolean insertUser(UserAccount account) {
        try {
            userService.create(account.getUsername(), account.getPassword());
            return true;
        } catch (UserAlreadyExistsException e) {
            return false;
        }
    }
}
