/*
 * Serves the REST endpoints under /api/v1/config for global variables, shared configuration items,
 * the system message settings and connection status checks, handing each request to the injected
 * services and repository. Every change to a variable or configuration checks permissions first.
 * Edit rights on a configuration depend on its folder: no folder id requires ADMIN, otherwise
 * EDIT_FOLDER_CONFIGURATION on that folder. Calls that take an id look up the stored
 * configuration, so the stored folder decides the permission rather than the request body. Search
 * results have their password properties cleared before they are returned.
 */
package com.torrotro.xlrelease.api.v1;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlplatform.documentation.PublicApi;
import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlplatform.documentation.ShowOnlyPublicApiMembers;
import com.torrotro.xlrelease.configuration.SystemMessageSettings;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.rest.AllCILevels;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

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
import static com.torrotro.deployit.security.permission.PlatformPermissions.ADMIN;
import static com.torrotro.xlrelease.repository.CiHelper.forFields;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_FOLDER_CONFIGURATION;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.variable.VariableHelper.checkVariableIdsAreTheSame;
import static com.torrotro.xlrelease.variable.VariableHelper.getStringVariableValues;
import static com.torrotro.xlrelease.variable.VariableHelper.isGlobalVariableId;

/**
 * REST API to access Configuration items (both global and shared).
 */
