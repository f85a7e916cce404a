/*
 * A single user-data source; returning UserData.NOT_FOUND makes the combined provider try the next
 * one.
 */
package com.torrotro.xlrelease.principaldata;

public interface UserDataProvider {
    UserData getUserData(String username);
}
