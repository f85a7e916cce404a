/*
 * Carries a list of ids posted as JSON, each element read through DomainIdDeserializer; the list
 * starts empty, so an absent ids field gives an empty list rather than null.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body naming items by id.
 */
public class DomainIdsForm {
    @JsonDeserialize(contentUsing = DomainIdDeserializer.class)
    private List<String> ids = new ArrayList<>();

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
