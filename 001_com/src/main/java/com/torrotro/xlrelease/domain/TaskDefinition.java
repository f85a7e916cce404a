package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * A task type as offered to users: its name, label, group and whether the user may use it.
 */
public class TaskDefinition {
    static final String CORE_GROUP = "Core";

    private final String type;
    private final String displayName;
    private final String displayGroup;
    private final boolean allowed;

    public TaskDefinition(Type type, boolean allowed) {
        this.type = type.toString();
        this.displayName = getDisplayName(type);
        this.displayGroup = getDisplayGroup(type);
        this.allowed = allowed;
    }

    /** Plug-in task types are grouped by their prefix, the built-in ones together. */
    public static String getDisplayGroup(Type type) {
        return type.getDescriptor().isAssignableTo(PythonScript.class) ? type.getPrefix() : CORE_GROUP;
    }

    public static String getDisplayName(Type type) {
        return type.getDescriptor().getLabel();
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
