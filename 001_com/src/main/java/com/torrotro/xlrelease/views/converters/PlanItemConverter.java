package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.views.PlanItemFullView;

/**
 * Copies the fields that releases, phases and tasks share into their views; the owner is left to
 * the converters, which resolve the owner's full name.
 */
public interface PlanItemConverter {

    default void populatePlanItemView(PlanItemFullView view, PlanItem item) {
        view.setId(item.getId());
        view.setType(item.getType().toString());
        view.setTitle(item.getTitle());
        view.setDescription(item.getDescription());
        view.setScheduledStartDate(item.getScheduledStartDate());
        view.setDueDate(item.getDueDate());
        view.setStartDate(item.getStartDate());
        view.setEndDate(item.getEndDate());
        view.setPlannedDuration(item.getPlannedDuration());
        view.setFlagStatus(item.getFlagStatus());
        view.setFlagComment(item.getFlagComment());
    }
}
