package com.torrotro.xlrelease.domain.notification;

/**
 * Priority of a notification mail, sent as its Importance header.
 */
public enum MailPriority {
    HIGH("High"),
    NORMAL("Normal"),
    LOW("Low");

    private final String importance;

    MailPriority(String importance) {
        this.importance = importance;
    }

    public String getImportance() {
        return importance;
    }

    /**
     * Reads the importance in any case; no value means no priority.
     */
    public static MailPriority fromString(String importance) {
        return importance == null ? null : valueOf(importance.trim().toUpperCase());
    }
}
