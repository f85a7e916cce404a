/*
 * Pairs the search results for live releases with those for archived releases, so the two sides
 * can be paged separately.
 */
package com.torrotro.xlrelease.search;

public class ReleaseFullSearchResult {
    private ReleaseSearchResult live;
    private ReleaseSearchResult archived;

    /**
     * Builds a result with no hits on either side, passing each side its own requested page number
     * to ReleaseSearchResult.empty.
     */
    public static ReleaseFullSearchResult empty(long currentPage, long archivedPage) {
        return new ReleaseFullSearchResult(ReleaseSearchResult.empty(currentPage), ReleaseSearchResult.empty(archivedPage));
    }

    public ReleaseFullSearchResult(ReleaseSearchResult live, ReleaseSearchResult archived) {
        this.live = live;
        this.archived = archived;
    }

    public ReleaseSearchResult getLive() {
        return live;
    }

    public ReleaseSearchResult getArchived() {
        return archived;
    }
}
