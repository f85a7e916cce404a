package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Says where the possible values of a variable come from; a ValueProvider for its class lists
 * them.
 */
public abstract class ValueProviderConfiguration extends BaseConfigurationItem {
    @Property(required = false, asContainment = true)
    private Variable variable;

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }
}
