/*
 * Exposes triggers at /api/v1/triggers for searching, enabling, disabling, deleting, running,
 * listing types, adding, reading and updating. Single-trigger calls other than search and types
 * check permission through TriggerPermissionChecker before calling TriggerService. Bulk calls
 * first reduce the given ids to the editable ones. Every searchTriggers overload ends in the
 * Pageable version, which hands filters to the service. Methods marked @PublicApiMember form the
 * documented public surface, as @ShowOnlyPublicApiMembers on the class indicates.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.filter.TriggerFilters;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.triggers.security.TriggerPermissionChecker;
import com.torrotro.xlrelease.triggers.service.TriggerService;
import com.torrotro.xlrelease.view.ReleaseTriggerOverview;
import com.torrotro.xlrelease.views.BulkActionResultView;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.utils.SortSupport.toSort;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/api/v1/triggers")
@AllCILevels
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TriggersApi implements ApiService {
    private TriggerPermissionChecker triggerPermissionChecker;
    private TriggerService triggerService;

    @Autowired
    public TriggersApi(TriggerPermissionChecker triggerPermissionChecker,
                       TriggerService triggerService) {
        this.triggerPermissionChecker = triggerPermissionChecker;
        this.triggerService = triggerService;
    }

    public String serviceName() {
        return "triggersApi";
    }

    /**
     * HTTP search that defaults to page 0 with 100 results and builds the sort from the request's
     * query parameters through toSort.
     */
    @GET
    @Timed
    public Page<ReleaseTriggerOverview> searchTriggers
        (@BeanParam TriggerFilters triggerFilters,
         @DefaultValue("0") @QueryParam("page") int page,
         @DefaultValue("100") @QueryParam("resultsPerPage") int resultsPerPage,
         @Context UriInfo uriInfo) {
        // Only the upper bound is checked here; a resultsPerPage of 150 fails, while a size below
        // 1 or a negative page is rejected by PageRequest.of with an IllegalArgumentException.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        PageRequest pageable = PageRequest.of(page, resultsPerPage, toSort(uriInfo));
        return searchTriggers(triggerFilters, pageable);
    }

    /**
     * Overload for direct calls, with no 100-result cap; it returns only the page content and
     * drops totals.
     */
    @PublicApiMember
    @Timed
    public List<ReleaseTriggerOverview> searchTriggers(TriggerFilters triggerFilters, int page, int resultsPerPage, Sort sort) {
        PageRequest pageable = PageRequest.of(page, resultsPerPage, sort);
        return searchTriggers(triggerFilters, pageable).getContent();
    }

    @PublicApiMember
    @Timed
    public List<ReleaseTriggerOverview> searchTriggers(TriggerFilters triggerFilters, int page, int resultsPerPage) {
        // Sort.unsorted() leaves result order to the service.
        return searchTriggers(triggerFilters, page, resultsPerPage, Sort.unsorted());
    }

    @Timed
    public Page<ReleaseTriggerOverview> searchTriggers
        (TriggerFilters triggerFilters, Pageable pageable) {
        // A null filter is replaced by an empty TriggerFilters, so the service always receives a
        // non-null filter.
        if (triggerFilters == null) {
            triggerFilters = new TriggerFilters();
        }
        return triggerService.findBy(triggerFilters, pageable);
    }

    /**
     * This pattern needs a slash before "Trigger", so "Folder1/Trigger7" matches but a bare
     * "Trigger7" does not, while hyphens after "Trigger" are allowed here.
     */
    @PUT
    @Path("/{triggerId:.*/Trigger[^/]*}/enable")
    @PublicApiMember
    @Timed
    public void enableTrigger(@PathParam("triggerId") String triggerId) {
        triggerPermissionChecker.checkEditTrigger(triggerId);
        triggerService.updateTriggerStatus(triggerId, true);
    }

    @POST
    @Path("enable")
    @PublicApiMember
    @Timed
    public BulkActionResultView enableTriggers(List<String> triggerIds) {
        // Ids the caller may not edit are dropped without an error, so the result lists only what
        // the service reports as enabled.
        List<String> allowedTriggers = triggerPermissionChecker.filterEditableTriggers(triggerIds);
        List<String> enabledTriggers = triggerService.enableTriggers(allowedTriggers);
        return new BulkActionResultView(enabledTriggers);
    }

    @POST
    @Path("enable/all")
    @PublicApiMember
    @Timed
    public BulkActionResultView enableAllTriggers() {
        // No id list is taken; the service alone decides which triggers count as accessible.
        List<String> enabledTriggers = triggerService.enableAllAccessibleTriggers();
        return new BulkActionResultView(enabledTriggers);
    }

    @PUT
    @Path("/{triggerId:.*/Trigger[^/]*}/disable")
    @PublicApiMember
    @Timed
    public void disableTrigger(@PathParam("triggerId") String triggerId) {
        triggerPermissionChecker.checkEditTrigger(triggerId);
        // The same call as enableTrigger, with false to switch the trigger off.
        triggerService.updateTriggerStatus(triggerId, false);
    }

    @POST
    @Path("disable")
    @PublicApiMember
    @Timed
    public BulkActionResultView disableTriggers(List<String> triggerIds) {
        // As in enableTriggers, ids the caller may not edit are left out of the result without an
        // error.
        List<String> allowedTriggers = triggerPermissionChecker.filterEditableTriggers(triggerIds);
        List<String> disabledTriggers = triggerService.disableTriggers(allowedTriggers);
        return new BulkActionResultView(disabledTriggers);
    }

    @POST
    @Path("disable/all")
    @PublicApiMember
    @Timed
    public BulkActionResultView disableAllTriggers() {
        List<String> disabledTriggers = triggerService.disableAllAccessibleTriggers();
        return new BulkActionResultView(disabledTriggers);
    }

    @DELETE
    @Path("{triggerId:.*/Trigger[^/]*}")
    @PublicApiMember
    @Timed
    public void removeTrigger(@PathParam("triggerId") String triggerId) {
        triggerPermissionChecker.checkEditTrigger(triggerId);
        triggerService.deleteTrigger(triggerId);
    }

    @POST
    @Path("{triggerId:.*/Trigger[^/]*}/run")
    @Timed
    public void runTrigger(@PathParam("triggerId") String triggerId) {
        triggerPermissionChecker.checkEditTrigger(triggerId);
        triggerService.runNowTrigger(triggerId);
    }

    @GET
    @Timed
    @PublicApiMember
    @Path("types")
    public List<Descriptor> getTypes() {
        // Lists every registered subtype of Trigger and drops virtual descriptors and the
        // ReleaseTrigger type itself.
        return
            DescriptorRegistry.getSubtypes(Type.valueOf(Trigger.class)).stream()
                .map(Type::getDescriptor)
                .filter(desc -> !desc.isVirtual() && !desc.getType().equals(Type.valueOf(ReleaseTrigger.class)))
                .collect(Collectors.toList());
    }

    @POST
    @Timed
    @PublicApiMember
    public Trigger addTrigger(Trigger trigger) {
        // The check is made against the submitted Trigger object rather than an id string.
        triggerPermissionChecker.checkEditTrigger(trigger);
        return triggerService.addTrigger(trigger);
    }

    @GET
    @Timed
    @PublicApiMember
    @Path("{triggerId:.*Trigger[^/-]*}")
    public Trigger getTrigger(@PathParam("triggerId") String triggerId) {
        // The trigger is loaded before the view check, because the check is made on the loaded
        // object.
        final Trigger trigger = triggerService.findById(triggerId);
        triggerPermissionChecker.checkViewTrigger(trigger);
        return trigger;
    }

    @PUT
    @Timed
    @PublicApiMember
    @Path("{triggerId:.*Trigger[^/-]*}")
    public Trigger updateTrigger(@PathParam("triggerId") String triggerId, Trigger trigger) {
        triggerPermissionChecker.checkEditTrigger(triggerId);
        // The path id overwrites any id in the body, so the URL decides which trigger is updated.
        trigger.setId(triggerId);
        return triggerService.updateTrigger(trigger);
    }
}
