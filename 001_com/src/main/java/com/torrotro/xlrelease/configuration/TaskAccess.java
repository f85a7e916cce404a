/*
 * Records, for one task type, whether every user may use it or only holders of the listed roles.
 * The full constructor also derives the stored id from the type name, while the no-argument
 * constructor leaves the id unset and grants access to all.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may use a task type: everybody, or only the holders of the listed roles. One stored item per task type,
 * named after the type.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class TaskAccess extends BaseConfiguration {
    /**
     * Parent path of every item; the constructor appends "/TaskAccess_" and the name, e.g. name
     * "Foo" gives "Configuration/taskAccess/TaskAccess_Foo".
     */
    public static final String TASK_ACCESS_ROOT = "Configuration/taskAccess";

    @Property(label = "Task type")
    private String name;

    /**
     * Initialized to true to match the declared default, so an item built with the no-argument
     * constructor allows everyone.
     */
    @Property(defaultValue = "true", required = false, label = "Allowed to all users")
    private boolean allowedToAll = true;

    @Property(required = false, label = "Roles allowed")
    private List<String> roles = new ArrayList<>();

    public TaskAccess() {
    }

    /**
     * Copies roles into a new list, so later edits to the caller's list do not reach this item; a
     * null list throws NullPointerException.
     */
    public TaskAccess(String name, boolean allowedToAll, List<String> roles) {
        this.name = name;
        this.allowedToAll = allowedToAll;
        this.roles = new ArrayList<>(roles);
        setId(TASK_ACCESS_ROOT + "/TaskAccess_" + name);
    }

    public String getName() {
        return name;
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    /**
     * Returns the live list, so changes made through it change this item.
     */
    public List<String> getRoles() {
        return roles;
    }
}
