// Stands in for the maker's library: a role and the users and groups that hold it.
package com.torrotro.deployit.engine.api.security;

import java.util.ArrayList;
import java.util.List;

public class RolePrincipals {

    private Role role;
    private List<String> principals = new ArrayList<>();

    public RolePrincipals() {
    }

    public RolePrincipals(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }
}
