package com.torrotro.xlrelease.domain.blackout;

/**
 * Names the release metadata that holds the blackout periods a release must wait for.
 */
public final class BlackoutMetadata {
    private BlackoutMetadata() {
    }

    public static String BLACKOUT() {
        return "blackout";
    }
}
