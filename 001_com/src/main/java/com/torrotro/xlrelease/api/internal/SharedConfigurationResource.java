/*
 * Serves shared configuration instances under /configurations: it lists their descriptors, runs
 * CRUD on instances, tests a connection and asks whether a configuration has a script. Each
 * handler converts between ConfigurationView and the domain Configuration through the view
 * converter and delegates storage to the shared configuration service. Most handlers require ADMIN
 * first. The descriptor list and the script query make no check, the anonymized listing skips it,
 * and the connection test skips it when the submitted configuration has no id. The connection test
 * merges stored password properties into the submitted item before checking status, then repairs
 * the RESTEasy context-data map before returning.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ExportHook;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
import javax.ws.rs.ext.Providers;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@SuppressWarnings("WeakerAccess")
@Path("/configurations")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class SharedConfigurationResource {
    private SharedConfigurationService sharedConfigurationService;
    private PermissionChecker permissions;

    private ConfigurationItemViewConverter configurationViewConverter;
    private SharedConfigurationStatusService sharedConfigurationStatusService;

    @Autowired
    public SharedConfigurationResource(SharedConfigurationService sharedConfigurationService,
                                       PermissionChecker permissions,
                                       ConfigurationItemViewConverter configurationViewConverter,
                                       SharedConfigurationStatusService sharedConfigurationStatusService) {
        this.sharedConfigurationService = sharedConfigurationService;
        this.permissions = permissions;
        this.sharedConfigurationStatusService = sharedConfigurationStatusService;

        this.configurationViewConverter = configurationViewConverter;
    }

    @GET
    @Timed
    @Path("descriptors")
    public List<Descriptor> getDescriptors() {
        return sharedConfigurationService.findAllConfigurationDescriptors();
    }

    @GET
    public List<ConfigurationView> getInstances(@QueryParam("anonymized") boolean anonymized) {
        if (anonymized) {
            return sharedConfigurationService.findAll().stream().map(configurationViewConverter::toAnonymizedView).collect(Collectors.toList());
        }
        else {
            permissions.check(PlatformPermissions.ADMIN);
            return sharedConfigurationService.findAll().stream().map(configurationViewConverter::toView).collect(Collectors.toList());
        }
    }

    @POST
    public ConfigurationView addInstance(ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        // The returned view is built from what the service returns after create, so fields the
        // service assigns, such as the id, reach the client.
        Configuration configuration = sharedConfigurationService.create(configurationViewConverter.fromView(configurationView));
        return configurationViewConverter.toView(configuration);
    }

    @GET
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView getInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(PlatformPermissions.ADMIN);
        Configuration configuration = sharedConfigurationService.findById(configurationInstanceId);
        return configurationViewConverter.toView(configuration);
    }

    @PUT
    @Timed
    @Path("{configurationInstanceId:((?!descriptors).)*}")
    public ConfigurationView updateInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId, ConfigurationView configurationView) {
        permissions.check(PlatformPermissions.ADMIN);
        Configuration configuration = sharedConfigurationService.update(configurationInstanceId, configurationViewConverter.fromView(configurationView));
        return configurationViewConverter.toView(configuration);
    }

    @DELETE
    @Timed
    @Path("{configurationInstanceId}")
    public void deleteInstance(@IdParam(IdType.CONFIGURATION) @PathParam("configurationInstanceId") String configurationInstanceId) {
        permissions.check(PlatformPermissions.ADMIN);
        sharedConfigurationService.delete(configurationInstanceId);
    }

    @Timed
    @Path("status")
    @POST
    public SharedConfigurationStatusResponse checkConnection(ConfigurationView configurationView) {
        // The id from the submitted view decides the flow: null means an unsaved configuration
        // with no stored counterpart.
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        String id = configuration.getId();
        // The stored secrets are read only for those who may read the stored configuration.
        if (id != null) {
            permissions.check(PlatformPermissions.ADMIN);
        }
        // For a stored id the current item is loaded so the password helper can use its
        // properties; for a new one an empty Optional is passed.
        Optional<ConfigurationItem> original = id == null ? Optional.empty() : Optional.of(sharedConfigurationService.findById(id));
        PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava(original, configuration);
        // The status check runs on the submitted configuration after the password helper has
        // processed it.
        SharedConfigurationStatusResponse response = sharedConfigurationStatusService.checkStatus(configuration);
        // Runs after the status check, restoring the Providers entry if the context data map is
        // empty by then, before the response is returned.
        fixRestEasyProviders();
        return response;
    }

    @Timed
    @Path("hasScript")
    @POST
    public Boolean hasScript(ConfigurationView configurationView) {
        Configuration configuration = configurationViewConverter.fromView(configurationView);
        // An ExportHook always yields false without consulting the status service; other types
        // defer to it.
        return !(configuration instanceof ExportHook) && sharedConfigurationStatusService.hasScript(configuration);
    }

    // Restores the Providers context entry when the context data map has been left empty
    private void fixRestEasyProviders() {
        // Only a completely empty map is refilled. A map that holds other entries but lacks
        // Providers is left unchanged.
        if (ResteasyProviderFactory.getContextDataMap().isEmpty()) {
            // A fresh factory instance is registered under Providers, not the factory that was in
            // place before.
            ResteasyProviderFactory.getContextDataMap().put(Providers.class, new ResteasyProviderFactory());
        }
    }
}
