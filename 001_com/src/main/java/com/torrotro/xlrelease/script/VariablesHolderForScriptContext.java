package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Map;
import java.util.function.Function;

import javax.script.ScriptContext;

/**
 * The variables a script started with and its context. Synchronizing stores what the script changed since
 * the last synchronization, which may happen while the script runs (as when it skips its own task) and after
 * it ends; the stored variables become the new starting point.
 */
public class VariablesHolderForScriptContext {

    private Map<String, Variable> previousReleaseVariables;
    private Map<String, Variable> previousFolderVariables;
    private Map<String, Variable> previousGlobalVariables;
    private final Function<VariablesHolderForScriptContext, DefaultScriptService.UpdatedVariables> synchronizationCallback;
    private XlrScriptContext scriptContext;

    public VariablesHolderForScriptContext(Map<String, Variable> previousReleaseVariables, Map<String, Variable> previousFolderVariables,
                                           Map<String, Variable> previousGlobalVariables,
                                           Function<VariablesHolderForScriptContext, DefaultScriptService.UpdatedVariables> synchronizationCallback) {
        this.previousReleaseVariables = previousReleaseVariables;
        this.previousFolderVariables = previousFolderVariables;
        this.previousGlobalVariables = previousGlobalVariables;
        this.synchronizationCallback = synchronizationCallback;
    }

    public Map<String, Variable> getPreviousReleaseVariables() {
        return previousReleaseVariables;
    }

    public Map<String, Variable> getPreviousFolderVariables() {
        return previousFolderVariables;
    }

    public Map<String, Variable> getPreviousGlobalVariables() {
        return previousGlobalVariables;
    }

    public ScriptContext getScriptContext() {
        return scriptContext;
    }

    public void setScriptContext(XlrScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    /**
     * Does nothing before the script context is set, as the script has not run yet.
     */
    public synchronized void synchronize() {
        if (scriptContext == null) {
            return;
        }
        DefaultScriptService.UpdatedVariables updated = synchronizationCallback.apply(this);
        if (updated != null) {
            previousReleaseVariables = updated.getReleaseVariables();
            previousFolderVariables = updated.getFolderVariables();
            previousGlobalVariables = updated.getGlobalVariables();
        }
    }
}
