/*
 * Tests user creation and password changes through the v1 user API, with services taken from an
 * XML Spring context and a fresh AES key for the password encrypter. Two helpers switch identity
 * differently: loginAs only sets the current user in the security context, while logIn checks a
 * username and password through the context's authentication manager and fails the test by
 * throwing on a mismatch. Each test checks stored state and the HTTP status the exception mapper
 * gives each failure.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.plumbing.DeployitExceptionMapper;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.api.internal.ProfileResource;
import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.validators.UserAccountValidator;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;
import com.torrotro.xlrelease.views.ChangePasswordView;

import java.util.Collections;
import javax.crypto.KeyGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class UserApiTest {

    private GenericXmlApplicationContext context;
    private UserApi userApi;

    @Before
    public void setUp() throws Exception {
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        // The context supplies the JdbcTemplate, services and authentication manager; the rest is
        // built by hand on the same JdbcTemplate.
        context = new GenericXmlApplicationContext("classpath:security-test-context.xml");
        JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
        RoleService roleService = new RoleService(jdbcTemplate);
        PermissionChecker permissions = new PermissionChecker(new PermissionEnforcer(roleService, new SecurityResource(jdbcTemplate)), roleService, null, null, null);
        userApi = new UserApi(context.getBean(UserProfileService.class), permissions, new Users(jdbcTemplate), context.getBean(UserService.class),
                context.getBean(SessionService.class), new UserAccountValidator());
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        // Objects are dropped before closing the context so the next test's context starts from an
        // empty schema.
        context.getBean(JdbcTemplate.class).execute("DROP ALL OBJECTS");
        context.close();
    }

    @Test
    public void userIsCreatedAndChangesItsPasswordOnlyWithTheOldOne() {
        loginAs("admin");
        UserAccount account = new UserAccount();
        account.setPassword("first-secret");
        account.setEmail("bob@example.com");
        // The response entity is expected to be the created account itself.
        UserAccount created = (UserAccount) userApi.createUser("bob", account).getEntity();
        assertEquals("bob@example.com", created.getEmail());
        // The created account is expected to report that login is not allowed.
        assertFalse("the licence grants no users", created.isLoginAllowed());

        loginAs("bob");
        // Runs as bob with the correct current password, so the change should succeed.
        userApi.updatePassword("bob", changePassword("first-secret", "second-secret"));
        // An AuthenticationManager throws when credentials are rejected, so returning normally
        // proves the new password was stored.
        logIn("bob", "second-secret");
        try {
            userApi.updatePassword("bob", changePassword("first-secret", "third-secret"));
            fail("the old password is wrong");
        } catch (ProfileResource.InvalidPreviousPasswordException e) {
            // A wrong current password is expected to map to HTTP 400.
            assertEquals(400, new DeployitExceptionMapper().toResponse(e).getStatus());
        }
        // The refused change must leave the second password in place.
        logIn("bob", "second-secret");
    }

    @Test
    public void nameDifferingOnlyInCaseIsTaken() {
        loginAs("admin");
        UserAccount account = new UserAccount();
        account.setPassword("first-secret");
        account.setFullName("Bob One");
        userApi.createUser("bob", account);
        // The same account object is reused with only the full name changed, so a stored second
        // user would be detectable below.
        account.setFullName("Bob Two");
        try {
            userApi.createUser("Bob", account);
            fail("bob exists");
        } catch (UserAlreadyExistsException e) {
            // A clashing user name is expected to map to HTTP 409.
            assertEquals(409, new DeployitExceptionMapper().toResponse(e).getStatus());
        }
        // The first user's full name is unchanged, so the refused create overwrote nothing.
        assertEquals("Bob One", userApi.getUser("bob").getFullName());
    }

    private void logIn(String username, String password) {
        context.getBean("authenticationManager", AuthenticationManager.class).authenticate(new UsernamePasswordAuthenticationToken(username, password));
    }

    private static ChangePasswordView changePassword(String currentPassword, String newPassword) {
        ChangePasswordView view = new ChangePasswordView();
        view.setCurrentPassword(currentPassword);
        view.setNewPassword(newPassword);
        return view;
    }

    private static void loginAs(String username) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(username, "", Collections.emptyList()));
    }
}
