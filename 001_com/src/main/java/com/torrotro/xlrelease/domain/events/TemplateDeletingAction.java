/*
 * Action raised before a template is deleted; it keeps the id of that template and returns it from
 * templateId().
 */
package com.torrotro.xlrelease.domain.events;

public class TemplateDeletingAction extends XLReleaseEvent implements XLReleaseAction {
    private final String templateId;

    public TemplateDeletingAction(String templateId) {
        this.templateId = templateId;
    }

    public String templateId() {
        return templateId;
    }
}
