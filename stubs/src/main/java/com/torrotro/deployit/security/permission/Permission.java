// Stands in for the maker's library: a named permission; every permission made is known by its name.
package com.torrotro.deployit.security.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Permission {

    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
        PERMISSIONS.put(permissionName, this);
    }

    public static Permission find(String permissionName) {
        return permissionName == null ? null : PERMISSIONS.get(permissionName);
    }

    public String getPermissionName() {
        return permissionName;
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
