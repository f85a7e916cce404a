/*
 * Holds one page of plan item views together with its page number.
 */
package com.torrotro.xlrelease.views;

import java.util.List;

public class PlanItemSearchView {
    private long page;
    private List<PlanItemView> cis;

    /**
     * The list is stored by reference as given and exposed through getCis.
     */
    public PlanItemSearchView(long page, List<PlanItemView> items) {
        this.page = page;
        this.cis = items;
    }

    public long getPage() {
        return page;
    }

    public List<PlanItemView> getCis() {
        return cis;
    }
}
