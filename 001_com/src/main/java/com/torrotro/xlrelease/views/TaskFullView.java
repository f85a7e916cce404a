/*
 * Holds one task as a mutable bean for the task details, both when a task is sent out and when
 * edits are taken back. Besides the inherited plan item fields, it carries the fields shared by
 * all tasks and many that only some task kinds fill, so for any one task most of the kind fields
 * stay at their defaults. The fields that start as empty collections are tags, watchers,
 * variableMapping, attachments, inputProperties and outputProperties; every other object field
 * starts null. Nested tasks are again TaskFullViews, so one view can hold a whole subtree.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A task with everything the task details show and take back: the fields of all tasks, and those
 * of the task kinds (script, custom script, gate, user input, notification, create release, group),
 * of which a task fills only its own.
 */
public class TaskFullView extends PlanItemFullView {
    /**
     * Null until set; nothing here derives it from the other fields.
     */
    private TaskStatus status;
    private String team;
    /**
     * Begins as an empty ArrayList, so getTags never returns null unless setTags was given null.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * A LinkedHashSet keeps watchers in the order they were added and drops a repeated name.
     * setWatchers may swap in any Set, and that set then decides order and duplicates.
     */
    private Set<String> watchers = new LinkedHashSet<>();
    private String precondition;
    private String failureHandler;
    /**
     * Kept apart from failureHandler: the handler text and whether it is enabled are set
     * independently, so a handler can be present while disabled.
     */
    private boolean taskFailureHandlerEnabled;
    /**
     * Null until set; there is no default operation here.
     */
    private TaskRecoverOp taskRecoverOp;
    private boolean waitForScheduledStartDate;
    private boolean delayDuringBlackout;
    private boolean checkAttributes;
    private boolean locked;
    /**
     * A plain int starting at 0; nothing here bounds or counts it, so it holds only what the
     * setter received.
     */
    private int failuresCount;
    /**
     * Starts as an empty HashMap, so the iteration order of the mappings is not fixed.
     */
    private Map<String, String> variableMapping = new HashMap<>();
    private List<AttachmentView> attachments = new ArrayList<>();
    /**
     * getTasks returns null, not an empty list, until setTasks is called, so callers must check
     * for null before iterating.
     */
    private List<TaskFullView> tasks;
    private String script;
    /**
     * Unlike tags and attachments, these kind-specific lists start null, so callers must check
     * them before use.
     */
    private List<Variable> variables;
    private List<GateConditionView> conditions;
    private List<DependencyView> dependencies;
    private String scriptDefinitionType;
    /**
     * Both property maps start as empty HashMaps keyed by name, with values of any type; their
     * order is not fixed.
     */
    private Map<String, Object> inputProperties = new HashMap<>();
    private Map<String, Object> outputProperties = new HashMap<>();
    /**
     * A plain string set as given; nothing here ties it to status.
     */
    private String statusLine;
    /**
     * Only stored here; this class takes no action on retry itself.
     */
    private boolean keepPreviousOutputPropertiesOnRetry;
    /**
     * The type display fields are plain strings that are only stored and returned.
     */
    private String typeDisplayGroup;
    private String typeDisplayName;
    private String outputVarHelpText;
    private String color;
    private String customIconLocation;
    private String customIconClass;
    private String configurationUri;
    /**
     * The three address sets start null, unlike watchers, so an unset set and an empty set differ.
     */
    private Set<String> addresses;
    private Set<String> cc;
    private Set<String> bcc;
    private String subject;
    private String body;
    private String from;
    private String replyTo;
    private String username;
    /**
     * Kept as a VariableOrPasswordView rather than a plain string; this class only stores and
     * returns it.
     */
    private VariableOrPasswordView password;
    private String mailPriority;
    private String newReleaseTitle;
    /**
     * The ids in this class are plain strings without the DomainIdSerializer annotation that other
     * views use on their ids.
     */
    private String templateId;
    private String folderId;
    private String createdReleaseId;
    /**
     * Typed Object rather than String, so whatever value the setter gets is passed through
     * unchanged.
     */
    private Object createdReleaseTitle;
    /**
     * Its getter is named getStartRelease rather than isStartRelease, unlike the other boolean
     * fields; both forms give the bean property name startRelease.
     */
    private boolean startRelease;
    /**
     * Starts null, unlike tags, so the two tag lists have different defaults.
     */
    private List<String> releaseTags;
    /**
     * Held as an id string; the profile itself is not loaded here.
     */
    private String riskProfileId;

    /**
     * Leaves every field at its initial value, so the view is built empty and then filled through
     * the setters.
     */
    public TaskFullView() {
    }

    /**
     * The username of the owner, or null when the task has no owner.
     */
    public String getOwnerUsername() {
        // Returns null instead of failing when there is no owner. getOwner is called twice, so it
        // must give the same owner both times.
        return getOwner() == null ? null : getOwner().getUsername();
    }

