// Stands in for the maker's library: a global role as the role service lists it.
package com.torrotro.deployit.security;

public class Role {

    private final String id;
    private final String name;

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
