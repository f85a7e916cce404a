/*
 * Builds a Release from a fresh instance: the title, owner, origin template, variables, tags, and
 * the user whose credentials scripts run with.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * Builds releases.
 */
public class ReleaseBuilder {
    /**
     * Created with the builder, and handed out as the same object by every call to build.
     */
    private final Release release = new Release();

    public static ReleaseBuilder newRelease() {
        return new ReleaseBuilder();
    }

    public ReleaseBuilder withTitle(String title) {
        release.setTitle(title);
        return this;
    }

    public ReleaseBuilder withOwner(String owner) {
        release.setOwner(owner);
        return this;
    }

    public ReleaseBuilder withOriginTemplateId(String originTemplateId) {
        release.setOriginTemplateId(originTemplateId);
        return this;
    }

    /**
     * The list is stored as given, so later changes to it also show in the release.
     */
    public ReleaseBuilder withVariables(List<Variable> variables) {
        release.setVariables(variables);
        return this;
    }

    public ReleaseBuilder withScriptUsername(String scriptUsername) {
        release.setScriptUsername(scriptUsername);
        return this;
    }

    /**
     * Stored on the release exactly as passed in.
     */
    public ReleaseBuilder withScriptUserPassword(String scriptUserPassword) {
        release.setScriptUserPassword(scriptUserPassword);
        return this;
    }

    public ReleaseBuilder withTags(List<String> tags) {
        release.setTags(tags);
        return this;
    }

    public Release build() {
        return release;
    }
}
