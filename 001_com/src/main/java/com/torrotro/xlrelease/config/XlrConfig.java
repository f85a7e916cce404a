/*
 * Loads the server settings once and reads them by key. bootConfig parses the installation file,
 * falls back to the classpath defaults for keys that file leaves out, and keeps the result in a
 * static field. getInstance returns the same object. The nested Server, Upload, Repository and
 * TimeoutSettings objects are made fresh on each call and read the outer config.
 */
package com.torrotro.xlrelease.config;

import java.io.File;
import java.time.Duration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The settings of the server: the defaults of {@link #defaultConfigName()} on the classpath, overridden by
 * conf/xl-release.conf of the installation.
 */
public class XlrConfig {

    private static final String DEFAULT_CONFIG_NAME = "xlrelease-defaults.conf";
    private static final String INSTALLATION_CONFIG = "conf/xl-release.conf";

    /**
     * Set once by bootConfig under the class lock, and returned unchanged afterwards.
     */
    private static XlrConfig instance;

    private final Config config;

    public XlrConfig(Config config) {
        // Substitutions are resolved only after the files are merged, so the installation file can
        // refer to keys that come from the defaults.
        this.config = config.resolve();
    }

    public static String defaultConfigName() {
        return DEFAULT_CONFIG_NAME;
    }

    /**
     * Synchronized so that concurrent first calls parse and store only one instance.
     */
    public static synchronized XlrConfig bootConfig() {
        if (instance == null) {
            instance = new XlrConfig(ConfigFactory.parseFile(new File(INSTALLATION_CONFIG))
                    .withFallback(ConfigFactory.parseResources(DEFAULT_CONFIG_NAME)));
        }
        return instance;
    }

    public static XlrConfig getInstance() {
        return bootConfig();
    }

    public Config rootConfig() {
        return config;
    }

    public String confFile_location() {
        return config.getString("xl.conf-file.location");
    }

    public String reportingEngineLocation() {
        return config.getString("xl.reporting.engine.location");
    }

    public boolean isClusterEnabled() {
        // Any mode other than exactly "default" counts as clustered.
        return !"default".equals(clusterMode().configOption());
    }

    public ClusterMode clusterMode() {
        return new ClusterMode(config.getString("xl.cluster.mode"));
    }

    public boolean isScriptSandboxEnabled() {
        return config.getBoolean("xl.security.scripting.sandbox.enabled");
    }

    public boolean isScriptSandboxDecryptPasswords() {
        return config.getBoolean("xl.security.scripting.sandbox.decryptPasswords");
    }

    public Server server() {
        return new Server();
    }

    public Repository repository() {
        return new Repository();
    }

    public TimeoutSettings timeoutSettings() {
        return new TimeoutSettings();
    }

    /**
     * The Typesafe Config getDuration call reads values such as "5 seconds". Like the other
     * getters, it throws when the key is missing.
     */
    public Duration durations_scriptOutputPollingInterval() {
        return config.getDuration("xl.durations.scriptOutputPollingInterval");
    }

    public Duration durations_customScriptTaskScheduleInterval() {
        return config.getDuration("xl.durations.customScriptTaskScheduleInterval");
    }

    public static class ClusterMode {
        private final String configOption;

        ClusterMode(String configOption) {
            this.configOption = configOption;
        }

        public String configOption() {
            return configOption;
        }
    }

    /**
     * Inner rather than static, so each instance reads the config of the XlrConfig that made it.
     */
    public class Server {
        public Upload upload() {
            return new Upload();
        }
    }

    public class Upload {
        /** The largest upload, in megabytes. */
        public int maxSize() {
            return config.getInt("xl.server.upload.max-size");
        }

        public long maxSizeBytes() {
            // The long constant makes the multiplication long. With 4096 MB, the result 4294967296
            // would overflow int.
            return maxSize() * 1024L * 1024L;
        }
    }

    public class Repository {
        public String workDir() {
            return config.getString("xl.repository.workDir");
        }
    }

    public class TimeoutSettings {
        public Duration releaseActionResponse() {
            return config.getDuration("xl.timeouts.releaseActionResponse");
        }

        public Duration failureHandlerTimeout() {
            return config.getDuration("xl.timeouts.failureHandlerTimeout");
        }
    }
}
