package com.torrotro.xlrelease;

import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;

/**
 * Releases, phases and tasks as the tests need them, built with the setters of the domain model.
 */
public class PlanItems {

    public static Task task(String id, String title) {
        Task task = new Task();
        task.setId(id);
        task.setTitle(title);
        return task;
    }

    /** The container with the tasks, which get it as their container. */
    public static <C extends TaskContainer> C withTasks(C container, Task... tasks) {
        for (Task task : tasks) {
            container.getTasks().add(task);
            task.setContainer(container);
        }
        return container;
    }

    public static Phase phase(String id, String title, Task... tasks) {
        return withTasks(PhaseBuilder.newPhase().withId(id).withTitle(title).build(), tasks);
    }

    public static Release release(String id, String title, Phase... phases) {
        Release release = ReleaseBuilder.newRelease().withTitle(title).build();
        release.setId(id);
        for (Phase phase : phases) {
            release.addPhase(phase, release.getPhases().size());
        }
        return release;
    }
}
