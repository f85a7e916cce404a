package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.configuration.ReportsSettings;

/**
 * The reports settings, copied when the view is built.
 */
public class ReportsSettingsView {
    private Integer reportingPeriodInDays;

    public ReportsSettingsView(ReportsSettings reportsSettings) {
        this.reportingPeriodInDays = reportsSettings.getReportingPeriodInDays();
    }

    public Integer getReportingPeriodInDays() {
        return reportingPeriodInDays;
    }
}
