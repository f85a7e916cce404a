/*
 * Reads the version from the release properties resource on the first call and keeps it; first
 * calls that race may each read the resource.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.ReleaseInfo;

/**
 * The version of the running server.
 */
public class CurrentVersion {

    private static final String RELEASE_INFO = "com/torrotro/deployit/release.properties";

    private static volatile String version;

    private CurrentVersion() {
    }

    public static String get() {
        if (version == null) {
            version = new ReleaseInfo(RELEASE_INFO).getVersion();
        }
        return version;
    }
}
