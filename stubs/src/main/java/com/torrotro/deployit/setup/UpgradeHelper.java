// Stands in for the maker's library: copies the configuration, data folders and plug-ins of a previous installation into this one.
package com.torrotro.deployit.setup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

public class UpgradeHelper {

    private final File previousInstallation;
    private final boolean forceUpgrades;

    public UpgradeHelper(String previousInstallation, boolean forceUpgrades) {
        this.previousInstallation = new File(previousInstallation);
        this.forceUpgrades = forceUpgrades;
        if (!this.previousInstallation.isDirectory()) {
            throw new IllegalArgumentException("Previous installation " + previousInstallation + " is not a directory");
        }
    }

    /**
     * Copies the given files and folders, relative to the previous installation, into the working folder; the paths of
     * the last list are skipped. An existing file is overwritten when upgrades are forced, and otherwise only when the
     * user agrees.
     */
    public void copyData(List<String> files, List<String> dirs, List<?> skipped) {
        System.out.println("Copying data from the previous installation " + previousInstallation);
        files.forEach(file -> copy(previousInstallation.toPath().resolve(file), skipped));
        for (String dir : dirs) {
            Path source = previousInstallation.toPath().resolve(dir);
            if (Files.isDirectory(source)) {
                try (Stream<Path> paths = Files.walk(source)) {
                    paths.filter(Files::isRegularFile).forEach(path -> copy(path, skipped));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private void copy(Path source, List<?> skipped) {
        Path relative = previousInstallation.toPath().relativize(source);
        if (skipped.contains(relative.toString())) {
            return;
        }
        Path target = relative;
        try {
            if (Files.exists(target) && !forceUpgrades) {
                System.out.println(target + " exists already. Overwrite it?");
                if (!SetupHelperMethods.getBooleanResponse(true)) {
                    return;
                }
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Copied " + relative);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not copy " + source, e);
        }
    }
}
