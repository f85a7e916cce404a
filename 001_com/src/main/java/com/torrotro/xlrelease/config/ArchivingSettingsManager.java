/*
 * Keeps the archiving switches and tuning values in memory so they can be changed at runtime
 * without touching stored configuration. The five held values are seeded once in the constructor
 * from a new ArchivingSettings instance built through its type descriptor, not from
 * configurationRepository. The release age and cron schedule, by contrast, are read from the
 * repository on every call. A single subscriber can be told when pre-archiving is switched.
 */
package com.torrotro.xlrelease.config;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivingSettingsManager {
    private static final Logger logger = LoggerFactory.getLogger(ArchivingSettingsManager.class);

    private ConfigurationRepository configurationRepository;
    private Boolean preArchivingEnabled;
    private Boolean enabled;
    private Integer searchPageSize;
    private Integer maxSecondsPerRun;
    private Integer sleepSecondsBetweenReleases;

    /**
     * Holds at most one subscriber; a later subscribe call replaces the earlier one.
     */
    private Consumer<Boolean> preArchivingEnabledChangedCallback;

    @Autowired
    public ArchivingSettingsManager(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;

        // Runs after the repository is set, though defaults do not use it.
        initializeDefaults();
    }

    private void initializeDefaults() {
        // The id matches the stored settings item, but this instance is only read for its default
        // property values.
        ArchivingSettings defaultSettingsItem = Type.valueOf(ArchivingSettings.class).getDescriptor().newInstance(ArchivingSettings.ARCHIVING_SETTINGS_ID);
        preArchivingEnabled = defaultSettingsItem.getPreArchivingEnabled();
        enabled = defaultSettingsItem.getEnabled();
        searchPageSize = defaultSettingsItem.getSearchPageSize();
        maxSecondsPerRun = defaultSettingsItem.getMaxSecondsPerRun();
        sleepSecondsBetweenReleases = defaultSettingsItem.getSleepSecondsBetweenReleases();
    }

    /**
     * Passing null removes the current subscriber.
     */
    public void subscribeToPreArchivingEnabledChanges(Consumer<Boolean> callback) {
        this.preArchivingEnabledChangedCallback = callback;
    }

    /**
     * Unboxes the held Boolean, so after setPreArchivingEnabled(null) this throws
     * NullPointerException.
     */
    public boolean getPreArchivingEnabled() {
        return preArchivingEnabled;
    }

    public void setPreArchivingEnabled(Boolean enabled) {
        logger.info("Setting pre-archiving enabled to be " + enabled);
        // The callback runs before the field is overwritten, so a callback that calls
        // getPreArchivingEnabled still sees the previous value.
        if (preArchivingEnabledChangedCallback != null && enabled != preArchivingEnabled) {
            preArchivingEnabledChangedCallback.accept(enabled);
        }
        preArchivingEnabled = enabled;
    }

    /**
     * Unlike the held values, this reads the stored settings each time, so repository edits show
     * up immediately.
     */
    public Integer getReleaseAgeToDeleteFromJcr() {
        return getStoredArchivingSettings().getReleaseAgeToDeleteFromJcr();
    }

    public String getArchivingJobCronSchedule() {
        return getStoredArchivingSettings().getArchivingJobCronSchedule();
    }

    /**
     * Throws NullPointerException if setEnabled was given null, because the Boolean is unboxed.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        logger.info("Setting archiving enabled to be " + enabled);
        this.enabled = enabled;
    }

    public Integer getSearchPageSize() {
        return searchPageSize;
    }

    public void setSearchPageSize(Integer searchPageSize) {
        logger.info("Setting archiving search page size to be " + searchPageSize);
        this.searchPageSize = searchPageSize;
    }

    public Integer getMaxSecondsPerRun() {
        return maxSecondsPerRun;
    }

    public void setMaxSecondsPerRun(Integer maxSecondsPerRun) {
        logger.info("Setting archiving max seconds per run to be " + maxSecondsPerRun);
        this.maxSecondsPerRun = maxSecondsPerRun;
    }

    public Integer getSleepSecondsBetweenReleases() {
        return sleepSecondsBetweenReleases;
    }

    public void setSleepSecondsBetweenReleases(Integer sleepSecondsBetweenReleases) {
        logger.info("Setting archiving sleep seconds between releases to be " + sleepSecondsBetweenReleases);
        this.sleepSecondsBetweenReleases = sleepSecondsBetweenReleases;
    }

    /**
     * Throws ClassCastException if the item stored under this id is not an ArchivingSettings.
     */
    private ArchivingSettings getStoredArchivingSettings() {
        return (ArchivingSettings) configurationRepository.read(ArchivingSettings.ARCHIVING_SETTINGS_ID);
    }
}
