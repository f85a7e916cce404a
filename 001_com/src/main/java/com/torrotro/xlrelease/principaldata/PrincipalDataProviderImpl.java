/*
 * Combines several user-data providers and LDAP group email providers, asking them in the order
 * they were added and returning the first real answer.
 */
package com.torrotro.xlrelease.principaldata;

import java.util.ArrayList;
import java.util.List;

class PrincipalDataProviderImpl implements PrincipalDataProvider {

    private List<UserDataProvider> userProviders = new ArrayList<>();
    private List<LdapGroupEmailProvider> groupEmailProviders = new ArrayList<>();

    public PrincipalDataProviderImpl(){
    }

    public void addUserProvider(UserDataProvider provider) {
        userProviders.add(provider);
    }

    public void addUserProvider(List<UserDataProvider> providers) {
        userProviders.addAll(providers);
    }

    public void addGroupProvider(LdapGroupEmailProvider provider) {
        groupEmailProviders.add(provider);
    }

    public void addGroupProvider(List<LdapGroupEmailProvider> providers) {
        groupEmailProviders.addAll(providers);
    }

    @Override
    public UserData getUserData(String username) {
        // A provider counts as answering when it returns anything other than the NOT_FOUND
        // instance, compared by reference. The filter and the map both call the provider, so the
        // answering provider is queried twice. With no providers, NOT_FOUND is returned.
        return userProviders.stream()
            .filter(provider -> provider.getUserData(username) != UserData.NOT_FOUND)
            .map(provider -> provider.getUserData(username))
            .findFirst()
            .orElse(UserData.NOT_FOUND);
    }

    @Override
    public String getGroupEmail(String groupName) {
        // Uses the same first-non-null rule, falling back to null.
        return groupEmailProviders.stream()
            .filter(provider -> provider.getGroupEmail(groupName) != null)
            .map(provider -> provider.getGroupEmail(groupName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Does nothing; cached data is dropped by the caching wrapper.
     */
    @Override
    public void invalidate(String username) {

    }
}
