// Stands in for the maker's library: the work folder of the current thread, under the work folder of the settings.
package com.torrotro.deployit.repository;

import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class WorkDirContext {
    private static final ThreadLocal<WorkDir> CURRENT = new ThreadLocal<>();

    private WorkDirContext() {
    }

    public static void initWorkdir() {
        initWorkdir("workdir");
    }

    /**
     * Gives the current thread a new, empty work folder whose name begins with the prefix.
     */
    public static void initWorkdir(String prefix) {
        try {
            File base = new File(XlrConfig.getInstance().repository().workDir());
            Files.createDirectories(base.toPath());
            CURRENT.set(new WorkDir(Files.createTempDirectory(base.toPath(), prefix).toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The work folder of the current thread; a new one when it has none or its folder was deleted.
     */
    public static WorkDir get() {
        if (CURRENT.get() == null || CURRENT.get().isDeleted()) {
            initWorkdir();
        }
        return CURRENT.get();
    }

    /**
     * Forgets the work folder of the current thread, without deleting it.
     */
    public static void clear() {
        CURRENT.remove();
    }
}
