/*
 * A template-based creation source that also takes a trigger id, passing the template id up.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplateByTrigger extends CreatedFromTemplate {
    public CreatedFromTemplateByTrigger(String templateId, String triggerId) {
        super(templateId);
    }
}
