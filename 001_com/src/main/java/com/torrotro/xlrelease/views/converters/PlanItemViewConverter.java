/*
 * Maps a search result to a PlanItemSearchView, keeping its page and wrapping each found item in a
 * PlanItemView, in the order of the result.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.views.PlanItemSearchView;
import com.torrotro.xlrelease.views.PlanItemView;

import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Shows a page of plan items by id, type and title.
 */
@Component
public class PlanItemViewConverter {

    public PlanItemSearchView toSearchView(PlanItemSearchResult searchResult) {
        return new PlanItemSearchView(searchResult.getPage(),
                searchResult.getItems().stream().map(PlanItemView::new).collect(Collectors.toList()));
    }
}
