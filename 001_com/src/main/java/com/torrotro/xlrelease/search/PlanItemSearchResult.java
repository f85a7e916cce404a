package com.torrotro.xlrelease.search;

import com.torrotro.xlrelease.domain.PlanItem;

import java.util.List;

/**
 * One page of plan items (such as template ids and titles) that a search found.
 */
public class PlanItemSearchResult {
    private long page;
    private List<? extends PlanItem> items;

    public PlanItemSearchResult(long page, List<? extends PlanItem> items) {
        this.page = page;
        this.items = items;
    }

    public long getPage() {
        return page;
    }

    public List<? extends PlanItem> getItems() {
        return items;
    }
}
