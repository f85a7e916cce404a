/*
 * Manages user profiles kept in a repository, with a cache in front that is keyed by the
 * lowercased username. Lookups go through the cache, whose loader reads the repository. Each write
 * path (save, updateProfile, deleteByUsername) invalidates the cache entries it touches, so the
 * next read reloads them. Before a profile is stored it is checked against the accepted formats,
 * and its login may be revoked when the license user limit is reached. Profiles missing from the
 * repository can be built from principal data, and changes are announced on the event bus as
 * created, updated or deleted events.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.content.WelcomeTemplateHandler;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.domain.events.EventBus;
import com.torrotro.xlrelease.domain.events.UserProfileCreatedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileDeletedEvent;
import com.torrotro.xlrelease.domain.events.UserProfileUpdatedEvent;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.torrotro.xlrelease.repository.UserProfileRepository;
import com.torrotro.xlrelease.security.SessionService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

@Service
public class UserProfileService {

    private final static Logger logger = LoggerFactory.getLogger(UserProfileService.class);

    public static final String ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";
    private UserProfileRepository userProfileRepository;
    private PrincipalDataProvider principalDataProvider;
    private LicenseService licenseService;
    private SessionService sessionService;
    private EventBus eventBus;
    /**
     * validate accepts a blank value or one of these exact strings; List.contains uses equals, so
     * the match is case-sensitive.
     */
    public static final List<String> ACCEPTED_DATE_FORMATS = Arrays.asList("M/d/yy", "dd/MM/yy", "yy/MM/dd");

    public static final List<String> ACCEPTED_TIME_FORMATS = Arrays.asList("HH:mm", "h:mm a");
    /**
     * validate accepts a null first day of week or exactly one of these three values.
     */
    public static final List<Integer> ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS = Arrays.asList(-1, 0, 1);


    @Autowired
    public UserProfileService(UserProfileRepository userProfileRepository, PrincipalDataProvider principalDataProvider, LicenseService licenseService,
                              SessionService sessionService, EventBus eventBus, WelcomeTemplateHandler welcomeTemplateHandler) {
        this.userProfileRepository = userProfileRepository;
        this.principalDataProvider = principalDataProvider;
        this.licenseService = licenseService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
    }

    @Timed
    public List<UserProfile> findAll() {
        return userProfileRepository.findAll();
    }

    @Timed
    public void deleteByUsername(String username) {
        // The profile is read before the delete so the event can carry it.
        UserProfile profile = findByUsername(username);
        String id = toCanonicalId(username);
        // The delete, the cache eviction and the principal-data eviction all run even when no
        // profile exists; in that case no event is published and only a warning is logged.
        userProfileRepository.delete(id);
        userProfilesCache.invalidate(id);
        principalDataProvider.invalidate(username);

        if (null != profile) {
            eventBus.publish(new UserProfileDeletedEvent(profile));
        } else {
            logger.warn("User profile was not found for username \'{}\'", username);
        }

    }

    @Timed
    public int countUserWithLoginAllowed() {
        return userProfileRepository.countUserWithLoginAllowed();
    }

    @Timed
    public List<UserProfile> search(String email, String fullName, Boolean loginAllowed, Date lastActiveAfter, Date lastActiveBefore, Long page, Long resultsPerPage) {
        // page and resultsPerPage may be null; Option.apply turns null into None and any other
        // value into Some.
        return userProfileRepository.customSearch(email, fullName, loginAllowed, lastActiveAfter, lastActiveBefore, Option.apply(page), Option.apply(resultsPerPage));
    }

    /**
     * Holds at most 10000 entries, and an entry is reloaded from the repository on an access more
     * than 30 seconds after it was written. Values are wrapped in Optional so that an unknown user
     * is cached as absent rather than loaded again on every lookup.
     */
    private LoadingCache<String, Optional<UserProfile>> userProfilesCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .refreshAfterWrite(30, TimeUnit.SECONDS).build(
                    new CacheLoader<String, Optional<UserProfile>>() {
                        public Optional<UserProfile> load(String canonicalId) {
                            List<UserProfile> profiles = userProfileRepository.findById(canonicalId);
                            // If the repository returns several rows for one id, only the first is
                            // used.
                            if (profiles.size() > 0) {
                                return Optional.of(profiles.get(0));
                            } else {
                                return Optional.absent();
                            }
                        }
                    });

    /**
     * Find a UserProfile by username.
     *
     * @param username The username, case-insensitive
     * @return The matching profile or <code>null</code>
     */
    @Timed
    public UserProfile findByUsername(String username) {
        try {
            // The cache key is the canonical id, so "Alice" and "alice" share one entry; a checked
            // load failure is rethrown unchecked.
            return userProfilesCache.get(toCanonicalId(username)).orNull();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }


    @Timed
    public void ensureCreated(String username) {
        getOrCreate(username, true);
    }

    @Timed
    public UserProfile discover(String username) {
        return getOrCreate(username, false);
    }

    @Timed
    public UserProfile resolveUserProfile(String username) {
        // Returns the stored profile when there is one; otherwise it builds a new profile from
        // principal data with login allowed and does not save it.
        if (findByUsername(username) != null) return findByUsername(username);

        UserData userData = principalDataProvider.getUserData(username);
        return new UserProfile(username, userData.getEmail(), userData.getFullName(), true);
    }

    /**
     * With createIfNotFound true, a profile is saved even when the principal data reports no user;
     * with false, the call returns null in that case.
     */
    private UserProfile getOrCreate(final String username, boolean createIfNotFound) {
        if (findByUsername(username) != null) {
            return findByUsername(username);
        } else {

            // User may be found later -- ensure we don't cache an earlier failed PrincipalDataProvider call.
            principalDataProvider.invalidate(username);

            // Read after the invalidate, so this is a fresh call rather than an earlier cached
            // miss.
            UserData userData = principalDataProvider.getUserData(username);
            if (userData.isFound() || createIfNotFound) {
                UserProfile profile = new UserProfile(username, userData.getEmail(), userData.getFullName(), true);
                save(profile);
                return profile;
            }
            return null;
        }
    }

    @Timed
    public void save(UserProfile profile) {
        // Order matters: validation first, then the license check, which may clear loginAllowed
        // before anything is written.
        validate(profile);

        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());
        // The existence check on the canonical id decides between update and create, and that
        // choice decides which event is published.
        if (userProfileRepository.exists(profile.getCanonicalId())) {

            userProfileRepository.update(Collections.singletonList(profile));
            eventBus.publish(new UserProfileUpdatedEvent(profile));
        } else {
            userProfileRepository.create(profile);
            eventBus.publish(new UserProfileCreatedEvent(profile));
        }

        userProfilesCache.invalidate(profile.getCanonicalId());
        // Published on every save, for both create and update, carrying the name chosen by
        // UserInfoResolver from the username and full name.
        eventBus.publish(new StartWelcomeReleaseEvent(profile.getName(), UserInfoResolver.getFullNameOrUsernameOf(profile.getName(), profile.getFullName())));

    }

    @Timed
    public void updateProfile(UserProfile... profiles) {
        // Every profile is validated and license-checked before the single batch update.
        for (UserProfile userProfile : profiles) {
            validate(userProfile);
            revokeLoginAllowedAccordingTo(userProfile, licenseService.getLicense());
        }
        try {
            userProfileRepository.update(Arrays.asList(profiles));
        } finally {
            // Runs in finally, so the cache entries are evicted even when the repository update
            // throws.
            Arrays.stream(profiles).forEach(userProfile -> userProfilesCache.invalidate(userProfile.getCanonicalId()));
        }
        for (UserProfile userProfile : profiles) {
            // Profiles without login permission, including any whose permission the license check
            // just revoked, have their sessions disconnected.
            if (!userProfile.isLoginAllowed()) {
                sessionService.disconnect(userProfile.getName());
            }
            eventBus.publish(new UserProfileUpdatedEvent(userProfile));
        }
    }

    @Timed
    public boolean updateLastActive(String canonicalId, Date lastActive) {
        // The cache is not invalidated here, so a cached profile keeps its old last-active value
        // until its 30 second refresh or another eviction.
        return userProfileRepository.updateLastActive(canonicalId, lastActive);
    }

    @Timed
    public int updateLastActiveBatch(Map<String, Date> entries) {
        return userProfileRepository.updateLastActiveBatch(entries);
    }

    @Timed
    public void validate(UserProfile profile) {
        // Example: "dd/MM/yy" passes; "yyyy-MM-dd" fails with the message "Date format
        // 'yyyy-MM-dd' is not supported".
        Checks.checkArgument(Strings.isBlank(profile.getDateFormat()) || ACCEPTED_DATE_FORMATS.contains(profile.getDateFormat()), "Date format '%s' is not supported", profile.getDateFormat());
        Checks.checkArgument(Strings.isBlank(profile.getTimeFormat()) || ACCEPTED_TIME_FORMATS.contains(profile.getTimeFormat()), "Time format '%s' is not supported", profile.getTimeFormat());
        Checks.checkArgument(profile.getFirstDayOfWeek() == null || ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS.contains(profile.getFirstDayOfWeek()), "Week start value '%s' is not supported", profile.getFirstDayOfWeek());
    }

    @VisibleForTesting
    void revokeLoginAllowedAccordingTo(UserProfile profile, License license) {
        // Only ever turns login off; a profile already disallowed is left as it is.
        if (!profile.isLoginAllowed()) {
            return;
        }
        String maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);
        // A null limit means no limit. With a limit of "5" and 5 users allowed to log in, 5 <= 5
        // holds and login is revoked. The count comes from the repository and includes this
        // profile if it is already stored with login allowed. A non-numeric limit makes parseInt
        // throw NumberFormatException.
        if (maxNumberOfUsers != null && Integer.parseInt(maxNumberOfUsers) <= countUserWithLoginAllowed()) {
            profile.setLoginAllowed(false);
        }
    }

    @Timed
    public void clearCache() {
        // Drops every entry, so each later lookup reloads from the repository.
        userProfilesCache.invalidateAll();
    }

    private String toCanonicalId(String username) {
        // Uses the default locale for lowercasing; "Alice" becomes "alice", and a null username
        // throws NullPointerException.
        return username.toLowerCase();
    }
}
