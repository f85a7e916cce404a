/*
 * Converts custom script tasks to and from the full task view. toFullView fills the base view,
 * then adds each input and output script property as rendered by VariableViewHelper together with
 * any variable mapped to it, plus display, icon and configuration details from the script. A task
 * without a script gets a bare view holding only its ID and type. fromView builds a new task from
 * the view's script type and fills the script properties from the view maps. It stores each
 * property's variable under "pythonScript.<name>" in the task's variable mapping, the same key
 * toFullView reads, which is why fillVariableMappings has nothing to do.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.CustomScriptTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.variable.VariableViewHelper;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Tuple2;

@Component
public class CustomScriptTaskViewConverter extends BaseTaskViewConverter<CustomScriptTask> {
    /**
     * Passed to VariableViewHelper.fromView when view values for properties are resolved.
     */
    private final ConfigurationRepository configurationRepository;

    @Autowired
    public CustomScriptTaskViewConverter(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    protected Class<CustomScriptTask> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public TaskFullView toFullView(CustomScriptTask task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView customTaskView;
        // Without a script there are no descriptors to render, so base conversion is skipped as
        // well and only the ID and type are set.
        if (task.getPythonScript() != null) {
            customTaskView = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
            PythonScript pythonScript = task.getPythonScript();
            customTaskView.setScriptDefinitionType(pythonScript.getType().toString());
            Map<String, String> variableMapping = task.getVariableMapping();
            // Inputs pass false and outputs pass true as useViewForStrings, so toView can render
            // string outputs differently from string inputs.
            pythonScript.getInputProperties().forEach(pd ->customTaskView.getInputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, false)));
            pythonScript.getOutputProperties().forEach(pd ->customTaskView.getOutputProperties().put(pd.getName(), getViewValue(pd, pythonScript, variableMapping, true)));
            customTaskView.setTypeDisplayGroup(TaskDefinition.getDisplayGroup(pythonScript.getType()));
            customTaskView.setTypeDisplayName(TaskDefinition.getDisplayName(pythonScript.getType()));
            customTaskView.setOutputVarHelpText(pythonScript.getOutputVarHelpText());
            customTaskView.setColor(pythonScript.getTaskColor());
            customTaskView.setCustomIconLocation(pythonScript.getIconLocation());
            customTaskView.setCustomIconClass(pythonScript.getIconClass());
            customTaskView.setConfigurationUri(pythonScript.getConfigurationUri());
            customTaskView.setStatusLine(task.getStatusLine());
            customTaskView.setKeepPreviousOutputPropertiesOnRetry(task.isKeepPreviousOutputPropertiesOnRetry());
        } else {
            customTaskView = new TaskFullView();
            customTaskView.setId(task.getId());
            customTaskView.setType(task.getType().toString());
        }

        return customTaskView;
    }

    @Override
    protected CustomScriptTask fromView(TaskFullView view) {
        // The cast is needed because the builder chain returns the more
        // general builder type.
        CustomScriptTask customScriptTask = ((CustomScriptTaskBuilder) TaskBuilder.newCustomScript(view.getScriptDefinitionType())
            .withId(view.getId()))
            .withStatusLine(view.getStatusLine())
            .withKeepPreviousOutputPropertiesOnRetry(view.isKeepPreviousOutputPropertiesOnRetry())
            .build();
        // The builder creates the script for the view's script type, so the descriptor lists come
        // from that type, not from the keys in the view.
        PythonScript pythonScript = customScriptTask.getPythonScript();
        // Iteration runs over descriptors, so extra keys in the view maps are ignored and a
        // descriptor with no key ends up null on the script.
        fillProperties(view.getInputProperties(), pythonScript.getInputProperties(), pythonScript);
        fillProperties(view.getOutputProperties(), pythonScript.getOutputProperties(), pythonScript);
        pythonScript.setConfigurationUri(view.getConfigurationUri());
        return customScriptTask;
    }

    @Override
    protected void fillVariableMappings(TaskFullView view, CustomScriptTask task) {
        // Nothing to do, variable mappings are filled per property in fillProperties
    }

    private void fillProperties(Map<String, Object> viewProperties, Collection<PropertyDescriptor> propertyDescriptors, PythonScript pythonScript) {
        for (PropertyDescriptor pd : propertyDescriptors) {
            String propertyName = pd.getName();
            Object viewValue = viewProperties.get(propertyName);
            // A null or absent view value clears the property but leaves any existing variable
            // mapping for it untouched.
            if (viewValue == null) {
                pythonScript.setProperty(propertyName, null);
            } else {
                // fromView splits the view value into a variable name (_1) and a resolved value
                // (_2), and either may be null.
                Tuple2<String, Object> variableAndValue = VariableViewHelper.fromView(pd, viewValue, configurationRepository);
                String variable = variableAndValue._1();
                Object value = variableAndValue._2();
                if (value != null) {
                    // Collection values are copied into a HashSet or ArrayList that matches the
                    // kind; for example, a view value of ["a","a"] for a SET_OF_STRING property
                    // becomes a one-element set.
                    switch (pd.getKind()) {
                        case SET_OF_STRING:
                        case SET_OF_CI:
                            value = new HashSet<>((Collection<?>) value);
                            break;
                        case LIST_OF_CI:
                        case LIST_OF_STRING:
                            value = new ArrayList<>((Collection<?>) value);
                            break;
                        default:
                            break;
                    }
                }
                pythonScript.setProperty(propertyName, value);
                // The mapping is updated even when the resolved value is null, so a property bound
                // only to a variable keeps its binding.
                updateVariableMappingOfProperty(pythonScript, propertyName, variable);
            }
        }
    }

    private void updateVariableMappingOfProperty(PythonScript pythonScript, String propertyName, String variableName) {
        // Same key format as getViewValue; for example, property "url" is mapped under
        // "pythonScript.url".
        String fqPropertyName = "pythonScript." + propertyName;
        Map<String, String> variableMapping = pythonScript.getCustomScriptTask().getVariableMapping();
        // A null or empty variable name removes the entry, so switching a property from a variable
        // back to a literal drops the old binding.
        if (Strings.isNotEmpty(variableName)) {
            variableMapping.put(fqPropertyName, variableName);
        } else {
            variableMapping.remove(fqPropertyName);
        }
    }

    private Object getViewValue(PropertyDescriptor pd, PythonScript pythonScript, Map<String, String> variableMapping, boolean useViewForStrings) {
        // A property with no mapping passes a null variable name to toView.
        return VariableViewHelper.toView(pd, variableMapping.get("pythonScript." + pd.getName()), pythonScript.getProperty(pd.getName()), useViewForStrings);
    }

}
