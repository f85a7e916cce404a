/*
 * The check methods throw PermissionDeniedException, the has, can and is methods answer with a
 * boolean, and the filter methods keep only the ids that pass. Permissions on an item come from
 * getUserTeams: it reduces any id to its release id, asks SecuredCis for the effective secured
 * item, and keeps the teams that list the user by name (in any case) or one of the user's roles.
 * Which permission is asked often depends on whether the id belongs to a template, which
 * isTemplate looks up in the release repository. Global permissions go through the permission
 * enforcer instead of teams.
 */
package com.torrotro.xlrelease.security;

import com.torrotro.deployit.core.rest.api.SecurityResource;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.views.TeamView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.security.XLReleasePermissions.*;

/**
 * Checks the permissions of the current user: the administrator passes every check; global permissions come from
 * the global roles of the user; permissions on a folder, template or release come from the teams on it, or on the
 * nearest folder above it that has teams, whose members are the user or one of the user's roles.
 */
@Component
public class PermissionChecker {

    /**
     * Answers the admin and global questions; permissions on items are decided here from teams.
     */
    private final PermissionEnforcer permissionEnforcer;
    private final RoleService roleService;
    private final ReleaseRepository releaseRepository;
    private final TeamRepository teamRepository;
    private final SecuredCis securedCis;

    @Autowired
    public PermissionChecker(PermissionEnforcer permissionEnforcer, RoleService roleService, ReleaseRepository releaseRepository,
                             TeamRepository teamRepository, SecuredCis securedCis) {
        this.permissionEnforcer = permissionEnforcer;
        this.roleService = roleService;
        this.releaseRepository = releaseRepository;
        this.teamRepository = teamRepository;
        this.securedCis = securedCis;
    }

    /** The id under which roles hold global permissions. */
    public static String GLOBAL_SECURITY_ALIAS() {
        return SecurityResource.GLOBAL_SECURITY_ALIAS;
    }

    public boolean isCurrentUserAdmin() {
        return permissionEnforcer.isCurrentUserAdmin();
    }

    /**
     * No authentication in the security context counts as not authenticated.
     */
    public boolean isNotAuthenticated() {
        Authentication authentication = Permissions.getAuthentication();
        return authentication == null || !authentication.isAuthenticated();
    }

    public boolean hasGlobalPermission(Permission permission) {
        // The admin test comes first, so an admin passes even without a global role.
        return isCurrentUserAdmin() || permissionEnforcer.hasGlobalPermission(permission, Permissions.getAuthentication());
    }

    public void check(Permission permission) {
        if (!hasGlobalPermission(permission)) {
            // The cast selects the overload that takes an item id; a global permission names no
            // item.
            throw PermissionDeniedException.forPermission(permission, (String) null);
        }
    }

    public boolean hasPermission(Permission permission, String ciId) {
        // Matches by permission name against each team's permission names; with no matching team
        // the answer is false unless the user is admin.
        return isCurrentUserAdmin() || getUserTeams(ciId).stream().anyMatch(team -> team.getPermissions().contains(permission.getPermissionName()));
    }

    public boolean hasPermission(Permission permission, Release release) {
        return hasPermission(permission, release.getId());
    }

    public void check(Permission permission, String ciId) {
        if (!hasPermission(permission, ciId)) {
            throw PermissionDeniedException.forPermission(permission, ciId);
        }
    }

    public void checkAny(String ciId, Permission... permissions) {
        // At least one permission must be given: with none, noneMatch is true and reading
        // permissions[0] throws ArrayIndexOutOfBoundsException instead of a permission error. The
        // exception names only the first permission.
        if (Arrays.stream(permissions).noneMatch(permission -> hasPermission(permission, ciId))) {
            throw PermissionDeniedException.forPermission(permissions[0], ciId);
        }
    }

    /** The teams on the folder (or the nearest folder above with teams) that the current user is a member of. */
    public List<Team> getUserFolderTeams(String folderId) {
        return getUserTeams(folderId);
    }

    // folders and teams

    public void checkViewFolder(String folderId) {
        check(VIEW_FOLDER, folderId);
    }

    public void checkViewTeams(String containerId) {
        // A folder id is checked for folder viewing; any other id is checked as a release or
        // template.
        if (Ids.isFolderId(containerId)) {
            checkViewFolder(containerId);
        } else {
            checkView(containerId);
        }
    }

    public void checkEditSecurity(String containerId) {
        if (Ids.isFolderId(containerId)) {
            // On a folder either permission suffices; on a release or template, the edit
            // permission of its kind is needed.
            checkAny(containerId, EDIT_FOLDER_SECURITY, EDIT_FOLDER_TEAMS);
        } else {
            checkEdit(containerId);
        }
    }

    public void checkEditTeams(String containerId, List<TeamView> teams) {
        checkEditSecurity(containerId);
    }

