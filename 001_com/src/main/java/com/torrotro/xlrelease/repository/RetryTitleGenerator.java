/*
 * Builds the title for a retry: it increments a trailing parenthesised number, or otherwise
 * appends " (1)".
 */
package com.torrotro.xlrelease.repository;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetryTitleGenerator {

    /**
     * The $ anchor matches only a number at the very end, so "Run (2) now" gets " (1)" appended.
     */
    private static final Pattern CAPTURE_RETRY_COUNT_PATTERN = Pattern.compile("\\(([0-9]+)\\)$");

    public static String getNextTitle(String originalTitle) {
        Matcher matcher = CAPTURE_RETRY_COUNT_PATTERN.matcher(originalTitle);

        if (matcher.find()) {
            BigInteger retryCount = new BigInteger(matcher.group(1));
            // Example: "Deploy (2)" becomes "Deploy (3)", however large the number.
            return matcher.replaceAll("(" + retryCount.add(BigInteger.ONE) + ")");
        }

        return originalTitle + " (1)";
    }
}
