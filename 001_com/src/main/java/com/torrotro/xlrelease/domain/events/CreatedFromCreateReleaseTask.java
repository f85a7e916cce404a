/*
 * A release creation source for a create-release task; it passes only the template id on to
 * CreatedFromTemplate.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.CreateReleaseTask;

public class CreatedFromCreateReleaseTask extends CreatedFromTemplate {
    public CreatedFromCreateReleaseTask(CreateReleaseTask task, String templateId) {
        super(templateId);
    }
}
