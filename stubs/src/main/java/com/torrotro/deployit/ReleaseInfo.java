// Stands in for the maker's library: the version and build date read from a properties resource.
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ReleaseInfo {

    private final Properties properties = new Properties();

    public ReleaseInfo(String resource) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getDate() {
        return properties.getProperty("date");
    }
}
