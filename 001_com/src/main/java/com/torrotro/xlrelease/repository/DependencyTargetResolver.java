/*
 * Substitutes the own release's variables into the target id, normalizes it and takes its release
 * part. Active releases are searched first and the archive second. An active hit sets the target;
 * an archive hit clears the target and records the archived id and title instead. Any other
 * outcome throws TargetIdResolutionFailedException.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;
import com.torrotro.xlrelease.service.ArchivingService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives a dependency the release, phase or task that its target id names, as stored now; a target in the archive
 * makes it an archived dependency.
 */
@Component
public class DependencyTargetResolver {

    private final ReleaseRepository releaseRepository;
    private final ArchivingService archivingService;

    @Autowired
    public DependencyTargetResolver(ReleaseRepository releaseRepository, ArchivingService archivingService) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
    }

    public void resolveTarget(Dependency dependency) {
        // Without a gate task there is no own release, so no variables are substituted and the
        // release always comes from the repository.
        Release ownRelease = dependency.getGateTask() == null ? null : dependency.getGateTask().getRelease();
        String targetId = Ids.normalizeId(withVariableValues(dependency.getTargetId(), ownRelease));
        String releaseId = Ids.releaseIdFrom(targetId);
        PlanItem target = null;
        if (releaseRepository.exists(releaseId)) {
            // When the target lies in the gate's own release, the in-memory release is used. The
            // target is then found even if its release holds changes not yet stored, and the
            // release is not loaded twice.
            Release release = ownRelease != null && releaseId.equals(ownRelease.getId()) ? ownRelease : releaseRepository.findById(releaseId);
            // When planItem finds no item with this id in an existing release, target stays null
            // and the throw below is reached.
            target = ReleaseRepository.planItem(release, targetId);
        } else if (archivingService.exists(releaseId)) {
            PlanItem archivedTarget = ReleaseRepository.planItem(archivingService.getRelease(releaseId), targetId);
            // An archived release without the item also falls through to the throw, since target
            // is still null.
            if (archivedTarget != null) {
                dependency.setTarget(null);
                dependency.setArchivedTargetId(targetId);
                dependency.setArchivedTargetTitle(archivedTarget.getTitle());
                return;
            }
        }
        if (target == null) {
            throw new TargetIdResolutionFailedException(String.format("The target %s of dependency %s does not exist", targetId, dependency.getId()));
        }
        dependency.setTarget(target);
    }

    /**
     * The target id with the values of the release's variables in place of the variables in it.
     */
    private static String withVariableValues(String targetId, Release release) {
        String resolved = targetId;
        if (release != null) {
            // Each key that appears as text in the id is replaced by its value, in the map's
            // iteration order. A variable with a null value is skipped, so its key stays in the
            // id.
            for (Map.Entry<String, String> variable : release.getAllStringVariableValues().entrySet()) {
                if (variable.getValue() != null) {
                    resolved = resolved.replace(variable.getKey(), variable.getValue());
                }
            }
        }
        return resolved;
    }
}
