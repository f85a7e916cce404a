package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

/**
 * The status of the target of a gate dependency ("not_found" for a target that is gone).
 */
public class DependencyTargetView {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String status;

    public DependencyTargetView(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
