/*
 * Manages the phases of a release: builds new phases from a template at a checked position, and
 * updates, deletes, copies, duplicates, moves and restarts them. Each mutating method first
 * changes the in-memory Release, then persists through PhaseRepository and then publishes a
 * matching phase event. Creation and update also rescan variables before persisting. New or copied
 * phases may only be inserted in front of phases that are still planned or updatable, which keeps
 * started work ahead of them. Restarting is delegated to PhaseRestart, and the returned release is
 * then decorated.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.PhaseRepository;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("HiddenField")
@Service
public class PhaseService {

    public static final String DEFAULT_TITLE = "New Phase";
    private CiIdService ciIdService;
    private ReleaseRepository releaseRepository;
    private PhaseRepository phaseRepository;
    private XLReleaseEventBus eventBus;
    private PhaseRestart phaseRestart;
    private InternalMetadataDecoratorService decoratorService;

    @Autowired
    public PhaseService(CiIdService ciIdService, ReleaseRepository releaseRepository, PhaseRepository phaseRepository,
                XLReleaseEventBus eventBus, PhaseRestart phaseRestart, InternalMetadataDecoratorService decoratorService) {
        this.ciIdService = ciIdService;
        this.releaseRepository = releaseRepository;
        this.phaseRepository = phaseRepository;
        this.eventBus = eventBus;
        this.phaseRestart = phaseRestart;
        this.decoratorService = decoratorService;
    }

    @Timed
    public Phase create(String parentId) {
        Release release = releaseRepository.findById(parentId);
        // With a null position the new phase is appended after the last one, and checkPosition
        // would accept any release in that case anyway.
        Phase newPhase = buildInPosition(release, PhaseBuilder.newPhase().withTitle(DEFAULT_TITLE).build(), null);
        return create(release, newPhase);
    }

    @Timed
    public Phase create(String parentId, Phase phaseTemplate, Integer position) {
        Release release = releaseRepository.findById(parentId);
        // The position is checked before buildInPosition so that an invalid index fails before the
        // release's phase list is changed.
        checkPosition(release, position);

        Phase newPhase = buildInPosition(release, phaseTemplate, position);

        return create(release, newPhase);
    }

    @SuppressWarnings("WeakerAccess")
    public Phase build(Release release, Phase phaseTemplate, Integer position) {
        checkPosition(release, position);
        return buildInPosition(release, phaseTemplate, position);
    }

    /**
     * Valid positions run from 0 to the phase count inclusive, where the count means append, and
     * the phase currently at that position, which will shift right, must be planned. Example: with
     * phases [done, active, planned], position 2 passes, position 1 fails on the active phase,
     * position 3 appends and position 4 is out of bounds. A null position skips all checks.
     */
    private void checkPosition(Release release, Integer position) {
        if (position != null) {
            Preconditions.checkArgument(position >= 0 && position <= release.getPhases().size(), "Phase index out of bounds");
            if (position < release.getPhases().size()) {
                Phase phaseAfterPosition = release.getPhases().get(position);
                Preconditions.checkArgument(phaseAfterPosition.isPlanned(), "Can't add a phase before a phase that is active or done");
            }
        }
    }

    private Phase buildInPosition(Release release, Phase phaseTemplate, Integer position) {
        // A null template falls back to a default-titled phase. Only title, color, description,
        // due date, planned duration, scheduled start date and ci attributes come from the
        // template; the status is always PLANNED and the id is always new under the release.
        final Phase releasePhase = (phaseTemplate != null)? phaseTemplate : PhaseBuilder.newPhase().withTitle(DEFAULT_TITLE).build();
        Preconditions.checkArgument(release.isUpdatable(), "You can't add a phase to finished release");

        Phase newPhase = PhaseBuilder.newPhase()
                .withId(getUniqueId(release.getId()))
                .withTitle(Optional.ofNullable(releasePhase.getTitle()).orElse(DEFAULT_TITLE))
                .withStatus(PhaseStatus.PLANNED)
                .withColor(releasePhase.getColor())
                .withDescription(releasePhase.getDescription())
                .withDueDate(releasePhase.getDueDate())
                .withPlannedDuration(releasePhase.getPlannedDuration())
                .withScheduledStartDate(releasePhase.getScheduledStartDate())
                .withRelease(release)
                .withCiAttributes(releasePhase.get$ciAttributes())
                .build();

        // The phase is inserted into the release in memory before the repository call, so the
        // release's phase list already contains it when create persists it.
        release.addPhase(newPhase, position != null ? position : release.getPhases().size());

        // The list this call returns is not kept here.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, newPhase, ciIdService);

        return newPhase;
    }

    private Phase create(Release release, Phase newPhase) {
        Phase createdPhase = phaseRepository.create(release, newPhase);

        eventBus.publish(new PhaseCreatedEvent(createdPhase));
        return createdPhase;
    }

    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Phase.class), parentId);
    }

    @Timed
    public Phase findById(String phaseId) {
        return phaseRepository.findById(phaseId);
    }

    @Timed
    public void delete(String phaseId) {
        Phase phase = findById(phaseId);
        // Only planned phases pass, and the phase is taken out of its release in memory before the
        // repository delete.
        Preconditions.checkArgument(phase.isPlanned(), "Only planned phases can be deleted");

        Release release = phase.getRelease();
        release.deletePhase(phase);

        phaseRepository.delete(release, phase);

        eventBus.publish(new PhaseDeletedEvent(phase));
    }

    @Timed
    public Phase update(String phaseId, Phase toUpdate) {
        Phase updated = findById(phaseId);
        Preconditions.checkArgument(updated.isUpdatable(), "The phase '%s' can't be updated because it has finished.", updated.getTitle());
        // Once a phase has left the planned state, an update must carry the same scheduled start
        // date it already has, otherwise it is rejected.
        Preconditions.checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "The start date of '%s' can't be updated because this phase has already started.", updated.getTitle());
        // The clone is taken before any setter runs, so both the repository update and the event
        // receive the prior state.
        Phase original = CiCloneHelper.cloneCi(updated);

        // A null title keeps the current one, while description and color are copied from the
        // input unconditionally, null included.
        if (toUpdate.getTitle() != null) {
            // Only update when there input is given
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Phase title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        updated.setDescription(toUpdate.getDescription());
        updated.setColor(toUpdate.getColor());
        updated.updateDates(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        VariablePersistenceHelper.scanAndBuildNewVariables(updated.getRelease(), updated, ciIdService);

        Phase savedPhase = phaseRepository.update(updated.getRelease(), original, updated);

        eventBus.publish(new PhaseUpdatedEvent(original, savedPhase));
        return savedPhase;
    }

    @Timed
    public Phase copyPhase(Release release, String originPhaseId, int targetPosition) {
        // Together with the next check, the target position ranges from 0 to the phase count,
        // where the count appends at the end.
        Preconditions.checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
        Preconditions.checkArgument(targetPosition <= release.getPhases().size(), "Target position must be between 0 and %s.", release.getPhases().size());

        Phase originPhase = findById(originPhaseId);
        Preconditions.checkArgument(originPhase.isUpdatable(), "Cannot copy phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());
        // The phase that would be pushed right must be updatable and not active. Example: with
        // [done, active, planned], target 2 passes and target 1 fails on the active phase.
        if (targetPosition < release.getPhases().size()) {
            Phase phaseAtPosition = release.getPhase(targetPosition);
            Preconditions.checkArgument(phaseAtPosition.isUpdatable(), "Can't copy '%s' to targetPosition %s because it will move a phase with status %s to the right." +
                    " A copied phase must be positioned after an ACTIVE phase.", originPhase.getTitle(), targetPosition, phaseAtPosition.getStatus());
            Preconditions.checkArgument(!phaseAtPosition.isActive(), "Can't copy '%s' to targetPosition %s because it will move an ACTIVE phase to the right.", originPhase.getTitle(), targetPosition);
        }
        String newPhaseId = getUniqueId(release.getId());
        // The copy is a clone reset to planned, with tokens erased and its id rewritten to the new
        // id, so it does not share the origin's identity.
        final Phase newPhase = CiCloneHelper.cloneCi(originPhase);
        newPhase.resetToPlanned();
        CiHelper.eraseTokens(newPhase);
        CiHelper.rewriteWithNewId(newPhase, newPhaseId);
        newPhase.setTitle(newPhase.getTitle() + " (copy)");
        // Unlike buildInPosition, insertion goes straight into the phase list rather than through
        // release.addPhase, and no variable scan runs.
        release.getPhases().add(targetPosition, newPhase);

        Phase savedPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCopiedEvent(savedPhase));
        return savedPhase;
    }

    @Timed
    public Phase duplicatePhase(Release release, String originPhaseId) {
        Phase originPhase = findById(originPhaseId);
        Preconditions.checkArgument(originPhase.isUpdatable(), "Can't duplicate phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());
        String newPhaseId = getUniqueId(release.getId());
        final Phase duplicatedPhase = CiCloneHelper.cloneCi(originPhase);
        duplicatedPhase.resetToPlanned();
        CiHelper.eraseTokens(duplicatedPhase);
        CiHelper.rewriteWithNewId(duplicatedPhase, newPhaseId);
        // Unlike copyPhase, the duplicate clears its origin id, keeps the origin's title unchanged
        // and is placed directly below the origin rather than at a chosen index.
        duplicatedPhase.setOriginId(null);
        release.addBelow(originPhaseId, duplicatedPhase);

        Phase savedDuplicatedPhase = phaseRepository.create(release, duplicatedPhase);
        eventBus.publish(new PhaseDuplicatedEvent(savedDuplicatedPhase));
        return savedDuplicatedPhase;
    }

    @Timed
    public Phase movePhase(Release release, MovementIndexes movementIndexes) {
        // The indexes are passed straight to release.movePhase, and the event records both the
        // origin and the target index.
        Phase movedPhase = release.movePhase(movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        Phase savedPhase = phaseRepository.move(release, movedPhase);
        eventBus.publish(new PhaseMovedEvent(savedPhase, movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex()));
        return savedPhase;
    }

    @Timed
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        Release release = phaseRestart.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        // The decorators are applied with NO_CACHE, adding global and folder variables and the
        // server URL to the restarted release before it is returned.
        decoratorService.decorate(release, Arrays.asList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES(), ReleaseServerUrlDecorator.SERVER_URL()), DecoratorsCache.NO_CACHE());
        return release;
    }

    @Timed
    public String getTitle(String id) {
        return phaseRepository.getTitle(id);
    }

    private boolean isScheduledStartDateUpdatable(Phase original, Phase updated) {
        // Example: a started phase with a start date of 10:00 accepts an update carrying 10:00 but
        // rejects one carrying 11:00 or null; Objects.equal treats two nulls as equal.
        return original.isPlanned() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }
}
