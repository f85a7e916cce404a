// Stands in for the maker's library: a one-based page and its size.
package com.torrotro.deployit.engine.api.dto;

public class Paging {

    private final int page;
    private final Integer resultsPerPage;

    public Paging(int page, Integer resultsPerPage) {
        this.page = page;
        this.resultsPerPage = resultsPerPage;
    }

    public int getPage() {
        return page;
    }

    public Integer getResultsPerPage() {
        return resultsPerPage;
    }
}
