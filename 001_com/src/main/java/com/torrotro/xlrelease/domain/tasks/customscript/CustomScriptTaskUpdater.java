/*
 * Copies custom script task settings from an updated task onto the original after the default
 * updater has run. With the directive to update all properties, it copies the script's input and
 * output properties and the keep-previous-outputs flag, and records the script as changed. With
 * only the task-configuration directive, it records the task itself and copies the same script
 * properties. Input CI references are type-checked, password strings go through password
 * replacement, and string outputs in the "output" category are formatted as variables.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public
class CustomScriptTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        // The base update runs first, and this method extends its Changes rather than replacing
        // them.
        Changes changes = super.update(original, updated, updateDirectives);

        // Checked before the configuration directive, so when both apply only this branch runs.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            PythonScript updatedPythonScript = ((CustomScriptTask) updated).getPythonScript();
            PythonScript originalPythonScript = ((CustomScriptTask) original).getPythonScript();
            updateCustomScriptTaskConfiguration(originalPythonScript, updatedPythonScript);
            ((CustomScriptTask) original).setKeepPreviousOutputPropertiesOnRetry(((CustomScriptTask) updated).isKeepPreviousOutputPropertiesOnRetry());

            // Only the script object is recorded as changed here, while the other branch records
            // the whole task.
            changes.update(originalPythonScript);
        } else if (updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            changes.update(original);

            PythonScript updatedPythonScript = ((CustomScriptTask) updated).getPythonScript();
            PythonScript originalPythonScript = ((CustomScriptTask) original).getPythonScript();
            updateCustomScriptTaskConfiguration(originalPythonScript, updatedPythonScript);
        }

        return changes;
    }

    private void updateCustomScriptTaskConfiguration(PythonScript original, PythonScript updatedPythonScript) {
        // Both passes walk the original script's descriptors, so the original's type fixes which
        // properties are copied.
        updateInputProperties(original, updatedPythonScript);
        updateOutputProperties(original, updatedPythonScript);
    }

    private void updateInputProperties(PythonScript original, PythonScript updated) {
        for (PropertyDescriptor propertyDescriptor : original.getInputProperties()) {
            String name = propertyDescriptor.getName();
            // A non-null CI must have a type assignable to the descriptor's referenced type;
            // otherwise checkArgument throws IllegalArgumentException and the loop stops, with
            // properties copied in earlier iterations already set.
            if (propertyDescriptor.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) updated.getProperty(name);
                if (configuration != null) {
                    Preconditions.checkArgument(configuration.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()), "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + configuration.getType().getName());
                }

                // A null CI is copied as null, which clears the reference.
                original.setProperty(propertyDescriptor.getName(), configuration);
            } else if (propertyDescriptor.isPassword() && propertyDescriptor.getKind() == PropertyKind.STRING) {
                // Password strings are not copied directly; replacePasswordIfNeeded receives both
                // the old and the new value.
                original.setProperty(propertyDescriptor.getName(), PasswordVerificationUtils.replacePasswordIfNeeded((String) original.getProperty(name), (String) updated.getProperty(name)));
            } else {
                // All other kinds are copied as they are.
                original.setProperty(propertyDescriptor.getName(), updated.getProperty(name));
            }
        }
    }

    private void updateOutputProperties(PythonScript original, PythonScript updated) {
        // Transitional properties are copied together with output properties.
        for (PropertyDescriptor propertyDescriptor : original.getTransitionalAndOutputProperties()) {
            String name = propertyDescriptor.getName();
            Object value = updated.getProperty(name);
            // Only STRING properties whose category is exactly "output" go through
            // formatVariableIfNeeded; other categories and kinds are copied unchanged.
            if (propertyDescriptor.getKind()==PropertyKind.STRING && "output".equals(propertyDescriptor.getCategory())) {
                value = VariableHelper.formatVariableIfNeeded((String) value);
            }
            original.setProperty(name, value);
        }
    }
}
