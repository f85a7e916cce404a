package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplate extends ReleaseCreationSource {
    private final String templateId;

    public CreatedFromTemplate(String templateId) {
        this.templateId = templateId;
    }

    public String templateId() {
        return templateId;
    }
}
