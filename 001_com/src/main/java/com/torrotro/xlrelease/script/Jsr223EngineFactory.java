package com.torrotro.xlrelease.script;

import javax.script.ScriptEngine;

/**
 * Supplies JSR-223 script engines, optionally with helpers loaded.
 */
public interface Jsr223EngineFactory {
    ScriptEngine getScriptEngine(boolean loadHelpers);
}
