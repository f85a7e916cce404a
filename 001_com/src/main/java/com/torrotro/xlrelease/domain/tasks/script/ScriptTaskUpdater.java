/*
 * Updater for script tasks: after the default update it copies the script from the edited task
 * onto the stored one when a full update is allowed or the script directive is present, then
 * records the stored task as changed.
 */
package com.torrotro.xlrelease.domain.tasks.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Copies the script of an edited script task onto the stored one, on a full update or with the script
 * directive.
 */
@Component
public class ScriptTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return ScriptTask.class;
    }

    @Override
    public Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        // The script directive lets the script change even when the other properties may not.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives) || updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_SCRIPT)) {
            ((ScriptTask) original).setScript(((ScriptTask) updated).getScript());
            changes.update(original);
        }
        return changes;
    }
}
