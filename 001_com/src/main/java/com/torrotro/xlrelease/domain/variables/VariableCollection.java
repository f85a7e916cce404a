/*
 * Keeps an ordered list of variables that may share keys and resolves them into a map by key.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Variables kept outside a release; by key, a later variable wins over an earlier one.
 */
public abstract class VariableCollection extends BaseConfigurationItem {
    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public Variable addVariable(Variable variable) {
        // Appends without checking the key; a repeated key is settled only in getVariablesByKeys.
        variables.add(variable);
        return variable;
    }

    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKeys = new LinkedHashMap<>();
        // A later variable replaces an earlier one of the same key but keeps its position: [a1, b,
        // a2] gives a→a2, b→b in that order.
        variables.forEach(v -> byKeys.put(v.getKey(), v));
        return byKeys;
    }
}
