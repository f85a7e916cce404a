/*
 * Forms a tree of releases in which each node keeps an id, title and status and its children are
 * further trees, so serializing one node walks its whole subtree.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A release with the releases it depends on through its gates, each with its own dependencies.
 */
public class ReleaseTree {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String title;
    private ReleaseStatus status;
    /**
     * Starts empty and has no setter, so nodes are linked by adding to the list that getChildren
     * returns.
     */
    private List<ReleaseTree> children = new ArrayList<>();

    public ReleaseTree(String id, String title, ReleaseStatus status) {
        this.id = id;
        this.title = title;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public List<ReleaseTree> getChildren() {
        return children;
    }
}
