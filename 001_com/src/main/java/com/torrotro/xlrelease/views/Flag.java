package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.FlagStatus;

/**
 * A flag as the views show it: its status and comment.
 */
public class Flag {
    private FlagStatus status;
    private String comment;

    public Flag() {
    }

    public Flag(FlagStatus status, String comment) {
        this.status = status;
        this.comment = comment;
    }

    /**
     * The flag of the release as a whole: the worst flag of the release and its tasks.
     */
    public static Flag toFlag(Release release) {
        FlagStatus status = release.getRealFlagStatus() != null ? release.getRealFlagStatus() : release.getFlagStatus();
        return new Flag(status != null ? status : FlagStatus.OK, release.getFlagComment());
    }

    /**
     * The flag set on the release item itself.
     */
    public static Flag toItemFlag(Release release) {
        return new Flag(release.getFlagStatus() != null ? release.getFlagStatus() : FlagStatus.OK, release.getFlagComment());
    }

    public FlagStatus getStatus() {
        return status;
    }

    public void setStatus(FlagStatus status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
