/*
 * Turns the difference between the values a script ended with and the Variables it started with
 * into created, deleted and updated variables, plus matching event operations. The diff routine in
 * the abstract base calls four abstract hooks. Three private subclasses, reached through the
 * static factory methods, fill those hooks in for release, global and folder scope. Release scope
 * vets and ids new variables without adding them to the release. Global and folder scope add new
 * variables to the container they were given. Folder scope also checks folder edit permission
 * before it creates, updates or deletes.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.FolderVariableCreateOperation;
import com.torrotro.xlrelease.events.FolderVariableDeleteOperation;
import com.torrotro.xlrelease.events.FolderVariableUpdateOperation;
import com.torrotro.xlrelease.events.GlobalVariableCreateOperation;
import com.torrotro.xlrelease.events.GlobalVariableDeleteOperation;
import com.torrotro.xlrelease.events.GlobalVariableUpdateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableCreateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableDeleteOperation;
import com.torrotro.xlrelease.events.ReleaseVariableUpdateOperation;
import com.torrotro.xlrelease.events.VariableCreateOperation;
import com.torrotro.xlrelease.events.VariableDeleteOperation;
import com.torrotro.xlrelease.events.VariableUpdateOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.utils.Collectors;
import com.torrotro.xlrelease.variable.VariableFactory;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

abstract class ScriptVariableProcessorFactory {

    /**
     * Each factory returns a new processor bound to one container. The diff keeps no state in the
     * processor between calls.
     */
    static ScriptVariableProcessorFactory globalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globals) {
        return new GlobalVariablesProcessor(ciIdService, task, globals);
    }

    static ScriptVariableProcessorFactory folderVariablesProcessor(PermissionChecker permissionChecker, Task task, FolderVariables folderVariables) {
        return new FolderVariablesProcessor(permissionChecker, task, folderVariables);
    }

    static ScriptVariableProcessorFactory releaseVariablesProcessor(CiIdService ciIdService, Release release) {
        return new ReleaseVariablesProcessor(ciIdService, release);
    }


    /**
     * contextVariables are the plain values the script left; initialVariables are the Variable
     * objects it was seeded with. Returns every change found, with Variables mutated or created
     * along the way.
     */
    ScriptVariables.VariablesChanges processVariablesAndUpdateInContainer(Map<String, Object> contextVariables, Map<String, Variable> initialVariables) {
        ScriptVariables.VariablesChanges changes = new ScriptVariables.VariablesChanges();
        // Null values are replaced by each variable's empty value, so they compare equal to the
        // normalized values seeded into the script. For example, a variable holding null whose
        // empty value matches the script's value counts as unchanged.
        final Map<String, Object> initialVariableValues = initialVariables.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> Optional.ofNullable(e.getValue().getValue()).orElse(e.getValue().getEmptyValue())
                ));
        // Maps.difference compares values with equals and splits the keys into four groups: same
        // value, only in the script (created), only in the initial map (deleted), and differing
        // value (updated).
        MapDifference<String, Object> difference = Maps.difference(contextVariables, initialVariableValues);
        // Process variables that has same key
        difference.entriesInCommon().keySet().forEach(key -> changes.updatedVariablesMap.put(key, initialVariables.get(key)));
        // Process created variables
        for (Map.Entry<String, Object> createdVariable : difference.entriesOnlyOnLeft().entrySet()) {
            // The subclass hook builds the Variable and may check or register it. The Variable is
            // then recorded as an operation, as a created variable and in updatedVariablesMap, so
            // that map ends up covering every key that was kept or added.
            Variable newVariable = newVariable(createdVariable.getKey(), createdVariable.getValue());
            changes.operations.add(createOperation(newVariable));
            changes.createdVariables.add(newVariable);
            changes.updatedVariablesMap.put(createdVariable.getKey(), newVariable);
        }
        // Process deleted variables in script
        for (Map.Entry<String, Object> deletedVariable : difference.entriesOnlyOnRight().entrySet()) {
            // Deleted entries are looked up by their key with variable syntax removed. They are
            // not put into updatedVariablesMap, so that map leaves them out.
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(deletedVariable.getKey()));
            changes.operations.add(deleteOperation(variable));
            changes.deletedVariables.add(variable);
        }
        // Process update
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> updatedVariable : difference.entriesDiffering().entrySet()) {
            Object newValue = updatedVariable.getValue().leftValue();
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(updatedVariable.getKey()));
            // The clone is taken before setUntypedValue, so the update operation carries both the
            // old and the new state. The Variable from initialVariables itself is changed in
            // place, and that same object goes into the updated list.
            Variable original = CiCloneHelper.cloneCi(variable);
            variable.setUntypedValue(newValue);
            changes.operations.add(updateOperation(original, variable));
            changes.updatedVariables.add(variable);
            changes.updatedVariablesMap.put(updatedVariable.getKey(), variable);
        }
        return changes;
    }

    /**
     * Builds the Variable for a key the script added. The type is chosen from the value, and each
     * subclass decides where the Variable is registered.
     */
    abstract Variable newVariable(String key, Object value);

    /**
     * Builds the scope's update event from the pre-change clone and the changed Variable.
     */
    abstract VariableUpdateOperation updateOperation(Variable original, Variable updated);

    abstract VariableCreateOperation createOperation(Variable newVariable);

    abstract VariableDeleteOperation deleteOperation(Variable deletedVariable);

    /**
     * Release-scope processor. Its operations carry no task id, unlike the global and folder ones.
     */
    private static class ReleaseVariablesProcessor extends ScriptVariableProcessorFactory {
        private CiIdService ciIdService;
        private Release release;

        ReleaseVariablesProcessor(CiIdService ciIdService, Release release) {

            this.ciIdService = ciIdService;
            this.release = release;
        }

        @Override
        Variable newVariable(String key, Object value) {
            Variable variable = VariableFactory.createVariableByValueType(key, value, false, false);
            // The release vets the new variable but does not receive it here.
            // processReleaseVariablesChanges later appends the created variables to the release's
            // list.
            release.checkVariableCanBeAdded(variable);
            // Ids are assigned under the release id for this single variable only.
            VariablePersistenceHelper.fixUpVariableIds(release.getId(), Collections.singletonList(variable), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            return new ReleaseVariableUpdateOperation(original, updated);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new ReleaseVariableCreateOperation(newVariable);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new ReleaseVariableDeleteOperation(deletedVariable);
        }
    }

    /**
     * Global-scope processor. Every operation it builds carries the id of the task that ran the
     * script.
     */
    private static class GlobalVariablesProcessor extends ScriptVariableProcessorFactory {

        private CiIdService ciIdService;
        private String taskId;
        private GlobalVariables globalVariables;

        GlobalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globalVariables) {
            this.ciIdService = ciIdService;
            this.globalVariables = globalVariables;
            this.taskId = task.getId();
        }

        @Override
        Variable newVariable(String key, Object value) {
            // The variable is added to the global container first. Ids are then fixed up across
            // the container's whole variable list, so the new variable is given an id alongside
            // the existing ones.
            Variable variable = globalVariables.addVariable(VariableFactory.createVariableByValueType(key, value, false, true));
            VariablePersistenceHelper.fixUpVariableIds(globalVariables.getId(), globalVariables.getVariables(), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            return new GlobalVariableUpdateOperation(original, updated, taskId);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new GlobalVariableCreateOperation(newVariable, taskId);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new GlobalVariableDeleteOperation(deletedVariable, taskId);
        }
    }


    /**
     * Folder-scope processor. Every hook that changes a folder variable checks
     * EDIT_FOLDER_VARIABLES first.
     */
    private static class FolderVariablesProcessor extends ScriptVariableProcessorFactory {

        private PermissionChecker permissionChecker;
        private Task task;
        private FolderVariables folderVariables;

        public FolderVariablesProcessor(PermissionChecker permissionChecker, Task task, FolderVariables folderVariables) {
            this.permissionChecker = permissionChecker;
            this.task = task;
            this.folderVariables = folderVariables;
        }

        @Override
        Variable newVariable(String key, Object value) {
            // The folder comes from the task's release. A created variable therefore belongs to
            // that folder, even though the container was loaded from the folder's whole ancestry.
            final String folderId = task.getRelease().findFolderId();
            // Checked before anything is built, so a failing check leaves folderVariables
            // unchanged.
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
            Variable variable = VariableFactory.createVariableByValueType(key, value, false, true);
            variable.setFolderId(folderId);
            variable = folderVariables.addVariable(variable);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            // Update and delete check against the variable's own folder id. Because the variables
            // come from the ancestry, that can be an ancestor rather than the release's folder.
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, updated.getFolderId());
            return new FolderVariableUpdateOperation(original, updated, task.getId());
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new FolderVariableCreateOperation(newVariable, task.getId());
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, deletedVariable.getFolderId());
            return new FolderVariableDeleteOperation(deletedVariable, task.getId());
        }
    }
}
