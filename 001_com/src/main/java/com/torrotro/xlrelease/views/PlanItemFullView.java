/*
 * Adds the descriptive, scheduling and flag fields to the id, type and title of PlanItemView.
 * PhaseFullView and ReleaseFullView extend it, and every field is a plain property with a getter
 * and a setter.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Date;

/**
 * The fields that releases, phases and tasks share: description, owner, dates, planned duration in
 * seconds and flag.
 */
public class PlanItemFullView extends PlanItemView {
    private String description;
    private UserView owner;
    /**
     * The dates are java.util.Date, and the setters store the reference passed in, so a caller
     * that later changes that Date object changes this view too.
     */
    private Date scheduledStartDate;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    /**
     * plannedDuration is an Integer, so null stays distinct from zero.
     */
    private Integer plannedDuration;
    /**
     * flagStatus and flagComment have no default, so both are null until set; ReleaseForm, by
     * contrast, starts its flagStatus at OK.
     */
    private FlagStatus flagStatus;
    private String flagComment;

    public PlanItemFullView() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserView getOwner() {
        return owner;
    }

    public void setOwner(UserView owner) {
        this.owner = owner;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }
}
