/*
 * A gate's dependency on a release, phase or task, held as a target id, a resolved target, and an
 * archived id or title. State is read in a fixed order: archived first, then the resolved target.
 * An unresolved, unarchived dependency is neither done nor aborted.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * What a gate waits for: a release, phase or task, named by its id (or a variable giving it) and
 * resolved to the target. A target that has been archived counts as done.
 */
@Metadata(description = "A release, phase or task that a gate waits for.")
public class Dependency extends BaseConfigurationItem {
    /**
     * The gate that owns this dependency, held as its container.
     */
    @Property(asContainment = true, required = false)
    private GateTask gateTask;
    @Property(required = false)
    private PlanItem target;
    @Property(required = false)
    private String targetId;
    @Property(required = false)
    private String archivedTargetId;
    @Property(required = false)
    private String archivedTargetTitle;

    public GateTask getGateTask() {
        return gateTask;
    }

    public void setGateTask(GateTask gateTask) {
        this.gateTask = gateTask;
    }

    public PlanItem getTarget() {
        return target;
    }

    public void setTarget(PlanItem target) {
        this.target = target;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public boolean hasResolvedTarget() {
        return target != null;
    }

    public void setArchivedTargetId(String archivedTargetId) {
        this.archivedTargetId = archivedTargetId;
    }

    public String getArchivedTargetTitle() {
        return archivedTargetTitle;
    }

    public void setArchivedTargetTitle(String archivedTargetTitle) {
        this.archivedTargetTitle = archivedTargetTitle;
    }

    /**
     * Either archived field alone is enough.
     */
    public boolean isArchived() {
        return archivedTargetId != null || archivedTargetTitle != null;
    }

    /**
     * Because && binds tighter than ||, an archived dependency is done even with a null target;
     * otherwise the target must be resolved and done, so an unresolved one gives false.
     */
    public boolean isDone() {
        return isArchived() || target != null && target.isDone();
    }

    /**
     * Archived takes precedence: an archived dependency is never aborted, whatever the target
     * says.
     */
    public boolean isAborted() {
        return !isArchived() && target != null && target.isAborted();
    }

    /**
     * A live target's title wins; without one this falls back to the archived title, which may be
     * null.
     */
    public String getTargetTitle() {
        return target != null ? target.getTitle() : archivedTargetTitle;
    }
}
