/*
 * Tests renaming a role through the v1 roles API against an in-memory H2 database. setUp seeds two
 * roles with principals, gives the first a global permission, builds the API with a user-info
 * resolver backed by an empty Spring context, and logs in as admin. The test renames one role and
 * reads both back to show that only the name changed.
 */
package com.torrotro.xlrelease.api.v1;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.api.v1.views.PrincipalView;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.principaldata.PrincipalDataProviderFactoryBean;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.Collections;
import java.util.stream.Collectors;
import javax.crypto.KeyGenerator;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class RolesApiTest {

    private JdbcConnectionPool dataSource;
    private RolesApi rolesApi;

    @Before
    public void setUp() throws Exception {
        // The encrypter gets a fresh random AES key on every run, before anything else is built.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:roles-api;DB_CLOSE_DELAY=-1", "sa", "");
        new XLReleaseDbInitializer(dataSource, "db/xlr-repository.xml").init();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        SecurityResource securityResource = new SecurityResource(jdbcTemplate);
        RoleService roleService = new RoleService(jdbcTemplate);
        GenericApplicationContext noDirectories = new GenericApplicationContext();
        // The context has no beans; refresh makes it active so the factory bean can look beans up
        // in it.
        noDirectories.refresh();
        PrincipalDataProviderFactoryBean principalData = new PrincipalDataProviderFactoryBean();
        principalData.setApplicationContext(noDirectories);
        // No container manages this factory bean, so its initialisation callback is invoked by
        // hand before getObject is used.
        principalData.afterPropertiesSet();
        rolesApi = new RolesApi(new PermissionChecker(new PermissionEnforcer(roleService, securityResource), roleService, null, null, null), roleService,
                securityResource, new UserInfoResolver(new UserProfileRepository(jdbcTemplate), principalData.getObject()), null);
        securityResource.writeRolePrincipals(asList(new RolePrincipals(new Role("Role1", "Releasers"), asList("bob", "carol")),
                new RolePrincipals(new Role("Role2", "Viewers"), asList("dave"))));
        // Only Role1 receives a global permission, so the test can check that it follows the
        // renamed role.
        securityResource.writeRolePermissions(SecurityResource.GLOBAL_SECURITY_ALIAS,
                asList(new RolePermissions(new Role("Role1", "Releasers"), asList("template#create"))));
        // The token is not authenticated and has no authorities; it only makes admin the current
        // user for the calls below.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", "", Collections.emptyList()));
    }

    @After
    public void tearDown() {
        SecurityContextHolder.clearContext();
        new JdbcTemplate(dataSource).execute("DROP ALL OBJECTS");
        dataSource.dispose();
    }

    @Test
    public void renamingARoleKeepsItsPrincipalsAndPermissionsAndTheOtherRoles() {
        // Roles are addressed here by name, not by id.
        rolesApi.rename("Releasers", "Release managers");

        // The expected list keeps the renamed role before Viewers.
        assertEquals(asList("Release managers", "Viewers"), rolesApi.getRoles(0, 100).stream().map(RoleView::getName).collect(Collectors.toList()));
        RoleView renamed = rolesApi.getRole("Release managers");
        assertEquals(asList("bob", "carol"), renamed.getPrincipals().stream().map(PrincipalView::getUsername).collect(Collectors.toList()));
        // Permissions come back as a set, so the assertion compares with a singleton set and not a
        // list.
        assertEquals(Collections.singleton("template#create"), renamed.getPermissions());
        // The untouched role still has its single principal.
        assertEquals("dave", rolesApi.getRole("Viewers").getPrincipals().get(0).getUsername());
    }
}
