/*
 * Copies a trigger's id, title, type, enabled flag and template id into read-only fields once, in
 * the constructor. The caller passes the template title in, because the trigger is not asked for
 * it.
 */
package com.torrotro.xlrelease.view;

import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Trigger;

/**
 * A trigger in a search result: its id, title, type and state, and the template it creates releases from.
 */
public class ReleaseTriggerOverview {
    private final String id;
    private final String title;
    private final String triggerType;
    private final boolean enabled;
    private final String templateId;
    private final String templateTitle;

    public ReleaseTriggerOverview(Trigger trigger, String templateTitle) {
        this.id = trigger.getId();
        this.title = trigger.getTitle();
        // getType() must not be null here, or the constructor throws a NullPointerException; the
        // type's toString() becomes the stored text.
        this.triggerType = trigger.getType().toString();
        this.enabled = trigger.isEnabled();
        // Only a ReleaseTrigger names a template, so any other trigger gets a null templateId,
        // while templateTitle still keeps whatever the caller passed.
        this.templateId = trigger instanceof ReleaseTrigger ? ((ReleaseTrigger) trigger).getTemplate() : null;
        this.templateTitle = templateTitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }
}
