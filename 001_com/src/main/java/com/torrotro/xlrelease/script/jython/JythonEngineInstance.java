package com.torrotro.xlrelease.script.jython;

import com.torrotro.xlrelease.script.Jsr223EngineFactory;

import javax.script.ScriptEngine;

import org.python.jsr223.PyScriptEngineFactory;
import org.springframework.stereotype.Component;

/**
 * Makes the Jython engines. The helper scripts are evaluated by the executor into each script's context, so
 * every engine starts plain.
 */
@Component
public class JythonEngineInstance implements Jsr223EngineFactory {

    private final PyScriptEngineFactory factory = new PyScriptEngineFactory();

    @Override
    public ScriptEngine getScriptEngine(boolean loadHelpers) {
        return factory.getScriptEngine();
    }
}
