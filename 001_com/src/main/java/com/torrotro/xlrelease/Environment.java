/*
 * Decides between development and production mode from whether the RELEASEITDEVMODE environment
 * variable is set, and holds the locations the server uses for web resources, plugin bundles and
 * Spring configuration. In development mode, class initialization scans ../plugins and ../modules
 * for plugin resource folders; in production that scan is skipped and the list is empty. All
 * members are static, so the scan runs at most once, when the class is first initialized.
 */
package com.torrotro.xlrelease;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Environment {
    // development mode switches
    public static final String PLUGIN_WEB_FOLDER = "web/include"; // This is where the plugins expect situate their resources in the product
    public static final String MAIN_RESOURCE_FOLDER = "src/main/resources";
    public static final String MAIN_WEB_FOLDER = MAIN_RESOURCE_FOLDER + "/web";
    public static final File WEB_PATH_SRC = new File("../core/xlr-ui/app/"); // in dev mode load the sources
    public static final File WEB_PATH_BUILD = new File("../core/xlr-ui/build/web/");
    public static final File SERVER_RESOURCES_PATH = new File("../core/xlr-ui/resources/");
    public static final File DEV_PLUGINS_PATH = new File(MAIN_WEB_FOLDER);
    /**
     * Filled during class initialization, so in development mode a failed scan surfaces as an
     * ExceptionInInitializerError on first use of this class rather than from a later call.
     */
    public static final File[] BUNDLED_PLUGIN_PATHS = collectPluginPaths("../plugins", "../modules").toArray(new File[16]);
    public static final File DEV_PLUGINS_CONVERTED_JS = new File("../core/xlr-ui/build/web/xlrelease-plugins.js");
    public static final File DEV_PLUGINS_CONVERTED_CSS = new File("../core/xlr-ui/build/web/xlrelease-plugins.css");
    public static final String PRD_PLUGINS_CONVERTED_JS = "web/xlrelease-plugins.js";
    public static final String PRD_PLUGINS_CONVERTED_CSS = "web/xlrelease-plugins.css";
    public static final String DEFAULT_SPRING_CONFIG =
            "classpath:spring/xlrelease-context.xml," +
            "classpath*:hotfix-context.xml";

    public static final String DEVMODE = "RELEASEITDEVMODE";

    public static boolean isProduction() {
        // Only presence is checked: a variable that is set but empty is non-null and still selects
        // development mode.
        return System.getenv(DEVMODE) == null;
    }

    public static boolean isDevelopment() {
        return !isProduction();
    }

    public static String getSpringConfig() {
        return DEFAULT_SPRING_CONFIG;
    }

    /**
     * Walks each base path up to 16 directory levels deep, following symbolic links, and keeps
     * paths whose trailing name elements are src/main/resources or src/main/resources/web; for
     * example ../plugins/foo/src/main/resources and ../plugins/foo/src/main/resources/web both
     * match. A missing base path makes Files.find throw an IOException, which becomes an
     * IllegalStateException.
     */
    private static List<File> collectPluginPaths(String... basePaths) {
        if (isProduction()) {
            return Collections.emptyList();
        }

        final List<File> paths = new ArrayList<>();

        try {
            for (String basePath : basePaths) {
                // try-with-resources closes each stream, releasing the directory handles
                // Files.find keeps open while walking.
                try (Stream<File> fileStream =
                        Files.find(Paths.get(basePath),
                                16,
                                (path, attr) -> path.endsWith(MAIN_RESOURCE_FOLDER) || path.endsWith(MAIN_WEB_FOLDER),
                                FileVisitOption.FOLLOW_LINKS).
                                map(Path::toFile)) {
                    paths.addAll(fileStream.collect(Collectors.toList()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to collect plugin paths.", e);
        }

        return paths;
    }
}
