/*
 * Holds what releases, phases and tasks share: title, description, owner, planned and actual
 * dates, flag and tags, along with date checks and variable scanning. Subclasses define status
 * through isDone, isAborted and isUpdatable, which isOverdue reads. Actual start and end dates
 * change only through markStarted, markEnded and clearDates, which subclasses call on their
 * transitions. variableKeysIn pulls ${key} names out of text so that a release can find the
 * variables its items use.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.base.Preconditions;

/**
 * What a release is planned from: the release itself, its phases and its tasks. Each has a title,
 * dates and a flag.
 */
@Metadata(virtual = true, description = "An item of a release plan.")
public abstract class PlanItem extends BaseConfigurationItem {
    /**
     * Matches "${", then one or more characters other than "}", then "}", and captures the key;
     * "${}" has no key and does not match.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    @Property(required = false)
    protected String title;
    @Property(required = false, size = Property.Size.LARGE)
    protected String description;
    @Property(required = false)
    protected String owner;
    @Property(required = false)
    protected Date scheduledStartDate;
    @Property(required = false)
    protected Date dueDate;
    @Property(required = false)
    protected Date startDate;
    @Property(required = false)
    protected Date endDate;
    @Property(required = false, description = "Planned duration in seconds")
    protected Integer plannedDuration;
    @Property(required = false)
    protected FlagStatus flagStatus = FlagStatus.OK;
    @Property(required = false)
    protected String flagComment;
    @Property(required = false, hidden = true)
    protected boolean overdueNotified;
    @Property(required = false)
    protected List<String> tags = new ArrayList<>();

    public abstract boolean isUpdatable();

    /** Completed, or skipped where that applies. */
    public abstract boolean isDone();

    public abstract boolean isAborted();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean hasOwner() {
        return owner != null && !owner.isEmpty();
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

    public Date getEndDate() {
        return endDate;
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

    /**
     * A null flag counts as not flagged, just as OK does.
     */
    public boolean hasBeenFlagged() {
        return flagStatus != null && flagStatus != FlagStatus.OK;
    }

    public boolean isOverdueNotified() {
        return overdueNotified;
    }

    public void setOverdueNotified(boolean overdueNotified) {
        this.overdueNotified = overdueNotified;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /** Past its due date: ended after it, or still open now that it has passed. */
    public boolean isOverdue() {
        // With a due time of 10:00, an item that ended at 10:30 is overdue, and one still open at
        // 11:00 is overdue unless it is done or aborted; with no due date, nothing is overdue.
        return dueDate != null && (endDate != null ? endDate.after(dueDate) : !isDone() && !isAborted() && new Date().after(dueDate));
    }

    public void updateDates(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        this.scheduledStartDate = scheduledStartDate;
        this.dueDate = dueDate;
        this.plannedDuration = plannedDuration;
        // The check runs after all three values are assigned; plannedDuration plays no part in it.
        checkDatesValidity();
    }

    public void checkDatesValidity() {
        // Equal dates pass, because only a due date strictly before the start fails; a missing
        // date skips the check. A failure throws IllegalArgumentException with the item's title in
        // the message.
        Preconditions.checkArgument(scheduledStartDate == null || dueDate == null || !dueDate.before(scheduledStartDate),
                "The due date of '%s' must be after its scheduled start date", title);
    }

    /**
     * Moves only the planned dates; the actual start and end dates stay as they are.
     */
    void moveDates(int offsetSeconds) {
        scheduledStartDate = shift(scheduledStartDate, offsetSeconds);
        dueDate = shift(dueDate, offsetSeconds);
    }

    private static Date shift(Date date, int offsetSeconds) {
        // The 1000L makes the product a long: 3,000,000 seconds times 1000 is beyond the int range
        // but fits in a long. Negative offsets move dates earlier, and a null date stays null.
        return date == null ? null : new Date(date.getTime() + offsetSeconds * 1000L);
    }

    /**
     * Keeps the first start date when an item starts again, and clears any end date so that a
     * restarted item no longer reads as ended.
     */
    void markStarted() {
        if (startDate == null) {
            startDate = new Date();
        }
        endDate = null;
    }

    void markEnded() {
        endDate = new Date();
    }

    void clearDates() {
        startDate = null;
        endDate = null;
    }

    /** The keys of the variables ("${key}") used in the text properties of an item. */
    static Set<String> variableKeysIn(String text) {
        // The LinkedHashSet keeps each key once, in order of first appearance: "${a} ${b} ${a}"
        // gives [a, b]. Null text gives an empty set.
        Set<String> keys = new LinkedHashSet<>();
        Matcher matcher = VARIABLE.matcher(text == null ? "" : text);
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        return keys;
    }

    static Set<String> variableKeysIn(ConfigurationItem ci) {
        Set<String> keys = new LinkedHashSet<>();
        if (ci == null) {
            return keys;
        }
        // Goes through every property the type describes and takes only text kinds: strings, lists
        // and sets of strings, and the values (not the keys) of string maps. Any other kind is
        // skipped by continue.
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value;
            switch (pd.getKind()) {
                case STRING:
                case LIST_OF_STRING:
                case SET_OF_STRING:
                    value = pd.get(ci);
                    break;
                case MAP_STRING_STRING:
                    value = pd.get(ci) == null ? null : ((Map<?, ?>) pd.get(ci)).values();
                    break;
                default:
                    continue;
            }
            // A single string becomes a one-element collection so that both shapes share the loop
            // below; a null value becomes a singleton null, which fails the String check and is
            // skipped.
            Collection<?> texts = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            for (Object text : texts) {
                if (text instanceof String) {
                    Matcher matcher = VARIABLE.matcher((String) text);
                    while (matcher.find()) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        return keys;
    }
}
