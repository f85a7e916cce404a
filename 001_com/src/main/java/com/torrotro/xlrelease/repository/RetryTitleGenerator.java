package com.torrotro.xlrelease.repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetryTitleGenerator {

    /**
     * Matches a number in parentheses only at the very end of the title.
     */
    private static final Pattern CAPTURE_RETRY_COUNT_PATTERN = Pattern.compile("\\(([0-9]+)\\)$");

    public static String getNextTitle(String originalTitle) {
        Matcher matcher = CAPTURE_RETRY_COUNT_PATTERN.matcher(originalTitle);

        if (matcher.find()) {
            int retryCount = Integer.parseInt(matcher.group(1));
            // Example: "Deploy (2)" becomes "Deploy (3)"; numbers beyond int range make parseInt
            // throw.
            return matcher.replaceAll("(" + Integer.toString(retryCount + 1) + ")");
        }

        // Titles without a trailing count get " (1)" appended.
        return (originalTitle + " (1)");
    }
}
