package com.torrotro.xlrelease.security;

/**
 * The folder or release whose teams give the permissions on an item: its id, and the internal id that the teams
 * stored on it are keyed by.
 */
public class SecuredCi {

    private final String id;
    private final Integer securityUid;

    public SecuredCi(String id, Integer securityUid) {
        this.id = id;
        this.securityUid = securityUid;
    }

    public String getId() {
        return id;
    }

    public Integer getSecurityUid() {
        return securityUid;
    }
}
