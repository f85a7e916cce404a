package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.Release;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of releases (or templates) that a search found, with the number of that page.
 */
public class ReleaseSearchResult {
    private long page;
    private List<Release> releases;

    public static ReleaseSearchResult empty(long page) {
        return new ReleaseSearchResult(page, new ArrayList<>());
    }

    public ReleaseSearchResult(long page, List<Release> releases) {
        this.page = page;
        this.releases = releases;
    }

    public long getPage() {
        return page;
    }

    public List<Release> getReleases() {
        return releases;
    }
}
