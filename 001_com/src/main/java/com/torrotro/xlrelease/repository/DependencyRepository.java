package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Release;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Gate dependencies, stored in the document of their release.
 */
@Repository
public class DependencyRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public DependencyRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    /**
     * Stores the release with the given dependencies of its gates, as the caller changed them.
     */
    public void update(Release release, scala.collection.Seq<Dependency> dependencies) {
        releaseRepository.update(null, release);
    }
}
