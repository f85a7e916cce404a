package com.torrotro.xlrelease.views;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.deployit.plumbing.PasswordSerializer;

/**
 * A password field that holds either a variable ("${...}") or a password; the password is never
 * shown, only its mask.
 */
public class VariableOrPasswordView {
    private String variable;
    @JsonSerialize(using = PasswordSerializer.class)
    private String password;

    public VariableOrPasswordView() {
    }

    public VariableOrPasswordView(String variableOrValue) {
        if (variableOrValue != null && variableOrValue.startsWith("${") && variableOrValue.endsWith("}")) {
            this.variable = variableOrValue;
        } else {
            this.password = variableOrValue;
        }
    }

    /**
     * The variable when there is one, else the password.
     */
    public String variableOrValue() {
        return variable != null && !variable.isEmpty() ? variable : password;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
