package com.torrotro.xlrelease.api.v1.forms;

/**
 * One rule of the password policy and whether a password keeps it.
 */
public class PasswordValidationResult {
    private final String rule;
    private final boolean valid;

    public PasswordValidationResult(String rule, boolean valid) {
        this.rule = rule;
        this.valid = valid;
    }

    public String getRule() {
        return rule;
    }

    public boolean isValid() {
        return valid;
    }
}
