/*
 * Lookup contract for user details, group emails and dropping a user's cached data.
 */
package com.torrotro.xlrelease.principaldata;

public interface PrincipalDataProvider {
    UserData getUserData(String username);
    String getGroupEmail(String groupName);
    void invalidate(String username);
}
