package com.torrotro.xlrelease.repository;

import java.util.Optional;

/**
 * A page of search results: its index from 0, its size and the depth to which the found items are filled in.
 */
public class Page {

    private static final long DEFAULT_PAGE = 0;
    private static final int DEFAULT_RESULTS_PER_PAGE = 100;
    private static final int DEFAULT_DEPTH = 1;

    private final long page;
    private final int resultsPerPage;
    private final int depth;

    public Page(long page, int resultsPerPage, int depth) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
        this.depth = depth;
    }

    public static Integer DEFAULT_DEPTH() {
        return DEFAULT_DEPTH;
    }

    /**
     * Absent values take the defaults: page 0, 100 results, depth 1.
     */
    public static Page parse(Optional<?> page, Optional<?> resultsPerPage, Optional<?> depth) {
        return new Page(page.map(p -> ((Number) p).longValue()).orElse(DEFAULT_PAGE),
                resultsPerPage.map(r -> ((Number) r).intValue()).orElse(DEFAULT_RESULTS_PER_PAGE),
                depth.map(d -> ((Number) d).intValue()).orElse(DEFAULT_DEPTH));
    }

    public long page() {
        return page;
    }

    public int resultsPerPage() {
        return resultsPerPage;
    }

    public int depth() {
        return depth;
    }

    public long offset() {
        return page * resultsPerPage;
    }
}
