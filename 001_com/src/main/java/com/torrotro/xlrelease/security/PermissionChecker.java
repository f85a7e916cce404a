package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Checks the permissions of the current user: the administrator passes every check; global permissions come from
 * the global roles of the user.
 */
@Component
public class PermissionChecker {

    private final PermissionEnforcer permissionEnforcer;

    @Autowired
    public PermissionChecker(PermissionEnforcer permissionEnforcer) {
        this.permissionEnforcer = permissionEnforcer;
    }

    /** The id under which roles hold global permissions. */
    public static String GLOBAL_SECURITY_ALIAS() {
        return SecurityResource.GLOBAL_SECURITY_ALIAS;
    }

    public boolean isCurrentUserAdmin() {
        return permissionEnforcer.isCurrentUserAdmin();
    }

    public boolean isNotAuthenticated() {
        Authentication authentication = Permissions.getAuthentication();
        return authentication == null || !authentication.isAuthenticated();
    }

    public boolean hasGlobalPermission(Permission permission) {
        return isCurrentUserAdmin() || permissionEnforcer.hasGlobalPermission(permission, Permissions.getAuthentication());
    }

    public void check(Permission permission) {
        if (!hasGlobalPermission(permission)) {
            throw PermissionDeniedException.forPermission(permission, (String) null);
        }
    }
}
