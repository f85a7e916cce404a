/*
 * Fills in a CreateReleaseTask: the template to start from, the folder, the title and tags of the
 * new release, its variables, and whether to start it. The builder's own setters return this
 * builder, so they can be chained.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * Builds a task that creates a release from a template.
 */
public class CreateReleaseTaskBuilder extends TaskBuilder<CreateReleaseTask> {

    /**
     * Package-private, so outside code gets one through TaskBuilder.newCreateReleaseTask.
     */
    CreateReleaseTaskBuilder() {
        super(new CreateReleaseTask());
    }

    public CreateReleaseTaskBuilder withNewReleaseTitle(String newReleaseTitle) {
        task.setNewReleaseTitle(newReleaseTitle);
        return this;
    }

    public CreateReleaseTaskBuilder withTemplateId(String templateId) {
        task.setTemplateId(templateId);
        return this;
    }

    public CreateReleaseTaskBuilder withFolderId(String folderId) {
        task.setFolderId(folderId);
        return this;
    }

    /**
     * These variables become the task's template variables, the values handed to the template when
     * the release is created.
     */
    public CreateReleaseTaskBuilder withVariables(List<Variable> variables) {
        task.setTemplateVariables(variables);
        return this;
    }

    /**
     * Records the id of a release that has already been created, for tasks built in that state.
     */
    public CreateReleaseTaskBuilder withCreatedReleaseId(String createdReleaseId) {
        task.setCreatedReleaseId(createdReleaseId);
        return this;
    }

    public CreateReleaseTaskBuilder withStartRelease(boolean startRelease) {
        task.setStartRelease(startRelease);
        return this;
    }

    public CreateReleaseTaskBuilder withReleaseTags(List<String> releaseTags) {
        task.setReleaseTags(releaseTags);
        return this;
    }
}
