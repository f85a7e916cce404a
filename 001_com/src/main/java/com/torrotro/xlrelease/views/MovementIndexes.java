/*
 * Describes a move as an origin and a target, each a container id and an index. It is read from
 * JSON through the no-argument constructor and the setters, and nothing here checks any of the
 * four values.
 */
package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.torrotro.deployit.plumbing.id.DomainIdDeserializer;

/**
 * Request body of a move: from which container and index to which container and index.
 */
public class MovementIndexes {
    /**
     * Both container ids are read through DomainIdDeserializer.
     */
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String originContainerId;
    /**
     * The indexes are Integer, not int, so an index absent from the JSON stays null rather than
     * becoming 0, and nothing here checks their range.
     */
    private Integer originIndex;
    @JsonDeserialize(using = DomainIdDeserializer.class)
    private String targetContainerId;
    private Integer targetIndex;

    public MovementIndexes() {
    }

    public String getOriginContainerId() {
        return originContainerId;
    }

    public void setOriginContainerId(String originContainerId) {
        this.originContainerId = originContainerId;
    }

    public Integer getOriginIndex() {
        return originIndex;
    }

    public void setOriginIndex(Integer originIndex) {
        this.originIndex = originIndex;
    }

    public String getTargetContainerId() {
        return targetContainerId;
    }

    public void setTargetContainerId(String targetContainerId) {
        this.targetContainerId = targetContainerId;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }
}
