/*
 * Receives the fields a client posts to create or edit a release or template, read by Jackson
 * through the empty constructor and the setters. It offers three checks on the posted values:
 * hasTitle, hasValidDates and isFromTemplate.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Request body for creating or changing a release or template: its fields, variable values, and
 * for a new one the template it comes from (templateId) and the folder it goes into (parentId).
 */
public class ReleaseForm {
    private String title;
    private String description;
    private UserView owner;
    private Date scheduledStartDate;
    private Date dueDate;
    /**
     * plannedDuration is an Integer and stays null when not sent.
     */
    private Integer plannedDuration;
    /**
     * tags and variables start as empty lists, so an absent field gives an empty list, while a
     * JSON null passed to the setter replaces the list with null.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * A form that omits flagStatus gets OK rather than null.
     */
    private FlagStatus flagStatus = FlagStatus.OK;
    private String flagComment;
    /**
     * The four switches are primitive booleans, so any one left out of the JSON is false.
     */
    private boolean autoStart;
    private boolean abortOnFailure;
    private boolean allowPasswordsInAllFields;
    private boolean allowConcurrentReleasesFromTrigger;
    private UserView scriptUsername;
    /**
     * The script user password is a plain string in this form and has no serializer of its own;
     * ReleaseFullView writes its copy through PasswordSerializer.
     */
    private String scriptUserPassword;
    private List<VariableView> variables = new ArrayList<>();
    /**
     * templateId and parentId are read through DomainIdDeserializer, and both stay null when not
     * sent.
     */
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String templateId;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String parentId;

    public ReleaseForm() {
    }

    public boolean hasTitle() {
        // Trimming makes a blank title such as "   " count as absent, and a null title counts as
        // absent too.
        return title != null && !title.trim().isEmpty();
    }

    /**
     * Dates are valid when the scheduled start, if both are given, is before the due date.
     */
    public boolean hasValidDates() {
        // Date.before is strict, so equal dates are invalid. A start of 10:00 with a due date of
        // 10:00 gives false, a start of 09:00 with a due date of 10:00 gives true, and a null date
        // on either side always gives true.
        return scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate);
    }

    public boolean isFromTemplate() {
        // An empty templateId counts the same as a null one, so the form is then not from a
        // template.
        return templateId != null && !templateId.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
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

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isAllowPasswordsInAllFields() {
        return allowPasswordsInAllFields;
    }

    public void setAllowPasswordsInAllFields(boolean allowPasswordsInAllFields) {
        this.allowPasswordsInAllFields = allowPasswordsInAllFields;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public UserView getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(UserView scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public List<VariableView> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableView> variables) {
        this.variables = variables;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
