/*
 * Builds the bindings for one script run on a JSR-223 SimpleScriptContext, putting every attribute
 * in engine scope. The constructor binds the server version. The add methods then bind the task's
 * release, phase and task, the API services, a logger, and the variable maps. Each variable map is
 * wrapped read-only unless the user holds the matching edit permission. Configuration item
 * properties are bound by name. Their names are also recorded in the lists
 * "_contextBindingsToWrap" and "_contextBindingsToUnwrap", which JythonScriptExecutor reads before
 * and after running the script. After the run, getValueProviderResult reads "result" back.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.api.v1.TaskReportingApi;
import com.torrotro.xlrelease.api.v1.script.TaskReportingApiHolder;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.security.FacetPermissionChecker;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.FacetService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class XlrScriptContext extends SimpleScriptContext {

    private static final Logger scriptLogger = LoggerFactory.getLogger("xlrelease.script");

    @SuppressWarnings("WeakerAccess")
    static final String ATTRIBUTE_RELEASE_VARIABLES = "_releaseVariables";
    @SuppressWarnings("WeakerAccess")
    static final String ATTRIBUTE_GLOBAL_VARIABLES = "_globalVariables";
    @SuppressWarnings("WeakerAccess")
    static final String ATTRIBUTE_FOLDER_VARIABLES = "_folderVariables";
    public static final String ATTR_VERSION = "_version";
    public static final String ATTR_RELEASE = "release";
    public static final String ATTR_PHASE = "phase";
    public static final String ATTR_TASK = "task";
    public static final String ATTR_VALUE_PROVIDER = "_valueProvider";
    public static final String ATTR_VALUE_PROVIDER_RESULT = "result";
    public static final String CONFIGURATION_ID_PROPERTY_NAME = "id";

    private String scriptPathForLog;

    public XlrScriptContext() {
        // The version is bound at construction, so every context carries "_version" before any add
        // method is called.
        setAttribute(ATTR_VERSION, CurrentVersion.get(), ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Adds domain objects as attributes: release, phase, task.
     */
    public void addDomainObjects(Task task) {
        // The release is taken from the task itself, and calling this again overwrites all three
        // bindings.
        final Release release = task.getRelease();
        setAttribute(ATTR_RELEASE, release, ScriptContext.ENGINE_SCOPE);
        setAttribute(ATTR_PHASE, task.getPhase(), ScriptContext.ENGINE_SCOPE);
        setAttribute(ATTR_TASK, task, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Adds an attribute for each API service in the {@link XLReleaseServiceHolder}.
     */
    public void addApi() {
        // Each service is bound as "_" plus its service name, so a service named "releaseApi"
        // becomes "_releaseApi". If two services share a name, the later one wins.
        XLReleaseServiceHolder.getApiServices().
                forEach(apiService -> setAttribute("_" + apiService.serviceName(), apiService, ENGINE_SCOPE));
    }

    /**
     * Adds an attribute for each API service except TaskReportingApi in the {@link XLReleaseServiceHolder}
     * and creates a {@link TaskReportingApi} so that it is tied to the specific task.
     */
    public void addCustomScriptApi(FacetService facetService, PermissionChecker permissions, FacetPermissionChecker facetPermissions) {
        XLReleaseServiceHolder.getApiServices().
                stream().
                filter(service -> !(service instanceof TaskReportingApi)).
                forEach(apiService -> setAttribute("_" + apiService.serviceName(), apiService, ENGINE_SCOPE));
        // The filter keeps the shared TaskReportingApi instances out. This binding holds an
        // instance built from the given facet service and permission checkers.
        setAttribute("_taskReportingApi", TaskReportingApiHolder.apply(facetService, permissions, facetPermissions), ENGINE_SCOPE);
    }

    /**
     * Adds an attribute for the script logger.
     */
    public void addScriptLogger() {
        setAttribute("logger", scriptLogger, ENGINE_SCOPE);
    }

    /**
     * Adds release variables as a var map under "_releaseVariables"; read-only unless the user may edit the release.
     */
    @SuppressWarnings("unchecked")
    void addReleaseVariables(Release release, PermissionChecker permissions, Map<String, Object> releaseVariables) {
        // When the user is not authenticated, hasPermission is not consulted. Without EDIT_RELEASE
        // the script gets an unmodifiable view, so writes to it throw
        // UnsupportedOperationException. With EDIT_RELEASE the caller's own map is bound, so the
        // script's writes land in it.
        if (permissions.isNotAuthenticated() || !permissions.hasPermission(XLReleasePermissions.EDIT_RELEASE, release)) {
            releaseVariables = Collections.unmodifiableMap(releaseVariables);
        }
        setAttribute(ATTRIBUTE_RELEASE_VARIABLES, releaseVariables, ENGINE_SCOPE);
    }

    /**
     * Adds global variables as a var map under "_globalVariables"; read-only unless the user may edit global variables.
     */
    @SuppressWarnings("unchecked")
    void addGlobalVariables(PermissionChecker permissions, Map<String, Object> globalVariables) {
        // This follows the same rule as release variables, but checks the global
        // EDIT_GLOBAL_VARIABLES permission instead of a permission on an object.
        if (permissions.isNotAuthenticated() || !permissions.hasGlobalPermission(XLReleasePermissions.EDIT_GLOBAL_VARIABLES)) {
            globalVariables =  Collections.unmodifiableMap(globalVariables);
        }
        setAttribute(ATTRIBUTE_GLOBAL_VARIABLES, globalVariables, ENGINE_SCOPE);
    }

    /**
     * Adds folder variables as a var map under "_folderVariables"; read-only unless the user may edit folder variables.
     */
    @SuppressWarnings("unchecked")
    void addFolderVariables(String folderId, PermissionChecker permissions, Map<String, Object> folderVariables) {
        // The permission is checked against the folder id, so edit rights on one folder do not
        // open another folder's variables.
        if (permissions.isNotAuthenticated() || !permissions.hasPermission(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId)) {
            folderVariables = Collections.unmodifiableMap(folderVariables);
        }
        setAttribute(ATTRIBUTE_FOLDER_VARIABLES, folderVariables, ENGINE_SCOPE);
    }

    /**
     * Adds each property of the configuration item to the context as an attribute named after the property.
     * Properties referencing a Configuration are added as a map of its property values; the others are
     * also registered in "_contextBindingsToWrap".
     */
    public void addProperties(ConfigurationItem configurationItem, Collection<PropertyDescriptor> properties) {
        for (PropertyDescriptor propertyDescriptor : properties) {
            String propertyName = propertyDescriptor.getName();
            // Only properties of kind CI whose referenced type is a Configuration subtype are
            // bound as property maps. These are not recorded in the wrap list.
            if (ciIsSubTypeOfConfiguration(propertyDescriptor)) {
                setAttribute(propertyName, getPropertiesMap(configurationItem, propertyName), ENGINE_SCOPE);
            } else {
                setAttribute(propertyName, configurationItem.getProperty(propertyName), ENGINE_SCOPE);
                // The name list is created on first use and appended to in place, so repeated
                // calls add duplicate names.
                addBindingToSugarify(propertyName, this, "_contextBindingsToWrap");
            }
        }
    }

    // Only the names are recorded, under "_contextBindingsToUnwrap", and no value is bound.
    // JythonScriptExecutor reads this list after the script has run.
    public void addPropertyBindings(Collection<PropertyDescriptor> properties) {
        properties.forEach(pd -> addBindingToSugarify(pd.getName(), this, "_contextBindingsToUnwrap"));
    }

    public void setScriptPathForLog(String scriptPathForLog) {
        this.scriptPathForLog = scriptPathForLog;
    }

    public String getScriptPathForLog() {
        return scriptPathForLog;
    }

    /**
     * For the CI sub-type Configuration we'll create a Map containing all its property names and values.
     */
    private Map<String, Object> getPropertiesMap(ConfigurationItem configurationItem, String propertyName) {
        // The cast holds because the caller has already checked that the property references a
        // Configuration subtype.
        Configuration ciProperty = (Configuration) configurationItem.getProperty(propertyName);
        // A property that is not set leaves the map null, so the script sees null under that name
        // rather than an empty map.
        Map<String, Object> ciProperties = null;
        if (null != ciProperty) {
            ciProperties = new HashMap<>();
            // The id is put in first, so a descriptor property that is also named "id" would
            // overwrite it. For example, a Configuration with id "Configuration/Http1" and
            // properties url and username yields a map with the keys id, url and username.
            ciProperties.put(CONFIGURATION_ID_PROPERTY_NAME, ciProperty.getId());
            Descriptor descriptor = ciProperty.getType().getDescriptor();
                for (PropertyDescriptor ciPropertyDescriptor : descriptor.getPropertyDescriptors()) {
                    ciProperties.put(ciPropertyDescriptor.getName(),
                            ciProperty.getProperty(ciPropertyDescriptor.getName()));
                }
        }
        return ciProperties;
    }

    private boolean ciIsSubTypeOfConfiguration(PropertyDescriptor propertyDescriptor) {
        // The kind is tested first, so getReferencedType is only consulted for CI properties.
        return propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(Configuration.class));
    }

    @SuppressWarnings("unchecked")
    private void addBindingToSugarify(String bindingName, ScriptContext scriptContext, String sugarifyType) {
        // getAttribute without a scope searches the scopes from lowest to highest, engine scope
        // first. A new list is stored in engine scope and then mutated in place by the add below.
        List<String> sugarifiedNames = (List<String>) scriptContext.getAttribute(sugarifyType);
        if (sugarifiedNames == null) {
            sugarifiedNames = new ArrayList<>();
            scriptContext.setAttribute(sugarifyType, sugarifiedNames, ScriptContext.ENGINE_SCOPE);
        }
        sugarifiedNames.add(bindingName);
    }

    @SuppressWarnings("unchecked")
    public Collection<Object> getValueProviderResult() {
        // This returns whatever was left under "result" in engine scope, or null if nothing was. A
        // value that is not a Collection fails the cast with ClassCastException.
        return (Collection<Object>) getAttribute(ATTR_VALUE_PROVIDER_RESULT, ScriptContext.ENGINE_SCOPE);
    }
}
