/*
 * Wraps one page number and the release views on that page; the constructor's releases list is
 * stored as cis and returned as it was given.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * One page of full release (or template) views.
 */
public class ReleaseSearchView {
    private long page;
    private List<ReleaseFullView> cis;

    public ReleaseSearchView(long page, List<ReleaseFullView> releases) {
        this.page = page;
        this.cis = releases;
    }

    public long getPage() {
        return page;
    }

    public List<ReleaseFullView> getCis() {
        return cis;
    }
}
