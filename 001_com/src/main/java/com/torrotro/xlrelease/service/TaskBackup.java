package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps a copy of the tasks of a phase as they were when the phase started, before their runs
 * changed them, so that a restart of the phase plans them again as they were.
 */
@Service
public class TaskBackup {

    private final Map<String, Task> backups = new ConcurrentHashMap<>();

    public void backupTasks(Collection<Task> tasks) {
        tasks.forEach(task -> {
            Task backup = CiCloneHelper.cloneCi(task);
            // The copy keeps no hold on the release it came from; a restore gives it the history of the task.
            backup.setContainer(null);
            backup.getAllTasks().forEach(copy -> {
                copy.getAttachments().clear();
                copy.getComments().clear();
            });
            backups.put(task.getId(), backup);
        });
    }

    /** A fresh copy of the task as it was backed up. */
    public Optional<Task> findBackup(String taskId) {
        return Optional.ofNullable(backups.get(taskId)).map(CiCloneHelper::cloneCi);
    }

    /** Forgets the tasks of a release that has ended. */
    public void removeBackups(String releaseId) {
        backups.keySet().removeIf(taskId -> Ids.releaseIdFrom(taskId).equals(releaseId));
    }
}
