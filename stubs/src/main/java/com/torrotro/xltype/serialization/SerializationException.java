// Stands in for the maker's library: a configuration item could not be read or written.
package com.torrotro.xltype.serialization;

public class SerializationException extends RuntimeException {
    public SerializationException(Exception cause) {
        super(cause);
    }
}
