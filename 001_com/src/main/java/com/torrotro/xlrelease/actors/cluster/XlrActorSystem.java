/*
 * Restarts execution after the process comes up. boot walks every stored release. For each
 * in-progress release, it hands the automated in-progress tasks back to the execution service to
 * resume, and sends the pending tasks to wait for their scheduled start. Releases in any other
 * status are left alone. Nothing is kept between calls, so each call to boot does the whole walk
 * again.
 */
package com.torrotro.xlrelease.actors.cluster;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ExecutionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The execution of releases in this process; booting it resumes the automated tasks that a stop left in progress,
 * and waits again for the scheduled start dates of the pending tasks.
 */
@Component
public class XlrActorSystem {

    private final ReleaseRepository releaseRepository;
    private final ExecutionService executionService;

    @Autowired
    public XlrActorSystem(ReleaseRepository releaseRepository, ExecutionService executionService) {
        this.releaseRepository = releaseRepository;
        this.executionService = executionService;
    }

    public void boot() {
        for (Release release : releaseRepository.findAll()) {
            if (release.getStatus() == ReleaseStatus.IN_PROGRESS) {
                for (Task task : release.getAllTasks()) {
                    // The two branches never both run for one task. A task that matches neither,
                    // such as a manual task that is in progress, is skipped.
                    if (task.isAutomated() && task.getStatus() == TaskStatus.IN_PROGRESS) {
                        logger.info("Resuming task {}", task.getId());
                        executionService.resumeTask(task.getId());
                    } else if (task.isPending()) {
                        executionService.startOnScheduledDate(task);
                    }
                }
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(XlrActorSystem.class);
}
