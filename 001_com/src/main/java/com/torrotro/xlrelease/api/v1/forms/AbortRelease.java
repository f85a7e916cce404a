/*
 * Carries the optional comment a client supplies when aborting a release, read and written through
 * one plain getter and setter.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;

@PublicApiRef
public class AbortRelease {
    private String abortComment;

    public String getAbortComment() {
        return this.abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }
}
