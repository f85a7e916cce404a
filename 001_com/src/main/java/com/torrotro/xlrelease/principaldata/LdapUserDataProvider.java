/*
 * Supplies a user's email and display name from LDAP through an LdapUserSearch, which is either
 * given directly or pulled by reflection out of a Spring Security LDAP authentication provider. A
 * lookup that fails or finds no one returns UserData.NOT_FOUND.
 */
package com.torrotro.xlrelease.principaldata;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticator;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.search.LdapUserSearch;

class LdapUserDataProvider implements UserDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(LdapUserDataProvider.class);

    private LdapUserSearch userSearch;

    public LdapUserDataProvider(LdapAuthenticationProvider authProvider) {
        try {
            // Read reflectively with setAccessible; the cast throws unless the authenticator is a
            // BindAuthenticator.
            BindAuthenticator authenticator = invokePrivateMethod(authProvider, LdapAuthenticationProvider.class, "getAuthenticator",
                BindAuthenticator.class);

            userSearch = invokePrivateMethod(authenticator, AbstractLdapAuthenticator.class, "getUserSearch", LdapUserSearch.class);

        } catch (Exception ex) {
            // On any failure userSearch stays null, so each later lookup throws inside
            // searchForUserData, is logged there and returns NOT_FOUND.
            logger.warn("Error constructing LdapDataProviderBase", ex);
        }
    }

    public LdapUserDataProvider(LdapUserSearch userSearch) {
        this.userSearch = userSearch;
    }

    @Override
    public UserData getUserData(String username) {
        return this.searchForUserData(username)
            .map(data -> {
                String email = LdapDataHelper.readStringAttribute(username, data, "mail");
                String fullName = LdapDataHelper.readStringAttribute(username, data, "displayName");
                logger.info("Email: {} and displayName: {} have been read from LDAP", email, fullName);
                // A found entry yields found=true even when either attribute is missing and
                // therefore null.
                return new UserData(email, fullName);
            })
            .orElse(UserData.NOT_FOUND);
    }

    private Optional<DirContextOperations> searchForUserData(String username) {
        try {
            return Optional.ofNullable(this.userSearch.searchForUser(username));
        } catch (UsernameNotFoundException e) {
            logger.info("User with username: {} not found", username);
        } catch (Exception e) {
            logger.warn("Error accessing LDAP server", e);
        }
        return Optional.empty();
    }

    /**
     * Looks up a no-argument method declared on targetClass itself, not an inherited one, so the
     * class passed must be the one that declares it.
     */
    private static <T, R> R invokePrivateMethod(Object target, Class<T> targetClass, String methodName, Class<R> returnType)
        throws Exception {
        Method method = targetClass.getDeclaredMethod(methodName);
        method.setAccessible(true);
        return returnType.cast(method.invoke(target));
    }
}
