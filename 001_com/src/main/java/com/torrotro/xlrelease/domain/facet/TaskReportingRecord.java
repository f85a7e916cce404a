package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A record that a task reports about its work, such as a build or a deployment.
 */
@Metadata(virtual = true)
public class TaskReportingRecord extends Facet {
    @Property(required = false)
    private boolean createdViaApi;

    @Property(required = false)
    private Integer retryAttemptNumber;

    public boolean isCreatedViaApi() {
        return createdViaApi;
    }

    public void setCreatedViaApi(boolean createdViaApi) {
        this.createdViaApi = createdViaApi;
    }

    public Integer getRetryAttemptNumber() {
        return retryAttemptNumber;
    }

    public void setRetryAttemptNumber(Integer retryAttemptNumber) {
        this.retryAttemptNumber = retryAttemptNumber;
    }
}
