/*
 * Builds a PhaseFullView from a phase in three steps. The shared plan item fields come through
 * populatePlanItemView and the owner as a UserView. Status, color and every task then follow, each
 * task converted by TasksViewConverter. The list of allowed task types is not read here; it is
 * only handed on with each task.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.views.PhaseFullView;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shows a phase with its tasks.
 */
@Component
public class PhaseViewConverter implements PlanItemConverter {

    private final TasksViewConverter tasksViewConverter;
    private final UserViewConverter userViewConverter;

    @Autowired
    public PhaseViewConverter(TasksViewConverter tasksViewConverter, UserViewConverter userViewConverter) {
        this.tasksViewConverter = tasksViewConverter;
        this.userViewConverter = userViewConverter;
    }

    public PhaseFullView toFullView(Phase phase, List<Type> allowedTaskTypesForAuthenticatedUser) {
        PhaseFullView view = new PhaseFullView();
        populatePlanItemView(view, phase);
        // A phase without an owner leaves the view's owner unset.
        if (phase.hasOwner()) {
            view.setOwner(userViewConverter.toUserView(phase.getOwner()));
        }
        view.setStatus(phase.getStatus());
        view.setColor(phase.getColor());
        // Tasks keep the phase's order; because they go through TasksViewConverter, a task group
        // arrives with its subtasks.
        view.setTasks(phase.getTasks().stream()
                .map(task -> tasksViewConverter.toFullView(task, allowedTaskTypesForAuthenticatedUser)).collect(Collectors.toList()));
        return view;
    }
}
