// Stands in for the maker's library: the base of the errors that are answered with the status of their HttpResponseCodeResult.
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String messageFormat, Object... args) {
        super(args.length == 0 ? messageFormat : String.format(messageFormat, args));
    }

    public DeployitException(Throwable cause) {
        super(cause);
    }
}
