// Stands in for the maker's library: closes a stream and ignores a failure to do so.
package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public class Closeables {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
