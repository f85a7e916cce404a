// Stands in for the maker's library: a file whose content is read once from a stream.
package com.torrotro.deployit.io;

import java.io.InputStream;

public class StreamWrappingOverthereFile {
    private final String name;
    private final InputStream content;

    public StreamWrappingOverthereFile(String name, InputStream content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return name;
    }

    public InputStream getInputStream() {
        return content;
    }
}
