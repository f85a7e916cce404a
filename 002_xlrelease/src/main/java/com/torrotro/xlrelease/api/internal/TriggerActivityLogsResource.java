/*
 * Serves a JSON endpoint that searches the activity log of one trigger, checking view permission
 * first and then delegating to the search inherited from BaseActivityLogsResource.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService;
import com.torrotro.xlrelease.triggers.security.TriggerPermissionChecker;
import com.torrotro.xlrelease.views.ActivityLogEntryView;
import com.torrotro.xlrelease.views.LogsFilters;
import com.torrotro.xlrelease.views.converters.UserViewConverter;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/activity")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
public class TriggerActivityLogsResource extends BaseActivityLogsResource {
    private final TriggerPermissionChecker triggerPermissionChecker;

    @Autowired
    public TriggerActivityLogsResource(
        TriggerActivityLogsService triggerActivityLogsService,
        UserViewConverter userViewConverter,
        TriggerPermissionChecker triggerPermissionChecker) {
        super(triggerActivityLogsService, userViewConverter);
        this.triggerPermissionChecker = triggerPermissionChecker;
    }

    /**
     * The id pattern accepts any text ending in "Trigger" plus characters other than slash or
     * hyphen, so "Folder1/Trigger7" matches even though it spans two path segments.
     */
    @POST
    @Path("/{triggerId:.*Trigger[^/-]*}/logs/search")
    public List<ActivityLogEntryView> searchTriggerLogs(@PathParam("triggerId") String triggerId, LogsFilters filters) {
        // The permission check runs before the search, so the search only runs once the check has
        // returned.
        triggerPermissionChecker.checkViewTrigger(triggerId);
        return super.searchLogs(triggerId, filters);
    }
}
