/*
 * Read-only record of one end of a dependency, built in a single constructor call and written out
 * through its getters; there are no setters, so all six values are fixed at creation.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

/**
 * A release, phase or task at one end of a dependency between releases, with the release it is
 * in.
 */
public class DependencyNode {
    /**
     * Both ids go out through DomainIdSerializer, while the type, status and titles are written as
     * the plain strings passed in.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String type;
    private String title;
    private String status;
    @JsonSerialize(using = DomainIdSerializer.class)
    private String releaseId;
    private String releaseTitle;

    public DependencyNode(String id, String type, String title, String status, String releaseId, String releaseTitle) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.status = status;
        this.releaseId = releaseId;
        this.releaseTitle = releaseTitle;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }
}
