/*
 * Serves the global role-to-permission matrix as JSON, with one handler that reads it and one that
 * replaces it. Both handlers first require EDIT_SECURITY from the permission checker and only then
 * call the security resource. The read joins two security-resource calls: permissions stored under
 * the global security alias, indexed by role id, and the full role list, so that a role with no
 * global grant still appears. The write converts each submitted view and passes the whole list to
 * the security resource under the same alias.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.engine.api.security.Role;
import com.torrotro.deployit.engine.api.security.RolePrincipals;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.views.RolePermissionsView;
import com.torrotro.xlrelease.views.RolesPermissionsView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.security.permission.PlatformPermissions.EDIT_SECURITY;
import static com.torrotro.xlrelease.security.PermissionChecker.GLOBAL_SECURITY_ALIAS;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getGlobalPermissions;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

@SuppressWarnings("WeakerAccess")
@Path("/roles/permissions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class RolePermissionsResource {

    private SecurityResource securityResource;

    private PermissionChecker permissionChecker;

    @Autowired
    public RolePermissionsResource(SecurityResource securityResource,
                                   PermissionChecker permissionChecker) {
        this.securityResource = securityResource;
        this.permissionChecker = permissionChecker;
    }

    @GET
    @Timed
    @Path("global")
    public RolesPermissionsView getGlobalRolePermissions() {
        permissionChecker.check(EDIT_SECURITY);
        List<RolePermissions> permissions = securityResource.readRolePermissions(GLOBAL_SECURITY_ALIAS(), null, null, null);
        // Grouping by role id keeps every entry for an id, so a role with two permission records
        // contributes both.
        Map<String, List<RolePermissions>> permissionLookup = permissions.stream().collect(groupingBy(role -> role.getRole().getId()));

        List<RolePermissions> roles = new ArrayList<>();
        // The loop runs over the role list and not the permission list, so output follows the role
        // order, and permission entries whose role id is absent from it are dropped.
        for (RolePrincipals rolePrincipals : securityResource.readRolePrincipals(null, null, null)) {
            Role role = rolePrincipals.getRole();
            if (permissionLookup.containsKey(role.getId())) {
                roles.addAll(permissionLookup.get(role.getId()));
            } else {
                // A role without global grants gets an empty list, e.g. a new role shows with no
                // permissions rather than being missing.
                roles.add(new RolePermissions(role, new ArrayList<String>()));
            }
        }
        // The full set of global permissions goes with the rows so the client has the complete set
        // of permission columns.
        return new RolesPermissionsView(roles, getGlobalPermissions());
    }

    @PUT
    @Timed
    @Path("global")
    public void setGlobalRolePermissions(List<RolePermissionsView> rolePermissionsViews) {
        permissionChecker.check(EDIT_SECURITY);
        List<RolePermissions> permissions = rolePermissionsViews.stream().map(RolePermissionsView::toRolePermissions).collect(toList());
        securityResource.writeRolePermissions(GLOBAL_SECURITY_ALIAS(), permissions);
    }
}
