/*
 * Exception for an LDAP group that cannot be found; its message embeds the group name.
 */
package com.torrotro.xlrelease.principaldata.exceptions;

public class GroupEmailNotFoundException extends Exception {
    private String groupName;

    public GroupEmailNotFoundException(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String getMessage() {
        return String.format("Ldap group [%s] not found", this.groupName);
    }
}
