/*
 * Holds a gate's conditions and dependencies in two lists. isCompletable combines both lists into
 * one answer, while hasAbortedDependencies and getAbortedDependencyTitles report the dependencies
 * that ended aborted. The getters return the lists themselves, so a caller that adds to them
 * changes the gate.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Waits until its conditions are checked and the releases, phases or tasks it depends on are
 * done; it fails when one of them is aborted.
 */
@Metadata(description = "A task that waits for conditions and for other releases, phases or tasks.", label = "Gate")
public class GateTask extends Task {
    @Property(asContainment = true, required = false)
    private List<GateCondition> conditions = new ArrayList<>();
    @Property(asContainment = true, required = false)
    private List<Dependency> dependencies = new ArrayList<>();

    public List<GateCondition> getConditions() {
        return conditions;
    }

    public void addCondition(GateCondition condition) {
        conditions.add(condition);
    }

    /**
     * Looks the condition up by id and throws IllegalArgumentException naming the gate and the id
     * when none matches, rather than returning null.
     */
    public GateCondition getCondition(String conditionId) {
        return conditions.stream().filter(condition -> conditionId.equals(condition.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Gate " + getId() + " has no condition " + conditionId));
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * Both checks use allMatch, so a gate with no conditions and no dependencies is completable at
     * once; one unchecked condition or one unfinished dependency keeps it waiting.
     */
    public boolean isCompletable() {
        return conditions.stream().allMatch(GateCondition::isChecked) && dependencies.stream().allMatch(Dependency::isDone);
    }

    public boolean hasAbortedDependencies() {
        return dependencies.stream().anyMatch(Dependency::isAborted);
    }

    /**
     * Joins the target titles of the aborted dependencies with ", ", for example "Build, Test";
     * gives an empty string when none is aborted.
     */
    public String getAbortedDependencyTitles() {
        return dependencies.stream().filter(Dependency::isAborted).map(Dependency::getTargetTitle).collect(Collectors.joining(", "));
    }

    /** The gate executor checks the gate when it starts. */
    @Override
    protected boolean isExecutedByServer() {
        return true;
    }
}
