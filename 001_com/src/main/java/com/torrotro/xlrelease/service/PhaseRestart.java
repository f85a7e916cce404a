/*
 * Restarts a release from a task. restartPhases checks the phase, its version and the release's
 * status, then replaces each task from that task onward with its backup from TaskBackup, in
 * memory. Only then does the release compute the changes of the restart. Those changes pass
 * through the action interceptors, are applied, run their post actions, and are finally published
 * as events on the bus.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.user.User;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Goes back to a task of a phase: the tasks from there on are put back as they were when their
 * phase started, keeping their comments, attachments and watchers, and planned again.
 */
@Service
public class PhaseRestart {

    private final ReleaseRepository releaseRepository;
    private final TaskBackup taskBackup;
    private final ChangeExecutionService changeExecutionService;
    private final XLReleaseEventBus eventBus;
    private final ExecutionService executionService;

    @Autowired
    public PhaseRestart(ReleaseRepository releaseRepository, TaskBackup taskBackup, ChangeExecutionService changeExecutionService,
                        XLReleaseEventBus eventBus, @Lazy ExecutionService executionService) {
        this.releaseRepository = releaseRepository;
        this.taskBackup = taskBackup;
        this.changeExecutionService = changeExecutionService;
        this.eventBus = eventBus;
        this.executionService = executionService;
    }

    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        Release release = releaseRepository.findById(releaseId);
        Phase from = release.getPhase(phaseId);
        // Each check throws before anything is touched: checkArgument with
        // IllegalArgumentException, checkState with IllegalStateException.
        Preconditions.checkArgument(from != null, "Phase %s is not a phase of release %s", phaseId, releaseId);
        Preconditions.checkArgument(PhaseVersion.isPhaseVersion(from, phaseVersion), "Phase %s is not of version %s", phaseId, phaseVersion);
        Preconditions.checkState(release.isActive(), "Release '%s' is %s; only an active release can restart phases", release.getTitle(), release.getStatus());
        // Backups go in first, so release.restartPhases works on the restored tasks.
        restoreTasks(release, from, taskId);

        Changes changes = release.restartPhases(phaseId, taskId, resumeRelease);
        // Interceptors run before the changes are applied, post actions after, and events are
        // published only once both are done.
        XLReleaseOperations.runActionInterceptors(changes.getOperations(), eventBus);
        changeExecutionService.applyChanges(changes, User.AUTHENTICATED_USER);
        changes.getPostActions().forEach(action -> action.accept(executionService));
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
        return release;
    }

    private void restoreTasks(Release release, Phase from, String taskId) {
        List<Phase> phases = release.getPhases();
        // Runs from the start phase to the last one; every later phase is restored in full.
        for (int i = phases.indexOf(from); i < phases.size(); i++) {
            List<Task> tasks = phases.get(i).getTasks();
            // With tasks [A, B, C] and B given, first is 1, so B and C are restored; a task that
            // is not a direct task of this phase gives -1, which Math.max turns into 0, restoring
            // the whole phase.
            int first = phases.get(i) == from ? tasks.indexOf(release.getTask(taskId)) : 0;
            for (int j = Math.max(first, 0); j < tasks.size(); j++) {
                Task current = tasks.get(j);
                // A copy of j, since the lambda needs an effectively final value.
                int index = j;
                taskBackup.findBackup(current.getId()).ifPresent(backup -> {
                    keepHistory(current, backup);
                    // The backup takes the current container so it sits under the same parent, and
                    // set keeps its place in the list.
                    backup.setContainer(current.getContainer());
                    tasks.set(index, backup);
                });
            }
        }
    }

    private static void keepHistory(Task current, Task backup) {
        // Tasks are matched by id across getAllTasks of both sides; Collectors.toMap throws
        // IllegalStateException on a duplicate id.
        Map<String, Task> currentTasks = current.getAllTasks().stream().collect(Collectors.toMap(Task::getId, Function.identity()));
        for (Task restored : backup.getAllTasks()) {
            Task now = currentTasks.get(restored.getId());
            if (now != null) {
                // Clearing before adding replaces the backup's lists rather than merging them, so
                // nothing appears twice.
                restored.getComments().clear();
                restored.getComments().addAll(now.getComments());
                restored.getAttachments().clear();
                restored.getAttachments().addAll(now.getAttachments());
                restored.getWatchers().clear();
                restored.getWatchers().addAll(now.getWatchers());
            }
        }
    }
}
