// Stands in for the maker's library: the password encryption key could not be read or written.
package com.torrotro.deployit.util;

public class DeployitKeyStoreException extends RuntimeException {
    public DeployitKeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
