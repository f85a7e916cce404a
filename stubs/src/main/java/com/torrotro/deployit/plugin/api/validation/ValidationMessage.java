// Stands in for the maker's library: one validation finding on a configuration item.
package com.torrotro.deployit.plugin.api.validation;

public class ValidationMessage {
    public enum Level { ERROR, WARNING, INFO }

    private final String ciId;
    private final String propertyName;
    private final String message;
    private final Level level;

    public ValidationMessage(String ciId, String propertyName, String message, String level) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
        this.level = level == null ? Level.ERROR : Level.valueOf(level);
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }
}
