package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body for starting a task that waits for input: the input variables with their values.
 */
@PublicApiRef
public class StartTask {
    private List<Variable> variables = new ArrayList<>();

    public StartTask() {
    }

    public StartTask(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }
}
