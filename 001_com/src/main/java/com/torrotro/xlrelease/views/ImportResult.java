/*
 * Output-only result of an import, set once through the constructor and read through getters, with
 * the id written through DomainIdSerializer.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.id.DomainIdSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * A template that an import created, with the warnings of its import.
 */
public class ImportResult {
    @JsonSerialize(using = DomainIdSerializer.class)
    private String id;
    private String title;
    private List<String> warnings = new ArrayList<>();

    public ImportResult(String id, String title, List<String> warnings) {
        this.id = id;
        this.title = title;
        // The passed list replaces the empty default, so a null argument leaves warnings null.
        this.warnings = warnings;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
