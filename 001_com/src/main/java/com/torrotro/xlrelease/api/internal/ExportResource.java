/*
 * Streams files out of the REST API: attachments through ReleaseApi, a release as an iCalendar
 * file, and a template as a zip archive. Both exports load the release, check view permission and
 * strip fields through ReleaseService. Each then returns a StreamingOutput that ResponseHelper
 * names after the release title plus an extension. The zip export holds a work directory for the
 * request and deletes it once the archive has been written.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.calendar.ReleaseCalendar;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/export")
@Controller
public class ExportResource {

    private static final String ICS_CONTENT_TYPE = "text/calendar";
    private static final String ICS_EXTENSION = ".ics";

    private static final String XLR_EXTENSION = ".xlr";
    private static final String APPLICATION_ZIP_MEDIA_TYPE = "application/zip";

    private PermissionChecker permissions;
    private ReleaseService releaseService;
    private TeamService teamService;
    private ReleaseApi releaseApi;
    private TemplateExporter templateExporter;

    @Autowired
    public ExportResource(PermissionChecker permissions, TemplateExporter templateExporter,
                          ReleaseService releaseService, TeamService teamService, ReleaseApi releaseApi) {
        this.permissions = permissions;
        this.templateExporter = templateExporter;
        this.releaseService = releaseService;
        this.teamService = teamService;
        this.releaseApi = releaseApi;
    }

    @GET
    @Workdir(prefix = "download")
    @Path("attachments/{attachmentId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAttachment(@PathParam("attachmentId") @IdParam String attachmentId) {
        // Hands the whole request, including building the response, to
        // ReleaseApi.downloadAttachment.
        return releaseApi.downloadAttachment(attachmentId);
    }

    @GET
    @Path("calendar/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportReleaseToCalendar(@PathParam("releaseId") @IdParam String releaseId) {
        // Archived releases are found as well, so they can still be exported to a calendar. The
        // permission check then runs on the loaded release object.
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        releaseService.decorateRemovingUnnecessaryFields(release);
        // The calendar text is built before the response is returned. An error while building it
        // therefore fails the request up front, and the lambda only writes the finished text as
        // UTF-8 bytes.
        String calendarContent = new ReleaseCalendar(release).toString();
        StreamingOutput output = outputStream -> {
            outputStream.write(calendarContent.getBytes("UTF-8"));
        };
        String fileName = release.getTitle() + ICS_EXTENSION;
        return ResponseHelper.streamFile(fileName, output, ICS_CONTENT_TYPE);
    }

    @GET
    @Workdir(prefix = "export")
    @Path("zip/{releaseId}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportTemplateToZip(@PathParam("releaseId") @IdParam String releaseId) {
        // Permission is checked by id before anything is loaded. A caller without view rights is
        // stopped before learning whether the id is a template.
        permissions.checkView(releaseId);

        // Captured in a local now, so that the lambda, which runs later while the response body is
        // written, deletes this request's directory.
        WorkDir workDir = WorkDirContext.get();
        Release release = releaseService.findById(releaseId);
        // Throws IllegalArgumentException for a release that is not a template, and only after the
        // view check has passed.
        Preconditions.checkArgument(release.isTemplate(), "Only templates can be exported.");
        // Both decorations change this same release object, which the lambda later exports, so
        // they must run before the response is built.
        teamService.decorateWithEffectiveTeams(release);
        releaseService.decorateRemovingUnnecessaryFields(release);

        // The finally deletes the work directory even when the export fails partway through
        // writing.
        StreamingOutput output = outputStream -> {
            try {
                templateExporter.exportTemplate(release, outputStream);
            } finally {
                workDir.delete();
            }
        };

        String fileName = release.getTitle() + XLR_EXTENSION;
        return ResponseHelper.streamFile(fileName, output, APPLICATION_ZIP_MEDIA_TYPE);
    }

}
