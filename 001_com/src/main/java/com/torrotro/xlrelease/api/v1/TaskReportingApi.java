/*
 * Accepts task reporting records and stores them through FacetService, and hands out empty records
 * of five reporting types (ITSM, plan, build, deployment, code compliance). addRecord marks a
 * record as created via the API and then runs performChecksAndSetRetryCounter before saving. That
 * check fills a missing target from the current script task, checks release permissions and copies
 * the task's failure count into the record. FacetPermissionChecker supplies the script-task
 * context that both the target fallback and the retry counter read.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskReportingApi implements ApiService {

    private final FacetService facetService;
    private final PermissionChecker permissions;
    private final FacetPermissionChecker facetPermissions;

    @Autowired
    public TaskReportingApi(FacetService facetService, PermissionChecker permissions, FacetPermissionChecker facetPermissions) {
        // Each collaborator is null-checked here, so the methods below use the fields without
        // further checks.
        Checks.checkNotNull(facetService, "FacetService must be provided. If you're testing think twice as this object will have impact on other tests!");
        Checks.checkNotNull(permissions, "PermissionChecker must be provided");
        Checks.checkNotNull(facetPermissions, "FacetPermissionChecker must be provided");

        this.facetService = facetService;
        this.permissions = permissions;
        this.facetPermissions = facetPermissions;
    }

    @Timed
    public List<TaskReportingRecord> addRecord(TaskReportingRecord record, boolean applyTaskAttributes) {
        // The flag is set before the checks and the save, so the record carries it on either save
        // path.
        record.setCreatedViaApi(true);

        performChecksAndSetRetryCounter(record);

        // With applyTaskAttributes the service returns a list that may hold several records.
        // Otherwise the single created facet is cast to TaskReportingRecord and wrapped, so both
        // paths return a list.
        if (applyTaskAttributes) {
            return facetService.createApplyingConfiguration(record, true);
        } else {
            return Collections.singletonList((TaskReportingRecord) facetService.create(record));
        }
    }

    public TaskReportingRecord newItsmRecord() {
        return newReportingRecord("udm.ItsmRecord");
    }

    public TaskReportingRecord newPlanRecord() {
        return newReportingRecord("udm.PlanRecord");
    }

    public TaskReportingRecord newBuildRecord() {
        return newReportingRecord("udm.BuildRecord");
    }

    public TaskReportingRecord newDeploymentRecord() {
        return newReportingRecord("udm.DeploymentRecord");
    }

    public TaskReportingRecord newCodeComplianceRecord() {
        return newReportingRecord("udm.CodeComplianceRecord");
    }

    @Override
    public String serviceName() {
        return "taskReportingApi";
    }

    /**
     * Builds an instance of the named type through its descriptor. The cast to F is decided by the
     * caller's expected type.
     */
    private <F extends Facet> F newReportingRecord(String type) {
        return (F) Type.valueOf(type).getDescriptor().newInstance("");
    }

    private void performChecksAndSetRetryCounter(TaskReportingRecord record) {
        // there should always be targetId either from the request or from the script
        if (record.getTargetId() == null || record.getTargetId().trim().isEmpty()) {
            if (!facetPermissions.hasScriptTask()) {
                throw new IllegalStateException("reporting record should have targetId populated unless it is called from within script task context");
            }
            // A blank target such as "  " counts as missing, like null, and is replaced by the
            // running script task's id.
            record.setTargetId(facetPermissions.getScriptTask().getId());
        }

        String releaseId = Ids.releaseIdFrom(record.getTargetId());

        // The view, edit and edit-task checks are handed over as a callback.
        // FacetPermissionChecker decides for this release whether they run.
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(releaseId, () -> {
            permissions.checkView(releaseId);
            permissions.checkEdit(releaseId);
            permissions.checkEditTask(releaseId);
        });

        if (facetPermissions.hasScriptTask()) {
            // For a script task whose failures count is 2, the record gets retry attempt number 2.
            // Without a script task, the field keeps the value it was sent with.
            record.setRetryAttemptNumber(facetPermissions.getScriptTask().getFailuresCount());
        }
    }

}
