/*
 * A release creation source whose constructor takes a template id.
 */
package com.torrotro.xlrelease.domain.events;

public class CreatedFromTemplate extends ReleaseCreationSource {
    public CreatedFromTemplate(String templateId) {
    }
}
