/*
 * Prepares variable snapshots for a Python script and writes back what the script changed. Before
 * a run, release, global and folder variables are loaded without external-value password
 * variables, token-erased and cloned, then password values are encrypted and null values replaced
 * by empty values. The initial* methods return these Variable maps and the *Variables methods
 * return plain key-to-value maps. After a run, each detect* method diffs the script's values
 * against its initial map through ScriptVariableProcessorFactory. Each process* method then
 * persists the resulting VariablesChanges and, for global and folder scope, publishes the
 * collected operations on the event bus.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Perform variable processing (clone, encrypt) for use in python script.
 */
@Component
public class ScriptVariables {
    private VariableService variableService;
    private FolderVariableService folderVariableService;
    private PasswordEncrypter passwordEncrypter;
    private CiIdService ciIdService;
    private PermissionChecker permissionChecker;
    private XLReleaseEventBus eventBus;


    @Autowired
    public ScriptVariables(VariableService variableService, FolderVariableService folderVariableService,
                           PasswordEncrypter passwordEncrypter, CiIdService ciIdService, XLReleaseEventBus eventBus,
                           PermissionChecker permissionChecker) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.passwordEncrypter = passwordEncrypter;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
        this.permissionChecker = permissionChecker;
    }

    /**
     * Each initial* and value-map call reloads and clones afresh. The initial maps are the
     * baseline form that the detect* methods compare against.
     */
    public Map<String, Variable> initialReleaseVariables(Release release) {
        return encryptAndNormalize(cloneReleaseVariables(release));
    }

    public Map<String, Variable> initialGlobalVariables() {
        return encryptAndNormalize(cloneGlobalVariables());
    }

    public Map<String, Variable> initialFolderVariables(String folderId) {
        return encryptAndNormalize(cloneFolderVariables(folderId));
    }

    public Map<String, Object> releaseVariables(Release release) {
        return toVariableValues(cloneReleaseVariables(release));
    }

    public Map<String, Object> globalVariables() {
        return toVariableValues(cloneGlobalVariables());
    }

    public Map<String, Object> folderVariables(String folderId ) {
        return toVariableValues(cloneFolderVariables(folderId));
    }

    /**
     * Detection alone saves nothing: changed values are set on the initial Variables and new
     * Variables are built. Persisting waits for processReleaseVariablesChanges with the returned
     * changes.
     */
    VariablesChanges detectReleaseVariablesChanges(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Map<String, Object> releaseVariables = scriptTaskResults.getReleaseVariables();
        Map<String, Variable> previousReleaseVariables = scriptTaskResults.getInitialReleaseVariables();
        return ScriptVariableProcessorFactory.releaseVariablesProcessor(ciIdService, task.getRelease())
                .processVariablesAndUpdateInContainer(releaseVariables, previousReleaseVariables);
    }

    VariablesChanges detectGlobalVariablesChanges(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Map<String, Object> globalVariables = scriptTaskResults.getGlobalVariables();
        Map<String, Variable> previousGlobalVariables = scriptTaskResults.getInitialGlobalVariables();
        // Global variables are loaded again here, so new variables are added to the currently
        // stored container rather than to the script's snapshot.
        return ScriptVariableProcessorFactory.globalVariablesProcessor(ciIdService, task, variableService.findGlobalVariablesOrEmpty())
                .processVariablesAndUpdateInContainer(globalVariables, previousGlobalVariables);
    }

    VariablesChanges detectFolderVariablesChanges(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Map<String, Object> scriptFolderVariables = scriptTaskResults.getFolderVariables();
        Map<String, Variable> previousFolderVariables = scriptTaskResults.getInitialFolderVariables();
        // The container covers the release folder and its ancestors, matching how
        // initialFolderVariables built the baseline.
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(task.getRelease().findFolderId());
        return ScriptVariableProcessorFactory.folderVariablesProcessor(permissionChecker, task, folderVariables)
                .processVariablesAndUpdateInContainer(scriptFolderVariables, previousFolderVariables);
    }

    /**
     * Rebuilds the release's variable list: deleted variables are removed, updated ones are
     * swapped in at their position, and created ones are appended. For example, [a, b, c] with b
     * deleted, c updated and d created becomes [a, c', d]. Matching uses Variable equals, and the
     * release is saved only when something changed.
     */
    void processReleaseVariablesChanges(Release release, VariablesChanges releaseVariablesChanges) {
        final List<Variable> updatedList = new ArrayList<>(release.getVariables());
        final boolean variablesUpdated = !releaseVariablesChanges.updatedVariables.isEmpty();
        // removeAll returns true only if at least one variable was actually removed.
        final boolean variablesRemoved = updatedList.removeAll(releaseVariablesChanges.deletedVariables);
        releaseVariablesChanges.updatedVariables.forEach(updated -> {
            final int index = updatedList.indexOf(updated);
            // An updated variable not found in the list is skipped, not appended.
            if (index >= 0) {
                updatedList.set(index, updated);
            }
        });
        // addAll returns false for an empty created list, so a run with no created variables does
        // not force a save by itself.
        final boolean variablesAdded = updatedList.addAll(releaseVariablesChanges.createdVariables);
        if (variablesUpdated || variablesAdded || variablesRemoved) {
            variableService.updateReleaseVariables(release, updatedList, false);
        }
    }

    /**
     * Deletes run before creates and updates. Operations are published only after every service
     * call returns, so an exception from a service call leaves them unpublished.
     */
    void processGlobalVariablesChanges(VariablesChanges globalVariablesChanges) {
        globalVariablesChanges.deletedVariables.forEach(v -> variableService.deleteGlobalVariable(v.getId()));
        globalVariablesChanges.createdVariables.forEach(variableService::addGlobalVariable);
        globalVariablesChanges.updatedVariables.forEach(variableService::updateGlobalVariable);
        XLReleaseOperations.publishEvents(globalVariablesChanges.operations, eventBus);
    }

    /**
     * Same order as the global case: delete, create, update, then publish.
     */
    void processFolderVariablesChanges(VariablesChanges folderVariablesChanges) {
        folderVariablesChanges.deletedVariables.forEach(variable -> folderVariableService.deleteFolderVariable(variable.getId()));
        folderVariablesChanges.createdVariables.forEach(variable -> folderVariableService.createFolderVariable(variable));
        folderVariablesChanges.updatedVariables.forEach(variable -> folderVariableService.updateFolderVariable(variable.getId(), variable));
        XLReleaseOperations.publishEvents(folderVariablesChanges.operations, eventBus);
    }

    /**
     * A password variable with a non-null external value counts as external. The cast requires
     * every password variable here to be a PasswordStringVariable.
     */
    private boolean isExternalValueVariable(Variable v) {
        return v != null && v.isPassword() && ((PasswordStringVariable) v).getExternalVariableValue() != null;
    }

    private void removeExternalValueVariables(Map<String, Variable> variables) {
        if (variables == null || variables.isEmpty()) {
            return;
        }
        // Removing these from the snapshot keeps them out of both the script's view and the diff
        // baseline.
        variables.entrySet().removeIf(entry -> isExternalValueVariable(entry.getValue()));
    }

    private Map<String, Variable> cloneGlobalVariables() {
        // The map from getVariablesByKeys is edited in place, with entries removed and then
        // replaced, so it must be mutable.
        Map<String, Variable> previousGlobalVariables = variableService.findGlobalVariablesOrEmpty().getVariablesByKeys();
        removeExternalValueVariables(previousGlobalVariables);
        cloneVariableValue(previousGlobalVariables);
        return previousGlobalVariables;
    }

    private Map<String, Variable> cloneFolderVariables(String folderId) {
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(folderId);
        Map<String, Variable> previousFolderVariables = folderVariables.getVariablesByKeys();
        removeExternalValueVariables(previousFolderVariables);
        cloneVariableValue(previousFolderVariables);
        return previousFolderVariables;
    }

    private Map<String, Variable> cloneReleaseVariables(Release release) {
        Map<String, Variable> previousReleaseVariables = release.getVariablesByKeys();
        removeExternalValueVariables(previousReleaseVariables);
        cloneVariableValue(previousReleaseVariables);
        return previousReleaseVariables;
    }

    private void cloneVariableValue(Map<String, Variable> variablesMap) {
        variablesMap.entrySet().forEach(entry -> {
            // Tokens are erased on the variable as loaded, before the clone is made, so the clone
            // is taken from the erased state.
            CiHelper.eraseTokens(entry.getValue());
            entry.setValue(CiCloneHelper.cloneCi(entry.getValue()));
        });
    }

    /**
     * Encryption runs before normalization, so an empty password value is left unencrypted and
     * then receives its empty value. Both steps mutate the Variables in place and keep every key.
     */
    private Map<String, Variable> encryptAndNormalize(Map<String, Variable> variables) {
        return variables.entrySet().stream()
                .map(this::encryptPasswords)
                .map(this::normalizeEmptyValues)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Public and accepts any map, so it also mutates the Variables passed in. Each key maps to its
     * value after encryption and empty-value normalization, so a non-empty password appears in
     * encrypted form.
     */
    public Map<String, Object> toVariableValues(Map<String, Variable> variables) {
        return encryptAndNormalize(variables).entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getValue())
        );
    }

    private Map.Entry<String, Variable> encryptPasswords(Map.Entry<String, Variable> entry) {
        entry.setValue(encryptPassword(entry.getValue()));
        return entry;
    }

    private Map.Entry<String, Variable> normalizeEmptyValues(Map.Entry<String, Variable> entry) {
        Variable v = entry.getValue();
        // Null becomes the variable's empty value, so the script never sees null for a variable.
        v.setUntypedValue(Optional.ofNullable(v.getValue()).orElse(v.getEmptyValue()));
        return entry;
    }

    private Variable encryptPassword(Variable variable) {
        // Skipped for empty values and for values already encrypted, so calling it twice on the
        // same variable does not encrypt twice.
        if (variable.isPassword() && !variable.isValueEmpty() &&
                !passwordEncrypter.isEncrypted(variable.getValueAsString())) {

            variable.setUntypedValue(passwordEncrypter.encrypt(variable.getValueAsString()));
        }
        return variable;
    }

    /**
     * Filled by ScriptVariableProcessorFactory and consumed by the process* methods.
     * updatedVariablesMap holds every key the script kept, added or changed, while the three lists
     * hold only the changes. operations is ordered: creations first, then deletions, then updates.
     */
    public static class VariablesChanges {
        List<Variable> createdVariables = new ArrayList<>();
        List<Variable> updatedVariables = new ArrayList<>();
        List<Variable> deletedVariables = new ArrayList<>();
        Map<String, Variable> updatedVariablesMap = new HashMap<>();
        List<XLReleaseOperation> operations = new ArrayList<>();
    }
}
