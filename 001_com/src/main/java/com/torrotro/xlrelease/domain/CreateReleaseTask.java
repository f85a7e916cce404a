/*
 * Task that creates a release from a template, carrying the title, template and folder, the
 * template's variables, tags, whether to start the new release, and the id of the release created.
 * It is marked automated on construction. Its output variable keys add those found in
 * createdReleaseId and in the variable mapped to it, so the created id can be handed to a
 * variable. Setters store the given lists as they are, without copying.
 */
package com.torrotro.xlrelease.domain;

import java.util.Set;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a release from a template, and starts it if asked to; the id of the new release goes
 * into the task (and the variable mapped to createdReleaseId).
 */
@Metadata(description = "A task that creates a release from a template.", label = "Create Release")
public class CreateReleaseTask extends Task {
    @Property(required = false)
    private String newReleaseTitle;
    @Property(required = false)
    private String templateId;
    @Property(required = false)
    private String folderId;
    /**
     * Held as contained items of this task.
     */
    @Property(asContainment = true, required = false)
    private List<Variable> templateVariables = new ArrayList<>();
    @Property(required = false)
    private List<String> releaseTags = new ArrayList<>();
    /**
     * Defaults to true, so a new task starts the release it creates unless told otherwise.
     */
    @Property(required = false)
    private boolean startRelease = true;
    @Property(required = false)
    private String createdReleaseId;
    /**
     * Typed as the base configuration class, so any stored configuration item can be referenced
     * here.
     */
    @Property(required = false)
    private BaseConfiguration riskProfile;

    /**
     * Sets the inherited automated flag, as BaseScriptTask does for script tasks.
     */
    public CreateReleaseTask() {
        automated = true;
    }

    public String getNewReleaseTitle() {
        return newReleaseTitle;
    }

    public void setNewReleaseTitle(String newReleaseTitle) {
        this.newReleaseTitle = newReleaseTitle;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Adds to the inherited keys those in the createdReleaseId text and in the mapping entry for
     * "createdReleaseId", so either form of binding counts as an output.
     */
    @Override
    protected Set<String> outputVariableKeys() {
        Set<String> keys = super.outputVariableKeys();
        keys.addAll(variableKeysIn(createdReleaseId));
        keys.addAll(variableKeysIn(variableMapping.get("createdReleaseId")));
        return keys;
    }

    /** The variable the template id was taken from, if it was. */
    public String getTemplateIdVariable() {
        // Reads the "templateId" entry of the inherited variableMapping.
        return variableMapping.get("templateId");
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<Variable> getTemplateVariables() {
        return templateVariables;
    }

    public void setTemplateVariables(List<Variable> templateVariables) {
        this.templateVariables = templateVariables;
    }

    public List<String> getReleaseTags() {
        return releaseTags;
    }

    public void setReleaseTags(List<String> releaseTags) {
        this.releaseTags = releaseTags;
    }

    public boolean getStartRelease() {
        return startRelease;
    }

    public void setStartRelease(boolean startRelease) {
        this.startRelease = startRelease;
    }

    public String getCreatedReleaseId() {
        return createdReleaseId;
    }

    public void setCreatedReleaseId(String createdReleaseId) {
        this.createdReleaseId = createdReleaseId;
    }
}
