/*
 * Stored configuration item for release archiving, saved unversioned under a fixed id in the
 * configuration tree. Each field's default comes from its Property annotation, and the hidden
 * flags decide which ones appear as normal settings. Only the release age and the pre-archiving
 * flag have setters; the other values are read-only here.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class ArchivingSettings extends BaseConfiguration {
    public static final String ARCHIVING_SETTINGS_ID = "Configuration/settings/ArchivingSettings";
    /**
     * Annotation attributes need a constant String, so the int default is mirrored as text below;
     * change both together.
     */
    public static final int DEFAULT_SEARCH_PAGE_SIZE = 20;
    private static final String DEFAULT_SEARCH_PAGE_SIZE_AS_STRING = "20";

    /**
     * The unit of 720 is not fixed by this class.
     */
    @Property(defaultValue = "720", required = false, label = "Archive completed releases older than")
    private Integer releaseAgeToDeleteFromJcr;

    /**
     * Six space-separated fields.
     */
    @Property(defaultValue = "16 * * * * *", required = false, hidden = true, label = "Schedule for the job that checks for releases to archive (advanced)")
    private String archivingJobCronSchedule;

    /**
     * Primitive booleans, so their getters never return null.
     */
    @Property(defaultValue = "true", required = false, hidden = true, label = "Enable archiving")
    private boolean enabled;

    @Property(defaultValue = "true", required = false, hidden = false, label = "Enable pre-archiving")
    private boolean preArchivingEnabled;

    @Property(defaultValue = DEFAULT_SEARCH_PAGE_SIZE_AS_STRING, required = false, hidden = true, label = "Number of archivable releases to retrieve from the repository in a single search query")
    private Integer searchPageSize;

    /**
     * Label says seconds.
     */
    @Property(defaultValue = "20", required = false, hidden = true, label = "Number of seconds that archiving is allowed to run before it is paused until the next time it is scheduled")
    private Integer maxSecondsPerRun;

    /**
     * Label says seconds.
     */
    @Property(defaultValue = "1", required = false, hidden = true, label = "Number of seconds to sleep between archiving individual releases within a single run")
    private Integer sleepSecondsBetweenReleases;

    public ArchivingSettings() {}

    public Integer getReleaseAgeToDeleteFromJcr() { return releaseAgeToDeleteFromJcr; }

    public String getArchivingJobCronSchedule() { return archivingJobCronSchedule; }

    public void setReleaseAgeToDeleteFromJcr(Integer releaseAgeToDeleteFromJcr) {
        this.releaseAgeToDeleteFromJcr = releaseAgeToDeleteFromJcr;
    }

    public boolean getEnabled() { return this.enabled; }

    public boolean getPreArchivingEnabled() {
        return this.preArchivingEnabled;
    }
    /**
     * A null argument throws NullPointerException when unboxed into the primitive field.
     */
    public void setPreArchivingEnabled(Boolean enabled) { preArchivingEnabled = enabled; }

    public Integer getSearchPageSize() {
        return this.searchPageSize;
    }

    public Integer getMaxSecondsPerRun() { return this.maxSecondsPerRun; }

    public Integer getSleepSecondsBetweenReleases() {
        return this.sleepSecondsBetweenReleases;
    }
}
