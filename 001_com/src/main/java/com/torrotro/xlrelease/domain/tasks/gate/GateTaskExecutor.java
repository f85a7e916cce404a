/*
 * Runs a gate task by first checking and resolving the target of each dependency and saving the
 * resolved ones to the release, then completing the task if it is completable or failing it if a
 * dependency is aborted. A dependency that has no target id and is neither resolved nor archived
 * stops the whole run by throwing TargetIdResolutionFailedException. execute catches that
 * exception and turns it into an asynchronous task failure carrying its message. Completion and
 * failure both go through ReleaseActorService as the authenticated user.
 */
package com.torrotro.xlrelease.domain.tasks.gate;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.FailureReasons;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.DependencyTargetResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.collection.JavaConverters;

@Component
public class GateTaskExecutor implements TaskExecutor<GateTask> {

    private DependencyRepository dependencyRepository;
    private ReleaseActorService releaseActorService;
    private DependencyTargetResolver dependencyTargetResolver;

    @Autowired
    public GateTaskExecutor(DependencyRepository dependencyRepository, ReleaseActorService releaseActorService, DependencyTargetResolver dependencyTargetResolver) {
        this.dependencyRepository = dependencyRepository;
        this.releaseActorService = releaseActorService;
        this.dependencyTargetResolver = dependencyTargetResolver;
    }

    @Override
    public Class<GateTask> getTaskClass() {
        return GateTask.class;
    }

    @Override
    public void execute(GateTask task, SensitiveValueScrubber scrubber) {
        // Resolution must come first because completability is judged on the dependencies'
        // targets. If resolution throws, nothing is saved and the completion check is skipped.
        try {
            tryResolveTargetIdOfDependencies(task);
            completeOrFailIfNeeded(task);
        } catch (TargetIdResolutionFailedException e) {
            releaseActorService.failTaskAsync(task.getId(), FailureReasons.GATE_TASK_FAILED.format(e.getMessage()), User.AUTHENTICATED_USER);
        }
    }

    private void tryResolveTargetIdOfDependencies(GateTask gateTask) throws TargetIdResolutionFailedException {
        List<Dependency> updatedDependencies = new ArrayList<>();
        // Only dependencies with a non-empty target id are resolved and collected for saving. A
        // dependency without one is skipped if it is already resolved or archived, and otherwise
        // stops the loop.
        for (Dependency dependency : gateTask.getDependencies()) {
            String targetId = dependency.getTargetId();
            if (Strings.isEmpty(targetId)) {
                if (!dependency.hasResolvedTarget() && !dependency.isArchived()) {
                    throw new TargetIdResolutionFailedException(String.format("Missing target on dependency %s. Was it defined as a variable with an empty value?", dependency.getId()));
                }
                // MANUALLY DEFINED ARCHIVED DEPENDENCIES DO NOT HAVE TARGET ID SO WE SHOULD NOT TRY TO RESOLVE THEM.
                // ALSO DEPENDENCIES TO MANUALLY DEFINED ARCHIVED RELEASES THAT WERE DELETED DO NOT RESOLVE TARGET EITHER
            } else {
                dependencyTargetResolver.resolveTarget(dependency);
                updatedDependencies.add(dependency);
            }
        }
        // This runs even when the list is empty, for example when every dependency is archived.
        // The Java list is wrapped as a Scala buffer for the repository.
        dependencyRepository.update(gateTask.getRelease(), JavaConverters.asScalaBuffer(updatedDependencies));
    }

    /**
     * When the task is neither completable nor has aborted dependencies, no call is made and the
     * task is left as it is.
     */
    private void completeOrFailIfNeeded(GateTask task) {
        if (task.isCompletable()) {
            releaseActorService.markTaskAsDoneAsync(TaskStatus.COMPLETED, task.getId(), null, User.AUTHENTICATED_USER);
        } else if (task.hasAbortedDependencies()) {
            String titles = task.getAbortedDependencyTitles();
            releaseActorService.failTaskAsync(task.getId(), FailureReasons.GATE_TASK_DEPENDS_ON_AN_ABORTED_RELEASE.format(titles), User.AUTHENTICATED_USER);
        }
    }
}
