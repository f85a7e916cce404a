package com.torrotro.xlrelease.script;

import javax.script.ScriptContext;

/**
 * Evaluates a script in a context; with policy checks the script runs in the sandbox when that is enabled.
 */
public interface ScriptExecutor {

    Object evalScript(String script, ScriptContext scriptContext) throws Exception;

    Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;

    /**
     * Like evalScript, with the API helpers loaded and the context's bindings converted for the script.
     */
    Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception;
}
