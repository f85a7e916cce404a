/*
 * Holds a role as the API shows it: its name, its permission names and its principals.
 */
package com.torrotro.xlrelease.api.v1.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * A global role with its principals and global permissions.
 */
public class RoleView {
    private String name;
    /**
     * A HashSet, so a duplicate permission is kept only once and no order is kept. The setter may
     * replace it with any collection.
     */
    private Collection<String> permissions = new HashSet<>();
    /**
     * A list, so principals keep the order in which they were added.
     */
    private List<PrincipalView> principals = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Collection<String> permissions) {
        this.permissions = permissions;
    }

    public List<PrincipalView> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<PrincipalView> principals) {
        this.principals = principals;
    }
}
