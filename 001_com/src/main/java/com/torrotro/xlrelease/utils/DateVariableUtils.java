package com.torrotro.xlrelease.utils;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

/**
 * Reads the value of a date variable given as text.
 */
public final class DateVariableUtils {

    private DateVariableUtils() {
    }

    /**
     * The date of an ISO 8601 text, such as "2024-05-01T17:00:00Z"; other text is an illegal argument.
     */
    public static Date parseDate(String text) {
        return DatatypeConverter.parseDateTime(text).getTime();
    }
}
