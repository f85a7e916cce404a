package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the scripts that types name by their classpath location.
 */
public final class ScriptHelper {

    private ScriptHelper() {
    }

    /** The script at the "scriptLocation" of the item, for example a facet check. */
    public static String getScript(ConfigurationItem ci) throws IOException {
        return readScript(ci.getProperty("scriptLocation"));
    }

    public static String readScript(String location) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ScriptHelper.class.getClassLoader();
        try (InputStream stream = loader.getResourceAsStream(location)) {
            if (stream == null) {
                throw new IOException("Script not found on the classpath: " + location);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
