/*
 * Declares the server's permissions as shared Permission constants and returns the names of each
 * group as lists of strings. Each getter builds a new list through names, keeping the order in
 * which the constants are passed. getTemplatePermissions joins three of those lists, and the
 * global list also takes two platform permissions. DUMMY appears in none of the lists. isAdmin
 * decides the built-in administrator by name alone.
 */
package com.torrotro.xlrelease.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

/**
 * The permissions of the release server: global ones held through roles, and those that teams hold on folders,
 * templates and releases.
 */
public class XLReleasePermissions {

    // global
    public static final Permission CREATE_TEMPLATE = new Permission("template#create");
    public static final Permission CREATE_TOP_LEVEL_FOLDER = new Permission("folder#create_top_level");
    public static final Permission AUDIT_ALL = new Permission("release#audit_all");
    public static final Permission EDIT_GLOBAL_VARIABLES = new Permission("global_variables#edit");

    // folders
    public static final Permission VIEW_FOLDER = new Permission("folder#view");
    public static final Permission EDIT_FOLDER = new Permission("folder#edit");
    public static final Permission EDIT_FOLDER_SECURITY = new Permission("folder#edit_security");
    public static final Permission EDIT_FOLDER_TEAMS = new Permission("folder#edit_teams");
    public static final Permission EDIT_FOLDER_VARIABLES = new Permission("folder#edit_variables");
    public static final Permission EDIT_FOLDER_CONFIGURATION = new Permission("folder#edit_configuration");

    // templates
    public static final Permission VIEW_TEMPLATE = new Permission("template#view");
    public static final Permission EDIT_TEMPLATE = new Permission("template#edit");
    public static final Permission EDIT_TEMPLATE_PRECONDITION = new Permission("template#edit_precondition");
    public static final Permission EDIT_TEMPLATE_FAILURE_HANDLER = new Permission("template#edit_failure_handler");

    // releases
    public static final Permission VIEW_RELEASE = new Permission("release#view");
    public static final Permission EDIT_RELEASE = new Permission("release#edit");
    public static final Permission START_RELEASE = new Permission("release#start");
    public static final Permission ABORT_RELEASE = new Permission("release#abort");
    public static final Permission EDIT_RELEASE_TASK = new Permission("release#edit_task");
    public static final Permission EDIT_RELEASE_TASK_SCRIPT = new Permission("release#edit_task_script");
    public static final Permission EDIT_RELEASE_TASK_CONFIGURATION = new Permission("release#edit_task_configuration");
    public static final Permission EDIT_TASK_DATES = new Permission("release#edit_task_dates");
    public static final Permission EDIT_TASK_DESCRIPTION = new Permission("release#edit_task_description");
    public static final Permission EDIT_TASK_FLAG = new Permission("release#edit_task_flag");
    public static final Permission EDIT_TASK_TAGS = new Permission("release#edit_task_tags");
    public static final Permission EDIT_RELEASE_PRECONDITION = new Permission("release#edit_precondition");
    public static final Permission EDIT_RELEASE_FAILURE_HANDLER = new Permission("release#edit_failure_handler");
    public static final Permission EDIT_BLACKOUT = new Permission("release#edit_blackout");

    // triggers
    public static final Permission VIEW_TRIGGER = new Permission("trigger#view");
    public static final Permission EDIT_TRIGGER = new Permission("trigger#edit");

    // held by no one: a placeholder that is never shown
    public static final Permission DUMMY = new Permission("dummy");

    /**
     * Compared without regard to case, so "Admin" and "ADMIN" both count.
     */
    private static final String ADMIN_USERNAME = "admin";

    /** Loads this class, so that every permission above can be found by its name. */
    public static void init() {
        // The result of the lookup is discarded; calling this static method has already run the
        // static initialisers that create every constant above.
        Permission.find(PlatformPermissions.ADMIN.getPermissionName());
    }

    /** The built-in administrator. */
    public static boolean isAdmin(String username) {
        // equalsIgnoreCase gives false for null, so a null username is never the administrator.
        return ADMIN_USERNAME.equalsIgnoreCase(username);
    }

    /**
     * Six names: the platform's ADMIN and EDIT_SECURITY first, then the four global permissions
     * declared here.
     */
    public static List<String> getGlobalPermissions() {
        return names(PlatformPermissions.ADMIN, PlatformPermissions.EDIT_SECURITY, CREATE_TEMPLATE, CREATE_TOP_LEVEL_FOLDER, AUDIT_ALL, EDIT_GLOBAL_VARIABLES);
    }

    /**
     * Six names, the folder permissions in declaration order.
     */
    public static List<String> getFolderPermissions() {
        return names(VIEW_FOLDER, EDIT_FOLDER, EDIT_FOLDER_SECURITY, EDIT_FOLDER_TEAMS, EDIT_FOLDER_VARIABLES, EDIT_FOLDER_CONFIGURATION);
    }

    /**
     * Only the four template-level names; getTemplatePermissions adds the release and trigger
     * names to these.
     */
    public static List<String> getTemplateOnlyPermissions() {
        return names(VIEW_TEMPLATE, EDIT_TEMPLATE, EDIT_TEMPLATE_PRECONDITION, EDIT_TEMPLATE_FAILURE_HANDLER);
    }

    /**
     * Fourteen names, in the order given here.
     */
    public static List<String> getReleasePermissions() {
        return names(VIEW_RELEASE, EDIT_RELEASE, START_RELEASE, ABORT_RELEASE, EDIT_RELEASE_TASK, EDIT_RELEASE_TASK_SCRIPT,
                EDIT_RELEASE_TASK_CONFIGURATION, EDIT_TASK_DATES, EDIT_TASK_DESCRIPTION, EDIT_TASK_FLAG, EDIT_TASK_TAGS,
                EDIT_RELEASE_PRECONDITION, EDIT_RELEASE_FAILURE_HANDLER, EDIT_BLACKOUT);
    }

    public static List<String> getTriggerPermissions() {
        return names(VIEW_TRIGGER, EDIT_TRIGGER);
    }

    /** Everything a team of a template may hold: the template's own permissions and those of its releases and triggers. */
    public static List<String> getTemplatePermissions() {
        // Copied into an ArrayList, so the addAll calls below work whatever kind of list names
        // returns. The result has 4 + 14 + 2 = 20 names: template ones first, then release, then
        // trigger.
        List<String> permissions = new ArrayList<>(getTemplateOnlyPermissions());
        permissions.addAll(getReleasePermissions());
        permissions.addAll(getTriggerPermissions());
        return permissions;
    }

    /**
     * Maps each constant to its permission name, keeping the argument order; a permission passed
     * twice would appear twice.
     */
    private static List<String> names(Permission... permissions) {
        return Arrays.stream(permissions).map(Permission::getPermissionName).collect(Collectors.toList());
    }
}
