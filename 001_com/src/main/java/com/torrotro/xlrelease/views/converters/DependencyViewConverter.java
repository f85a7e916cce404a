/*
 * Turns plan item ids into DependencyNodes, one per id and in the same order. For each id it loads
 * the containing release, then picks the phase or task inside it when the id is of that kind. The
 * node gets that item's id, type, title and status, along with the release's id and title.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.DependencyNode;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shows the releases, phases and tasks at the ends of dependencies, each with its release; live
 * and archived releases are both read.
 */
@Component
public class DependencyViewConverter {

    private final ReleaseService releaseService;

    @Autowired
    public DependencyViewConverter(ReleaseService releaseService) {
        this.releaseService = releaseService;
    }

    public List<DependencyNode> toDependencyNodes(List<String> planItemIds) {
        return planItemIds.stream().map(this::toDependencyNode).collect(Collectors.toList());
    }

    private DependencyNode toDependencyNode(String planItemId) {
        // The release is loaded anew for every id, so three task ids from one release load it
        // three times.
        Release release = releaseService.findByIdIncludingArchived(Ids.releaseIdFrom(planItemId));
        PlanItem item = release;
        // Status starts as the release's own and is replaced only for a phase or task id; an id of
        // neither kind gives a node for the release itself.
        String status = release.getStatus().value();
        if (Ids.isPhaseId(planItemId)) {
            Phase phase = release.getPhase(planItemId);
            item = phase;
            status = phase.getStatus().value();
        } else if (Ids.isTaskId(planItemId)) {
            Task task = release.getTask(planItemId);
            item = task;
            status = task.getStatus().value();
        }
        return new DependencyNode(item.getId(), item.getType().toString(), item.getTitle(), status, release.getId(), release.getTitle());
    }
}
