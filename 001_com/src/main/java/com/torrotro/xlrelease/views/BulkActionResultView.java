package com.torrotro.xlrelease.views;

import java.util.List;

/**
 * The ids of the items that a bulk action changed.
 */
public class BulkActionResultView {
    private List<String> updatedIds;

    public BulkActionResultView(List<String> updatedIds) {
        this.updatedIds = updatedIds;
    }

    public List<String> getUpdatedIds() {
        return updatedIds;
    }
}
