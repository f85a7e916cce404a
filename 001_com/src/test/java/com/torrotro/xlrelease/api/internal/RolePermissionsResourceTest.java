/*
 * Tests the global role-permissions endpoint against an in-memory H2 database built from the
 * repository schema. Each test seeds two roles with principals and switches the current user with
 * loginAs. Reads are expected to be refused unless one of the caller's roles holds security#edit,
 * and a refused write is expected to store nothing.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.plumbing.DeployitExceptionMapper;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.RolePermissionsView;

import java.util.Collections;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RolePermissionsResourceTest {

    private JdbcConnectionPool dataSource;
    private SecurityResource securityResource;
    private RolePermissionsResource resource;

    @Before
    public void setUp() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
        // schema created next lasts until tearDown drops it.
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:roles;DB_CLOSE_DELAY=-1", "sa", "");
        new XLReleaseDbInitializer(dataSource, "db/xlr-repository.xml").init();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        securityResource = new SecurityResource(jdbcTemplate);
        RoleService roleService = new RoleService(jdbcTemplate);
        // Only the enforcer and role service are given to the checker; its other three
        // collaborators are null.
        resource = new RolePermissionsResource(securityResource, new PermissionChecker(new PermissionEnforcer(roleService, securityResource), roleService, null, null, null));
        // Role1 lists its principal as "Bob" while the tests log in as "bob", so the later
        // successful read relies on names matching regardless of case.
        securityResource.writeRolePrincipals(asList(new RolePrincipals(new Role("Role1", "security admins"), asList("Bob")),
                new RolePrincipals(new Role("Role2", "viewers"), asList("carol"))));
    }

    @After
    public void tearDown() {
        // The security context is held per thread, so clearing it stops one test's login from
        // leaking into the next.
        SecurityContextHolder.clearContext();
        // The database outlives its connections, so its objects are dropped explicitly to give the
        // next test an empty schema.
        new JdbcTemplate(dataSource).execute("DROP ALL OBJECTS");
        dataSource.dispose();
    }

    @Test
    public void globalPermissionsNeedEditSecurityFromARole() {
        loginAs("bob");
        try {
            resource.getGlobalRolePermissions();
            fail("bob holds no role with security#edit yet");
        } catch (PermissionDeniedException e) {
            // The exception mapper is expected to turn a refused permission into HTTP 403.
            assertEquals(403, new DeployitExceptionMapper().toResponse(e).getStatus());
        }

        loginAs("admin");
        RolePermissionsView view = new RolePermissionsView();
        view.setRole(new Role("Role1", "security admins"));
        view.setPermissions(asList("security#edit"));
        resource.setGlobalRolePermissions(Collections.singletonList(view));

        loginAs("bob");
        // Index 0 is Role1 and index 1 is Role2, in the order setUp wrote them.
        RolePermissions first = resource.getGlobalRolePermissions().getRolePermissions().get(0);
        assertEquals("Role1", first.getRole().getId());
        assertEquals(asList("security#edit"), first.getPermissions());
        // Role2 never got a permission, so it comes back with an empty list rather than being left
        // out.
        assertEquals(asList(), resource.getGlobalRolePermissions().getRolePermissions().get(1).getPermissions());

        loginAs("carol");
        try {
            resource.getGlobalRolePermissions();
            fail("carol's role holds no global permission");
        } catch (PermissionDeniedException expected) {
        }
    }

    @Test
    public void refusedWriteOfGlobalPermissionsChangesNothing() {
        loginAs("admin");
        RolePermissionsView admins = new RolePermissionsView();
        admins.setRole(new Role("Role1", "security admins"));
        admins.setPermissions(asList("security#edit"));
        resource.setGlobalRolePermissions(Collections.singletonList(admins));
        RolePermissionsView unknown = new RolePermissionsView();
        unknown.setRole(new Role(null, "ghosts"));
        unknown.setPermissions(asList("admin"));
        // Adding template#create to an entry already saved shows whether a refused batch still
        // stores its valid part.
        admins.setPermissions(asList("security#edit", "template#create"));
        try {
            resource.setGlobalRolePermissions(asList(admins, unknown));
            fail("a role without id is refused");
        } catch (RuntimeException expected) {
        }
        // Still admin; Role1 keeping only security#edit shows the refused write stored none of its
        // entries.
        assertEquals(asList("security#edit"), resource.getGlobalRolePermissions().getRolePermissions().get(0).getPermissions());
    }

    private void loginAs(String username) {
        // The token is placed straight in the context without checking a password and carries no
        // authorities, so only the username reaches the permission checks.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(username, "", Collections.emptyList()));
    }
}
