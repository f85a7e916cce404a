package com.torrotro.xlrelease.api.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Builds the responses of downloads.
 */
public class ResponseHelper {

    /**
     * A response that streams a file for the browser to save under the given name.
     */
    public static Response streamFile(String fileName, StreamingOutput output, String contentType) {
        String encodedName;
        try {
            encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String asciiName = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        return Response.ok(output, contentType)
                .header("Content-Disposition", "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName)
                .build();
    }
}
