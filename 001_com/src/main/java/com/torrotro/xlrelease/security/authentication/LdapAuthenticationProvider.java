/*
 * Extends Spring's LDAP authentication provider to carry an optional LdapGroupEmailProvider. It
 * also rethrows internal service failures as the parent AuthenticationServiceException type.
 */
package com.torrotro.xlrelease.security.authentication;

import com.torrotro.xlrelease.principaldata.LdapGroupEmailProvider;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class LdapAuthenticationProvider extends org.springframework.security.ldap.authentication.LdapAuthenticationProvider {

    private LdapGroupEmailProvider groupEmailProvider;

    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator, LdapGroupEmailProvider groupEmailProvider) {
        super(authenticator, authoritiesPopulator);
        this.groupEmailProvider = groupEmailProvider;
    }

    public LdapAuthenticationProvider(LdapAuthenticator authenticator, LdapAuthoritiesPopulator authoritiesPopulator) {
        super(authenticator, authoritiesPopulator);
    }

    public LdapAuthenticationProvider(LdapAuthenticator authenticator) {
        super(authenticator);
    }

    /**
     * Spring's ProviderManager stops at once on InternalAuthenticationServiceException but may try
     * other providers on a plain AuthenticationServiceException, so the conversion changes that
     * flow. The new exception takes the original's cause, not the original exception, so the
     * wrapper drops out of the chain.
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        try {
            return super.authenticate(authentication);
        } catch (InternalAuthenticationServiceException e) {
            throw new AuthenticationServiceException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Null unless the three-argument constructor was used.
     */
    public LdapGroupEmailProvider getGroupEmailProvider() {
        return groupEmailProvider;
    }

}
