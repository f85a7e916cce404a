// Stands in for the maker's library: lists the files of a folder tree in path order.
package com.torrotro.xlplatform.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scala.collection.Iterable;
import scala.jdk.javaapi.CollectionConverters;

public class FolderChecksum {

    public static Iterable<File> listAllFilesSorted(File folder) {
        if (!folder.isDirectory()) {
            return CollectionConverters.asScala(List.<File>of());
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return CollectionConverters.asScala(paths.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
