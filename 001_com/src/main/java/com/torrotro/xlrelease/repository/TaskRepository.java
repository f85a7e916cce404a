/*
 * Reads a task by loading its whole release from ReleaseRepository and searching all of that
 * release's tasks for the normalized id. Every write stores the release the task belongs to, so
 * the caller must already have changed that release in memory. Each read loads a separate release
 * copy, so tasks from two calls do not share objects.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.query.ResolveOptions;
import com.torrotro.xlrelease.repository.query.TaskBasicData;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Tasks, stored in the document of their release: a read gives the task of a detached release, a write stores the
 * release the task belongs to.
 */
@Repository
public class TaskRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public TaskRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Task findById(String taskId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(taskId));
        // Throws NotFoundException when the release is missing, through findById, and also when
        // the release has no task with the id.
        return release.getAllTasks().stream().filter(task -> Ids.normalizeId(taskId).equals(task.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Task [%s] not found", taskId));
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> T findById(String taskId, ResolveOptions resolveOptions) {
        // The options are not used; a caller that asks for the wrong T gets a ClassCastException
        // at the assignment.
        return (T) findById(taskId);
    }

    public boolean exists(String taskId) {
        // Checking the row first keeps findById from throwing for a missing release, so this
        // returns false instead.
        return releaseRepository.exists(Ids.releaseIdFrom(taskId))
                && releaseRepository.findById(Ids.releaseIdFrom(taskId)).getAllTasks().stream().anyMatch(task -> Ids.normalizeId(taskId).equals(task.getId()));
    }

    public String getTitle(String taskId) {
        return findById(taskId).getTitle();
    }

    public TaskStatus getStatus(String taskId) {
        return findById(taskId).getStatus();
    }

    public List<TaskBasicData> findTasksBasicData(List<String> taskIds) {
        // Each id loads its release again, so n ids cost n release reads; the status line is
        // filled only for custom script tasks.
        return taskIds.stream().map(this::findById).map(task -> new TaskBasicData(task.getId(), task.getStatus(),
                        task instanceof CustomScriptTask ? ((CustomScriptTask) task).getStatusLine() : null))
                .collect(Collectors.toList());
    }

    /**
     * At most limitNumber tags of the tasks, in alphabetical order.
     */
    public Set<String> getAllTags(int limitNumber) {
        // Reads every stored release, skips tasks without tags, then sorts and drops duplicates in
        // a TreeSet before applying the limit.
        return releaseRepository.findAll().stream().flatMap(release -> release.getAllTasks().stream())
                .map(Task::getTags).filter(Objects::nonNull).flatMap(List::stream)
                .collect(Collectors.toCollection(TreeSet::new)).stream().limit(limitNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Task create(Task task) {
        save(task);
        return task;
    }

    public Task update(Task task) {
        save(task);
        return task;
    }

    public void updateTasks(Task... tasks) {
        // distinct() drops repeated releases by equals, so a release that equals one already
        // stored is written only once.
        Arrays.stream(tasks).map(Task::getRelease).distinct().forEach(release -> releaseRepository.update(null, release));
    }

    public void updateTaskProperties(Task task) {
        save(task);
    }

    public void updateTaskAndReleaseFlagStatus(Task task, Release release) {
        // Only the release is written, so the task's change is stored only if it is part of that
        // release object.
        releaseRepository.update(null, release);
    }

    /**
     * Stores the release that the task was removed from.
     */
    public void delete(Task task) {
        save(task);
    }

    public Task moveTask(Task original, Task moved, TaskContainer from, TaskContainer to) {
        save(moved);
        return moved;
    }

    private void save(Task task) {
        // ReleaseRepository.update throws NotFoundException when the task's release has no stored
        // row.
        releaseRepository.update(null, task.getRelease());
    }
}
