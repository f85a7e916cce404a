package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * Request body for aborting several releases at once with one shared comment.
 */
public class AbortReleaseForm {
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