    public void checkDeleteTeams(String containerId, List<String> teamIds) {
        checkEditSecurity(containerId);
    }

    public void checkDeleteOwnTeams(String containerId) {
        checkEditSecurity(containerId);
    }

    public void checkIsAllowedToCreateReleaseInFolder(String folderId) {
        // A null id or the root needs no check; any other folder needs only view permission.
        if (!Ids.isNullId(folderId) && !Ids.isRoot(folderId)) {
            checkViewFolder(folderId);
        }
    }

    // releases and templates

    public boolean canViewRelease(String releaseId) {
        // Audit-all opens every release but no template; otherwise the view permission of the
        // item's kind is needed.
        boolean template = isTemplate(releaseId);
        return (!template && hasGlobalPermission(AUDIT_ALL)) || hasPermission(template ? VIEW_TEMPLATE : VIEW_RELEASE, releaseId);
    }

    public void checkView(String releaseId) {
        if (!canViewRelease(releaseId)) {
            throw PermissionDeniedException.forPermission(isTemplate(releaseId) ? VIEW_TEMPLATE : VIEW_RELEASE, releaseId);
        }
    }

    public void checkView(Release release) {
        checkView(release.getId());
    }

    public void checkIsAllowedToViewTemplate(String templateId) {
        check(VIEW_TEMPLATE, templateId);
    }

    public void checkIsAllowedToCreateReleaseFromTemplate(String templateId) {
        checkIsAllowedToViewTemplate(templateId);
    }

    public void checkEdit(String releaseId) {
        // Example: a template id is checked for EDIT_TEMPLATE, a release id for EDIT_RELEASE.
        check(forKind(releaseId, EDIT_RELEASE, EDIT_TEMPLATE), releaseId);
    }

    public void copyPhase(String releaseId) {
        checkEdit(releaseId);
    }

    public void checkEditVariable(Release release, Variable variable) {
        checkEdit(release.getId());
    }

    public boolean canEditTask(String releaseId) {
        // On a template, editing tasks needs the same permission as editing the template.
        return hasPermission(forKind(releaseId, EDIT_RELEASE_TASK, EDIT_TEMPLATE), releaseId);
    }

    public void checkEditTask(String releaseId) {
        check(forKind(releaseId, EDIT_RELEASE_TASK, EDIT_TEMPLATE), releaseId);
    }

    public void checkCopyTask(String releaseId) {
        checkEditTask(releaseId);
    }

    public void checkLockTaskPermission(String releaseId) {
        checkEditTask(releaseId);
    }

    public void checkReopenTaskInRelease(String releaseId) {
        checkEditTask(releaseId);
    }

    public void checkReopenTasksInRelease(List<String> taskIds) {
        // Each task id is checked on its own release; the first failure stops the loop with its
        // exception.
        taskIds.forEach(taskId -> checkEditTask(Ids.releaseIdFrom(taskId)));
    }

    public void checkDeleteTasks(List<String> taskIds) {
        taskIds.forEach(taskId -> checkEditTask(Ids.releaseIdFrom(taskId)));
    }

    public void checkEditAttachment(String ciId) {
        checkEditTask(Ids.releaseIdFrom(ciId));
    }

    public void checkEditTaskConfigurationFacet(String releaseId) {
        // The task edit permission of the kind or the task configuration permission suffices; a
        // failure names the former.
        checkAny(releaseId, forKind(releaseId, EDIT_RELEASE_TASK, EDIT_TEMPLATE), EDIT_RELEASE_TASK_CONFIGURATION);
    }

    public void checkEditPreconditionPermission(String releaseId) {
        check(forKind(releaseId, EDIT_RELEASE_PRECONDITION, EDIT_TEMPLATE_PRECONDITION), releaseId);
    }

    public void checkEditPreconditionPermission(Release release) {
        // Takes the kind from the release object, so unlike the id overload it needs no repository
        // lookup.
        check(release.isTemplate() ? EDIT_TEMPLATE_PRECONDITION : EDIT_RELEASE_PRECONDITION, release.getId());
    }

    public void checkEditFailureHandlerPermission(String releaseId) {
        check(forKind(releaseId, EDIT_RELEASE_FAILURE_HANDLER, EDIT_TEMPLATE_FAILURE_HANDLER), releaseId);
    }

    public void checkEditFailureHandlerPermission(Release release) {
        check(release.isTemplate() ? EDIT_TEMPLATE_FAILURE_HANDLER : EDIT_RELEASE_FAILURE_HANDLER, release.getId());
    }

    public void checkEditBlackoutPermission(Release release) {
        // On a template, blackouts are guarded by the template edit permission; on a release by
        // EDIT_BLACKOUT.
        check(release.isTemplate() ? EDIT_TEMPLATE : EDIT_BLACKOUT, release.getId());
    }

    public List<String> filterStartableReleases(List<String> releaseIds) {
        // Each id costs a team lookup; the result keeps the input order.
        return releaseIds.stream().filter(id -> hasPermission(START_RELEASE, id)).collect(Collectors.toList());
    }

