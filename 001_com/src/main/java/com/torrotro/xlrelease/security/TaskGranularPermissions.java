/*
 * Works out which task update directives a user holds on a release by checking a fixed set of
 * fine-grained edit permissions. getUpdateDirectives runs each mapped permission through
 * PermissionChecker and turns each granted one into its directive. It throws
 * PermissionDeniedException when none are granted, and the other public methods build on that set.
 * The map and its key set are instance fields whose initialisers run in declaration order before
 * the constructor body.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskGranularPermissions {

    /**
     * Decides whether the current user holds a permission on a release; every permission check in
     * this class goes through it.
     */
    private PermissionChecker permissionChecker;

    @Autowired
    public TaskGranularPermissions(PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
    }

    /**
     * Throws rather than returning false when the user holds none of the mapped permissions,
     * because getUpdateDirectives refuses an empty set.
     */
    public boolean hasEditTaskConfigurationGranularPermission(Release release) {
        return getUpdateDirectives(release).contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION);
    }

    /**
     * Example: a user granted only EDIT_TASK_TAGS and EDIT_TASK_DATES gets {UPDATE_TASK_TAGS,
     * UPDATE_TASK_DATES}. A returned set is never empty.
     */
    public Set<TaskUpdateDirective> getUpdateDirectives(Release release) {
        Set<TaskUpdateDirective> directives = allTaskGranularPermissions.stream().filter(permission -> permissionChecker.hasPermission(permission, release)).map(permissionToUpdateDirective::get).collect(Collectors.toSet());
        if (directives.isEmpty()) {
            throw PermissionDeniedException.withMessage("You are not allowed to edit tasks of this release.");
        }
        return directives;
    }

    /**
     * Looks the directives up first, so this also throws instead of returning false when no
     * granular permission is held.
     */
    public boolean hasDirectiveToUpdateAllProperties(Release release) {
        return hasDirectiveToUpdateAllProperties(release, getUpdateDirectives(release));
    }

    /**
     * Takes a set the caller already computed, so one lookup can serve several checks; a null or
     * empty set gives false. Templates need UPDATE_TEMPLATE_TASK and releases need
     * UPDATE_RELEASE_TASK. For example, a template with only UPDATE_RELEASE_TASK yields false.
     */
    public boolean hasDirectiveToUpdateAllProperties(Release release, Set<TaskUpdateDirective> directives) {
        boolean isDefinedAndNotEmpty = directives != null && !directives.isEmpty();

        return isDefinedAndNotEmpty &&
            (release.isTemplate() && directives.contains(TaskUpdateDirective.UPDATE_TEMPLATE_TASK) ||
                !release.isTemplate() && directives.contains(TaskUpdateDirective.UPDATE_RELEASE_TASK));
    }

    /**
     * The broad edit permission depends on whether the release is a template, and holding either
     * it or the configuration directive passes. If the broad permission is missing and no mapped
     * permission is held, the generic message from getUpdateDirectives is thrown before the
     * forPermission exception is reached.
     */
    public void checkHasEditTaskOrEditTaskConfiguration(Release release) {
        Permission permission = release.isTemplate() ? XLReleasePermissions.EDIT_TEMPLATE : XLReleasePermissions.EDIT_RELEASE_TASK;
        if (!permissionChecker.hasPermission(permission, release) && !hasEditTaskConfigurationGranularPermission(release)) {
            throw PermissionDeniedException.forPermission(permission, release.getId());
        }
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so each permission may
     * appear in only one row. Each row is cast out of Object[], so a mistyped row fails with
     * ClassCastException when the bean is created.
     */
    private final Map<Permission, TaskUpdateDirective> permissionToUpdateDirective = Stream.of(new Object[][]{
        {XLReleasePermissions.EDIT_RELEASE_TASK, TaskUpdateDirective.UPDATE_RELEASE_TASK},
        {XLReleasePermissions.EDIT_TEMPLATE, TaskUpdateDirective.UPDATE_TEMPLATE_TASK},
        {XLReleasePermissions.EDIT_RELEASE_TASK_CONFIGURATION, TaskUpdateDirective.UPDATE_TASK_CONFIGURATION},
        {XLReleasePermissions.EDIT_TASK_TAGS, TaskUpdateDirective.UPDATE_TASK_TAGS},
        {XLReleasePermissions.EDIT_RELEASE_TASK_SCRIPT, TaskUpdateDirective.UPDATE_TASK_SCRIPT},
        {XLReleasePermissions.EDIT_TASK_DATES, TaskUpdateDirective.UPDATE_TASK_DATES},
        {XLReleasePermissions.EDIT_TASK_FLAG, TaskUpdateDirective.UPDATE_TASK_FLAG},
        {XLReleasePermissions.EDIT_TASK_DESCRIPTION, TaskUpdateDirective.UPDATE_TASK_DESCRIPTION_AND_TITLE},
        {XLReleasePermissions.EDIT_RELEASE_FAILURE_HANDLER, TaskUpdateDirective.UPDATE_TASK_FAILURE_HANDLER},
        {XLReleasePermissions.EDIT_RELEASE_PRECONDITION, TaskUpdateDirective.UPDATE_TASK_PRECONDITION},
        {XLReleasePermissions.EDIT_TEMPLATE_FAILURE_HANDLER, TaskUpdateDirective.UPDATE_TEMPLATE_TASK_FAILURE_HANDLER},
        {XLReleasePermissions.EDIT_TEMPLATE_PRECONDITION, TaskUpdateDirective.UPDATE_TEMPLATE_TASK_PRECONDITION},
        {XLReleasePermissions.EDIT_BLACKOUT, TaskUpdateDirective.UPDATE_TASK_BLACKOUT_POSTPONE},
    }).collect(Collectors.toMap(data -> (Permission) data[0], data -> (TaskUpdateDirective) data[1]));

    /**
     * Must be declared after the map, because field initialisers run in order and the map would
     * otherwise still be null here. It holds exactly the permissions that getUpdateDirectives
     * checks.
     */
    private final Set<Permission> allTaskGranularPermissions = permissionToUpdateDirective.keySet();
}
