/*
 * Checks how folder permissions are resolved through teams, using an H2 database that has only the
 * repository changelog applied. Setup installs a fresh password key and wires the checker with a
 * real enforcer, role service and repositories over one JdbcTemplate. It maps the role Viewers to
 * carol and puts a team on FOLDER with member bob, role Viewers and view permission. Users are
 * switched by replacing the authentication in the thread's security context, and tearDown clears
 * that context and drops every table.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;

import java.util.Collections;
import java.util.List;
import javax.crypto.KeyGenerator;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.torrotro.xlrelease.builder.TeamBuilder.newTeam;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PermissionCheckerTest {

    private static final String FOLDER = "Applications/Folder1";
    private static final String SUBFOLDER = FOLDER + "/Folder2";

    private JdbcConnectionPool dataSource;
    private TeamRepository teamRepository;
    private PermissionChecker checker;

    @Before
    public void setUp() throws Exception {
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, which
        // is why tearDown drops all objects before disposing the pool.
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:permissions;DB_CLOSE_DELAY=-1", "sa", "");
        new XLReleaseDbInitializer(dataSource, "db/xlr-repository.xml").init();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        SecurityResource securityResource = new SecurityResource(jdbcTemplate);
        RoleService roleService = new RoleService(jdbcTemplate);
        teamRepository = new TeamRepository(jdbcTemplate);
        checker = new PermissionChecker(new PermissionEnforcer(roleService, securityResource), roleService, new ReleaseRepository(jdbcTemplate, null),
                teamRepository, new SecuredCis(jdbcTemplate));
        // Carol is no team member; she can reach the folder only through the Viewers role, which
        // the team lists.
        securityResource.writeRolePrincipals(asList(new RolePrincipals(new Role("Role1", "Viewers"), asList("carol"))));
        addTeam(FOLDER, asList("bob"), asList("Viewers"), asList("folder#view"));
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        new JdbcTemplate(dataSource).execute("DROP ALL OBJECTS");
        dataSource.dispose();
    }

    /**
     * SUBFOLDER starts with no teams, so its checks are expected to follow FOLDER's team: bob may
     * view but not edit, carol views through her role, and dave is refused.
     */
    @Test
    public void folderPermissionsComeFromTheTeamsOfTheNearestFolderAboveWithTeams() {
        loginAs("bob");
        checker.checkViewFolder(SUBFOLDER);
        assertFalse(checker.hasPermission(EDIT_FOLDER, SUBFOLDER));
        loginAs("carol");
        checker.checkViewFolder(SUBFOLDER);
        loginAs("dave");
        assertDenied(SUBFOLDER);

        // Once SUBFOLDER has its own team, that team is expected to decide instead of the
        // parent's: dave gains edit, and bob loses SUBFOLDER but keeps FOLDER.
        addTeam(SUBFOLDER, asList("dave"), Collections.emptyList(), asList("folder#view", "folder#edit"));
        assertTrue(checker.hasPermission(EDIT_FOLDER, SUBFOLDER));
        loginAs("bob");
        assertDenied(SUBFOLDER);
        checker.checkViewFolder(FOLDER);
        // admin is expected to hold edit on SUBFOLDER without belonging to any team.
        loginAs("admin");
        assertTrue(checker.hasPermission(EDIT_FOLDER, SUBFOLDER));
    }

    /**
     * Passes only when the view check throws PermissionDeniedException; a normal return fails the
     * test.
     */
    private void assertDenied(String folderId) {
        try {
            checker.checkViewFolder(folderId);
            fail("no team of the folder holds the user");
        } catch (PermissionDeniedException expected) {
        }
    }

    /**
     * Id and name come from the first member, so members must not be empty: FOLDER with bob gives
     * id "Applications/Folder1/Teambob" and name "Team bob".
     */
    private void addTeam(String containerId, List<String> members, List<String> roles, List<String> permissions) {
        teamRepository.create(containerId, newTeam().withId(containerId + "/Team" + members.get(0)).withTeamName("Team " + members.get(0))
                .withMembers(members).withRoles(roles).withPermissions(permissions).build());
    }

    /**
     * The token has an empty password and no authorities.
     */
    private static void loginAs(String username) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(username, "", Collections.emptyList()));
    }
}
