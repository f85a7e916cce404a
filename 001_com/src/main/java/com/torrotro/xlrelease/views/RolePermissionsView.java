/*
 * Carries a role and permission names and turns them into the RolePermissions object the core API
 * uses.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.engine.api.security.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * A role and the global permissions it is to hold.
 */
public class RolePermissionsView {
    private Role role;
    /**
     * Starts as an empty list, so a view whose permissions were never set yields an empty list
     * instead of null; toRolePermissions passes on this same list object.
     */
    private List<String> permissions = new ArrayList<>();

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public RolePermissions toRolePermissions() {
        return new RolePermissions(role, permissions);
    }
}
