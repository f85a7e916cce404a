/*
 * Parses the script with Jython's parser in exec mode, as a module body, without running it; any
 * parse error becomes a ScriptException carrying the error's text.
 */
package com.torrotro.xlrelease.script.jython;

import javax.script.ScriptException;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.PyException;
import org.springframework.stereotype.Component;

/**
 * Checks a sandboxed script before it runs: it must parse as Python.
 */
@Component
public class JythonScriptValidator {

    public void validate(String script, String charset) throws ScriptException {
        CompilerFlags flags = new CompilerFlags();
        flags.encoding = charset;
        try {
            // A null script is parsed as empty text, and so passes.
            ParserFacade.parse(script == null ? "" : script, CompileMode.exec, "<script>", flags);
        } catch (PyException e) {
            throw new ScriptException(e.toString());
        }
    }
}
