/*
 * Updater for create release tasks, selected by the task class it reports. It first runs the
 * default update, then, only when that update may change every property, copies the create release
 * settings from the edited task onto the stored one and records the stored task in the changes.
 */
package com.torrotro.xlrelease.domain.tasks.createrelease;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;

import java.util.ArrayList;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Copies the settings of an edited create release task, and the id of the release it created, onto the stored
 * one on a full update.
 */
@Component
public class CreateReleaseTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return CreateReleaseTask.class;
    }

    @Override
    public Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // The common task fields are handled by DefaultTaskUpdater; its Changes are extended here,
        // not replaced.
        Changes changes = super.update(original, updated, updateDirectives);
        // Without the full-update directive only the default fields change, and the create release
        // settings stay as stored.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            // The casts need both tasks to be CreateReleaseTask instances; another class fails
            // here with ClassCastException.
            CreateReleaseTask stored = (CreateReleaseTask) original;
            CreateReleaseTask edited = (CreateReleaseTask) updated;
            stored.setNewReleaseTitle(edited.getNewReleaseTitle());
            stored.setTemplateId(edited.getTemplateId());
            stored.setFolderId(edited.getFolderId());
            // The variable and tag lists are copied into new ArrayLists, so later edits to the
            // edited task's lists do not reach the stored task.
            stored.setTemplateVariables(new ArrayList<>(edited.getTemplateVariables()));
            stored.setReleaseTags(new ArrayList<>(edited.getReleaseTags()));
            stored.setStartRelease(edited.getStartRelease());
            stored.setCreatedReleaseId(edited.getCreatedReleaseId());
            // The risk profile is copied as a named property rather than through a typed setter.
            stored.setProperty("riskProfile", edited.getProperty("riskProfile"));
            // Marks the stored task, which now holds the edited values, as updated.
            changes.update(original);
        }
        return changes;
    }
}
