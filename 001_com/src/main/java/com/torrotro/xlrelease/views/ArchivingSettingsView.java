/*
 * Read-only snapshot of two archiving settings, copied from an ArchivingSettings instance when
 * constructed.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ArchivingSettings;

public class ArchivingSettingsView {

    private Integer releaseAgeToDeleteFromJcr;

    private Boolean preArchivingEnabled;

    /**
     * Values are copied once, so later changes to the settings object are not reflected here; a
     * null argument throws.
     */
    public ArchivingSettingsView(ArchivingSettings archivingSettings) {
        this.releaseAgeToDeleteFromJcr = archivingSettings.getReleaseAgeToDeleteFromJcr();
        this.preArchivingEnabled = archivingSettings.getPreArchivingEnabled();
    }

    public Integer getReleaseAgeToDeleteFromJcr() {
        return releaseAgeToDeleteFromJcr;
    }

    public Boolean getPreArchivingEnabled() {
        return preArchivingEnabled;
    }
}