@Path("/api/v1/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
@PublicApi
@ShowOnlyPublicApiMembers
@AllCILevels
public class ConfigurationApiImpl implements ConfigurationApi {
    /**
     * These fields are assigned only by the autowired constructor; the no-argument constructor
     * leaves them all null.
     */
    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;
    private VariableService variableService;
    private ConfigurationRepository configurationRepository;
    private ConfigurationItemViewConverter configurationViewConverter;
    private SharedConfigurationStatusService sharedConfigurationStatusService;
    private ExternalVariableService externalVariableService;

    /**
     * Spring builds the controller through this constructor and supplies every collaborator.
     */
    @Autowired
    public ConfigurationApiImpl(PermissionChecker permissions,
                                VariableService variableService,
                                SharedConfigurationService sharedConfigurationService,
                                ConfigurationRepository configurationRepository,
                                ConfigurationItemViewConverter configurationViewConverter,
                                SharedConfigurationStatusService sharedConfigurationStatusService,
                                ExternalVariableService externalVariableService) {
        this.permissions = permissions;
        this.variableService = variableService;
        this.sharedConfigurationService = sharedConfigurationService;
        this.configurationRepository = configurationRepository;
        this.configurationViewConverter = configurationViewConverter;
        this.sharedConfigurationStatusService = sharedConfigurationStatusService;
        this.externalVariableService = externalVariableService;
    }

    public ConfigurationApiImpl(){}

    @GET
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public List<Variable> getGlobalVariables() {
        // Returns the variable list held by the global variables container that the service looks
        // up; no permission check is made for reading.
        return variableService.findGlobalVariablesOrEmpty().getVariables();
    }

    @GET
    @Path("/Configuration/variableValues/global")
    @PublicApiMember
    @Timed
    public Map<String, String> getGlobalVariableValues() {
        // Turns the same global variable list into a map from variable key to its value as a
        // string.
        return getStringVariableValues(variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    /**
     * The path pattern accepts any id whose last segment starts with "Variable" and has no further
     * slash, so "Global/Variable1" matches. The id is not checked to be global here.
     */
    @GET
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public Variable getGlobalVariable(@PathParam("variableId") String variableId) {
        return variableService.findById(variableId);
    }

    @POST
    @Path("/Configuration/variables/global")
    @PublicApiMember
    @Timed
    public Variable addGlobalVariable(com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The order is permission, then a non-empty key, then the external value reference, then
        // key uniqueness, so an unauthorised caller is rejected before any input is validated.
        permissions.check(EDIT_GLOBAL_VARIABLES);

        checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");

        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());

        // Keys must be unique among global variables: adding a second "env" when one already
        // exists throws ItemConflictException instead of creating a duplicate.
        if (variableService.findGlobalVariablesOrEmpty().getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemConflictException("A global variable already exists by key [%s]", variable.getKey());
        }

        return variableService.addGlobalVariable(variable.toReleaseVariable());
    }

    @PUT
    @Path("/{variableId:.*/Variable[^/]*}")
    @Timed
    public Variable updateGlobalVariable(@PathParam("variableId") String variableId, Variable variable) {
        // The id in the path must match the id in the body, and that id must have the global form,
        // before the permission check and the update run.
        checkVariableIdsAreTheSame(variableId, variable.getId());

        if (!isGlobalVariableId(variable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the global variable", variable.getId());
        }

        permissions.check(EDIT_GLOBAL_VARIABLES);
        return variableService.updateGlobalVariable(variable);
    }

    @PublicApiMember
    @Timed
    public Variable updateGlobalVariable(Variable variable) {
        // Uses the body's own id for both arguments, so the path-versus-body comparison always
        // sees equal values.
        return updateGlobalVariable(variable.getId(), variable);
    }

    @DELETE
    @Path("/{variableId:.*/Variable[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteGlobalVariable(@PathParam("variableId") String variableId) {
        permissions.check(EDIT_GLOBAL_VARIABLES);
        variableService.findById(variableId);                           // check it exists, throwing a nice exception if not
        variableService.deleteGlobalVariable(variableId);
    }

    public List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title) {
        // Both short overloads default to no folder and folderOnly false.
        return searchByTypeAndTitle(configurationType, title, null, false);
    }

    public List<? extends ConfigurationItem> searchByTypeAndTitle(String configurationType, String title, String folderId) {
        return searchByTypeAndTitle(configurationType, title, folderId, false);
    }

    @GET
    @Path("byTypeAndTitle")
    @PublicApiMember
    @Timed
    public List<Configuration> searchByTypeAndTitle(@QueryParam("configurationType") String configurationType,
                                                          @QueryParam("title") String title,
                                                          @QueryParam("folderId") String folderId,
                                                          @QueryParam("folderOnly") boolean folderOnly) {
        // The type name is parsed with Type.valueOf before the service searches by type, title and
        // optional folder.
        List<Configuration> items = sharedConfigurationService.searchByTypeAndTitle(Type.valueOf(configurationType), title, folderId, folderOnly);
        // Every property marked as a password is set to null on each returned item, so stored
        // secrets are not sent back in the response.
        items.forEach(it -> forFields(it, (prop) -> prop.isPassword(), (ci, prop) -> prop.set(ci, null)));
        return items;
    }

    @GET
    @Path("/{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public Configuration getConfiguration(@PathParam("configurationId") String configurationId) {
        return sharedConfigurationService.findById(configurationId);
    }

    @POST
    @PublicApiMember
    @Timed
    public Configuration addConfiguration(Configuration configuration) {
        // For a new item the folder id in the request body decides which permission is required.
        checkEditConfigurationPermissions(configuration);
        return sharedConfigurationService.create(configuration);
    }

    @PUT
    @Path("{configurationId:.*/Configuration[^/]*}")
    @Timed
    public Configuration updateConfiguration(@PathParam("configurationId") String configurationId, Configuration configuration) {
        // The permission is decided by the stored item found by the path id, so moving the body to
        // another folder id does not change which permission is checked.
        checkEditConfigurationPermissions(configurationId);
        return sharedConfigurationService.update(configurationId, configuration);
    }

    @PublicApiMember
    @Timed
    public Configuration updateConfiguration(Configuration configuration) {
        return updateConfiguration(configuration.getId(), configuration);
    }

    @DELETE
    @Path("{configurationId:.*/Configuration[^/]*}")
    @PublicApiMember
    @Timed
    public void deleteConfiguration(@PathParam("configurationId") String configurationId) {
        checkEditConfigurationPermissions(configurationId);
        sharedConfigurationService.delete(configurationId);
    }

    private void checkEditConfigurationPermissions(String configurationId) {
        Configuration configuration = sharedConfigurationService.findById(configurationId);
        // Loads the stored configuration so its folder id, not the caller's, is used for the
        // check.
        checkEditConfigurationPermissions(configuration);
    }

    private void checkEditConfigurationPermissions(Configuration configuration) {
        // A configuration without a folder is global and needs ADMIN; one inside a folder needs
        // EDIT_FOLDER_CONFIGURATION scoped to that folder id.
        if (configuration.getFolderId() == null) {
            permissions.check(ADMIN);
        } else {
            permissions.check(EDIT_FOLDER_CONFIGURATION, configuration.getFolderId());
        }
    }

    @GET
    @Path("system-message")
    @PublicApiMember
    @Timed
    public SystemMessageSettings getSystemMessage() {
        // Reads the single system message settings item by its fixed id; reading needs no
        // permission check here.
        return configurationRepository.read(SystemMessageSettings.SYSTEM_MESSAGE_SETTINGS_ID);
    }

    @PUT
    @Path("system-message")
    @PublicApiMember
    @Timed
    public SystemMessageSettings updateSystemMessage(SystemMessageSettings systemMessageSettings) {
        // Only ADMIN may change the system message.
        permissions.check(ADMIN);
        return configurationRepository.update(systemMessageSettings);
    }

    @POST
    @Path("status")
    @PublicApiMember
    @Timed
    public SharedConfigurationStatusResponse checkStatus(ConfigurationView configurationView) {
        // Builds a configuration from the submitted view, which may not be stored yet, and checks
        // edit permission on the folder it names before testing its status.
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        checkEditConfigurationPermissions(configuration);
        return sharedConfigurationStatusService.checkStatus(configuration);
    }

    @POST
    @Path("{configurationId:.*/Configuration[^/]*}/status")
    @PublicApiMember
    @Timed
    public SharedConfigurationStatusResponse checkStatus(@PathParam("configurationId") String configurationId) {
        // Unlike the view overload, this uses the stored configuration for both the permission
        // check and the status test.
        Configuration configuration = sharedConfigurationService.findById(configurationId);
        checkEditConfigurationPermissions(configuration);
        return sharedConfigurationStatusService.checkStatus(configuration);
    }
}
