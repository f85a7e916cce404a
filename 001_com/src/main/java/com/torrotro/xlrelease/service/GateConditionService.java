package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.GateConditionCreatedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionDeletedEvent;
import com.torrotro.xlrelease.domain.events.GateConditionUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.GateConditionRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds, edits and removes gate conditions, each time checking the lock and finished state of the
 * owning gate and publishing one event after the repository write.
 */
@Service
public class GateConditionService {
    private static final String DEFAULT_TITLE = "New Condition";

    private CiIdService ciIdService;
    private GateConditionRepository gateConditionRepository;
    private XLReleaseEventBus eventBus;
    private TaskRepository taskRepository;


    @Autowired
    public GateConditionService(CiIdService ciIdService, XLReleaseEventBus eventBus, TaskRepository taskRepository, GateConditionRepository gateConditionRepository) {
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.gateConditionRepository = gateConditionRepository;
        this.taskRepository = taskRepository;
    }

    /**
     * create a new GateCondition for the container task with the ID {@code gateId}.
     * This is a convenience function to use the {@link com.torrotro.xlrelease.service.GateConditionService#create(String gateID, String text)}
     * form with the default text.
     *
     * @param gateId the identifier of the container task the condition should be created for.
     * @see com.torrotro.xlrelease.service.GateConditionService#create(String gateId, String text)
     */

    @Timed
    public GateCondition create(String gateId) {
        return create(gateId, DEFAULT_TITLE);
    }

    /**
     * create a new GateCondition for the container task with the ID {@code gateId}. The condition will be
     * have the text {@code text} and be unchecked.
     * The state of the supplied GateTask will be checked so that the task can be updated. If the task is not ready
     * to be updated, {@code IllegalArgumentException} will be thrown.
     *
     * @param gateId the ID of the gate
     * @param text   the new text of the condition
     * @return the newly created condition
     */
    @Timed
    public GateCondition create(String gateId, String text) {
        GateTask gate = (GateTask) taskRepository.findById(gateId);
        LockedTaskOperationChecks.checkCreateGateCondition(gate);
        // Lock checks run first, so a locked gate is rejected even when it is also finished.
        Preconditions.checkArgument(gate.isUpdatable(), "You can't add a condition to a finished gate");

        GateCondition condition = new GateCondition();
        // The new ID is derived under the gate ID, which lets update and delete later recover the
        // gate with Ids.getParentId.
        condition.setId(ciIdService.getUniqueId(condition.getType(), gateId));
        condition.setTitle(text);
        gate.addCondition(condition);
        // Variables are rescanned after the condition joins the gate, so variables referenced in
        // the new title are found and stored along with it.
        List<Variable> variables = updateVariables(gate);
        gateConditionRepository.create(condition, variables);
        eventBus.publish(new GateConditionCreatedEvent(gate, condition));
        return condition;
    }

    @Timed
    public GateCondition findById(String conditionId) {
        return gateConditionRepository.findById(conditionId);
    }

    @Timed
    public GateCondition update(String conditionId, GateCondition updatedCondition) {
        String gateId = Ids.getParentId(conditionId);
        GateTask gate = (GateTask) taskRepository.findById(gateId);
        Preconditions.checkArgument(gate.isUpdatable(), "You can't update a condition of a finished gate.");

        GateCondition condition = gate.getCondition(conditionId);

        LockedTaskOperationChecks.checkUpdateGateCondition(gate, condition, updatedCondition);
        // The clone is taken before the setters run so the update event carries the condition as
        // it was before this call.
        GateCondition originalCondition = CiCloneHelper.cloneCi(condition);

        condition.setChecked(updatedCondition.isChecked());
        condition.setTitle(updatedCondition.getTitle());
        List<Variable> variables = updateVariables(gate);

        gateConditionRepository.update(condition, variables);
        eventBus.publish(new GateConditionUpdatedEvent(gate, originalCondition, condition));
        return condition;
    }

    /**
     * Builds the variables to persist with a gate change, scanning the whole release of that gate.
     */
    private List<Variable> updateVariables(GateTask gate) {
        Release release = gate.getRelease();
        return VariablePersistenceHelper.scanAndBuildNewVariables(release, gate, ciIdService);
    }

    @Timed
    public void delete(String conditionId) {
        String gateId = Ids.getParentId(conditionId);
        GateTask gate = (GateTask) taskRepository.findById(gateId);

        LockedTaskOperationChecks.checkDeleteGateCondition(gate);
        Preconditions.checkArgument(gate.isUpdatable(), "You can't delete a condition from a finished gate");

        // The condition is fetched from the repository rather than from the gate, and no check
        // ties it to the gate loaded above beyond the shared ID prefix.
        GateCondition gateCondition = findById(conditionId);
        gateConditionRepository.delete(gateCondition);

        eventBus.publish(new GateConditionDeletedEvent(gate, gateCondition));
    }

}
