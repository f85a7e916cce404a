/*
 * Converts between a multipart upload and the stored custom logo settings, which hold the image as
 * Base64 text. fromFileItemIterator encodes the first file part, and toView decodes the stored
 * text back to bytes for display.
 */
package com.torrotro.xlrelease.api.internal.converters;

import com.google.common.io.ByteStreams;
import com.torrotro.xlrelease.configuration.CustomLogoSettings;
import com.torrotro.xlrelease.views.CustomLogoSettingsView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.springframework.stereotype.Component;

/**
 * Reads an uploaded logo into the custom logo settings, and shows the stored logo as bytes.
 */
@Component
public class CustomLogoSettingsConverter {

    /**
     * The first file of the upload becomes the logo, with the content type it was sent with.
     */
    public CustomLogoSettings fromFileItemIterator(FileItemIterator fileItems) throws FileUploadException, IOException {
        // Form fields are skipped. The loop returns at the first file part, so any later files are
        // never read, and an upload with no file part ends in IllegalArgumentException.
        while (fileItems.hasNext()) {
            FileItemStream item = fileItems.next();
            if (!item.isFormField()) {
                // try-with-resources closes the part's stream once it has been read in full or the
                // read has failed.
                try (InputStream stream = item.openStream()) {
                    CustomLogoSettings settings = new CustomLogoSettings();
                    settings.setId(CustomLogoSettings.CUSTOM_LOGO_SETTINGS_ID);
                    settings.setContentType(item.getContentType());
                    settings.setContent(Base64.getEncoder().encodeToString(ByteStreams.toByteArray(stream)));
                    return settings;
                }
            }
        }
        throw new IllegalArgumentException("Missing file");
    }

    public CustomLogoSettingsView toView(CustomLogoSettings settings) {
        // Settings without content give an empty byte array instead of failing to decode.
        byte[] content = settings.getContent() == null ? new byte[0] : Base64.getDecoder().decode(settings.getContent());
        return new CustomLogoSettingsView(settings.getContentType(), content);
    }
}
