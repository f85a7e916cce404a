/*
 * Serves REST endpoints under /api/v1/facets/ that read, create, update, delete and search facets,
 * limited to configuration facets. Each operation derives a release id from the facet's target or
 * the search container and passes it to the facet permission checker together with a fallback
 * check. Reads fall back to view permission on the release, and writes fall back to the task
 * configuration facet edit permission. Type checks run after the permission checks and reject
 * other facet kinds with IllegalArgumentException. Searches with no types are narrowed to
 * configuration facets, and types derived from TaskReportingRecord are rejected.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.FacetFilters;
import com.torrotro.xlrelease.domain.facet.ConfigurationFacet;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.facet.TaskReportingRecord;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.FacetService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static com.torrotro.xlrelease.repository.Ids.releaseIdFrom;

@Path("/api/v1/facets/")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@Controller
public class FacetApi implements ApiService {
    // Collaborators are final and set once by the autowired constructor.
    private final FacetService facetService;
    private final PermissionChecker permissions;
    private final FacetPermissionChecker facetPermissions;

    @Autowired
    public FacetApi(FacetService facetService, PermissionChecker permissions, FacetPermissionChecker facetPermissions) {
        this.facetService = facetService;
        this.permissions = permissions;
        this.facetPermissions = facetPermissions;
    }

    // After "Facet", the last segment may contain neither a slash nor a hyphen; the update and
    // delete patterns only exclude the slash.
    @GET
    @Path("{facetId:.*Facet[^/-]*}")
    @PublicApiMember
    @Timed
    public Facet getFacet(@PathParam("facetId") String facetId) {
        Facet facet = facetService.get(facetId);
        // The release id comes from the facet's target id, and the fallback lambda requires view
        // permission on that release.
        facetPermissions
                .checkThatScriptTaskBelongsToReleaseOrOtherwise(releaseIdFrom(facet.getTargetId())
                        , () -> permissions.checkView(releaseIdFrom(facet.getTargetId())));
        // The facet is loaded and permission-checked before its type is tested, so a
        // non-configuration facet is still rejected after the lookup.
        checkIsConfigurationFacet(facet, "Cannot fetch facet of this type (" + facet.getType() + ")");
        return facet;
    }

    @POST
    @PublicApiMember
    @Timed
    public Facet createFacet(ConfigurationFacet configurationFacet) {
        performConfigurationFacetPermissionChecks(configurationFacet);
        return facetService.create(configurationFacet);
    }

    @PublicApiMember
    public Facet newFacet(String type) {
        // Creates an unsaved instance of the named type with an empty id through its descriptor;
        // nothing is stored and no permission is checked.
        Facet facet = (Facet) Type.valueOf(type).getDescriptor().newInstance("");
        checkIsConfigurationFacet(facet, "You can only create Configuration type facets.");
        return facet;
    }

    @PUT
    @Path("{facetId:.*Facet[^/]*}")
    @PublicApiMember
    @Timed
    public Facet updateFacet(@PathParam("facetId") String facetId, ConfigurationFacet configurationFacet) {
        // Permission and type are checked against the stored facet, not the submitted body.
        Facet facet = facetService.get(facetId);
        performConfigurationFacetPermissionChecks(facet);
        checkIsConfigurationFacet(facet, "You can only update Configuration facets");
        // The body's id is overwritten with the path id, so the update always targets the facet
        // that was checked.
        configurationFacet.setId(facetId);
        return facetService.update(configurationFacet);
    }

    @DELETE
    @Path("{facetId:.*Facet[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteFacet(@PathParam("facetId") String facetId) {
        Facet facet = facetService.get(facetId);
        performConfigurationFacetPermissionChecks(facet);
        checkIsConfigurationFacet(facet, "You can only remove Configuration facets");
        facetService.delete(facetId);
    }

    @POST
    @Path("search")
    @PublicApiMember
    @Timed
    public List<Facet> searchFacets(FacetFilters facetFilters) {
        // Filters are validated first. The parent id, when present, takes precedence over the
        // target id when choosing the release for the view permission check.
        facetFilters.validate();
        String containerId = facetFilters.getParentId() != null ? facetFilters.getParentId() : facetFilters.getTargetId();
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(
                releaseIdFrom(containerId)
                , () -> permissions.checkView(releaseIdFrom(containerId)));
        // This may change the filters by filling in a default type before the service searches
        // with them.
        checkFiltersOnlyContainSearchableTypes(facetFilters);
        return facetService.search(facetFilters);
    }

    @GET
    @Path("types")
    @PublicApiMember
    @Timed
    public List<Descriptor> getFacetTypes(@QueryParam("baseType") String baseType) {
        return facetService.getFacetTypes(baseType);
    }

    @Override
    public String serviceName() {
        // Name under which this API is registered as an ApiService.
        return "facetApi";
    }

    private void performConfigurationFacetPermissionChecks(Facet facet) {
        // Write operations use the facet's target to find the release and fall back to the task
        // configuration facet edit permission on it.
        String releaseId = releaseIdFrom(facet.getTargetId());
        facetPermissions.checkThatScriptTaskBelongsToReleaseOrOtherwise(
                releaseId
                , () -> permissions.checkEditTaskConfigurationFacet(releaseId));
    }

    private void checkIsConfigurationFacet(Facet facet, String exceptionMsg) {
        // instanceOf also accepts subtypes of ConfigurationFacet.
        if (!facet.getType().instanceOf(valueOf(ConfigurationFacet.class))) {
            throw new IllegalArgumentException(exceptionMsg);
        }
    }

    private void checkFiltersOnlyContainSearchableTypes(FacetFilters facetFilters) {
        // A null or empty type list becomes a list holding only ConfigurationFacet, so an
        // unfiltered search never returns other facet kinds.
        if (facetFilters.getTypes() == null || facetFilters.getTypes().isEmpty()) {
            facetFilters.setTypes(newArrayList(valueOf(ConfigurationFacet.class)));
            return;
        }
        // Non-empty lists are accepted unless some type is TaskReportingRecord or a subtype, so
        // other facet types listed explicitly still pass.
        if (facetFilters.getTypes().stream()
                .anyMatch(facetType -> facetType.instanceOf(valueOf(TaskReportingRecord.class)))
                ) {
            throw new IllegalArgumentException("Facet filters contain type not searchable by this API");
        }
    }
}
