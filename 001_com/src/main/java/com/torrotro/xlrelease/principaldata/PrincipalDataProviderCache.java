/*
 * Wraps another PrincipalDataProvider with two Guava loading caches, keeping user data for 30
 * minutes and group emails for 1 minute after loading. A cache miss calls the wrapped provider.
 * invalidate drops one user, and clearCache empties both caches.
 */
package com.torrotro.xlrelease.principaldata;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.xlrelease.principaldata.exceptions.GroupEmailNotFoundException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrincipalDataProviderCache implements PrincipalDataProvider {
    private final static Logger logger = LoggerFactory.getLogger(PrincipalDataProviderCache.class);

    private final static int USER_DATA_TTL_IN_MINUTES = 30;
    private final static int USER_GROUP_EMAIL_TTL_IN_MINUTES = 1;

    private PrincipalDataProvider principalDataProvider;

    PrincipalDataProviderCache(PrincipalDataProvider principalDataProvider) {
        this.principalDataProvider = principalDataProvider;
    }

    public void clearCache() {
        userDataCache.invalidateAll();
        groupEmailCache.invalidateAll();
    }

    /**
     * NOT_FOUND results are cached too, so an unknown user is not looked up again until the entry
     * expires or is invalidated.
     */
    private LoadingCache<String, UserData> userDataCache = CacheBuilder.newBuilder()
        .expireAfterWrite(USER_DATA_TTL_IN_MINUTES, TimeUnit.MINUTES)
        .build(new CacheLoader<String, UserData>() {
            @Override
            public UserData load(String username) throws Exception {
                return principalDataProvider.getUserData(username);
            }
        });

    private LoadingCache<String, String> groupEmailCache = CacheBuilder.newBuilder()
        .expireAfterWrite(USER_GROUP_EMAIL_TTL_IN_MINUTES, TimeUnit.MINUTES)
        .build(new CacheLoader<String, String>() {
            @Override
            public String load(String groupName) throws Exception {
                String email = principalDataProvider.getGroupEmail(groupName);
                if (email != null) {
                    return email;
                }
                // Throwing instead of returning null keeps misses out of the cache, since Guava
                // stores no value for a failed load, so the next call retries the lookup.
                throw new GroupEmailNotFoundException(groupName);
            }
        });

    @Override
    public UserData getUserData(String username) {
        try {
            return userDataCache.get(username);
        } catch (ExecutionException e) {
            // Load failures reach the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getGroupEmail(String groupName) {
        try {
            return groupEmailCache.get(groupName);
        } catch (ExecutionException e) {
            // Failed loads that arrive as an ExecutionException become null here.
            logger.warn("Cannot fetch group email: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void invalidate(String username) {
        this.userDataCache.invalidate(username);
    }
}
