/*
 * Lists the image content types a custom logo may have, each constant holding its MIME string.
 */
package com.torrotro.xlrelease.configuration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The image types a custom logo may have: those that browsers show.
 */
public enum CustomLogoContentType {
    PNG("image/png"),
    JPEG("image/jpeg"),
    GIF("image/gif"),
    SVG("image/svg+xml");

    private final String contentType;

    CustomLogoContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public static List<String> getBrowserTypes() {
        // Builds a new list on each call, in declaration order.
        return Arrays.stream(values()).map(CustomLogoContentType::getContentType).collect(Collectors.toList());
    }

    public static boolean isBrowserType(String contentType) {
        // A type matches only when it is equal, character for character and case included, to one
        // of the listed strings.
        return getBrowserTypes().contains(contentType);
    }
}
