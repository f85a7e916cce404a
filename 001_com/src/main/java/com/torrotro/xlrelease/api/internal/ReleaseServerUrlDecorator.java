/*
 * Writes the configured server URL under the "serverUrl" metadata key of each release in the
 * batch.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.domain.Release;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The public URL of the server, which scripts and notifications link releases with.
 */
@Component
public class ReleaseServerUrlDecorator implements InternalMetadataDecorator {

    public static String SERVER_URL() {
        return "serverUrl";
    }

    @Override
    public String name() {
        return SERVER_URL();
    }

    @Override
    public void decorate(List<Release> releases, DecoratorsCache cache) {
        // Read once per call, or once per cache when the cache is shared. Every release in the
        // batch gets the same string.
        String serverUrl = cache.get(SERVER_URL(), () -> ServerConfiguration.getInstance().getServerUrl());
        releases.forEach(release -> release.get$metadata().put(SERVER_URL(), serverUrl));
    }
}
