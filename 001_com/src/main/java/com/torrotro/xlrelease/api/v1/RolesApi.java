/*
 * Serves JSON REST endpoints that list, read, create, replace, delete and rename global roles. It
 * joins three sources by role name: role records from RoleService, and the principal and global
 * permission entries held by SecurityResource. Each write first checks EDIT_SECURITY, then reads
 * the whole principals list, changes it and writes it back in full, and where needed repeats that
 * cycle for global permissions. Creation writes principals before permissions so that the new
 * roles have ids when permission entries are built for them.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.views.PrincipalView;
import com.torrotro.xlrelease.api.v1.views.RoleView;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.UserInfoResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.PermissionChecker.GLOBAL_SECURITY_ALIAS;
import static com.torrotro.xlrelease.utils.Collectors.toMap;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * REST endpoints for managing global roles, their principals and permissions.
 */
@Path("/api/v1/roles")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class RolesApi implements ApiService {

    @Override
    public String serviceName() {
        return "rolesApi";
    }

    // Checked for EDIT_SECURITY at the start of each writing endpoint; the path-based create
    // reaches it through the bulk create.
    private PermissionChecker permissions;

    private RoleService roleService;

    // Source of the per-role principal and global permission entries, which this class always
    // reads and writes as whole lists.
    private SecurityResource securityResource;

    private UserInfoResolver userInfoResolver;

    // Gives an id to any role on a principals entry that lacks one, before that list is written.
    private TeamService teamService;

    public RolesApi(PermissionChecker permissions, RoleService roleService, SecurityResource securityResource, UserInfoResolver userInfoResolver, TeamService teamService) {
        this.permissions = permissions;
        this.roleService = roleService;
        this.securityResource = securityResource;
        this.userInfoResolver = userInfoResolver;
        this.teamService = teamService;
    }


    @GET
    @PublicApiMember
    @Timed
    public List<RoleView> getRoles(@DefaultValue("0") @QueryParam("page") Integer page,
                                   @DefaultValue("100") @QueryParam("resultsPerPage") Integer resultsPerPage) {
        // The API page is zero-based while Paging is built with page + 1, so page=0 with the
        // default becomes Paging(1, 100).
        Paging paging = new Paging(page + 1, resultsPerPage);
        List<Role> roles = roleService.getRoles(null, paging, null);
        // Sorting happens after paging, so names are ordered only within the fetched page, not
        // across all roles.
        roles.sort(comparing(Role::getName));

        // Permissions and principals are read for every role, not just this page, and keyed by
        // name so each paged role can look up its own entries.
        Map<String, RolePermissions> rolePermissions = permissionsByRole(securityResource.readRolePermissions(GLOBAL_SECURITY_ALIAS(), null, null, null));
        Map<String, RolePrincipals> rolePrincipals = principalsByRole(securityResource.readRolePrincipals(null, null, null));
        return roles.stream().map(r -> assembleRoleView(r, rolePermissions, rolePrincipals)).collect(toList());
    }

    @GET
    @Path("/{roleName:.*[^/]*}")
    @PublicApiMember
    @Timed
    public RoleView getRole(@PathParam("roleName") String roleName) {
        List<Role> globalRoles = roleService.getRoles(roleName, null, null);
        // Any non-empty result counts as found, and only its first element is turned into the
        // view.
        if (globalRoles.isEmpty()) {
            throw new NotFoundException("Could not find the role [%s]", roleName);
        }

        // Here both reads are narrowed to the requested name, unlike the list endpoint.
        Map<String, RolePermissions> rolePermissions = permissionsByRole(securityResource.readRolePermissions(GLOBAL_SECURITY_ALIAS(), roleName, null, null));
        Map<String, RolePrincipals> rolePrincipals = principalsByRole(securityResource.readRolePrincipals(roleName, null, null));
        return assembleRoleView(globalRoles.get(0), rolePermissions, rolePrincipals);
    }

    @POST
    @Path("/{roleName:.*[^/]*}")
    @PublicApiMember
    @Timed
    public void create(@PathParam("roleName") String roleName, RoleView roleView) {
        // The body must name the same role as the path or the check fails; update instead
        // overwrites the body name with the path name.
        Checks.checkTrue(roleName.equals(roleView.getName()), "Role name '%s' given in the path is not equal to the role '%s' defined in the provided object", roleName, roleView.getName());
        create(Collections.singletonList(roleView));
    }

    @POST
    @PublicApiMember
    @Timed
    public void create(List<RoleView> roleViews) {
        permissions.check(EDIT_SECURITY);
        List<String> roleNames = roleViews.stream().map(RoleView::getName).collect(toList());
        // The whole batch is rejected if any requested name already exists; only the first clash
        // found is reported.
        Optional<Role> role = roleService.getRoles().stream().filter(r -> roleNames.contains(r.getName())).findFirst();
        if(role.isPresent()) throw new ItemAlreadyExistsException("Role '%s' already exist. Maybe you wanted to update it?", role.get().getName());
        // Unknown permission names are rejected here, before any write, so a failing batch leaves
        // stored principals and permissions untouched.
        checkPermissions(roleViews);

        // New entries are appended to the full existing list because that complete list is what
        // gets written back.
        List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals(null, null, null);
        roleViews.forEach(roleView -> {
            String roleName = roleView.getName();
            List<String> principals = roleView.getPrincipals().stream().map(PrincipalView::getUsername).collect(toList());
            RolePrincipals newRolePrincipal = newRolePrincipal(roleName, principals);
            rolePrincipals.add(newRolePrincipal);
        });
        // Covers the newly added entries, whose Role objects were built with a name but no id.
        rolePrincipals.forEach(rp -> teamService.generateIdIfNecessary(rp.getRole()));
        securityResource.writeRolePrincipals(rolePrincipals);

        // Principals are re-read after the write so the ids assigned to the new roles can be
        // looked up by name.
        Map<String, RolePrincipals> principalsByRole = principalsByRole(securityResource.readRolePrincipals(null, null, null));
        List<RolePermissions> rolePermissions = securityResource.readRolePermissions(GLOBAL_SECURITY_ALIAS(), null, null, null);
        roleViews.forEach(roleView -> {
            String roleName = roleView.getName();
            // The permission entry takes the role id from the stored principals entry, tying the
            // two entries to the same role.
            String roleId = principalsByRole.get(roleName).getRole().getId();
            rolePermissions.add(newRolePermission(roleId, roleName, roleView.getPermissions()));
        });
        securityResource.writeRolePermissions(GLOBAL_SECURITY_ALIAS(), rolePermissions);
    }

    @PUT
    @Path("/{roleName:.*[^/]*}")
    @PublicApiMember
    @Timed
    public void update(@PathParam("roleName") String roleName, RoleView roleView) {
        // The path name wins over any name in the body, then the single view goes through the bulk
        // update.
        roleView.setName(roleName);
        update(Collections.singletonList(roleView));
    }

    @PUT
    @PublicApiMember
    @Timed
    public void update(List<RoleView> roleViews) {
        permissions.check(EDIT_SECURITY);
        checkPermissions(roleViews);

        List<String> roleNamesToUpdate = roleViews.stream().map(RoleView::getName).collect(toList());
        List<Role> roles = roleService.getRoles();
        Map<String, Role> rolesByName = rolesByName(roles);
        // Every name must already exist; the first missing one is reported and nothing is written.
        Optional<String> firstNonExistent = roleNamesToUpdate.stream().filter(r -> !rolesByName.containsKey(r)).findFirst();
        if(firstNonExistent.isPresent()) throw new LogFriendlyNotFoundException("Role '%s' does not exist. Maybe you wanted to create it?", firstNonExistent.get());

        List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals(null, null, null);
        Map<String, RolePrincipals> principalsByRole = principalsByRole(rolePrincipals);
        roleViews.forEach(roleView -> {
            String roleName = roleView.getName();
            RolePrincipals rolePrincipal = principalsByRole.get(roleName);
            // Principals are replaced outright by the view's usernames; an empty principals list
            // in the view clears the role's principals.
            rolePrincipal.setPrincipals(roleView.getPrincipals().stream().map(PrincipalView::getUsername).collect(toList()));
        });
        rolePrincipals.forEach(rp -> teamService.generateIdIfNecessary(rp.getRole()));
        securityResource.writeRolePrincipals(rolePrincipals);

        List<RolePermissions> rolePermissions = securityResource.readRolePermissions(GLOBAL_SECURITY_ALIAS(), null, null, null);
        Map<String, RolePermissions> permissionsByRole = permissionsByRole(rolePermissions);

        roleViews.forEach(roleView -> {
            String roleName = roleView.getName();
            RolePermissions rolePermission = permissionsByRole.get(roleName);
            // A role without a global permissions entry gets a new one, built from the RoleService
            // record so it carries the role's id, and appended to the list before the write.
            if(null == rolePermission){
                rolePermission = emptyRolePermissions(rolesByName.get(roleName));
                rolePermissions.add(rolePermission);
            }
            // Permissions are replaced, not merged; the set from the view is copied into a list.
            rolePermission.setPermissions(new ArrayList<>(roleView.getPermissions()));
        });
        securityResource.writeRolePermissions(GLOBAL_SECURITY_ALIAS(), rolePermissions);

    }

    @DELETE
    @Path("/{roleName:.*[^/]*}")
    @PublicApiMember
    @Timed
    public void delete(@PathParam("roleName") String roleName) {
        permissions.check(EDIT_SECURITY);
        getRole(roleName); // run only to ensure that the given name exists
        // All principals entries are read and written back without this role's, because the write
        // replaces every entry; the role's global permissions go with it.
        List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals(null, null, null);
        // removes every entry connected to the given role, even when there is more than one
        rolePrincipals.removeIf(rolePrincipal -> roleName.equals(rolePrincipal.getRole().getName()));
        securityResource.writeRolePrincipals(rolePrincipals);
    }


    @POST
    @Path("/{roleName:.*[^/]*}/rename")
    @Timed
    public void rename(@PathParam("roleName") String roleName, @QueryParam("newName") String newName) {

        permissions.check(EDIT_SECURITY);
        // Both lookups scan all roles by exact name: the source must exist and the target must
        // not.
        Optional<Role> role = roleService.getRoles().stream().filter(r -> r.getName().equals(roleName)).findFirst();

        if(!role.isPresent()) throw new LogFriendlyNotFoundException("Role '%s' does not exist. Maybe you wanted to create it first?", roleName);

        Optional<Role> targetRole = roleService.getRoles().stream().filter(r -> r.getName().equals(newName)).findFirst();
        if(targetRole.isPresent()) throw new ItemAlreadyExistsException("Role '%s' already exist.", newName);

        List<RolePrincipals> rolePrincipals = securityResource.readRolePrincipals(null, null, null);
        // Only the principals entry is changed; its role object is renamed in place, then the full
        // list is written back.
        RolePrincipals rolePrincipal = principalsByRole(rolePrincipals).get(roleName);
        rolePrincipal.getRole().setName(newName);
        securityResource.writeRolePrincipals(rolePrincipals);
    }

    // Builds the view by looking up the role's name in both maps; a principals entry under that
    // name is required.
    private RoleView assembleRoleView(Role role, Map<String, RolePermissions> rolePermissions, Map<String, RolePrincipals> rolePrincipals) {
        RoleView roleView = new RoleView();
        roleView.setName(role.getName());
        roleView.setPrincipals(rolePrincipals.get(role.getName()).getPrincipals().stream().map(this::assemblePrincipal).collect(toList()));
        // The fallback is built on every call even when an entry exists; a role with no permission
        // entry gets an empty permission set.
        List<String> permissions = rolePermissions.getOrDefault(role.getName(), emptyRolePermissions(role)).getPermissions();
        // The HashSet drops duplicate permission names and any order they had.
        roleView.setPermissions(new HashSet<>(permissions));
        return roleView;
    }

    // Gives an entry carrying the role's id and name with no permissions.
    private RolePermissions emptyRolePermissions(Role role) {
        return newRolePermission(role.getId(), role.getName(), Collections.emptyList());
    }

    // The new role has only a name; its id is left for generateIdIfNecessary before the write.
    private RolePrincipals newRolePrincipal(String roleName, List<String> principals) {
        com.torrotro.deployit.engine.api.security.Role role = new com.torrotro.deployit.engine.api.security.Role();
        role.setName(roleName);
        return new RolePrincipals(role, principals);
    }

    private RolePermissions newRolePermission(String id, String roleName, Collection<String> permissions) {
        com.torrotro.deployit.engine.api.security.Role role = new com.torrotro.deployit.engine.api.security.Role(id, roleName);
        // The permissions are copied into a new ArrayList, so the entry does not share the
        // caller's collection.
        return new RolePermissions(role, new ArrayList<>(permissions));
    }

    private PrincipalView assemblePrincipal(String principal) {
        PrincipalView principalView = new PrincipalView();
        // Resolves the full name once for each principal shown, and keeps the raw principal as the
        // username.
        principalView.setFullname(userInfoResolver.getFullNameOf(principal));
        principalView.setUsername(principal);
        return principalView;
    }

    private Map<String, RolePrincipals> principalsByRole(List<RolePrincipals> rolePrincipals) {
        // Keys each entry by its role's name, the join key used across this class.
        return rolePrincipals.stream().collect(toMap(rp -> rp.getRole().getName(), Function.identity()));
    }

    private Map<String, RolePermissions> permissionsByRole(List<RolePermissions> rolePermissions) {
        return rolePermissions.stream().collect(toMap(rp -> rp.getRole().getName(), Function.identity()));
    }

    private Map<String, Role> rolesByName(List<Role> roles) {
        return roles.stream().collect(toMap(Role::getName, Function.identity()));
    }

    // Gathers unknown names from all views into a TreeSet, so the message lists each one once in
    // sorted order, e.g. views with {b, a} and {a} give "a, b".
    private void checkPermissions(List<RoleView> roleViewList){
        Set<String> unknownPermissions = new TreeSet<>();
        // Permission.find returning null marks a name as unknown.
        roleViewList.forEach(roleView -> unknownPermissions.addAll(roleView.getPermissions().stream().filter(p -> Permission.find(p) == null).collect(toList())));
        Checks.checkArgument(unknownPermissions.isEmpty(), "Unknown permissions found: '%s'", unknownPermissions.stream().collect(joining(", ")));
    }
}
