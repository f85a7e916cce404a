package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A task in which a person fills in release variables; it completes once the required ones have
 * a value.
 */
@Metadata(description = "A task that asks a person for the values of release variables.", label = "User Input")
public class UserInputTask extends Task {
    @Property(required = false)
    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
