// Stands in for the maker's library: argument checks that fail with IncorrectArgumentException.
package com.torrotro.deployit.checks;

public class Checks {

    public static void checkArgument(boolean condition, String messageFormat, Object... args) {
        if (!condition) {
            throw new IncorrectArgumentException(String.format(messageFormat, args));
        }
    }

    public static void checkTrue(boolean condition, String messageFormat, Object... args) {
        checkArgument(condition, messageFormat, args);
    }

    /** Fails when the value is null; the message names what is missing, e.g. checkNotNull(release, "given release"). */
    public static void checkNotNull(Object value, String what) {
        checkArgument(value != null, "%s is null", what);
    }

    public static class IncorrectArgumentException extends IllegalArgumentException {
        public IncorrectArgumentException(String message) {
            super(message);
        }
    }
}
