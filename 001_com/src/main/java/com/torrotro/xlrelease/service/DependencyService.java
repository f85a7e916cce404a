/*
 * Manages the dependencies of gates, which are stored inside the gate's release. Each write
 * derives the release id from the given id, loads that release, changes the gate's dependency list
 * and saves the whole release. A target is either an item id, resolved to a plan item, or a string
 * containing "${", kept only as a raw id. Queries scan the gates of active releases, each search
 * loading all matching releases in one page, to find gates that done or aborted items affect; they
 * also follow dependencies from release to release to build a tree. targetIdOf prefers the
 * resolved target's id over the stored raw id.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.views.ReleaseTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The dependencies of gates on releases, phases and tasks: adding and changing them, and finding
 * the gates that a change of their targets lets go on or fails.
 */
@Service
public class DependencyService {

    /**
     * The candidate list keeps only releases in these five statuses.
     */
    private static final ReleaseStatus[] CANDIDATE_STATUSES = {ReleaseStatus.PLANNED, ReleaseStatus.IN_PROGRESS, ReleaseStatus.PAUSED, ReleaseStatus.FAILING, ReleaseStatus.FAILED};

    private final ReleaseRepository releaseRepository;
    private final CiIdService ciIdService;

    @Autowired
    public DependencyService(ReleaseRepository releaseRepository, CiIdService ciIdService) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
    }

    /** The target is the id of a release, phase or task, or a variable that gives it when the gate runs. */
    public Dependency create(String gateId, String targetIdOrVariable) {
        // The release is found from the gate id, and gateOf fails the check when that id is not a
        // gate task.
        GateTask gate = gateOf(releaseRepository.findById(Ids.releaseIdFrom(gateId)), gateId);
        Preconditions.checkArgument(gate.isUpdatable(), "You can't add a dependency to the finished gate '%s'", gate.getTitle());
        Dependency dependency = new Dependency();
        // The id is generated under the gate id; dependencyOf later finds the gate again with
        // Ids.getParentId.
        dependency.setId(ciIdService.getUniqueId(Type.valueOf(Dependency.class), gateId));
        dependency.setGateTask(gate);
        setTarget(dependency, targetIdOrVariable);
        gate.getDependencies().add(dependency);
        // The whole release is saved, so the new dependency is stored with its gate.
        releaseRepository.update(null, gate.getRelease());
        return dependency;
    }

    public Dependency update(String dependencyId, String targetIdOrVariable) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(dependencyId));
        Dependency dependency = dependencyOf(release, dependencyId);
        Preconditions.checkArgument(dependency.getGateTask().isUpdatable(), "You can't change a dependency of the finished gate '%s'", dependency.getGateTask().getTitle());
        // Clears any archived target id and title, so that only the new target describes the
        // dependency.
        dependency.setArchivedTargetId(null);
        dependency.setArchivedTargetTitle(null);
        setTarget(dependency, targetIdOrVariable);
        releaseRepository.update(null, release);
        return dependency;
    }

    public void delete(String dependencyId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(dependencyId));
        Dependency dependency = dependencyOf(release, dependencyId);
        Preconditions.checkArgument(dependency.getGateTask().isUpdatable(), "You can't remove a dependency of the finished gate '%s'", dependency.getGateTask().getTitle());
        // Removes the object found in this same gate list, then saves the release.
        dependency.getGateTask().getDependencies().remove(dependency);
        releaseRepository.update(null, release);
    }

    /** The release, phase or task with the id. */
    public PlanItem findDependencyTargetByTargetId(String targetId) {
        // The release is loaded for every kind of id; a phase or task is then looked up inside it,
        // and setTarget rejects a null result.
        Release release = releaseRepository.findById(Ids.releaseIdFrom(targetId));
        if (Ids.isReleaseId(targetId)) {
            return release;
        } else if (Ids.isPhaseId(targetId)) {
            return release.getPhase(targetId);
        }
        return release.getTask(targetId);
    }

    /** The releases whose items a gate may wait for: those that have not ended, but the gate's own. */
    public List<Release> findAllDependencyCandidates(String gateId) {
        String ownReleaseId = Ids.releaseIdFrom(gateId);
        // The gate's own release is left out of the candidate list.
        return search(CANDIDATE_STATUSES).stream().filter(release -> !release.getId().equals(ownReleaseId)).collect(Collectors.toList());
    }

    public Release getDependencyCandidate(String gateId, String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        // Templates and defunct releases are rejected, with the release's status in the message.
        Preconditions.checkArgument(!release.isTemplate() && !release.isDefunct(), "Release '%s' is %s and can't be a dependency", release.getTitle(), release.getStatus());
        return release;
    }

    /** The gates of active releases that wait for an item of the release. */
    public List<String> findActiveIncomingGateIds(String releaseId) {
        // Goes through releaseIdOfTarget, so targets given as variables never count as incoming.
        return activeGates().filter(gate -> gate.getDependencies().stream().anyMatch(d -> releaseId.equals(releaseIdOfTarget(d))))
                .map(Task::getId).collect(Collectors.toList());
    }

    /** The items that the active gates of the release wait for. */
    public List<String> findActiveOutgoingTargetIds(String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        // Only the active gates of this release are used. Null and variable targets are dropped,
        // and duplicates are removed in first-seen order.
        return release.getAllTasks().stream().filter(task -> task instanceof GateTask && task.isActive())
                .flatMap(gate -> ((GateTask) gate).getDependencies().stream())
                .map(DependencyService::targetIdOf).filter(id -> id != null && !id.contains("${"))
                .distinct().collect(Collectors.toList());
    }

    /** The release with the releases that its gates wait for, each with its own; a release met again on the way has no children. */
    public ReleaseTree getReleaseTree(String releaseId) {
        return treeOf(releaseRepository.findById(releaseId), new HashSet<>());
    }

    /**
     * path holds the release ids on the current branch. add returns false for an ancestor, so a
     * cycle ends in a node without children, and removing the id afterwards lets the same release
     * appear under another branch. If A waits for B and B waits for A, the tree is A, then B, then
     * A with no children. Targets in the release itself and release ids that are not stored are
     * skipped.
     */
    private ReleaseTree treeOf(Release release, Set<String> path) {
        ReleaseTree tree = new ReleaseTree(release.getId(), release.getTitle(), release.getStatus());
        if (path.add(release.getId())) {
            release.getAllTasks().stream().filter(task -> task instanceof GateTask)
                    .flatMap(gate -> ((GateTask) gate).getDependencies().stream())
                    .map(DependencyService::releaseIdOfTarget)
                    .filter(id -> id != null && !id.equals(release.getId()) && releaseRepository.exists(id))
                    .distinct()
                    .forEach(id -> tree.getChildren().add(treeOf(releaseRepository.findById(id), path)));
            path.remove(release.getId());
        }
        return tree;
    }

    /** The running gates that waited for one of the items, now that all they wait for is done. */
    public Collection<String> getCompletableGateIds(Set<PlanItem> updatedItems) {
        // Only items that are done count; with none, the active gates are not searched at all.
        Set<String> doneIds = idsOf(updatedItems, PlanItem::isDone);
        if (doneIds.isEmpty()) {
            return new ArrayList<>();
        }
        // waitsFor needs just one done target; isCompletable decides whether the gate as a whole
        // can complete.
        return activeGates().filter(gate -> gate.getStatus() == TaskStatus.IN_PROGRESS && waitsFor(gate, doneIds) && gate.isCompletable())
                .map(Task::getId).collect(Collectors.toList());
    }

    /** The running gates that wait for one of the items, now that it has been aborted. */
    public Collection<String> getFailableGateIds(Set<PlanItem> updatedItems) {
        Set<String> abortedIds = idsOf(updatedItems, PlanItem::isAborted);
        if (abortedIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Unlike completion, a single aborted target is enough, with no further check on the gate.
        return activeGates().filter(gate -> gate.getStatus() == TaskStatus.IN_PROGRESS && waitsFor(gate, abortedIds))
                .map(Task::getId).collect(Collectors.toList());
    }

    private void setTarget(Dependency dependency, String targetIdOrVariable) {
        // A null or empty target fails before the dependency is changed.
        Preconditions.checkArgument(targetIdOrVariable != null && !targetIdOrVariable.isEmpty(), "A dependency needs a target");
        dependency.setTargetId(targetIdOrVariable);
        // The resolved target is cleared first, so that a variable target leaves none from an
        // earlier value.
        dependency.setTarget(null);
        // A string containing "${" counts as a variable and is kept unresolved.
        if (!targetIdOrVariable.contains("${")) {
            PlanItem target = findDependencyTargetByTargetId(targetIdOrVariable);
            Preconditions.checkArgument(target != null, "The target %s of the dependency does not exist", targetIdOrVariable);
            dependency.setTarget(target);
        }
    }

    private Stream<GateTask> activeGates() {
        // Loads every active release on each call, then keeps only their active gate tasks.
        return search(ReleaseStatus.ACTIVE_STATUSES).stream().flatMap(release -> release.getAllTasks().stream())
                .filter(task -> task instanceof GateTask && task.isActive()).map(task -> (GateTask) task);
    }

    private List<Release> search(ReleaseStatus[] statuses) {
        return releaseRepository.search(new ReleaseSearchByParams(new Page(0, Integer.MAX_VALUE, Page.DEFAULT_DEPTH()), null, statuses, null, null, false));
    }

    private static boolean waitsFor(GateTask gate, Set<String> ids) {
        return gate.getDependencies().stream().anyMatch(dependency -> ids.contains(targetIdOf(dependency)));
    }

    private static Set<String> idsOf(Set<PlanItem> items, Predicate<PlanItem> filter) {
        return items.stream().filter(filter).map(PlanItem::getId).collect(Collectors.toSet());
    }

    private static String targetIdOf(Dependency dependency) {
        // A resolved target gives its own id; otherwise the raw stored id, which may be a
        // variable, is returned.
        return dependency.getTarget() != null ? dependency.getTarget().getId() : dependency.getTargetId();
    }

    private static String releaseIdOfTarget(Dependency dependency) {
        String targetId = targetIdOf(dependency);
        // Null and variable targets give null, which callers filter out.
        return targetId == null || targetId.contains("${") ? null : Ids.releaseIdFrom(targetId);
    }

    private static GateTask gateOf(Release release, String gateId) {
        Task task = release.getTask(gateId);
        Preconditions.checkArgument(task instanceof GateTask, "Task %s is not a gate", gateId);
        return (GateTask) task;
    }

    private static Dependency dependencyOf(Release release, String dependencyId) {
        // The gate is the dependency id's parent, in line with how create generated the id; a
        // missing dependency raises IllegalArgumentException.
        return gateOf(release, Ids.getParentId(dependencyId)).getDependencies().stream()
                .filter(dependency -> dependencyId.equals(dependency.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Dependency [%s] not found", dependencyId)));
    }
}
