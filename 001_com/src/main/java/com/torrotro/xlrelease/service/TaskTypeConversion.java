/*
 * Swaps a task for a copy of another type in the same place of its container, saves the copy and
 * publishes an update event. The target type is resolved first: a plug-in script type becomes
 * CustomScriptTask with a PythonScript child of that type. Three Guava checks, which throw
 * IllegalArgumentException, reject types that are not tasks, task groups, and tasks that can't be
 * updated or are automated and in progress. A snapshot of the old task is taken before the swap so
 * that the event carries both states.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.events.TaskUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.TaskRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Gives a task another type in its place, also while it runs or has failed: the properties that
 * both types have are kept, and so are its id and status. A type of script of a plug-in makes it a
 * custom script task running that script.
 */
@Service
public class TaskTypeConversion {

    private final TaskRepository taskRepository;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public TaskTypeConversion(TaskRepository taskRepository, XLReleaseEventBus eventBus) {
        this.taskRepository = taskRepository;
        this.eventBus = eventBus;
    }

    public Task changeActiveTaskType(String taskId, Type newTaskType) {
        Task task = taskRepository.findById(taskId);
        // Any subtype of PythonScript counts as a plug-in script.
        boolean pluginScript = newTaskType.isSubTypeOf(Type.valueOf(PythonScript.class));
        Type taskType = pluginScript ? Type.valueOf(CustomScriptTask.class) : newTaskType;
        Preconditions.checkArgument(taskType.instanceOf(Type.valueOf(Task.class)), "'%s' is not a type of task", newTaskType);
        Preconditions.checkArgument(!(task instanceof TaskGroup) && !taskType.isSubTypeOf(Type.valueOf(TaskGroup.class)), "The type of a group of tasks can't be changed");
        // A manual task in progress may change type, but an automated task in progress may not.
        Preconditions.checkArgument(task.isUpdatable() && !(task.isInProgress() && task.isAutomated()), "Can't change the type of task '%s' because it is %s", task.getTitle(), task.getStatus());

        // The whole release is cloned and the task is taken from the clone, so original is a
        // detached copy that the swap below leaves unchanged.
        Task original = CiCloneHelper.cloneCi(task.getRelease()).getTask(taskId);
        Task converted = CiCloneHelper.cloneAs(task, taskType);
        if (pluginScript) {
            // The script gets the id taskId + "/PythonScript", and the script and task are linked
            // in both directions.
            PythonScript pythonScript = newTaskType.getDescriptor().newInstance(taskId + "/PythonScript");
            pythonScript.setCustomScriptTask((CustomScriptTask) converted);
            ((CustomScriptTask) converted).setPythonScript(pythonScript);
        }
        TaskContainer container = task.getContainer();
        List<Task> tasks = container.getTasks();
        // The copy takes the old task's index, found by equals, so the task order in the container
        // is kept. The container is set on the copy so that it points back to its parent.
        tasks.set(tasks.indexOf(task), converted);
        converted.setContainer(container);

        // Saved before the event is published, so listeners see the task as stored.
        taskRepository.update(converted);
        eventBus.publish(new TaskUpdatedEvent(original, converted));
        return converted;
    }
}
