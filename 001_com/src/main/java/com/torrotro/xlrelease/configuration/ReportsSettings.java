/*
 * Keeps one reporting setting, how many days back the dashboards look, as a single unversioned
 * item at the configuration root with only a getter.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

/**
 * Single stored item holding the settings of the reports.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class ReportsSettings extends BaseConfiguration {

    /**
     * Declared default 30 days; as an Integer without an initializer it stays null until the
     * property is filled.
     */
    @Property(defaultValue = "30", required = false, label = "Number of days the dashboards look back")
    private Integer reportingPeriodInDays;

    public Integer getReportingPeriodInDays() {
        return reportingPeriodInDays;
    }
}
