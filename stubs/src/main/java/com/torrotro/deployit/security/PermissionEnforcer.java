// Stands in for the maker's library: whether the current user is an administrator, the built-in admin or a holder of the global admin permission.
package com.torrotro.deployit.security;

import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class PermissionEnforcer {

    private static final String ADMIN_USERNAME = "admin";

    private final RoleService roleService;
    private final SecurityResource securityResource;

    @Autowired
    public PermissionEnforcer(RoleService roleService, SecurityResource securityResource) {
        this.roleService = roleService;
        this.securityResource = securityResource;
    }

    public boolean isCurrentUserAdmin() {
        Authentication authentication = Permissions.getAuthentication();
        return authentication != null
                && (ADMIN_USERNAME.equalsIgnoreCase(authentication.getName()) || hasGlobalPermission(PlatformPermissions.ADMIN, authentication));
    }

    /** Whether one of the roles of the user holds the permission globally. */
    public boolean hasGlobalPermission(Permission permission, Authentication authentication) {
        Set<String> roleIds = roleService.getRolesFor(authentication).stream().map(Role::getId).collect(Collectors.toSet());
        return securityResource.readRolePermissions(SecurityResource.GLOBAL_SECURITY_ALIAS, null, null, null).stream()
                .anyMatch(rp -> roleIds.contains(rp.getRole().getId()) && rp.getPermissions().contains(permission.getPermissionName()));
    }
}
