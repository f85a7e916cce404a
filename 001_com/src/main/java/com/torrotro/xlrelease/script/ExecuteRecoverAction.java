/*
 * Callback that receives a script task's results for recovery handling.
 */
package com.torrotro.xlrelease.script;

public interface ExecuteRecoverAction {
    void run(DefaultScriptService.ScriptTaskResults scriptTaskResult);
}
