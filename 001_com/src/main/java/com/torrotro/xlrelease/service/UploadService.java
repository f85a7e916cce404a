/*
 * Stores uploaded files as attachments on a CI through AttachmentService. The multipart variant
 * walks the form items and skips plain form fields. It passes each file's stream through
 * FileContentValidation before attaching it, and returns the attachments in upload order. The
 * byte-array variant attaches the bytes directly, taking the content type from the file name.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.utils.FileContentValidation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadService {
    private static final Logger logger = LoggerFactory.getLogger(UploadService.class);

    private AttachmentService attachmentService;

    @Autowired
    public UploadService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @Timed
    public List<Attachment> addAttachment(String ciId, FileItemIterator fileItems) throws IOException, FileUploadException {
        List<Attachment> attachmentList = new ArrayList<>();

        // Each item's stream must be consumed before calling next, so each file is attached inside
        // the loop.
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();

            if (!item.isFormField()) {
                String filename = item.getName();
                String contentType = item.getContentType();
                // Both streams are closed after each attach, even if it throws. An exception here
                // ends the upload, and files attached earlier in the loop are not returned to the
                // caller.
                try (
                        InputStream notYetValidated = item.openStream();
                        InputStream validatedInputStream = FileContentValidation.apply(filename, notYetValidated).get()
                ) {
                    logger.debug("Attaching {} to {}", filename, ciId);
                    attachmentList.add(attachmentService.attach(ciId, filename, contentType, validatedInputStream));
                }
            }
        }

        return attachmentList;
    }

    @Timed
    public Attachment addAttachment(String ciId, String fileName, byte[] fileByteArray) throws IOException {
        logger.debug("Attaching {} to {}", fileName, ciId);
        // The content type comes from the default MimetypesFileTypeMap, looked up by the file
        // name's extension.
        return attachmentService.attach(ciId, fileName, MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName), new ByteArrayInputStream(fileByteArray));
    }
}
