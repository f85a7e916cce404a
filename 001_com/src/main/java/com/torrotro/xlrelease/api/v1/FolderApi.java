/*
 * Serves the folder REST resource under /api/v1/folders: listing and lookup of folders, template
 * and release search, folder create, delete, move and rename, folder teams, and folder variables.
 * Each endpoint that checks access first calls PermissionChecker against the folder or template id
 * from the path, and only then hands the work to FolderService, TeamFacade, FolderVariableService
 * or ExternalVariableService. Paging query parameters are wrapped in Optionals and combined by
 * Page.parse, and a missing depth falls back to DEFAULT_DEPTH. Overloads without HTTP annotations
 * pass nulls to the annotated methods so the same defaults apply.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.FolderService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.domain.folder.Folder.ROOT_FOLDER_ID;
import static com.torrotro.xlrelease.repository.Page.DEFAULT_DEPTH;
import static com.torrotro.xlrelease.repository.Page.parse;
import static java.util.Optional.ofNullable;

@Path("/api/v1/folders")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AllCILevels
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
public class FolderApi implements ApiService {
    /**
     * Route template shared by getFolder, addFolder and delete; the other routes repeat the same
     * regex inline. The greedy ".*" lets ids contain slashes, so "Applications/Folder1/Folder2"
     * matches because its last segment starts with "Folder" and has no further slash.
     */
    private final String EXPRESSION_FOLDER_ID = "/{folderId:.*(Folder[^/]*|Applications)}";
    private final PermissionChecker permissions;
    private final FolderService folderService;
    private final TeamFacade teamFacade;
    private final FolderVariableService folderVariableService;
    private final ExternalVariableService externalVariableService;

    /**
     * Spring supplies every collaborator once through this constructor, and the fields are never
     * reassigned afterwards.
     */
    @Autowired
    public FolderApi(PermissionChecker permissions, FolderService folderService, TeamFacade teamFacade, FolderVariableService folderVariableService,
                     ExternalVariableService externalVariableService) {
        this.permissions = permissions;
        this.folderService = folderService;
        this.teamFacade = teamFacade;
        this.folderVariableService = folderVariableService;
        this.externalVariableService = externalVariableService;
    }

    @Override
    public String serviceName() {
        return "folderApi";
    }

    // PUBLIC API V1
    @GET
    @Path("/list")
    @PublicApiMember
    public List<Folder> listRoot(@QueryParam("page") Long page, @QueryParam("resultsPerPage") Long resultsPerPage, @QueryParam("depth") Integer depth, @QueryParam("permissions") Boolean decorateWithPermissions) {
        // A missing permissions flag defaults to true, and absent paging values reach Page.parse
        // as empty Optionals.
        return folderService.listViewableFolders(Folder.ROOT_FOLDER_ID, parse(ofNullable(page), ofNullable(resultsPerPage), ofNullable(depth)), ofNullable(decorateWithPermissions).orElse(true));
    }

    @PublicApiMember
    public List<Folder> listRoot() {
        // Passing all nulls makes every query default apply, exactly as a bare GET /list would.
        return listRoot(null, null, null, null);
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/list")
    @PublicApiMember
    public List<Folder> list(@PathParam("folderId") String parentId, @QueryParam("page") Long page, @QueryParam("resultsPerPage") Long resultsPerPage, @QueryParam("depth") Integer depth, @QueryParam("permissions") Boolean decorateWithPermissions) {
        // Uses the same defaults as listRoot, but lists beneath the given parent id instead of
        // ROOT_FOLDER_ID.
        return folderService.listViewableFolders(parentId, parse(ofNullable(page), ofNullable(resultsPerPage), ofNullable(depth)), ofNullable(decorateWithPermissions).orElse(true));
    }

    @GET
    @Path("/find")
    @PublicApiMember
    public Folder find(@QueryParam("byPath") String path, @QueryParam("depth") Integer depth) {
        // The path lookup has no PermissionChecker call in this method, and a null depth becomes
        // DEFAULT_DEPTH().
        return folderService.findByPath(path, ofNullable(depth).orElse(DEFAULT_DEPTH()));
    }

    @GET
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public Folder getFolder(@PathParam("folderId") String folderId, @QueryParam("depth") Integer depth) {

        // Holders of the global AUDIT_ALL permission skip the per-folder VIEW_FOLDER check, while
        // everyone else must pass it for this folder id.
        if (!permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)) {
            permissions.check(XLReleasePermissions.VIEW_FOLDER, folderId);
        }

        return folderService.findById(folderId, ofNullable(depth).orElse(DEFAULT_DEPTH()));
    }

    @PublicApiMember
    public Folder getFolder(String folderId) {
        // A null depth here resolves to DEFAULT_DEPTH() in the annotated overload.
        return getFolder(folderId, null);
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/templates")
    @PublicApiMember
    public List<Release> getTemplates(@PathParam("folderId") String folderId, @QueryParam("page") Long page, @QueryParam("resultsPerPage") Long resultsPerPage, @QueryParam("depth") Integer depth) {

        // Folder visibility is checked for every id, including the root.
        permissions.checkViewFolder(folderId);

        // VIEW_TEMPLATE is additionally required only for non-root folders and only when the
        // caller lacks AUDIT_ALL.
        if (!Ids.isRoot(folderId) && !permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)) {
            permissions.check(XLReleasePermissions.VIEW_TEMPLATE, folderId);
        }

        return folderService.searchTemplates(folderId, parse(ofNullable(page), ofNullable(resultsPerPage), ofNullable(depth)));
    }

    @PublicApiMember
    public List<Release> getTemplates(String folderId) {
        return getTemplates(folderId, null, null, null);
    }

    @POST
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/releases")
    @PublicApiMember
    public List<Release> searchReleases(@PathParam("folderId") String folderId, @QueryParam("page") Long page, @QueryParam("resultsPerPage") Long resultsPerPage, @QueryParam("depth") Integer depth, ReleasesFilters releasesFilters) {

        // For the root folder both view checks are skipped, so the search runs without a
        // folder-level permission check here.
        if(!Ids.isRoot(folderId)) {
            permissions.checkViewFolder(folderId);
            permissions.checkView(folderId);
        }

        // A POST without a body is treated as an empty filter set instead of passing null to the
        // service.
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }

        // The service returns a wrapper object, and only its list of releases reaches the client.
        return folderService.searchReleases(folderId, releasesFilters, parse(ofNullable(page), ofNullable(resultsPerPage), ofNullable(depth))).getReleases();
    }

    @PublicApiMember
    public List<Release> searchReleases(String folderId, ReleasesFilters releasesFilters) {
        return searchReleases(folderId, null, null, null, releasesFilters);
    }

    @POST
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/templates/{templateId:.*Release[^/]*}")
    @PublicApiMember
    public void moveTemplate(@PathParam("folderId") String folderId, @PathParam("templateId") String templateId, @QueryParam("mergePermissions") Boolean mergeTeams) {
        // Both the template itself and the target folder need edit rights before anything moves.
        permissions.checkEdit(templateId);
        permissions.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);

        // Team merging is opt-in, since a missing query parameter means false. When merging is
        // requested, the caller also needs EDIT_FOLDER_SECURITY on the target folder.
        boolean shouldMergeTeams = ofNullable(mergeTeams).orElse(false);
        if (shouldMergeTeams) {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_SECURITY, folderId);
        }
        folderService.moveTemplate(folderId, templateId, shouldMergeTeams);
    }

    @PublicApiMember
    public void moveTemplate(String folderId, String templateId) {
        // Null mergeTeams means the move does not merge teams.
        moveTemplate(folderId, templateId, null);
    }

    @POST
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public Folder addFolder(@PathParam("folderId") String parentId, Folder folder) {
        // A top-level folder needs the global CREATE_TOP_LEVEL_FOLDER permission, while a nested
        // folder needs EDIT_FOLDER on its parent.
        if (ROOT_FOLDER_ID.equals(parentId)) {
            permissions.check(XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER);
        } else {
            permissions.check(XLReleasePermissions.EDIT_FOLDER, parentId);
        }

        return folderService.create(parentId, folder);
    }

    @DELETE
    @Path(EXPRESSION_FOLDER_ID)
    @PublicApiMember
    public void delete(@PathParam("folderId") String folderId) {
        // The root guard runs before the permission check, so deleting root is rejected with this
        // message whatever the caller's rights.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot delete root folder");
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);

        folderService.delete(folderId);
    }

    @POST
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/move")
    @PublicApiMember
    public void move(@PathParam("folderId") String folderId, @QueryParam("newParentId") String newParentId) {
        // Moving needs EDIT_FOLDER on both the folder being moved and its new parent. Unlike
        // addFolder, there is no special case when the new parent is the root id.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot move root folder");
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        permissions.check(XLReleasePermissions.EDIT_FOLDER, newParentId);

        folderService.move(folderId, newParentId);
    }

    @POST
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/rename")
    @PublicApiMember
    public void rename(@PathParam("folderId") String folderId, @QueryParam("newName") String newName) {
        // The root folder can never be renamed, and the new name goes to the service without
        // checks in this method.
        checkArgument(!ROOT_FOLDER_ID.equals(folderId), "Cannot rename root folder");
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);

        folderService.rename(folderId, newName);
    }

    @GET
    @Path("/permissions")
    @PublicApiMember
    public List<String> getPermissions() {
        // Builds a fresh list with folder permissions first and template permissions after. No
        // PermissionChecker call is made for this endpoint.
        List<String> folderPermissions = new ArrayList<String>();
        folderPermissions.addAll(XLReleasePermissions.getFolderPermissions());
        folderPermissions.addAll(XLReleasePermissions.getTemplatePermissions());
        return folderPermissions;
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/teams")
    @PublicApiMember
    public List<TeamView> getTeams(@PathParam("folderId") String folderId) {
        // Delegates directly to TeamFacade, with no PermissionChecker call in this method.
        return teamFacade.getTeams(folderId);
    }

    @POST
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/teams")
    @PublicApiMember
    public List<TeamView> setTeams(@PathParam("folderId") String folderId, List<TeamView> teamDtos) {
        // The request body list goes to TeamFacade unchanged, and the resulting team views are
        // returned.
        return teamFacade.setTeams(folderId, teamDtos);
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/folderOwner")
    public boolean isFolderOwner(@PathParam("folderId") String folderId) {
        // At least one action has to be checked, otherwise throw not allowed exception
        permissions.checkAny(folderId, XLReleasePermissions.EDIT_FOLDER_SECURITY, XLReleasePermissions.EDIT_FOLDER_TEAMS);
        // Admins always count as owners. Other users count as owners only if at least one of their
        // teams on this folder is marked as a folder-owner team.
        return permissions.isCurrentUserAdmin() || permissions.getUserFolderTeams(folderId).stream().anyMatch(Team::isFolderOwnerTeam);
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/variables")
    @PublicApiMember
    @Timed
    public List<Variable> listVariables(@PathParam("folderId") String folderId,
                                        @QueryParam("folderOnly") boolean folderOnly) {
        // folderOnly is a primitive boolean, so an absent query parameter reads as false and
        // yields the variables of the whole ancestry. Passing true restricts the result to the
        // immediate parent.
        permissions.checkViewFolder(folderId);
        if (folderOnly) {
            return folderVariableService.getAllFromImmediateParent(folderId).getVariables();
        } else {
            return folderVariableService.getAllFromAncestry(folderId).getVariables();
        }
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/variableValues")
    @PublicApiMember
    @Timed
    public Map<String, String> listVariableValues(@PathParam("folderId") String folderId,
                                                  @QueryParam("folderOnly") boolean folderOnly) {
        // Reuses listVariables, so the same view check applies. The variables are then flattened
        // into a name-to-string map by VariableHelper.
        return VariableHelper.getStringVariableValues(listVariables(folderId, folderOnly));
    }

    @POST
    @PublicApiMember
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/variables")
    @Timed
    public Variable createVariable(@PathParam("folderId") String folderId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The external variable reference is validated before conversion, so a missing or mistyped
        // reference fails before anything is created.
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());
        Variable releaseVariable = variable.toReleaseVariable();
        // The folder id comes from the path, not the request body, so the variable is always
        // created in the folder named in the URL.
        releaseVariable.setFolderId(folderId);
        return folderVariableService.createFolderVariable(releaseVariable);
    }

    @GET
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/{variableId:.*Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getVariable(@PathParam("folderId") String folderId, @PathParam("variableId") String variableId) {
        permissions.checkViewFolder(folderId);
        // Only variableId selects the variable, and folderId serves solely for the view check.
        return folderVariableService.findById(variableId);
    }

    @PUT
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/{variableId:.*Variable[^/]*}")
    @Timed
    public Variable updateVariable(@PathParam("folderId") String folderId, @PathParam("variableId") String variableId, Variable variable) {
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        // Overwrites any folder id in the body with the one from the path before updating.
        variable.setFolderId(folderId);
        return folderVariableService.updateFolderVariable(variableId, variable);
    }

    @PublicApiMember
    @Timed
    public Variable updateVariable(@PathParam("folderId") String folderId, Variable variable) {
        // Uses the variable's own id as the variable id, so the caller need not pass it
        // separately.
        return updateVariable(folderId, variable.getId(), variable);
    }

    @DELETE
    @Path("/{folderId:.*(Folder[^/]*|Applications)}/{variableId:.*Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteVariable(@PathParam("folderId") String folderId, @PathParam("variableId") String variableId) {
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        // Deletion is by variableId alone, and folderId is used only for the EDIT_FOLDER_VARIABLES
        // check.
        folderVariableService.deleteFolderVariable(variableId);
    }
}
