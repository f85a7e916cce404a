/*
 * Builds the single PrincipalDataProvider for the Spring context after properties are set, by
 * scanning the context for beans that can supply user data or group emails. afterPropertiesSet
 * assembles a PrincipalDataProviderImpl that tries its providers in insertion order, then wraps it
 * in a PrincipalDataProviderCache, which getObject hands out. setApplicationContext must run
 * first, because every scan reads the stored context. Each tryInit method returns an empty list
 * when no matching bean exists or when collecting fails, so a missing source disables only that
 * source.
 */
package com.torrotro.xlrelease.principaldata;

import com.atlassian.crowd.integration.springsecurity.RemoteCrowdAuthenticationProvider;
import com.atlassian.crowd.integration.springsecurity.user.CrowdUserDetailsServiceImpl;
import com.torrotro.xlrelease.security.authentication.LdapAuthenticationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.stereotype.Service;

@Service
public class PrincipalDataProviderFactoryBean implements FactoryBean<PrincipalDataProvider>, ApplicationContextAware, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(PrincipalDataProviderFactoryBean.class);

    private ApplicationContext context;

    /**
     * Null until afterPropertiesSet runs, so getObject returns null before that.
     */
    private PrincipalDataProvider provider;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = context;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        PrincipalDataProviderImpl principalDataProvider = new PrincipalDataProviderImpl();

        DefaultUserDataProvider defaultProvider = new DefaultUserDataProvider();
        // Added first, so PrincipalDataProviderImpl consults it before the Crowd and LDAP sources;
        // the first provider that does not return NOT_FOUND wins.
        principalDataProvider.addUserProvider(defaultProvider);

        // Init from crowd
        List<UserDataProvider> crowdUserDataProviderList = tryInitUserDataFromSpringCrowdProvider();
        if (!crowdUserDataProviderList.isEmpty()) {
            principalDataProvider.addUserProvider(crowdUserDataProviderList);
        }

        // Init user data from ldap
        List<UserDataProvider> ldapUserDataProviderList = tryInitUserDataProviderFromSpringLdapUserSearch();
        // Spring Security's LdapAuthenticationProvider beans are used only when no LdapUserSearch
        // bean exists.
        if (ldapUserDataProviderList.isEmpty()) {
            ldapUserDataProviderList = tryInitUserDataProviderFromSpringLdapProvider();
        }
        if (!ldapUserDataProviderList.isEmpty()) {
            principalDataProvider.addUserProvider(ldapUserDataProviderList);
        }

        // Init group data from ldap
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = tryInitGroupEmailProviderFromLdapProvider();
        // Group email providers come first from the application's own LdapAuthenticationProvider
        // beans; standalone LdapGroupEmailProvider beans are used only when that yields none.
        if (ldapGroupEmailProviderList.isEmpty()) {
            ldapGroupEmailProviderList = tryInitGroupEmailProviderFromLdapGroupEmailProvider();
        }
        if (!ldapGroupEmailProviderList.isEmpty()) {
            principalDataProvider.addGroupProvider(ldapGroupEmailProviderList);
        }

        // Every lookup goes through the cache, so results can be up to 30 minutes old for users
        // and up to 1 minute old for group emails.
        this.provider = new PrincipalDataProviderCache(principalDataProvider);

    }

    @Override
    public PrincipalDataProvider getObject() throws Exception {
        return this.provider;
    }

    @Override
    public Class<?> getObjectType() {
        return PrincipalDataProvider.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring keeps and reuses the one object that getObject returns.
        return true;
    }

    /**
     * Fallback when no LdapAuthenticationProvider supplied a group email provider; collects every
     * LdapGroupEmailProvider bean as it is.
     */
    private List<LdapGroupEmailProvider> tryInitGroupEmailProviderFromLdapGroupEmailProvider() {
        Map<String, LdapGroupEmailProvider> ldapGroupEmailProviders = context.getBeansOfType(LdapGroupEmailProvider.class);
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = new ArrayList<>();
        if (ldapGroupEmailProviders != null && !ldapGroupEmailProviders.isEmpty()) {
            // The try wraps the whole forEach, so an exception stops collecting but keeps the
            // beans already added to the list.
            try {
                logger.info("Found {} in spring context", LdapGroupEmailProvider.class.getSimpleName());
                ldapGroupEmailProviders.forEach((name, ldapGroupEmailProvider) -> ldapGroupEmailProviderList.add(ldapGroupEmailProvider));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", LdapGroupEmailProvider.class.getSimpleName(), e);
            }
        }
        return ldapGroupEmailProviderList;
    }

    private List<LdapGroupEmailProvider> tryInitGroupEmailProviderFromLdapProvider() {
        // Uses the application's own LdapAuthenticationProvider type, imported from its security
        // package, not Spring Security's class of the same name used below.
        Map<String, LdapAuthenticationProvider> ldapProviders = context.getBeansOfType(LdapAuthenticationProvider.class);
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = new ArrayList<>();
        if (ldapProviders != null && !ldapProviders.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from LDAP", LdapAuthenticationProvider.class.getSimpleName());
                ldapProviders.forEach((name, ldapProvider) -> {
                    // Providers without a group email provider are skipped.
                    if (ldapProvider.getGroupEmailProvider() != null) {
                        ldapGroupEmailProviderList.add(ldapProvider.getGroupEmailProvider());
                    }
                });
            } catch (Exception e) {
                logger.warn("Error initializing from {}", LdapAuthenticationProvider.class.getSimpleName(), e);
            }
        }
        return ldapGroupEmailProviderList;
    }

    private List<UserDataProvider> tryInitUserDataProviderFromSpringLdapProvider() {
        // Spring Security's LdapAuthenticationProvider is named in full to tell it apart from the
        // imported application class.
        Map<String, org.springframework.security.ldap.authentication.LdapAuthenticationProvider> ldapProviders = context.getBeansOfType(org.springframework.security.ldap.authentication.LdapAuthenticationProvider.class);
        List<UserDataProvider> ldapUserDataProviderList = new ArrayList<>();
        if (ldapProviders != null && !ldapProviders.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from LDAP", org.springframework.security.ldap.authentication.LdapAuthenticationProvider.class.getSimpleName());
                // The LdapUserDataProvider constructor catches its own reflection errors, so a
                // provider whose user search cannot be reached is still added and answers
                // NOT_FOUND.
                ldapProviders.forEach((name, ldapProvider) -> ldapUserDataProviderList.add(new LdapUserDataProvider(ldapProvider)));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", org.springframework.security.ldap.authentication.LdapAuthenticationProvider.class.getSimpleName(), e);
            }
        }
        return ldapUserDataProviderList;
    }
    private List<UserDataProvider> tryInitUserDataProviderFromSpringLdapUserSearch() {
        Map<String, LdapUserSearch> ldapUserSearches = context.getBeansOfType(LdapUserSearch.class);
        List<UserDataProvider> ldapUserDataProviderList = new ArrayList<>();
        if (ldapUserSearches != null && !ldapUserSearches.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from LDAP", LdapUserSearch.class.getSimpleName());
                // Adds one data provider per LdapUserSearch bean, in the map's iteration order.
                ldapUserSearches.forEach((name, ldapUserSearch) -> ldapUserDataProviderList.add(new LdapUserDataProvider(ldapUserSearch)));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", LdapUserSearch.class.getSimpleName(), e);
            }
        }
        return ldapUserDataProviderList;
    }


    private List<UserDataProvider> tryInitUserDataFromSpringCrowdProvider() {
        // Crowd user data is built from CrowdUserDetailsServiceImpl beans, one
        // CrowdUserDataProvider each.
        Map<String, CrowdUserDetailsServiceImpl> crowdUserDetailServiceImpls = context.getBeansOfType(CrowdUserDetailsServiceImpl.class);
        List<UserDataProvider> crowdUserDataProviderList = new ArrayList<>();
        if (crowdUserDetailServiceImpls != null && !crowdUserDetailServiceImpls.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from Crowd", CrowdUserDetailsServiceImpl.class.getSimpleName());
                crowdUserDetailServiceImpls.forEach((name, crowdUserDetailServiceImpl) -> crowdUserDataProviderList.add(new CrowdUserDataProvider(crowdUserDetailServiceImpl)));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", RemoteCrowdAuthenticationProvider.class.getSimpleName(), e);
            }
        }
        return crowdUserDataProviderList;
    }
}
