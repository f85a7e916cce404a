/*
 * Holds one page of release overview views with its page number, built by
 * ReleaseOverviewConverter.toOverviewSearchView.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class ReleaseOverviewSearchView {
    private long page;
    private List<ReleaseOverviewView> cis;

    public ReleaseOverviewSearchView(long page, List<ReleaseOverviewView> releases) {
        this.page = page;
        this.cis = releases;
    }

    public long getPage() {
        return page;
    }

    public List<ReleaseOverviewView> getCis() {
        return cis;
    }
}
