/*
 * Copies user edits from an updated task onto the stored original, one property group at a time,
 * as the set of update directives allows. The permission service decides whether the directives
 * allow every property to be updated; otherwise each group needs its own directive. Precondition
 * and failure handler use a separate directive for template releases. Registered validators run
 * first, each group helper reports whether it copied anything, and the returned Changes records
 * the original as updated only if at least one group was applied.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateValidator;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.security.TaskGranularPermissions;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_BLACKOUT_POSTPONE;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_DATES;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_DESCRIPTION_AND_TITLE;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_FAILURE_HANDLER;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_FLAG;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_PRECONDITION;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TASK_TAGS;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TEMPLATE_TASK_FAILURE_HANDLER;
import static com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective.UPDATE_TEMPLATE_TASK_PRECONDITION;

@Component
public class DefaultTaskUpdater implements TaskUpdater {

    /**
     * With required = false and no validator beans, the empty-list initializer stays, so the
     * forEach in updateAll does nothing.
     */
    @Autowired(required = false)
    private List<TaskUpdateValidator> validators = Collections.emptyList();

    @Autowired
    private TaskGranularPermissions taskGranularPermissions;

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    @Override
    public Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        return updateAll(original, updated, updateDirectives);
    }

    private Changes updateAll(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // Validators run before any property is copied, so if one throws, the original is still
        // untouched.
        validators.forEach(v -> v.checkTask(original, updated));
        Changes changes = new Changes();
        boolean didUpdateHappen = false;

        // These properties have no directive of their own and are copied only when all properties
        // may be updated.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setCheckAttributes(updated.isCheckAttributes());
            original.setTeam(updated.getTeam());
            original.setWaitForScheduledStartDate(updated.isWaitForScheduledStartDate());
            // Removing the keys missing from the updated mapping and then putting all of its
            // entries makes the original's mapping match it. For example, original {a, b} and
            // updated {b, c} yields {b, c}, with b's value taken from updated.
            original.getVariableMapping().keySet().removeIf(k -> !updated.getVariableMapping().containsKey(k));
            original.getVariableMapping().putAll(updated.getVariableMapping());
            if (!Objects.equals(original.getOwner(), updated.getOwner()))
                original.setOwner(updated.getOwner());
            didUpdateHappen = true;
        }
        // Each helper call is placed before || so that it always runs. Written the other way
        // round, a true flag would short-circuit and skip the later groups.
        didUpdateHappen = updateTaskTags(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskDates(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskFlag(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskDescriptionAndTitle(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskFailureHandler(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskPrecondition(original, updated, updateDirectives) || didUpdateHappen;
        didUpdateHappen = updateTaskPostponeDuringBlackout(original, updated, updateDirectives) || didUpdateHappen;

        // If no group was applied, an empty Changes is returned.
        if (didUpdateHappen)
            changes.update(original);
        return changes;
    }

    private boolean updateTaskPrecondition(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // Because && binds tighter than ||, a non-template release needs UPDATE_TASK_PRECONDITION,
        // a template needs UPDATE_TEMPLATE_TASK_PRECONDITION, or all properties must be updatable.
        // For example, a template with only UPDATE_TASK_PRECONDITION gets no change.
        if (!original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TASK_PRECONDITION) ||
                original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TEMPLATE_TASK_PRECONDITION) ||
                hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setPrecondition(updated.getPrecondition());
            return true;
        }
        return false;
    }

    private boolean updateTaskFailureHandler(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // Uses the same template split as the precondition. The handler, its enabled flag and the
        // recover operation are copied together.
        if (!original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TASK_FAILURE_HANDLER) ||
                original.getRelease().isTemplate() && updateDirectives.contains(UPDATE_TEMPLATE_TASK_FAILURE_HANDLER) ||
                hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            original.setFailureHandler(updated.getFailureHandler());
            original.setTaskFailureHandlerEnabled(updated.isTaskFailureHandlerEnabled());
            original.setTaskRecoverOp(updated.getTaskRecoverOp());
            return true;
        }
        return false;
    }

    /**
     * Protected, so subclasses can call or override it. updateAll and every group helper go
     * through it.
     */
    protected boolean hasDirectiveToUpdateAllProperties(Task original, Set<TaskUpdateDirective> updateDirectives) {
        return taskGranularPermissions.hasDirectiveToUpdateAllProperties(original.getRelease(), updateDirectives);
    }

    private boolean updateTaskTags(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_TAGS) && !hasDirectiveToUpdateAllProperties(original, updateDirectives))
            return false;

        original.setTags(updated.getTags());
        return true;
    }

    private boolean updateTaskDates(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_DATES) && !hasDirectiveToUpdateAllProperties(original, updateDirectives))
            return false;

        // Called before updateDates so that it still compares against the original's old due date.
        resetDueSoonAndOverdueNotifications(original, updated);
        original.updateDates(updated.getScheduledStartDate(),
                updated.getDueDate(),
                updated.getPlannedDuration());
        return true;
    }

    /**
     * Clears the sent-notification flags only when the due date changed and the updated task is no
     * longer overdue or due soon. For example, an overdue-notified task moved to a date that is
     * not overdue gets overdueNotified reset, so the flag no longer marks that notification as
     * sent.
     */
    private void resetDueSoonAndOverdueNotifications(Task original, Task updated) {
        boolean dueDateChanged = original.getDueDate() != updated.getDueDate();
        boolean overdueShouldBeNotifiedAgain = original.isOverdueNotified() && !updated.isOverdue();
        boolean dueSoonShouldBeNotifiedAgain = original.isDueSoonNotified() && !updated.isDueSoon();

        if (dueDateChanged) {
            if (overdueShouldBeNotifiedAgain)
                original.setOverdueNotified(false);

            if (dueSoonShouldBeNotifiedAgain)
                original.setDueSoonNotified(false);
        }
    }

    private boolean updateTaskFlag(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_FLAG) && !hasDirectiveToUpdateAllProperties(original, updateDirectives))
            return false;

        // Status and comment are copied together under the single flag directive.
        original.setFlagStatus(updated.getFlagStatus());
        original.setFlagComment(updated.getFlagComment());
        return true;
    }

    private boolean updateTaskDescriptionAndTitle(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_DESCRIPTION_AND_TITLE) && !hasDirectiveToUpdateAllProperties(original, updateDirectives))
            return false;

        original.setTitle(updated.getTitle());
        original.setDescription(updated.getDescription());
        return true;
    }

    private boolean updateTaskPostponeDuringBlackout(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        if (!updateDirectives.contains(UPDATE_TASK_BLACKOUT_POSTPONE) && !hasDirectiveToUpdateAllProperties(original, updateDirectives))
            return false;

        original.setDelayDuringBlackout(updated.isDelayDuringBlackout());
        return true;
    }
}
