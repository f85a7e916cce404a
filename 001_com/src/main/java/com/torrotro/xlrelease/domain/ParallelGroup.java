/*
 * Runs the tasks of a group side by side, held back only by links. startNextTask first asks every
 * task to settle itself in advance. It then starts each planned task whose incoming links all come
 * from done tasks, and it completes the group once every task is done.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A group whose tasks run side by side; a link makes its target wait until its source is done.
 */
@Metadata(description = "A group of tasks that run at the same time.", label = "Parallel Group")
public class ParallelGroup extends TaskGroup {
    @Property(asContainment = true, required = false)
    private Set<Link> links = new LinkedHashSet<>();

    public Set<Link> getLinks() {
        return links;
    }

    public void setLinks(Set<Link> links) {
        this.links = links;
    }

    /** The links that start or end at the task. */
    public Set<Link> getLinksOf(Task task) {
        // Collects into an unordered set, so the insertion order that links keeps is lost in the
        // result.
        return links.stream().filter(link -> task.equals(link.getSource()) || task.equals(link.getTarget())).collect(Collectors.toSet());
    }

    @Override
    public Changes startNextTask() {
        Changes changes = new Changes();
        tasks.forEach(task -> changes.addAll(task.settleDoneInAdvance()));
        for (Task task : tasks) {
            // Tasks A, B and C with a link from A to C: the first call starts A and B while C
            // waits, and once A is done the next call starts C. isActive() is read for each task,
            // so if a start leaves the group inactive, the remaining tasks are not started.
            if (task.isPlanned() && sourcesAreDone(task) && isActive()) {
                changes.addAll(task.start());
            }
        }
        if (tasks.stream().allMatch(task -> task.getStatus().isDone())) {
            changes.addAll(complete());
        }
        return changes;
    }

    /**
     * A task with no incoming link passes, because allMatch over no links is true.
     */
    private boolean sourcesAreDone(Task task) {
        return links.stream().filter(link -> task.equals(link.getTarget()))
                .allMatch(link -> link.getSource() == null || link.getSource().getStatus().isDone());
    }
}
