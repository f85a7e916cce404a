package com.torrotro.xlrelease.principaldata;

/**
 * The internal user store keeps no email or full name (they live in the user profiles), so it finds no user data.
 */
class DefaultUserDataProvider implements UserDataProvider {

    @Override
    public UserData getUserData(String username) {
        return UserData.NOT_FOUND;
    }
}
