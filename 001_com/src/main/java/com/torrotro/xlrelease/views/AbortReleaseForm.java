/*
 * Request form that carries a list of release ids and an abort comment, filled through its
 * setters.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.List;

public class AbortReleaseForm {
    /**
     * Each list element is read with DomainIdDeserializer rather than taken as a plain string.
     */
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> releasesIds;
    private String abortComment;

    public List<String> getReleasesIds() {
        return releasesIds;
    }

    public void setReleasesIds(List<String> releasesIds) {
        this.releasesIds = releasesIds;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }
}
