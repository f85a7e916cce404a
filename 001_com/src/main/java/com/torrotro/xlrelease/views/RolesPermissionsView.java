package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;

import java.util.List;

/**
 * Every global role with the global permissions it holds, and all global permissions there are.
 */
public class RolesPermissionsView {
    private final List<RolePermissions> rolePermissions;
    private final List<String> allPermissions;

    public RolesPermissionsView(List<RolePermissions> rolePermissions, List<String> allPermissions) {
        this.rolePermissions = rolePermissions;
        this.allPermissions = allPermissions;
    }

    public List<RolePermissions> getRolePermissions() {
        return rolePermissions;
    }

    public List<String> getAllPermissions() {
        return allPermissions;
    }
}
