// Stands in for the maker's library: a role and the permissions it holds on one item.
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.ArrayList;
import java.util.List;

public class RolePermissions {

    private Role role;
    private List<String> permissions = new ArrayList<>();

    public RolePermissions() {
    }

    public RolePermissions(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
