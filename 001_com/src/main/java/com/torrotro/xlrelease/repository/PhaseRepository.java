/*
 * Reads a phase by loading its whole release and picking the phase with the matching id, and
 * writes phases by storing the whole release through ReleaseRepository.update. Each write method
 * takes the release the caller has already changed in memory. The phase arguments are only
 * returned, so a change to a phase that is not part of that release is not stored.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Phases, stored in the document of their release: a write stores the release as the caller changed it.
 */
@Repository
public class PhaseRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public PhaseRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Phase findById(String phaseId) {
        // The release id is cut from the phase id, and the id is normalized before matching, so
        // leading or trailing separators still find the phase.
        return releaseRepository.findById(Ids.releaseIdFrom(phaseId)).getPhases().stream()
                .filter(phase -> Ids.normalizeId(phaseId).equals(phase.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Phase [%s] not found", phaseId));
    }

    public String getTitle(String phaseId) {
        return findById(phaseId).getTitle();
    }

    public Phase create(Release release, Phase phase) {
        releaseRepository.update(null, release);
        return phase;
    }

    public Phase update(Release release, Phase original, Phase updated) {
        releaseRepository.update(null, release);
        return updated;
    }

    public Phase move(Release release, Phase phase) {
        releaseRepository.update(null, release);
        return phase;
    }

    public void delete(Release release, Phase phase) {
        releaseRepository.update(null, release);
    }
}
