package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplateByTrigger extends CreatedFromTemplate {
    private final String triggerId;

    public CreatedFromTemplateByTrigger(String templateId, String triggerId) {
        super(templateId);
        this.triggerId = triggerId;
    }

    public String triggerId() {
        return triggerId;
    }
}