    public boolean getStartRelease() {
        return startRelease;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Setters throughout store the given object itself, without copying, so later changes made by
     * the caller show up in this view.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Set<String> getWatchers() {
        return watchers;
    }

    public void setWatchers(Set<String> watchers) {
        this.watchers = watchers;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(String failureHandler) {
        this.failureHandler = failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    public void setTaskFailureHandlerEnabled(boolean taskFailureHandlerEnabled) {
        this.taskFailureHandlerEnabled = taskFailureHandlerEnabled;
    }

    public TaskRecoverOp getTaskRecoverOp() {
        return taskRecoverOp;
    }

    public void setTaskRecoverOp(TaskRecoverOp taskRecoverOp) {
        this.taskRecoverOp = taskRecoverOp;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isCheckAttributes() {
        return checkAttributes;
    }

    public void setCheckAttributes(boolean checkAttributes) {
        this.checkAttributes = checkAttributes;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public void setFailuresCount(int failuresCount) {
        this.failuresCount = failuresCount;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public List<AttachmentView> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the default empty list with whatever is passed, null included.
     */
    public void setAttachments(List<AttachmentView> attachments) {
        this.attachments = attachments;
    }

    public List<TaskFullView> getTasks() {
        return tasks;
    }

    /**
     * Each nested view is a full TaskFullView, so the nesting can go as deep as the list given.
     */
    public void setTasks(List<TaskFullView> tasks) {
        this.tasks = tasks;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<GateConditionView> getConditions() {
        return conditions;
    }

    public void setConditions(List<GateConditionView> conditions) {
        this.conditions = conditions;
    }

    public List<DependencyView> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyView> dependencies) {
        this.dependencies = dependencies;
    }

    public String getScriptDefinitionType() {
        return scriptDefinitionType;
    }

    public void setScriptDefinitionType(String scriptDefinitionType) {
        this.scriptDefinitionType = scriptDefinitionType;
    }

    public Map<String, Object> getInputProperties() {
        return inputProperties;
    }

    /**
     * Replacing the map drops the empty default; passing null makes getInputProperties return
     * null.
     */
    public void setInputProperties(Map<String, Object> inputProperties) {
        this.inputProperties = inputProperties;
    }

    public Map<String, Object> getOutputProperties() {
        return outputProperties;
    }

    public void setOutputProperties(Map<String, Object> outputProperties) {
        this.outputProperties = outputProperties;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public boolean isKeepPreviousOutputPropertiesOnRetry() {
        return keepPreviousOutputPropertiesOnRetry;
    }

    public void setKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        this.keepPreviousOutputPropertiesOnRetry = keepPreviousOutputPropertiesOnRetry;
    }

    public String getTypeDisplayGroup() {
        return typeDisplayGroup;
    }

    public void setTypeDisplayGroup(String typeDisplayGroup) {
        this.typeDisplayGroup = typeDisplayGroup;
    }

    public String getTypeDisplayName() {
        return typeDisplayName;
    }

    public void setTypeDisplayName(String typeDisplayName) {
        this.typeDisplayName = typeDisplayName;
    }

    public String getOutputVarHelpText() {
        return outputVarHelpText;
    }

    public void setOutputVarHelpText(String outputVarHelpText) {
        this.outputVarHelpText = outputVarHelpText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCustomIconLocation() {
        return customIconLocation;
    }

    public void setCustomIconLocation(String customIconLocation) {
        this.customIconLocation = customIconLocation;
    }

    public String getCustomIconClass() {
        return customIconClass;
    }

    public void setCustomIconClass(String customIconClass) {
        this.customIconClass = customIconClass;
    }

    public String getConfigurationUri() {
        return configurationUri;
    }

    public void setConfigurationUri(String configurationUri) {
        this.configurationUri = configurationUri;
    }

    public Set<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<String> addresses) {
        this.addresses = addresses;
    }

    public Set<String> getCc() {
        return cc;
    }

    public void setCc(Set<String> cc) {
        this.cc = cc;
    }

    public Set<String> getBcc() {
        return bcc;
    }

    public void setBcc(Set<String> bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public VariableOrPasswordView getPassword() {
        return password;
    }

    public void setPassword(VariableOrPasswordView password) {
        this.password = password;
    }

    public String getMailPriority() {
        return mailPriority;
    }

    public void setMailPriority(String mailPriority) {
        this.mailPriority = mailPriority;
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

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getCreatedReleaseId() {
        return createdReleaseId;
    }

    public void setCreatedReleaseId(String createdReleaseId) {
        this.createdReleaseId = createdReleaseId;
    }

    public Object getCreatedReleaseTitle() {
        return createdReleaseTitle;
    }

    public void setCreatedReleaseTitle(Object createdReleaseTitle) {
        this.createdReleaseTitle = createdReleaseTitle;
    }

    /**
     * This setter sits apart from its getter, which is near the top of the class, but both work on
     * the same field.
     */
    public void setStartRelease(boolean startRelease) {
        this.startRelease = startRelease;
    }

    public List<String> getReleaseTags() {
        return releaseTags;
    }

    public void setReleaseTags(List<String> releaseTags) {
        this.releaseTags = releaseTags;
    }

    public String getRiskProfileId() {
        return riskProfileId;
    }

    public void setRiskProfileId(String riskProfileId) {
        this.riskProfileId = riskProfileId;
    }
}
