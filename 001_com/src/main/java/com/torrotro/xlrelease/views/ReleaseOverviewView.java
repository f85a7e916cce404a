/*
 * Describes one release as listed among others: status, two Flag values, archive state, effective
 * security, current phase, variables, phases, extensions and synthetic properties, on top of the
 * inherited plan item fields. It is a mutable bean that starts empty and is filled through
 * setters. Which fields get set depends on the depth asked for, so any reference field may stay
 * null.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

/**
 * A release in a list of releases; how much is filled in depends on the depth asked for.
 */
public class ReleaseOverviewView extends PlanItemFullView implements BaseView {
    private ReleaseStatus status;
    /**
     * releaseFlag and flag are separate fields of the same type, and each is set and read on its
     * own.
     */
    private Flag releaseFlag;
    private Flag flag;
    /**
     * A primitive, so an unset view reads as not archived rather than null.
     */
    private boolean archived;
    private EffectiveSecurity security;
    /**
     * A plain string; nothing here links it to any entry in phases.
     */
    private String currentPhase;
    private Map<String, String> variables;
    private List<PhaseOverviewView> phases;
    private Map<String, ReleaseExtensionView> extensions;
    private Map<String, Object> syntheticProperties;

    public ReleaseOverviewView() {
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public Flag getReleaseFlag() {
        return releaseFlag;
    }

    public void setReleaseFlag(Flag releaseFlag) {
        this.releaseFlag = releaseFlag;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public EffectiveSecurity getSecurity() {
        return security;
    }

    public void setSecurity(EffectiveSecurity security) {
        this.security = security;
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * Setters store the given map or list itself and getters return it, so a change made through a
     * returned collection changes this view.
     */
    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public List<PhaseOverviewView> getPhases() {
        return phases;
    }

    public void setPhases(List<PhaseOverviewView> phases) {
        this.phases = phases;
    }

    public Map<String, ReleaseExtensionView> getExtensions() {
        return extensions;
    }

    public void setExtensions(Map<String, ReleaseExtensionView> extensions) {
        this.extensions = extensions;
    }

    public Map<String, Object> getSyntheticProperties() {
        return syntheticProperties;
    }

    public void setSyntheticProperties(Map<String, Object> syntheticProperties) {
        this.syntheticProperties = syntheticProperties;
    }
}
