/*
 * Checks an upload by its lower-cased file extension. If the extension has known signatures, the
 * first bytes of the content must start with one of them. The result is a Try: Failure if the file
 * has no name, no signature matches, or the read fails. Otherwise it is Success with a stream
 * positioned at the first byte.
 */
package com.torrotro.xlrelease.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Checks that an uploaded file is what its name says: a file named as an image, a PDF or an
 * archive must begin as one. Gives back the content to read from its start.
 */
public final class FileContentValidation {

    /**
     * Maps each extension to the byte sequences a file may start with. Any one of them is enough.
     */
    private static final Map<String, byte[][]> SIGNATURES = new HashMap<>();

    static {
        byte[] zip = {'P', 'K'};
        SIGNATURES.put("png", new byte[][]{{(byte) 0x89, 'P', 'N', 'G'}});
        SIGNATURES.put("jpg", new byte[][]{{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}});
        // "jpeg" reuses the array stored for "jpg", so both extensions accept the same bytes.
        SIGNATURES.put("jpeg", SIGNATURES.get("jpg"));
        SIGNATURES.put("gif", new byte[][]{"GIF8".getBytes(StandardCharsets.US_ASCII)});
        SIGNATURES.put("pdf", new byte[][]{"%PDF".getBytes(StandardCharsets.US_ASCII)});
        // These formats are all zip containers, so each one is checked only for the zip "PK"
        // start.
        for (String archive : new String[]{"zip", "jar", "xlr", "docx", "xlsx", "pptx"}) {
            SIGNATURES.put(archive, new byte[][]{zip});
        }
        SIGNATURES.put("gz", new byte[][]{{(byte) 0x1F, (byte) 0x8B}});
    }

    private FileContentValidation() {
    }

    public static Try<InputStream> apply(String fileName, InputStream content) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return new Failure<>(new IllegalArgumentException("The uploaded file has no name"));
        }
        // extensionOf returns "" for a name with no dot. There is no entry for "", so such files
        // pass unchecked, like any unlisted extension.
        byte[][] signatures = SIGNATURES.get(extensionOf(fileName));
        if (signatures == null) {
            return new Success<>(content);
        }
        BufferedInputStream buffered = new BufferedInputStream(content);
        try {
            // The mark covers the 8 bytes read next. The reset then rewinds, so the caller still
            // reads the content from its first byte.
            buffered.mark(8);
            byte[] start = buffered.readNBytes(8);
            buffered.reset();
            for (byte[] signature : signatures) {
                // A file shorter than a signature fails it. For example, a 3-byte ".gif" file
                // cannot match the 4-byte "GIF8".
                if (start.length >= signature.length && Arrays.equals(Arrays.copyOf(start, signature.length), signature)) {
                    return new Success<>(buffered);
                }
            }
            return new Failure<>(new IllegalArgumentException(String.format("The content of '%s' does not match its file type", fileName)));
        } catch (IOException e) {
            return new Failure<>(e);
        }
    }

    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the text after the last dot counts, in root-locale lower case. For example,
        // "Backup.TAR.GZ" gives "gz".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
