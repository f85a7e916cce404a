/*
 * Wraps the upload stream and keeps a running count of the bytes that the single-byte and array
 * reads actually return, throwing as soon as that count passes the limit.
 */
package com.torrotro.xlrelease.repository;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an attachment, refused with an IOException once more than the upload maximum is read.
 */
public class AttachmentSizeLimiter extends FilterInputStream {

    private final int maxSizeMegabytes;
    private long count;

    public AttachmentSizeLimiter(int maxSizeMegabytes, InputStream in) {
        super(in);
        this.maxSizeMegabytes = maxSizeMegabytes;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            // A result of -1 means end of stream, so only a real byte adds to the count.
            counted(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            counted(n);
        }
        return n;
    }

    private void counted(int n) throws IOException {
        count += n;
        // The limit is worked out in long, so a large megabyte count cannot overflow int: 100 MB
        // gives 104857600 bytes, and the read that brings the count to 104857601 throws.
        if (count > maxSizeMegabytes * 1024L * 1024L) {
            throw new IOException(String.format("The attachment is larger than the maximum upload size of %d MB", maxSizeMegabytes));
        }
    }
}
