package com.torrotro.xlrelease.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an import upgrade: whether it succeeded, and the warnings for the user.
 */
public class UpgradeResult {
    private final boolean success;
    private final List<String> warnings;

    public UpgradeResult(boolean success, List<String> warnings) {
        this.success = success;
        this.warnings = new ArrayList<>(warnings);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
