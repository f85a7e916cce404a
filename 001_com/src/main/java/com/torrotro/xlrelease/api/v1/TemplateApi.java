/*
 * Exposes template operations as a JSON REST resource under /api/v1/templates. It searches, reads,
 * creates, updates, deletes and imports templates, creates or starts releases from a template, and
 * manages a template's variables and teams. Permission checks through PermissionChecker come
 * before the delegated call. Templates and releases go to ReleaseService and ReleaseActorService,
 * imports to TemplateImporter or UploadResource, variables to VariableComponent and teams to
 * TeamFacade. The path patterns match template ids whose last segment contains Release, and
 * variable ids whose last segment starts with Variable. Overloads without an HTTP method
 * annotation are not routed by JAX-RS and can only be reached as Java calls.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.internal.UploadResource;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.api.v1.forms.StartRelease;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xlrelease.views.TemplateFilters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/api/v1/templates")
@AllCILevels
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class TemplateApi implements ApiService {
    public static final String SERVICE_NAME = "templateApi";

    private ReleaseActorService releaseActorService;
    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private ReleaseSearchService releaseSearchService;
    private TemplateImporter templateImporter;
    private UploadResource uploadResource;
    private VariableComponent variableComponent;
    private TeamFacade teamFacade;

    @Autowired
    public TemplateApi(ReleaseActorService releaseActorService, PermissionChecker permissions, ReleaseService releaseService, ReleaseSearchService releaseSearchService, TemplateImporter templateImporter, UploadResource uploadResource, VariableComponent variableComponent, TeamFacade teamFacade) {
        this.releaseActorService = releaseActorService;
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.templateImporter = templateImporter;
        this.uploadResource = uploadResource;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
    }

    @Override
    public String serviceName() {
        return SERVICE_NAME;
    }

    @GET
    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String title,
                                      @QueryParam("tag") List<String> tags,
                                      @DefaultValue("0") @QueryParam("page") Long page,
                                      @DefaultValue("100") @QueryParam("resultsPerPage") Long resultsPerPage,
                                      @DefaultValue("1") @QueryParam("depth") Integer depth) {
        // A request for 101 results per page fails here, before any search runs.
        Checks.checkArgument(resultsPerPage <= 100L, "Number of results per page cannot be more than 100");

        // Title and tags are the only filters set. A null title or tag list is passed on as it is.
        TemplateFilters templateFilters = new TemplateFilters();
        templateFilters.setTitle(title);
        templateFilters.setTags(tags);

        // Page, page size and depth go to searchTemplates unchanged.
        ReleaseSearchResult searchResult = releaseSearchService.searchTemplates(templateFilters, page, resultsPerPage, depth);
        // Only the release list of the search result is returned.
        return searchResult.getReleases();
    }

    @PublicApiMember
    @Timed
    public List<Release> getTemplates(@QueryParam("title") String filter) {
        // Runs the same search with the HTTP defaults: no tags, page 0, 100 per page, depth 1.
        return getTemplates(filter, null, 0L, 100L, 1);
    }

    @PUT
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release updateTemplate(@PathParam("templateId") String templateId, Release template) {
        // The edit check uses the id from the path, and that same id is handed to updateTemplate.
        permissions.checkEdit(templateId);
        return releaseActorService.updateTemplate(templateId, template);
    }

    @PublicApiMember
    @Timed
    public Release updateTemplate(Release template) {
        // Takes the id from the template itself, so the edit check applies to template.getId().
        return updateTemplate(template.getId(), template);
    }

    @POST
    @PublicApiMember
    @Timed
    public Release createTemplate(Release template, @QueryParam("folderId") String folderId) {
        // Permissions are checked before the template is inspected. See checkTemplatePermissions
        // for how a missing folder id is handled.
        checkTemplatePermissions(folderId);
        // CiHelper.stripChildrenCis runs before the argument checks, so they see the template as
        // that call leaves it.
        CiHelper.stripChildrenCis(template);
        Checks.checkArgument(template.hasTitle(), "Template title is mandatory");
        Checks.checkArgument(template.hasValidStartDates(), "Dates are not valid");
        // The checks run in the order title, start dates, template flag. A template that fails
        // several checks is reported for the first one only.
        Checks.checkArgument(template.isTemplate(), "Only templates can be created");
        return releaseService.createTemplate(template, folderId);
    }

    @POST
    @Path("/import")
    @Consumes({MediaType.APPLICATION_JSON})
    @PublicApiMember
    @Timed
    public List<ImportResult> importTemplate(String json, @QueryParam("folderId") String folderId, @QueryParam("version") String version) {
        // The JSON string is turned into bytes with the platform default charset and given to the
        // importer as a stream.
        InputStream stream = new ByteArrayInputStream(json.getBytes());
        // The permission check comes before the importer reads the stream.
        checkTemplatePermissions(folderId);
        // The version may be null, and the two-argument overload always passes null.
        return templateImporter.importReleaseStream(stream, true, folderId, version);
    }

    @PublicApiMember
    @Timed
    public List<ImportResult> importTemplate(String json, @QueryParam("folderId") String folderId) {
        return importTemplate(json, folderId, null);
    }

    /**
     * Shares the /import path with importTemplate. JAX-RS picks this method for multipart bodies
     * and the other one for JSON, based on Consumes.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Timed
    public List<ImportResult> importTemplateAsXlr(@Context final HttpServletRequest request, @QueryParam("folderId") String folderId) throws IOException, FileUploadException {
        return uploadResource.importTemplates(request, folderId);
    }

    @GET
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public Release getTemplate(@PathParam("templateId") String templateId) {
        // The template is loaded before the view check because checkView here takes the Release
        // object, not an id.
        Release template = releaseService.findById(templateId);
        permissions.checkView(template);
        return template;
    }

    @DELETE
    @Path("/{templateId:.*Release[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteTemplate(@PathParam("templateId") String templateId) {
        // Deletion needs the global create-template permission and edit rights on the template.
        permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        permissions.check(XLReleasePermissions.EDIT_TEMPLATE, templateId);
        releaseActorService.deleteTemplate(templateId);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/create")
    @PublicApiMember
    @Timed
    public Release create(@PathParam("templateId") String templateId, CreateRelease createRelease) {
        // A folder id in the request moves the create check to that folder. Without one, the check
        // is made against the template.
        if(Objects.nonNull(createRelease.getFolderId())) {
            permissions.checkIsAllowedToCreateReleaseInFolder(createRelease.getFolderId());
        } else {
            permissions.checkIsAllowedToCreateReleaseFromTemplate(templateId);
        }

        // View permission on the template is checked in both cases.
        permissions.checkIsAllowedToViewTemplate(templateId);

        // Only the release title is required here. The rest of createRelease goes to
        // ReleaseService as it is.
        Checks.checkArgument(createRelease.getReleaseTitle() != null, "Release title is mandatory");
        return releaseService.createFromTemplate(templateId, createRelease);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/start")
    @PublicApiMember
    @Timed
    public Release start(@PathParam("templateId") String templateId, StartRelease startRelease) {
        // create accepts StartRelease, so the same permission and title checks run first. The
        // newly created release's id is then started as the authenticated user.
        Release release = create(templateId, startRelease);
        return releaseActorService.startRelease(release.getId(), User.AUTHENTICATED_USER, true);
    }

    @GET
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> getVariables(@PathParam("templateId") String templateId) {
        // The variable endpoints pass the ids from the path straight to VariableComponent.
        return variableComponent.getVariables(templateId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("variableId") String variableId) {
        return variableComponent.getVariable(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/possibleValues")
    @PublicApiMember
    @Timed
    public Collection<Object> getVariablePossibleValues(@PathParam("variableId") String variableId) {
        return variableComponent.getVariablePossibleValues(variableId);
    }

    @GET
    @Path("/{variableId:.*/Variable[^/]*}/used")
    @PublicApiMember
    @Timed
    public Boolean isVariableUsed(@PathParam("variableId") String variableId) {
        return variableComponent.isVariableUsed(variableId);
    }

    @POST
    @Path("/{variableId:.*/Variable[^/]*}/replace")
    @PublicApiMember
    @Timed
    public void replaceVariable(@PathParam("variableId") String variableId, VariableOrValue variableOrValue) {
        variableComponent.replaceVariable(variableId, variableOrValue);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("variableId") String variableId) {
        variableComponent.deleteVariable(variableId);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public Variable createVariable(@PathParam("templateId") String templateId,
                                                         com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The body uses the forms Variable type, while the returned value is the domain Variable.
        return variableComponent.createVariable(templateId, variable);
    }

    @PUT
    @Path("/{releaseId:.*Release[^/]*}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> updateVariables(@PathParam("releaseId") String releaseId, List<Variable> variables) {
        // The path parameter is named releaseId but uses the same pattern as the other template
        // routes.
        return variableComponent.updateVariables(releaseId, variables);
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("variableId") String variableId, Variable variable) {
        // The id from the path, not any id in the body, is given to VariableComponent.
        return variableComponent.updateVariable(variableId, variable);
    }

    @PublicApiMember
    @Timed
    public Variable updateVariable(Variable variable) {
        // Java-only overload that takes the id from the variable itself.
        return variableComponent.updateVariable(variable.getId(), variable);
    }

    @GET
    @Path("/permissions")
    @PublicApiMember
    @Timed
    public List<String> getPermissions() {
        // Returns the template permission names from XLReleasePermissions. No template id is
        // involved.
        return XLReleasePermissions.getTemplatePermissions();
    }

    @GET
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> getTeams(@PathParam("templateId") String templateId) {
        // Team reads and writes go to TeamFacade with the template id as the container id, so
        // TeamFacade's permission and validation rules apply.
        return teamFacade.getTeams(templateId);
    }

    @POST
    @Path("/{templateId:.*Release[^/]*}/teams")
    @PublicApiMember
    @Timed
    public List<TeamView> setTeams(@PathParam("templateId") String templateId, List<TeamView> teamDtos) {
        return teamFacade.setTeams(templateId, teamDtos);
    }

    private void checkTemplatePermissions(String folderId) {
        // Ids.isNullId decides the case. Without a folder, the global create-template permission
        // is needed; with one, edit-template permission on that folder is needed. createTemplate
        // and the JSON imports use this check.
        if (Ids.isNullId(folderId)) {
            permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        } else {
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);
        }
    }

}
