package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.status.ReleaseStatus;

/**
 * What a release search asks for; each null part leaves the results unfiltered by it.
 */
public class ReleaseSearchByParams {

    private final Page page;
    private final String parentId;
    private final ReleaseStatus[] statuses;
    private final String title;
    private final String rootReleaseId;
    private final boolean withDescendants;

    public ReleaseSearchByParams(Page page, String parentId, ReleaseStatus[] statuses, String title, String rootReleaseId, boolean withDescendants) {
        this.page = page;
        this.parentId = parentId;
        this.statuses = statuses;
        this.title = title;
        this.rootReleaseId = rootReleaseId;
        this.withDescendants = withDescendants;
    }

    /**
     * The folder whose releases are searched.
     */
    public static String byParent(String folderId) {
        return folderId;
    }

    public Page page() {
        return page;
    }

    public String parentId() {
        return parentId;
    }

    public ReleaseStatus[] statuses() {
        return statuses;
    }

    public String title() {
        return title;
    }

    public String rootReleaseId() {
        return rootReleaseId;
    }

    /**
     * Whether the releases of the folders below the parent are found too.
     */
    public boolean withDescendants() {
        return withDescendants;
    }
}
