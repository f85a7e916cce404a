// Stands in for the maker's library: a temporary folder for the files of one request or job.
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class WorkDir {
    private final File folder;
    private volatile boolean deleted;

    public WorkDir(File folder) {
        this.folder = folder;
    }

    public String getPath() {
        return folder.getPath();
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Deletes the folder with everything in it.
     */
    public void delete() {
        deleted = true;
        if (!folder.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
