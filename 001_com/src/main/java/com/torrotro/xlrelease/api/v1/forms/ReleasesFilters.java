/*
 * Carries the criteria of a release search as plain bean properties. getStatuses is the one method
 * with logic: it turns the status flags into the array of statuses to match. setTags swaps null
 * for an empty list, so tags is never null through the setter; the other properties keep whatever
 * is set, null included.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Filters of a release search. The status flags add up; with none set, releases of every status
 * match (templates never do).
 */
@PublicApiRef
public class ReleasesFilters {
    private String title;
    /**
     * Starts empty, so a search built without tags still has a list to read.
     */
    private List<String> tags = new ArrayList<>();
    private String parentId;
    /**
     * Each flag from here to aborted adds its status or statuses in getStatuses when true; false
     * adds nothing.
     */
    private boolean planned;
    private boolean active;
    private boolean inProgress;
    private boolean paused;
    private boolean failing;
    private boolean failed;
    private boolean completed;
    private boolean aborted;
    /**
     * These three switches narrow the search in other ways and play no part in getStatuses.
     */
    private boolean onlyMine;
    private boolean onlyFlagged;
    private boolean onlyArchived;
    /**
     * from and to bound the date range of the search; either may stay null.
     */
    private Date from;
    private Date to;
    /**
     * orderBy and orderDirection stay null unless set.
     */
    private ReleaseOrderMode orderBy;
    private ReleaseOrderDirection orderDirection;

    /**
     * The statuses that the flags select; "active" stands for all the statuses of a started,
     * unfinished release.
     */
    public ReleaseStatus[] getStatuses() {
        // A LinkedHashSet drops a status named twice and keeps the order in which the flags are
        // checked. For example, IN_PROGRESS from both active and inProgress appears once, if it is
        // among ACTIVE_STATUSES.
        Set<ReleaseStatus> statuses = new LinkedHashSet<>();
        if (planned) statuses.add(ReleaseStatus.PLANNED);
        // active adds the whole ACTIVE_STATUSES array at once. The specific flags after it can
        // still add statuses outside that array.
        if (active) statuses.addAll(List.of(ReleaseStatus.ACTIVE_STATUSES));
        if (inProgress) statuses.add(ReleaseStatus.IN_PROGRESS);
        if (paused) statuses.add(ReleaseStatus.PAUSED);
        if (failing) statuses.add(ReleaseStatus.FAILING);
        if (failed) statuses.add(ReleaseStatus.FAILED);
        if (completed) statuses.add(ReleaseStatus.COMPLETED);
        if (aborted) statuses.add(ReleaseStatus.ABORTED);
        // With no flag set, every ReleaseStatus except TEMPLATE is used, so an all-false filter
        // matches releases of any status and never templates. With planned alone, the result is
        // just [PLANNED].
        if (statuses.isEmpty()) {
            for (ReleaseStatus status : ReleaseStatus.values()) {
                if (status != ReleaseStatus.TEMPLATE) statuses.add(status);
            }
        }
        // A new array is built on each call, so changing it does not change the flags.
        return statuses.toArray(new ReleaseStatus[0]);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags == null ? new ArrayList<>() : tags;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isPlanned() {
        return planned;
    }

    public void setPlanned(boolean planned) {
        this.planned = planned;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isFailing() {
        return failing;
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean isOnlyMine() {
        return onlyMine;
    }

    public void setOnlyMine(boolean onlyMine) {
        this.onlyMine = onlyMine;
    }

    public boolean isOnlyFlagged() {
        return onlyFlagged;
    }

    public void setOnlyFlagged(boolean onlyFlagged) {
        this.onlyFlagged = onlyFlagged;
    }

    public boolean isOnlyArchived() {
        return onlyArchived;
    }

    public void setOnlyArchived(boolean onlyArchived) {
        this.onlyArchived = onlyArchived;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public ReleaseOrderMode getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(ReleaseOrderMode orderBy) {
        this.orderBy = orderBy;
    }

    public ReleaseOrderDirection getOrderDirection() {
        return orderDirection;
    }

    public void setOrderDirection(ReleaseOrderDirection orderDirection) {
        this.orderDirection = orderDirection;
    }
}
