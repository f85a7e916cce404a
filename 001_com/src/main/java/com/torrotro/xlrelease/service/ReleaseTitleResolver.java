package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The title of a release or template by its id, also when it has been archived; null when there is
 * no such release.
 */
@Service
public class ReleaseTitleResolver {

    private final ReleaseRepository releaseRepository;
    private final ArchivingService archivingService;

    @Autowired
    public ReleaseTitleResolver(ReleaseRepository releaseRepository, ArchivingService archivingService) {
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
    }

    public String getReleaseTitle(String releaseId) {
        if (releaseId == null || releaseId.isEmpty()) {
            return null;
        } else if (releaseRepository.exists(releaseId)) {
            return releaseRepository.getTitle(releaseId);
        } else if (archivingService.exists(releaseId)) {
            return archivingService.getReleaseTitle(releaseId);
        }
        return null;
    }

    /** The title of the release that holds the phase or task. */
    public String getReleaseTitleFromChild(String childId) {
        return childId == null || childId.isEmpty() ? null : getReleaseTitle(Ids.releaseIdFrom(childId));
    }
}
