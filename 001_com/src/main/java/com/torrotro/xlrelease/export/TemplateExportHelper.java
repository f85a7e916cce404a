/*
 * Writes each attachment of a release template into a zip stream as its own entry, named by the
 * attachment's export filename and holding the file's bytes.
 */
package com.torrotro.xlrelease.export;

import com.google.common.io.ByteStreams;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class TemplateExportHelper {

    static void addAttachments(Release template, ZipOutputStream zipOutputStream) throws IOException {
        for (Attachment attachment : template.getAttachments()) {
            addAttachment(zipOutputStream, attachment);
        }
    }

    public static void addAttachment(ZipOutputStream zipOutputStream, Attachment attachment) throws IOException {
        String exportFilename = attachment.getExportFilename();
        // The caller owns the zip stream, and each entry is opened, filled and closed before the
        // next one starts. A duplicate export filename makes putNextEntry throw a ZipException.
        zipOutputStream.putNextEntry(new ZipEntry(exportFilename));
        try (InputStream inputStream = attachment.getFile().getInputStream()) {
            ByteStreams.copy(inputStream, zipOutputStream);
        }
        zipOutputStream.closeEntry();
    }
}
