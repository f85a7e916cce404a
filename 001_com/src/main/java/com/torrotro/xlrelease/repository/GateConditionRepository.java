/*
 * Conditions live in their gate task inside the release document. Each operation loads the release
 * from the release part of the condition id and takes the gate as the task at the condition's
 * parent id, cast to GateTask. It changes the gate's condition list in memory and stores the whole
 * release again. Create and update both go through save, which inserts or replaces by id, so
 * either works whether or not the condition already exists.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Conditions of gates, stored with their gate in the document of the release; the gate is found from the
 * condition id. The variables that the condition's title brought in are stored on the release.
 */
@Repository
public class GateConditionRepository {

    private final ReleaseRepository releaseRepository;

    @Autowired
    public GateConditionRepository(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public GateCondition findById(String conditionId) {
        // Throws NotFoundException when the gate has no condition with this id. The cast fails
        // with ClassCastException if the parent task is not a GateTask.
        return gateOf(releaseRepository.findById(Ids.releaseIdFrom(conditionId)), conditionId).getConditions().stream()
                .filter(condition -> conditionId.equals(condition.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Gate condition [%s] not found", conditionId));
    }

    public void create(GateCondition condition, List<Variable> variables) {
        save(condition, variables);
    }

    public void update(GateCondition condition, List<Variable> variables) {
        save(condition, variables);
    }

    public void delete(GateCondition condition) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(condition.getId()));
        gateOf(release, condition.getId()).getConditions().removeIf(c -> condition.getId().equals(c.getId()));
        // Removal goes by id, so an absent condition removes nothing, but the release is still
        // written.
        releaseRepository.update(null, release);
    }

    private void save(GateCondition condition, List<Variable> variables) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(condition.getId()));
        List<GateCondition> conditions = gateOf(release, condition.getId()).getConditions();
        // With no match, orElse gives null, and indexOf(null) is -1 unless the list holds a null
        // element.
        int index = conditions.indexOf(conditions.stream().filter(c -> condition.getId().equals(c.getId())).findFirst().orElse(null));
        if (index < 0) {
            conditions.add(condition);
        } else {
            // Replacing in place keeps the condition's position among the gate's conditions.
            conditions.set(index, condition);
        }
        // Only variables whose id the release lacks are added; existing ones are not replaced.
        // Because the stream checks the live list lazily, a second variable with the same id in
        // the argument list is skipped too.
        variables.stream().filter(variable -> release.getVariables().stream().noneMatch(v -> v.getId().equals(variable.getId())))
                .forEach(release.getVariables()::add);
        releaseRepository.update(null, release);
    }

    private static GateTask gateOf(Release release, String conditionId) {
        return (GateTask) release.getTask(Ids.getParentId(conditionId));
    }
}
