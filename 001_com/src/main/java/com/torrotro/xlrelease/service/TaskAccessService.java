/*
 * Decides which task types users may add or use. It builds one view per default task type and per
 * Python script type, each starting as allowed to all with no roles. It then overlays the stored
 * TaskAccess configurations, matched by type name. A user's allowed types are those whose merged
 * view grants one of their role names, or every type if the user is an admin. Task definitions and
 * permission checks are derived from that list. Updates write each view back as a TaskAccess
 * configuration.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.xlrelease.api.v1.views.TaskAccessView;
import com.torrotro.xlrelease.configuration.TaskAccess;
import com.torrotro.xlrelease.customscripts.ScriptTypes;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.PythonScriptDefinition;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.domain.TaskTypes;
import com.torrotro.xlrelease.repository.ConfigurationRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskAccessService {

    private ScriptTypes scriptTypes;
    private ConfigurationRepository configurationRepository;
    private ConfigurationService configurationService;
    private RoleService roleService;
    private PermissionEnforcer permissionEnforcer;

    @Autowired
    public TaskAccessService(ScriptTypes scriptTypes,
                             ConfigurationRepository configurationRepository,
                             ConfigurationService configurationService,
                             RoleService roleService, PermissionEnforcer permissionEnforcer) {
        this.scriptTypes = scriptTypes;
        this.configurationRepository = configurationRepository;
        this.configurationService = configurationService;
        this.roleService = roleService;
        this.permissionEnforcer = permissionEnforcer;
    }

    @Timed
    public List<TaskAccessView> getTaskAccesses() {
        final List<TaskAccessView> taskAccessViews = getAllTaskAccessViews();
        final List<TaskAccess> taskAccesses = readTaskAccesses();
        return mergeWithTaskAccesses(taskAccessViews, taskAccesses);
    }

    private List<TaskAccessView> getAllTaskAccessViews() {
        // Default task types come first, then Python script types; the list is rebuilt on every
        // call.
        return Stream.of(TaskTypes.getDefaultTaskTypes(), scriptTypes.getPythonScriptTypes())
                .flatMap(Collection::stream)
                .map(this::taskToAccessView)
                .collect(Collectors.toList());
    }

    private TaskAccessView taskToAccessView(final Type defaultType) {
        // Each type starts allowed to all with a new mutable role list, so the merge can append
        // stored roles to it.
        return new TaskAccessView(TaskDefinition.getDisplayGroup(defaultType), defaultType.toString(), TaskDefinition.getDisplayName(defaultType), true, new ArrayList<String>());
    }

    private List<TaskAccess> readTaskAccesses() {
        return configurationRepository.findAllByType(Type.valueOf(TaskAccess.class));
    }

    private List<TaskAccessView> mergeWithTaskAccesses(final List<TaskAccessView> taskAccessViews, final List<TaskAccess> taskAccesses) {
        // Guava's uniqueIndex throws on duplicate keys, so the same type name must not appear
        // twice among default and script types. The index holds the same view objects as the list,
        // so changes made through it show up in the returned list.
        final Map<String, TaskAccessView> accessesByTaskType = Maps.uniqueIndex(taskAccessViews, TaskAccessView::getTaskType);
        for (final TaskAccess taskAccess : taskAccesses) {
            final String taskType = taskAccess.getName();
            // Stored entries whose name matches no known task type are ignored.
            if (accessesByTaskType.containsKey(taskType)) {
                final TaskAccessView taskAccessView = accessesByTaskType.get(taskType);
                taskAccessView.setAllowedToAll(taskAccess.isAllowedToAll());
                taskAccessView.getRoles().addAll(taskAccess.getRoles());
            }
        }
        return taskAccessViews;
    }

    @Timed
    public List<Type> getAllowedTaskTypesForAuthenticatedUser() {
        final List<Role> roles = roleService.getRolesFor(Permissions.getAuthentication());
        final boolean isAdmin = permissionEnforcer.isCurrentUserAdmin();
        // Roles are reduced to a set of names, which is what the grant check compares against.
        final Set<String> roleNamesForAuthenticatedUser = new HashSet<String>(transform(roles, Role::getName));
        // Admins pass every type; everyone else keeps only the views granted to their role names.
        return getTaskAccesses().stream()
                .filter(taskAccess -> isAdmin || taskAccess.isGrantedForRoles(roleNamesForAuthenticatedUser))
                .map(TaskAccessView::toType)
                .collect(Collectors.toList());
    }

    private <T, R> List<R> transform(List<T> collection, Function<T, R> transform) {
        return collection.stream().map(transform).collect(Collectors.toList());
    }

    @Timed
    public List<TaskDefinition> getTaskDefinitions() {
        final List<Type> allowedTaskTypesForAuthenticatedUser = getAllowedTaskTypesForAuthenticatedUser();

        // Every known type yields a definition, even if not allowed, with isAllowed marking
        // whether the current user may use it. Types assignable to PythonScript become
        // PythonScriptDefinition.
        return transform(getAllTaskAccessViews(), taskAccessView -> {
            final Type type = taskAccessView.toType();
            boolean isAllowed = allowedTaskTypesForAuthenticatedUser.stream().anyMatch(allowedType -> allowedType.equals(type));
            if (type.getDescriptor().isAssignableTo(PythonScript.class)) {
                return new PythonScriptDefinition(type, isAllowed);
            } else {
                return new TaskDefinition(type, isAllowed);
            }
        });
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTask(Task task) {
        checkIfAuthenticatedUserCanUseTasks(Collections.singletonList(task));
    }


    @Timed
    public void checkIfAuthenticatedUserCanUseTasks(List<Task> tasks) {
        checkIfAuthenticatedUserCanUseTaskTypes(transform(tasks, Task::getTaskType));
    }


    @Timed
    public void checkIfAuthenticatedUserCanUseTaskType(Type taskType) {
        checkIfAuthenticatedUserCanUseTaskTypes(Collections.singletonList(taskType));
    }

    @Timed
    public void checkIfAuthenticatedUserCanUseTaskTypes(List<Type> taskTypes) {
        // With no authenticated user name, the check is skipped and nothing is thrown.
        if (null == Permissions.getAuthenticatedUserName()) {
            return;
        }

        Set<Type> rejectedTaskTypes = new HashSet<>(taskTypes);
        // The set difference leaves the requested types the user may not use. For example, a
        // request for {A, B} with only A allowed leaves {B} and throws.
        rejectedTaskTypes.removeAll(getAllowedTaskTypesForAuthenticatedUser());
        // A rejected set equal to ScriptTypes.UNKNOWN_TYPES is let through. Only an exact match
        // counts, so that set plus any other type still throws.
        if (!rejectedTaskTypes.isEmpty() && !rejectedTaskTypes.equals(ScriptTypes.UNKNOWN_TYPES)) {
            throw PermissionDeniedException.withMessage(String.format("Task use is not granted to you for types : '%s'", rejectedTaskTypes.toString()));
        }

    }

    @Timed
    public void updateTaskAccesses(final List<TaskAccessView> taskAccessesView) {
        for (TaskAccessView taskAccessView : taskAccessesView) {
            final TaskAccess taskAccess = new TaskAccess(taskAccessView.getTaskType(), taskAccessView.isAllowedToAll(), taskAccessView.getRoles());
            // Each view is saved through createOrUpdate, so saving again for the same type follows
            // whatever that method does for an existing item.
            configurationService.createOrUpdate(taskAccess);
        }
    }
}
