package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

import java.util.List;

/**
 * The active dependencies of a release: the gates that wait for it (incoming) and what its own
 * gates wait for (outgoing).
 */
public class ReleaseDependenciesView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String releaseId;
    private List<DependencyNode> incoming;
    private List<DependencyNode> outgoing;

    public ReleaseDependenciesView(String releaseId, List<DependencyNode> incoming, List<DependencyNode> outgoing) {
        this.releaseId = releaseId;
        this.incoming = incoming;
        this.outgoing = outgoing;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public List<DependencyNode> getIncoming() {
        return incoming;
    }

    public List<DependencyNode> getOutgoing() {
        return outgoing;
    }
}
