/*
 * Accepts multipart form uploads for two jobs: importing templates, optionally into a folder, and
 * attaching files to an item named by a path id. Both methods check permissions first. They then
 * read the request as a stream of parts with Commons FileUpload and hand the parts to
 * TemplateImporter or UploadService, turning the results into views.
 */
package com.torrotro.xlrelease.api.internal;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plumbing.id.IdParam;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.export.TemplateImportContext;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/upload")
@Consumes(MediaType.MULTIPART_FORM_DATA)
@Produces(MediaType.TEXT_HTML + "; charset=utf-8")
@Controller
public class UploadResource {

    private static final String JSON_SUFFIX = ".json";

    private PermissionChecker permissionChecker;
    private TemplateImporter templateImporter;
    private UploadService uploadService;

    /**
     * Leaves all collaborators null; the request methods use fields that only the other
     * constructor sets.
     */
    public UploadResource() {
    }

    @Autowired
    public UploadResource(PermissionChecker permissionChecker, TemplateImporter templateImporter,
                          UploadService uploadService) {
        this.permissionChecker = permissionChecker;
        this.templateImporter = templateImporter;
        this.uploadService = uploadService;
    }

    @POST
    @Timed
    @Path("templates/zip")
    public List<ImportResult> importTemplates(@Context HttpServletRequest request, @QueryParam("folderId") String folderId) throws IOException, FileUploadException {
        // With no folder id the caller needs the global create-template permission; with one, the
        // caller needs edit-template permission on that folder.
        if (Ids.isNullId(folderId)) {
            permissionChecker.check(XLReleasePermissions.CREATE_TEMPLATE);
        } else {
            permissionChecker.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);
        }

        ServletFileUpload upload = new ServletFileUpload();
        // Parts are read in request order without being buffered. A non-multipart request makes
        // the library throw a FileUploadException, which leaves the method.
        FileItemIterator fileItems = upload.getItemIterator(
                request);
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();
            // Form fields are skipped and only the first file part is imported. The method returns
            // from inside the loop, so later parts are never read.
            if (!item.isFormField()) {
                try (InputStream stream = item.openStream()) {
                    // The suffix test ignores case. "Release.JSON" gives isJson true and isDsl
                    // false, "pack.zip" gives the reverse, and any other name leaves both false.
                    boolean isJson = item.getName().toLowerCase().endsWith(JSON_SUFFIX);
                    boolean isDsl = item.getName().toLowerCase().endsWith(".zip");
                    TemplateImportContext ctx = new TemplateImportContext(folderId, isJson, false, isDsl, null);
                    return templateImporter.importTemplate(stream, ctx);
                }
            }
        }
        // Reached when the request holds no file part, only form fields or nothing at all.
        throw new IllegalArgumentException("Missing file");
    }

    @POST
    @Timed
    @Path("attachment/{ciId}")
    public List<AttachmentView> addAttachment(@PathParam("ciId") @IdParam String ciId, @Context HttpServletRequest request) throws IOException {
        permissionChecker.checkEditAttachment(ciId);

        // Checked before parsing, so a non-multipart body gets a 400 response rather than a
        // library error.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new BadRequestException("Expected multipart content");
        }

        ServletFileUpload upload = new ServletFileUpload();
        // The total request size limit comes from the server upload configuration, and the library
        // enforces it while parts are read.
        upload.setSizeMax(XlrConfig.getInstance().server().upload().maxSizeBytes());
        try {
            FileItemIterator fileItems = upload.getItemIterator(request);

            List<AttachmentView> returnedViews = uploadService.addAttachment(ciId, fileItems)
                    .stream().map(AttachmentView::new).collect(Collectors.toList());

            // An upload that yields no attachments is a bad request, as is any FileUploadException
            // raised while parsing.
            if (returnedViews.isEmpty()) {
                throw new BadRequestException("Expected file upload");
            }
            return returnedViews;
        } catch (FileUploadException ex) {
            throw new BadRequestException(ex);
        }
    }
}