    public List<String> filterAbortableReleases(List<String> releaseIds) {
        return releaseIds.stream().filter(id -> hasPermission(ABORT_RELEASE, id)).collect(Collectors.toList());
    }

    // tasks

    public void checkViewTask(Task task) {
        checkView(task.getRelease());
    }

    public void checkReassignTaskPermission(String releaseId) {
        checkEditTask(releaseId);
    }

    public void checkReassignTaskPermission(Release release) {
        check(release.isTemplate() ? EDIT_TEMPLATE : EDIT_RELEASE_TASK, release.getId());
    }

    /** Users may take a task they may work on; giving it to someone else needs the permission to edit tasks. */
    public void checkReassignTaskToUser(String taskId, String newOwner) {
        // Taking the task for oneself is free only for a user who may already work on it; any
        // other new owner needs the reassign permission on the task's release.
        if (!isCurrentUser(newOwner) || !isAllowedToWorkOnTask(taskId)) {
            checkReassignTaskPermission(Ids.releaseIdFrom(taskId));
        }
    }

    public void checkReassignTaskToUser(Task task, String newOwner) {
        checkReassignTaskToUser(task.getId(), newOwner);
    }

    public void checkReassignTasks(List<String> taskIds, String newOwner) {
        taskIds.forEach(taskId -> checkReassignTaskToUser(taskId, newOwner));
    }

    /** The owner of the task, the members of its team and those who may edit the tasks of the release. */
    public boolean isAllowedToWorkOnTask(String taskId) {
        String releaseId = Ids.releaseIdFrom(taskId);
        // Task editors pass without loading the release; only otherwise is the release read to
        // find the task's owner and team.
        if (canEditTask(releaseId)) {
            return true;
        }
        Task task = releaseRepository.findById(releaseId).getTask(taskId);
        // The task's team counts only when its name matches one of the user's effective teams on
        // the release.
        return isCurrentUser(task.getOwner())
                || (task.getTeam() != null && getUserTeams(releaseId).stream().anyMatch(team -> task.getTeam().equals(team.getTeamName())));
    }

    public void checkIsAllowedToWorkOnTask(String taskId) {
        if (!isAllowedToWorkOnTask(taskId)) {
            // Unlike the other checks, this exception carries a message rather than a permission.
            throw PermissionDeniedException.withMessage("You are not allowed to work on task [" + taskId + "]");
        }
    }

    public void checkTaskTransitionPermission(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    public List<String> filterTasksWithTaskTransitionPermission(List<String> taskIds) {
        return taskIds.stream().filter(this::isAllowedToWorkOnTask).collect(Collectors.toList());
    }

    public void checkIsAllowedToStartTask(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    public void checkIsAllowedToEditAttachmentsOnTask(String taskId) {
        checkIsAllowedToWorkOnTask(taskId);
    }

    public void checkIsAllowedToCommentOnTask(String taskId) {
        // Commenting needs only view permission on the release, not the right to work on the task.
        checkView(Ids.releaseIdFrom(taskId));
    }

    public List<String> filterAllowedToCommentOnTasks(List<String> taskIds) {
        return taskIds.stream().filter(taskId -> canViewRelease(Ids.releaseIdFrom(taskId))).collect(Collectors.toList());
    }

    private boolean isTemplate(String releaseId) {
        // Any id is first reduced to its release id; if that is not a release id, the repository
        // is not asked and the answer is false.
        String id = Ids.releaseIdFrom(releaseId);
        return Ids.isReleaseId(id) && releaseRepository.isTemplate(id);
    }

    private Permission forKind(String releaseId, Permission onRelease, Permission onTemplate) {
        return isTemplate(releaseId) ? onTemplate : onRelease;
    }

    private boolean isCurrentUser(String username) {
        // Names match ignoring case; a null name never matches.
        return username != null && username.equalsIgnoreCase(Permissions.getAuthenticatedUserName());
    }

    /** The effective teams of the item that have the current user, or one of the user's roles, as a member. */
    private List<Team> getUserTeams(String ciId) {
        Authentication authentication = Permissions.getAuthentication();
        // Without an authentication the user is in no team, so every team-based check fails unless
        // the admin test passes first.
        if (authentication == null) {
            return Collections.emptyList();
        }
        Set<String> roles = roleService.getRolesFor(authentication).stream().map(Role::getName).collect(Collectors.toSet());
        // Teams come from the effective secured item of the release id, so a task or phase id gets
        // the same teams as its release.
        return teamRepository.getTeams(securedCis.getEffectiveSecuredCi(Ids.releaseIdFrom(ciId))).stream()
                .filter(team -> team.getMembers().stream().anyMatch(this::isCurrentUser) || team.getRoles().stream().anyMatch(roles::contains))
                .collect(Collectors.toList());
    }
}
