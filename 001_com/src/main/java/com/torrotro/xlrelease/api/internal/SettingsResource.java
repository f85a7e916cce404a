/*
 * Exposes application settings over JSON under /settings: read-only getters for reports, polling,
 * archiving, theme and system-message settings, generic CRUD for any configuration item whose id
 * starts with "Configuration", and upload and download of a custom logo. The getters read fixed
 * ids from the configuration repository and wrap the results in views. Among the handlers, the ci
 * endpoints and the logo upload call the ADMIN permission check before any repository or service
 * call. Creates go straight to the repository and then publish an event. Updates, deletes, the
 * theme and the logo save go through the configuration service. A missing item on read or download
 * becomes a 404 response.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlrelease.api.internal.converters.CustomLogoSettingsConverter;
import com.torrotro.xlrelease.configuration.ArchivingSettings;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.configuration.PollingSettings;
import com.torrotro.xlrelease.configuration.ReportsSettings;
import com.torrotro.xlrelease.configuration.SystemMessageSettings;
import com.torrotro.xlrelease.configuration.ThemeSettings;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ConfigurationService;
import com.torrotro.xlrelease.views.ArchivingSettingsView;
import com.torrotro.xlrelease.views.CustomLogoSettingsView;
import com.torrotro.xlrelease.views.PollingSettingsView;
import com.torrotro.xlrelease.views.ReportsSettingsView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@SuppressWarnings("WeakerAccess")
@Path("/settings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class SettingsResource {

    private static final Logger logger = LoggerFactory.getLogger(SettingsResource.class);

    private PermissionChecker permissions;

    private ConfigurationRepository configurationRepository;

    private ConfigurationService configurationService;

    private CustomLogoSettingsConverter customLogoSettingsConverter;

    private XLReleaseEventBus eventBus;

    @Autowired
    public SettingsResource(PermissionChecker permissionChecker, ConfigurationRepository configurationRepository, ConfigurationService configurationService,
                            CustomLogoSettingsConverter customLogoSettingsConverter, XLReleaseEventBus eventBus) {
        this.permissions = permissionChecker;
        this.configurationRepository = configurationRepository;
        this.configurationService = configurationService;
        this.customLogoSettingsConverter = customLogoSettingsConverter;
        this.eventBus = eventBus;
    }

    @GET
    @Timed
    @Path("reports")
    public ReportsSettingsView getReportsSettings() {
        // The cast relies on the item stored at this fixed id being a ReportsSettings; another
        // stored type fails with ClassCastException.
        ReportsSettings reportsSettings = (ReportsSettings) configurationRepository.read("Configuration/reports/ReportsSettings");
        return new ReportsSettingsView(reportsSettings);
    }

    @GET
    @Timed
    @Path("polling-interval")
    public PollingSettingsView getPollingInterval() {
        PollingSettings pollingSettings = (PollingSettings) configurationRepository.read("Configuration/settings/PollingSettings");
        return new PollingSettingsView(pollingSettings);
    }

    @GET
    @Timed
    @Path("archiving-settings")
    public ArchivingSettingsView getArchivingSettings() {
        ArchivingSettings archivingSettings = (ArchivingSettings) configurationRepository.read(ArchivingSettings.ARCHIVING_SETTINGS_ID);
        return new ArchivingSettingsView(archivingSettings);
    }

    @GET
    @Timed
    @Path("theme")
    public ThemeSettings getThemeSettings() {
        // Theme settings come from the configuration service rather than a direct repository read,
        // and the generic read below reuses this path for the theme id.
        return configurationService.getThemeSettings();
    }

    @GET
    @Timed
    @Path("system-message")
    public SystemMessageSettings getSystemMessage() {
        return (SystemMessageSettings) configurationRepository.read(SystemMessageSettings.SYSTEM_MESSAGE_SETTINGS_ID);
    }

    /**
     * The regex on ID means the path parameter must begin with "Configuration" and may contain
     * slashes, e.g. ci/Configuration/settings/PollingSettings binds ID to
     * "Configuration/settings/PollingSettings".
     */
    @GET
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public Response read(@PathParam("ID") String id) {
        permissions.check(PlatformPermissions.ADMIN);
        // The theme id is checked first so that its read takes the same service path as
        // getThemeSettings instead of the plain repository.
        if (id.equals(ThemeSettings.THEME_SETTINGS_ID)) {
            BaseConfiguration themeSettings = getThemeSettings();
            return Response.ok(themeSettings).build();
        }
        try {
            BaseConfiguration configuration = configurationRepository.read(id);
            return Response.ok(configuration).build();
        }
        catch (NotFoundException e) {
            // A missing id is logged only at debug level and answered with 404 rather than
            // propagating the exception.
            logger.debug(e.getMessage());
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @POST
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration create(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // The path id overwrites any id in the body, so the item is always stored under the URL's
        // id.
        configurationItem.setId(id);
        configurationRepository.create(configurationItem);
        // Re-reading after create makes the response and the published event carry the item as
        // stored, not the object the client sent.
        BaseConfiguration conf = configurationRepository.read(id);
        eventBus.publish(new ConfigurationCreatedEvent(conf));
        return conf;
    }

    @PUT
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public BaseConfiguration update(@PathParam("ID") String id, BaseConfiguration configurationItem) {
        permissions.check(PlatformPermissions.ADMIN);
        // Unlike create, this delegates to the service, which both creates a missing item and
        // updates an existing one, and publishes no event here.
        return configurationService.createOrUpdate(id, configurationItem);
    }

    @DELETE
    @Timed
    @Path("ci/{ID:Configuration.*}")
    public void delete(@PathParam("ID") String id) {
        permissions.check(PlatformPermissions.ADMIN);
        configurationService.delete(id);
    }

    @GET
    @Path("content-type/image")
    public List<String> getCustomLogoContentTypes() {
        // Lists the image content types a logo may have, and needs no permission check.
        return CustomLogoContentType.getBrowserTypes();
    }

    @POST
    @Timed
    @Path("custom-logo/upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public CustomLogoSettings setCustomLogo(@Context HttpServletRequest request) throws IOException {
        permissions.check(PlatformPermissions.ADMIN);
        try {
            ServletFileUpload upload = new ServletFileUpload();
            // The iterator streams the multipart parts from the request. The converter reads them
            // into logo settings, and the service stores the result.
            FileItemIterator fileItems = upload.getItemIterator(request);
            return configurationService.saveCustomLogo(customLogoSettingsConverter.fromFileItemIterator(fileItems));
        } catch (FileUploadException | IllegalArgumentException ex) {
            // Upload parse errors and converter rejections become 400 responses; an IOException
            // from reading the request propagates unchanged.
            throw new BadRequestException(ex);
        }
    }

    @GET
    @Path("custom-logo/download")
    public Response downloadCustomLogo() {
        try {
            CustomLogoSettings customLogoSettings = (CustomLogoSettings) configurationRepository.read(CustomLogoSettings.CUSTOM_LOGO_SETTINGS_ID);
            CustomLogoSettingsView customLogoSettingsView = customLogoSettingsConverter.toView(customLogoSettings);
            // The lambda runs only when the response body is written, copying the in-memory logo
            // bytes to the output stream.
            StreamingOutput output = stream -> {
                InputStream is = new ByteArrayInputStream(customLogoSettingsView.getContent());
                OverthereUtils.write(is, stream);
            };
            // The response content type is taken from the stored logo, so the browser receives the
            // image type it was uploaded with.
            return Response.ok(output, customLogoSettingsView.getContentType()).build();
        } catch (NotFoundException e) {
            return Response.status(Status.NOT_FOUND).build();
        }
    }
}
