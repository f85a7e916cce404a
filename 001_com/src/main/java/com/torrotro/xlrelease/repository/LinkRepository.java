package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.Link;
import com.torrotro.xlrelease.domain.ParallelGroup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Links between the tasks of a parallel group, stored with the group in the document of the release.
 */
@Repository
public class LinkRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public LinkRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Link findById(String linkId) {
        ParallelGroup group = (ParallelGroup) releaseRepository.findById(Ids.releaseIdFrom(linkId)).getTask(Ids.getParentId(linkId));
        return group.getLinks().stream().filter(link -> linkId.equals(link.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Link [%s] not found", linkId));
    }

    /**
     * Stores the release of the link's group, to which the caller added the link.
     */
    public void create(Link link) {
        releaseRepository.update(null, link.getParallelGroup().getRelease());
    }

    /**
     * Stores the release of the link's group, from which the caller removed the link.
     */
    public void delete(Link link) {
        releaseRepository.update(null, link.getParallelGroup().getRelease());
    }
}
