/*
 * Applies a finished script run's results back onto its task and release, and returns a Changes
 * object that collects the operations, task updates, comments and post actions to persist.
 * resolveScriptTaskResults picks a path from the runtime types of the task and the results. For
 * plain script results, ScriptVariables processes the release, folder and global variable changes,
 * and only the global and folder operations are returned. For custom script results, the task's
 * status fields are updated and transitional and output properties are written onto its python
 * script. Output properties are then copied into release variables, and the next script path is
 * scheduled as a post action.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.utils.PythonScriptCiHelper;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScriptResultsService {
    /**
     * Prepended to a truncated value, so a truncated string ends up longer than the size limit by
     * this prefix's length.
     */
    public static final String OUTPUT_TOO_LONG_MESSAGE = "This value was too long and has been cut off at the end. ";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ScriptVariables scriptVariables;

    /**
     * Used only to fix up release variable ids after output variables are written.
     */
    private final CiIdService ciIdService;

    @Autowired
    public ScriptResultsService(ScriptVariables scriptVariables, CiIdService ciIdService) {
        this.scriptVariables = scriptVariables;
        this.ciIdService = ciIdService;
    }

    /**
     * The custom path needs both a CustomScriptTask and CustomScriptTaskResults. A
     * CustomScriptTask paired with plain ScriptTaskResults takes the second branch, and any other
     * combination throws IllegalArgumentException.
     */
    public Changes resolveScriptTaskResults(Task task, DefaultScriptService.BaseScriptTaskResults baseScriptTaskResults) {

        if(task instanceof CustomScriptTask && baseScriptTaskResults instanceof DefaultScriptService.CustomScriptTaskResults) {
            return customScriptTask((CustomScriptTask) task, (DefaultScriptService.CustomScriptTaskResults) baseScriptTaskResults);
        } else if(baseScriptTaskResults instanceof DefaultScriptService.ScriptTaskResults) {
            return task(task, (DefaultScriptService.ScriptTaskResults) baseScriptTaskResults);
        } else {
            throw new IllegalArgumentException("oh snap! :(");
        }
    }

    private Changes task(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Changes.VariablesChanges releaseVariablesChanges = scriptTaskResults.getReleaseVariablesChanges();
        Changes.VariablesChanges folderVariablesChanges = scriptTaskResults.getFolderVariablesChanges();
        Changes.VariablesChanges globalVariablesChanges = scriptTaskResults.getGlobalVariablesChanges();

        // All three scopes are processed here, but the returned Changes carries only global and
        // folder operations: release variable operations from these changes are not added.
        scriptVariables.processReleaseVariablesChanges(task.getRelease(), releaseVariablesChanges);
        scriptVariables.processFolderVariablesChanges(folderVariablesChanges);
        scriptVariables.processGlobalVariablesChanges(globalVariablesChanges);

        // Operations are added global first, then folder, and that is their order in the returned
        // Changes.
        final List<XLReleaseOperation> allOperationsExceptReleaseVariables = new ArrayList<>();

        allOperationsExceptReleaseVariables.addAll(globalVariablesChanges.getOperations());
        allOperationsExceptReleaseVariables.addAll(folderVariablesChanges.getOperations());

        Changes changes = new Changes();
        changes.addOperations(allOperationsExceptReleaseVariables);

        return changes;
    }

    private Changes customScriptTask(CustomScriptTask task, DefaultScriptService.CustomScriptTaskResults results) {

        // These three fields are set before the abort check, so they stay on the task even when
        // the rest of the results are discarded.
        task.setNextScriptPath(results.getNextScriptPath());
        task.setStatusLine(results.getStatusLine());
        task.setInterval(results.getInterval());
        // If the task no longer runs the script with this execution id, an empty Changes is
        // returned and no properties or variables are written.
        if (!task.isStillExecutingScript(results.getScriptExecutionId())) {
            logger.debug("Will not save script results of task: '{}' : it has been aborted.",task.getId());
            return new Changes();
        }

        // Transitional properties are written first, then output properties and variables; the
        // returned Changes also records the task update and the optional next-script post action.
        Changes changes = processCustomScriptTaskResults(task, results.getOutputVariables());
        changes.update(task);
        if (task.getNextScriptPath() != null) {
            changes.addPostAction(new ExecuteNextCustomScriptPath(task));
        }
        return changes;
    }

    private Changes processCustomScriptTaskResults(CustomScriptTask task, Map<String, Object> outputAttributes) {
        setTransitionalProperties(task, outputAttributes);
        return setOutputPropertiesAndVariables(task, outputAttributes);
    }

    /**
     * Sets the transitional properties to the values given by the script
     * @param task       The task which is executed.
     * @param outputAttributes A map of output attributes
     */
    private void setTransitionalProperties(CustomScriptTask task, final Map<String, Object> outputAttributes) {
        // Only properties with a non-null value in the output map are overwritten; a missing or
        // null value leaves the script's current value in place.
        task.getPythonScript().getTransitionalProperties().forEach(propertyDescriptor -> {
            String propertyName = propertyDescriptor.getName();
            Object value = outputAttributes.get(propertyName);
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
            } else {
                task.getPythonScript().setProperty(propertyName, value);
            }
        });
    }

    /**
     * Save the output properties and variables defined on the script and returned by it.
     * @param task       The task which is executed.
     * @param outputAttributes A map of output attributes
     * @return Changes The changes performed on the task object
     */
    private Changes setOutputPropertiesAndVariables(CustomScriptTask task, Map<String, Object> outputAttributes) {
        Changes changes = new Changes();

        Release release = task.getRelease();
        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();

        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();

        String taskId=task.getId();
        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            // Variable mappings are keyed by this prefixed name, e.g. property "result" is looked
            // up as "pythonScript.result".
            String fqPropertyName = "pythonScript." + propertyName;

            String variableName = null;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);

            // A property whose current value is only a variable reference targets that variable.
            // An explicit entry in the variable mapping below takes precedence over it.
            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue)) {
                variableName = (String) propertyValue;
            }
            if (task.getVariableMapping().containsKey(fqPropertyName)) {
                variableName = task.getVariableMapping().get(fqPropertyName);
                //remove the variableMapping if we are not going to execute the nextScript
                if (!task.hasNextScriptToExecute()) {
                    task.getVariableMapping().remove(fqPropertyName);
                }
            }

            Object value = outputAttributes.get(propertyName);

            // On a retry with keep-previous enabled, a non-empty existing property value replaces
            // whatever the script returned. For string properties it is passed through
            // withoutVariableSyntax before use.
            if (task.isKeepPreviousOutputPropertiesOnRetry() && !PythonScriptCiHelper.isEmpty(task.getPythonScript().getProperty(propertyName))) {
                value = task.getPythonScript().getProperty(propertyName);
                if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                    value = VariableHelper.withoutVariableSyntax((String) value);
                }
            }

            // A null value skips the property entirely: neither the property nor any variable is
            // changed.
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", taskId, propertyDescriptor.getName());
                continue;
            }

            // Only STRING properties are truncated; the value is turned into a string first, so
            // the stored value is a String.
            if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                value = truncateValue(task, propertyDescriptor.getLabel(), value.toString(), changes);
            }

            // The property is set even when no target variable is found below.
            task.getPythonScript().setProperty(propertyName, value);

            if (Strings.isNullOrEmpty(variableName)) {
                logger.debug("Missing output variable on Python script task {} for property {}", taskId, propertyDescriptor.getName());
                continue;
            }

            // Password properties are collected separately and written with
            // setPasswordVariableValues rather than setVariableValues.
            if (propertyDescriptor.isPassword()) {
                newPasswordVariableValues.put(variableName, value);
            } else {
                newVariableValues.put(variableName, value);
            }
        }

        // The current variables are cloned before the new values are set, so the update operation
        // holds both the before and after states. This runs even when no output variables were
        // collected.
        final List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);
        // Ids are fixed up after both maps are applied, so the variable list passed to the
        // operation reflects the fixed-up ids.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        changes.addOperation(new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), true));
        return changes;
    }

    /**
     * Cuts a value longer than the python script's maximum output size. For example, with a limit
     * of 10 and a 25-character value, the first 10 characters are kept and OUTPUT_TOO_LONG_MESSAGE
     * is put in front. A value at or under the limit is returned unchanged, and no warning or
     * comment is added.
     */
    private String truncateValue(CustomScriptTask task, String propertyLabel, String value, Changes changes) {
        int maxOutputPropertySize = task.getPythonScript().getMaxOutputPropertySize();
        if (value.length() > maxOutputPropertySize) {
            value = OUTPUT_TOO_LONG_MESSAGE.concat(value.substring(0, maxOutputPropertySize));
            logger.warn("The content of the output property '{}' from task '{}' has been truncated to {} characters", propertyLabel, task.getName(), maxOutputPropertySize);
            // The warning is added as a comment on the task through the shared Changes, so it is
            // persisted together with the variable update.
            changes.addComment(task, String.format("*Warning*: the value for property '%s' has been truncated because it was too large", propertyLabel));
        }
        return value;
    }
}
