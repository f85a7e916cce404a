package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A trigger that creates releases from a template, and starts them; the trigger types extend it in type definition
 * files. Its id lies below the template.
 */
@Metadata(description = "A trigger that creates releases from a template.")
public class ReleaseTrigger extends Trigger {
    @Property(required = false, description = "The template that releases are created from")
    private String template;

    @Property(required = false, description = "The title of the releases; the title of the trigger when empty")
    private String releaseTitle;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getReleaseTitle() {
        return releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }
}
