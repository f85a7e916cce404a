/*
 * Maps a task to the TaskFullView the UI reads, and back. toFullView copies the shared plan item
 * fields through populatePlanItemView, then the task's own fields. toTask first asks the subclass
 * for a typed task through fromView, then sets the shared fields on it, so these overwrite
 * anything fromView put in the same fields. The user converter comes in by setter injection and
 * must be set before toFullView meets a task with an owner.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts the tasks of one class to and from their full view: this class handles the fields of
 * all tasks, subclasses the fields of their kind.
 */
public abstract class BaseTaskViewConverter<T extends Task> implements PlanItemConverter {

    private UserViewConverter userViewConverter;

    @Autowired
    public void setUserViewConverter(UserViewConverter userViewConverter) {
        this.userViewConverter = userViewConverter;
    }

    /**
     * The class this converter serves; TasksViewConverter compares it with a task's class, or a
     * view's type, to choose a converter.
     */
    protected abstract Class<T> getTaskClass();

    /**
     * A new task of this converter's class with the fields of its kind taken from the view.
     */
    protected abstract T fromView(TaskFullView view);

    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        populatePlanItemView(view, task);
        // Without an owner the view's owner is left unset rather than set to an empty user.
        if (task.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(task.getOwner()));
        }
        view.setStatus(task.getStatus());
        view.setTeam(task.getTeam());
        // Null tags become an empty list; otherwise the view gets a copy, so view and task share
        // no list.
        view.setTags(task.getTags() == null ? new ArrayList<>() : new ArrayList<>(task.getTags()));
        // Adds to the view's own watcher list rather than replacing it, so the getter must return
        // a non-null list; the variable mappings below are copied the same way.
        view.getWatchers().addAll(task.getWatchers());
        view.setPrecondition(task.getPrecondition());
        view.setFailureHandler(task.getFailureHandler());
        view.setTaskFailureHandlerEnabled(task.isTaskFailureHandlerEnabled());
        view.setTaskRecoverOp(task.getTaskRecoverOp());
        view.setWaitForScheduledStartDate(task.isWaitForScheduledStartDate());
        view.setDelayDuringBlackout(task.isDelayDuringBlackout());
        view.setCheckAttributes(task.isCheckAttributes());
        view.setLocked(task.isLocked());
        view.setFailuresCount(task.getFailuresCount());
        view.getVariableMapping().putAll(task.getVariableMapping());
        view.setAttachments(task.getAttachments().stream().map(AttachmentView::new).collect(Collectors.toList()));
        return view;
    }

    /**
     * Unlike toFullView, this sets no status, start or end date, watchers, lock, failure count or
     * attachments, so those stay as fromView left them.
     */
    public T toTask(TaskFullView view) {
        T task = fromView(view);
        task.setId(view.getId());
        task.setTitle(view.getTitle());
        task.setDescription(view.getDescription());
        task.setOwner(view.getOwnerUsername());
        task.setScheduledStartDate(view.getScheduledStartDate());
        task.setDueDate(view.getDueDate());
        task.setPlannedDuration(view.getPlannedDuration());
        task.setFlagStatus(view.getFlagStatus());
        task.setFlagComment(view.getFlagComment());
        // Stores the view's tag list as it comes, with no copy and no null check.
        task.setTags(view.getTags());
        task.setTeam(view.getTeam());
        task.setPrecondition(view.getPrecondition());
        task.setFailureHandler(view.getFailureHandler());
        task.setTaskFailureHandlerEnabled(view.isTaskFailureHandlerEnabled());
        task.setTaskRecoverOp(view.getTaskRecoverOp());
        task.setWaitForScheduledStartDate(view.isWaitForScheduledStartDate());
        task.setDelayDuringBlackout(view.isDelayDuringBlackout());
        task.setCheckAttributes(view.isCheckAttributes());
        fillVariableMappings(view, task);
        return task;
    }

    /**
     * Adds the view's entries to the mappings the new task already has; subclasses can override
     * this to map variables their own way.
     */
    protected void fillVariableMappings(TaskFullView view, T task) {
        task.getVariableMapping().putAll(view.getVariableMapping());
    }
}
