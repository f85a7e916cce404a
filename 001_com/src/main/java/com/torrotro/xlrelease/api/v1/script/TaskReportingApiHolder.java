package com.torrotro.xlrelease.api.v1.script;

import com.torrotro.xlrelease.api.v1.TaskReportingApi;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

/**
 * Makes the task reporting API that a custom script gets of its own.
 */
public class TaskReportingApiHolder {

    private TaskReportingApiHolder() {
    }

    public static TaskReportingApi apply(FacetService facetService, PermissionChecker permissions, FacetPermissionChecker facetPermissions) {
        return new TaskReportingApi(facetService, permissions, facetPermissions);
    }
}
