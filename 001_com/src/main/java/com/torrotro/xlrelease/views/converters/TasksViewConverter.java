/*
 * Picks a converter for each task. Reading a task uses only a converter whose class equals the
 * task's exact class. Writing uses the first converter whose class the view's type is assignable
 * to, so a subtype can match its parent's converter, and list order decides when several match.
 * Anything else goes through the inner default converter. That converter fills script, input and
 * gate fields, and on the read side group subtasks are expanded recursively.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts any task to and from its full view, through the converter of its class when there is
 * one (custom script, notification, create release), else through the default one, which also
 * shows scripts, input variables, gate conditions and dependencies, and the tasks of groups.
 */
@Component
public class TasksViewConverter {

    /**
     * Starts empty so both methods work when Spring finds no converters; required=false lets
     * Spring skip the setter then.
     */
    private List<BaseTaskViewConverter<? extends Task>> converters = Collections.emptyList();
    /**
     * Created here rather than by Spring, so the constructor has to hand it the user converter.
     */
    private final DefaultTaskViewConverter defaultConverter = new DefaultTaskViewConverter();

    @Autowired
    public TasksViewConverter(UserViewConverter userViewConverter) {
        this.defaultConverter.setUserViewConverter(userViewConverter);
    }

    @Autowired(required = false)
    public void setConverters(List<BaseTaskViewConverter<? extends Task>> converters) {
        this.converters = converters;
    }

    @SuppressWarnings("unchecked")
    public TaskFullView toFullView(Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        for (BaseTaskViewConverter<? extends Task> converter : converters) {
            // An exact class match: a subclass of a registered class is not caught here and falls
            // to the default converter.
            if (converter.getTaskClass() == task.getClass()) {
                return ((BaseTaskViewConverter<Task>) converter).toFullView(task, allowedTaskTypesForAuthenticatedUser);
            }
        }
        TaskFullView view = defaultConverter.toFullView(task, allowedTaskTypesForAuthenticatedUser);
        // Only tasks left to the default converter get their subtasks filled here. Each subtask
        // goes back through this method, so it can get its own converter, and groups nested to any
        // depth are expanded.
        if (task instanceof TaskGroup) {
            view.setTasks(((TaskGroup) task).getTasks().stream()
                    .map(subTask -> toFullView(subTask, allowedTaskTypesForAuthenticatedUser)).collect(Collectors.toList()));
        }
        return view;
    }

    public Task toTask(TaskFullView view) {
        // Checked first because Type.valueOf below needs the type name.
        Checks.checkArgument(view.getType() != null, "Task type is mandatory");
        Descriptor descriptor = Type.valueOf(view.getType()).getDescriptor();
        for (BaseTaskViewConverter<? extends Task> converter : converters) {
            // isAssignableTo also matches subtypes, unlike the exact check in toFullView, so one
            // task type can go through different converters in the two directions.
            if (descriptor.isAssignableTo(converter.getTaskClass())) {
                return converter.toTask(view);
            }
        }
        return defaultConverter.toTask(view);
    }

    private static class DefaultTaskViewConverter extends BaseTaskViewConverter<Task> {

        @Override
        protected Class<Task> getTaskClass() {
            return Task.class;
        }

        @Override
        public TaskFullView toFullView(Task task, List<Type> allowedTaskTypesForAuthenticatedUser) {
            TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
            if (task instanceof ResolvableScriptTask) {
                view.setScript(((ResolvableScriptTask) task).getScript());
            }
            if (task instanceof UserInputTask) {
                view.setVariables(((UserInputTask) task).getVariables());
            }
            if (task instanceof GateTask) {
                view.setConditions(((GateTask) task).getConditions().stream().map(GateConditionView::new).collect(Collectors.toList()));
                view.setDependencies(((GateTask) task).getDependencies().stream().map(DependencyView::new).collect(Collectors.toList()));
            }
            return view;
        }

        @Override
        protected Task fromView(TaskFullView view) {
            // Task.fromType makes the task from the view's type name; the instanceof checks then
            // fill only the fields that type has.
            Task task = Task.fromType(view.getType());
            if (task instanceof ResolvableScriptTask) {
                ((ResolvableScriptTask) task).setScript(view.getScript());
            }
            // Null variables leave the new task's own list as it is; otherwise the task gets a
            // copy of the view's list.
            if (task instanceof UserInputTask && view.getVariables() != null) {
                ((UserInputTask) task).setVariables(new ArrayList<>(view.getVariables()));
            }
            return task;
        }
    }
}
