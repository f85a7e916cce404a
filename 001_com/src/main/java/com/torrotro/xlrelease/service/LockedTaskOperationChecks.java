/*
 * Guards each edit of a task against its lock. Every check is static, returns nothing, and throws
 * IllegalArgumentException naming the action and the task's title when the edit is barred. Most
 * checks pass a verb phrase to checkNotLocked, while the gate-condition update, owner change and
 * container checks apply their own rules. A check must therefore run before the edit it guards.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Objects;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.security.PermissionChecker;

/**
 * What may not be done to a locked task: a locked task keeps its place, type and settings and
 * cannot be removed, copied, skipped or completed in advance; a locked group takes no new tasks or
 * links. A locked gate may still have its conditions checked.
 */
public final class LockedTaskOperationChecks {

    /**
     * Never instantiated; all checks are static.
     */
    private LockedTaskOperationChecks() {
    }

    public static void checkCompleteTaskInAdvance(Task task) {
        checkNotLocked(task, "complete in advance");
    }

    public static void checkCopyTask(Task task) {
        checkNotLocked(task, "copy");
    }

    public static void checkCreateGateCondition(GateTask gate) {
        checkNotLocked(gate, "add a condition to");
    }

    public static void checkCreateTaskInContainer(TaskContainer container) {
        // Only a container that is itself a task can be locked here; any other container passes,
        // so adding to it is allowed.
        if (container instanceof Task) {
            checkNotLocked((Task) container, "add a task to");
        }
    }

    public static void checkCreateTaskLink(ParallelGroup group) {
        checkNotLocked(group, "add a link to");
    }

    public static void checkDeleteAttachment(Task task) {
        checkNotLocked(task, "delete an attachment of");
    }

    public static void checkDeleteGateCondition(GateTask gate) {
        checkNotLocked(gate, "delete a condition of");
    }

    public static void checkDeleteTask(Task task) {
        checkNotLocked(task, "delete");
    }

    public static void checkMoveTask(Task task, TaskContainer from, TaskContainer to) {
        // A move takes the task out of one container and into another, so the task and both
        // containers must be unlocked; the task is checked first, so its message wins when several
        // are locked.
        checkNotLocked(task, "move");
        checkCreateTaskInContainer(from);
        checkCreateTaskInContainer(to);
    }

    public static void checkRemoveTaskLink(ParallelGroup group) {
        checkNotLocked(group, "remove a link of");
    }

    public static void checkSkipTask(Task task) {
        checkNotLocked(task, "skip");
    }

    public static void checkTaskTypeChange(Task task) {
        checkNotLocked(task, "change the type of");
    }

    public static void checkTaskUpdate(Task original, Task updated) {
        checkNotLocked(original, "update");
    }

    public static void checkUpdateGateCondition(GateTask gate, GateCondition condition, GateCondition updatedCondition) {
        // Only a changed title is refused; Objects.equal treats two null titles as equal, and
        // 'Approve' changed to 'Approved' on a locked gate throws.
        if (gate.isLocked() && !Objects.equal(condition.getTitle(), updatedCondition.getTitle())) {
            throw new IllegalArgumentException(String.format("You can not change the conditions of the locked task '%s'", gate.getTitle()));
        }
    }

    /** Only an admin may give a locked task another owner. */
    public static void checkUpdateOwner(Task task, String newOwner, PermissionChecker permissions) {
        // An unlocked task always passes; for a locked one the current user's admin flag decides.
        if (task.isLocked() && !permissions.isCurrentUserAdmin()) {
            throw new IllegalArgumentException(String.format("You can not reassign the locked task '%s'", task.getTitle()));
        }
    }

    public static void checkUpdateTeams(Task task) {
        checkNotLocked(task, "change the team of");
    }

    private static void checkNotLocked(Task task, String action) {
        // With action 'skip' and title 'Deploy' the message reads: You can not skip the locked
        // task 'Deploy'.
        if (task.isLocked()) {
            throw new IllegalArgumentException(String.format("You can not %s the locked task '%s'", action, task.getTitle()));
        }
    }
}
