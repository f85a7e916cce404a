/*
 * Converts a gate Dependency into a JSON shape and back. The constructor copies the target,
 * turning a fixed id into view form with IdType.DOMAIN and leaving a variable reference untouched,
 * and toTargetId or toTargetIdOrVariable turn a posted target back into internal form. Only the
 * view's own id goes through the Jackson id serializers; targetId is converted by hand.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.xlrelease.domain.Dependency;

/**
 * A dependency of a gate: its target, given by id (in view form) or by a variable ("${...}"),
 * with the title of the target and whether it is done.
 */
public class DependencyView {
    @JsonSerialize(using = DomainIdSerializer.class)
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String id;
    /**
     * Holds either the view form of a fixed target id or the raw text of a variable reference such
     * as "${releaseId}", so callers test hasFixedTarget before converting it.
     */
    private String targetId;
    private String targetTitle;
    private String targetType;
    private boolean done;
    private boolean aborted;
    private boolean archived;

    public DependencyView() {
    }

    public DependencyView(Dependency dependency) {
        this.id = dependency.getId();
        // A target id containing "${" anywhere, e.g. "Applications/${x}", counts as a variable and
        // is copied as is; only a fixed id is converted.
        this.targetId = isVariable(dependency.getTargetId()) ? dependency.getTargetId() : IdType.DOMAIN.convertToViewId(dependency.getTargetId());
        this.targetTitle = dependency.getTargetTitle();
        // targetType stays null when the dependency has no resolved target object.
        this.targetType = dependency.getTarget() != null ? dependency.getTarget().getType().toString() : null;
        this.done = dependency.isDone();
        this.aborted = dependency.isAborted();
        this.archived = dependency.isArchived();
    }

    /**
     * True when the target is named by id rather than by a variable.
     */
    public boolean hasFixedTarget() {
        return targetId != null && !isVariable(targetId);
    }

    public String toTargetId() {
        return IdType.DOMAIN.convertToInternalId(targetId);
    }

    public String toTargetIdOrVariable() {
        // A null targetId is not fixed, so this returns null; a variable comes back unconverted,
        // and a fixed id is turned back into internal form.
        return hasFixedTarget() ? toTargetId() : targetId;
    }

    /**
     * Null is never a variable.
     */
    private static boolean isVariable(String id) {
        return id != null && id.contains("${");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetTitle() {
        return targetTitle;
    }

    public void setTargetTitle(String targetTitle) {
        this.targetTitle = targetTitle;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
