/*
 * Contract for one script engine. It covers plain scripts, script and custom script tasks,
 * preconditions, facet checks, failure handlers and value providers, and reports task outcomes
 * through ScriptCallback instances.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.util.Collection;

public interface ScriptService {
    Object executeScript(String script, XlrScriptContext scriptContext);

    void executeScriptTask(ResolvableScriptTask scriptTask, ScriptCallback successCallback, ScriptCallback failureCallback, SensitiveValueScrubber sensitiveScrubber);

    void executeCustomScriptTask(CustomScriptTask parentTask, ScriptCallback successCallback, ScriptCallback failureCallback, SensitiveValueScrubber sensitiveValueScrubber);

    /**
     * Unlike the task methods, takes a third callback, separate from failure, for errors.
     */
    void executePrecondition(Task task, ScriptCallback successCallback, ScriptCallback failureCallback, ScriptCallback errorCallback);

    void executeFacetCheck(Task task, ScriptCallback successCallback, ScriptCallback failureCallback, ScriptCallback errorCallback);

    void executeFailureHandler(Task task);

    Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration scriptValueProviderConfiguration);

    String engine();

    /**
     * Used together with engine(), so a caller can tell whether this implementation takes a given
     * script.
     */
    boolean accepts(String script);
}
