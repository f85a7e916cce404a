/*
 * Carries a release or template out to the client. The id, type and title come from PlanItemView
 * and the shared fields from PlanItemFullView; this class adds the release's own status, flags,
 * settings, the items it was started from, its current position, and its nested phases, variables,
 * attachments and extensions. Every field is a plain property with a getter and a setter, filled
 * by whatever builds the view. No field declared here has a default, so each list, map and object
 * stays null until set.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.PasswordSerializer;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;
import com.torrotro.xlrelease.api.internal.EffectiveSecurity;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.List;
import java.util.Map;

/**
 * A release or template with what its page shows; how much is filled in depends on the depth
 * asked for.
 */
public class ReleaseFullView extends PlanItemFullView implements BaseView {
    private ReleaseStatus status;
    /**
     * Two Flag values sit beside the inherited flagStatus and flagComment. Flag.toFlag prefers
     * getRealFlagStatus over getFlagStatus, and Flag.toItemFlag uses only getFlagStatus, and both
     * fall back to OK. A release whose real status is set and whose own status is null gets that
     * real status from toFlag and OK from toItemFlag.
     */
    private Flag releaseFlag;
    private Flag flag;
    /**
     * security holds an EffectiveSecurity object as given; this class neither computes nor checks
     * it.
     */
    private EffectiveSecurity security;
    /**
     * archived, tutorial and the other booleans are primitives and default to false.
     */
    private boolean archived;
    private boolean tutorial;
    /**
     * tags has no default here, unlike ReleaseForm, so it is null until set.
     */
    private List<String> tags;
    /**
     * calendarLinkToken and calendarPublished are separate values, and this class keeps no link
     * between them.
     */
    private String calendarLinkToken;
    private boolean calendarPublished;
    private boolean abortOnFailure;
    private boolean allowPasswordsInAllFields;
    private boolean allowConcurrentReleasesFromTrigger;
    private UserView scriptUsername;
    /**
     * On output the password goes through PasswordSerializer. There is no matching deserializer
     * annotation, so a posted value is read as a plain string.
     */
    @JsonSerialize(using = PasswordSerializer.class)
    private String scriptUserPassword;
    /**
     * The two reference ids are written through DomainIdSerializer but carry no deserializer
     * annotation, so when read back they are kept as the plain strings sent.
     */
    @JsonSerialize(using = DomainIdSerializer.class)
    private String startedFromTaskId;
    /**
     * The titles are kept beside their ids as separate strings and are not derived from them here.
     */
    private String startedFromTaskReleaseTitle;
    @JsonSerialize(using = DomainIdSerializer.class)
    private String originTemplateId;
    private String originTemplateTitle;
    private boolean autoStart;
    private String abortComment;
    /**
     * currentPhase is a plain string, while currentTask and currentSimpleTasks hold full task
     * views.
     */
    private String currentPhase;
    private TaskFullView currentTask;
    private List<TaskFullView> currentSimpleTasks;
    /**
     * variables here is a map from string to string, not the List of VariableView that ReleaseForm
     * takes.
     */
    private Map<String, String> variables;
    private List<PhaseFullView> phases;
    private List<AttachmentView> attachments;
    /**
     * extensions are keyed by a string, and each value is a ReleaseExtensionView with its own id,
     * type and properties.
     */
    private Map<String, ReleaseExtensionView> extensions;
    /**
     * syntheticProperties holds values of any type by name and, like every map in this class,
     * starts as null.
     */
    private Map<String, Object> syntheticProperties;

    /**
     * The annotation names the JSON property "$scmTraceabilityDataId", and the getter and setter
     * below carry the same dollar-prefixed name. As an Integer, it stays null when not set.
     */
    @JsonProperty("$scmTraceabilityDataId")
    private Integer scmTraceabilityDataId;

    public ReleaseFullView() {
    }

    public Integer get$scmTraceabilityDataId() {
        return scmTraceabilityDataId;
    }

    public void set$scmTraceabilityDataId(Integer scmTraceabilityDataId) {
        this.scmTraceabilityDataId = scmTraceabilityDataId;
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

    public EffectiveSecurity getSecurity() {
        return security;
    }

    public void setSecurity(EffectiveSecurity security) {
        this.security = security;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    public void setTutorial(boolean tutorial) {
        this.tutorial = tutorial;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getCalendarLinkToken() {
        return calendarLinkToken;
    }

    public void setCalendarLinkToken(String calendarLinkToken) {
        this.calendarLinkToken = calendarLinkToken;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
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

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public String getStartedFromTaskReleaseTitle() {
        return startedFromTaskReleaseTitle;
    }

    public void setStartedFromTaskReleaseTitle(String startedFromTaskReleaseTitle) {
        this.startedFromTaskReleaseTitle = startedFromTaskReleaseTitle;
    }

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getOriginTemplateTitle() {
        return originTemplateTitle;
    }

    public void setOriginTemplateTitle(String originTemplateTitle) {
        this.originTemplateTitle = originTemplateTitle;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getAbortComment() {
        return abortComment;
    }

    public void setAbortComment(String abortComment) {
        this.abortComment = abortComment;
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    public TaskFullView getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskFullView currentTask) {
        this.currentTask = currentTask;
    }

    public List<TaskFullView> getCurrentSimpleTasks() {
        return currentSimpleTasks;
    }

    public void setCurrentSimpleTasks(List<TaskFullView> currentSimpleTasks) {
        this.currentSimpleTasks = currentSimpleTasks;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

    public List<PhaseFullView> getPhases() {
        return phases;
    }

    public void setPhases(List<PhaseFullView> phases) {
        this.phases = phases;
    }

    public List<AttachmentView> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentView> attachments) {
        this.attachments = attachments;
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
