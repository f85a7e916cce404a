/*
 * Runs Jython scripts through the JSR-223 base executor. Before each script, support code is
 * evaluated into the same context: the logger library from Syntactic, then each Python utility
 * file in list order, then the script itself. evalScriptWithApi first also evaluates the wrapper
 * library, globals.py and XLReleaseApi.py. It then wraps the names listed under
 * "_contextBindingsToWrap", and after the script it unwraps those under
 * "_contextBindingsToUnwrap". When restricted, the script text is checked by JythonScriptValidator
 * before it is evaluated.
 */
package com.torrotro.xlrelease.script.jython;

import com.google.common.collect.Lists;
import com.torrotro.platform.script.jython.Syntactic;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.Jsr223ScriptExecutor;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;

import java.security.AccessControlContext;
import java.util.List;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.collection.JavaConverters;

@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {

    /**
     * These files are loaded in this order on every evaluation, each into the same context as the
     * script.
     */
    private static final List<String> PYTHON_UTILITIES = Lists.newArrayList(
            "xlrelease/XLRequest.py",
            "xlrelease/XLResponse.py",
            "xlrelease/CredentialsFallback.py",
            "xlrelease/HttpRequest.py",
            "xlrelease/HttpResponse.py");

    private JythonScriptValidator scriptValidator;

    @Autowired
    public JythonScriptExecutor(JythonEngineInstance jythonEngineInstance,
                                ScriptPermissionsProvider scriptPermissionsProvider,
                                XlrConfig xlrConfig,
                                JythonScriptValidator scriptValidator) {

        super(jythonEngineInstance, scriptPermissionsProvider, xlrConfig);
        this.scriptValidator = scriptValidator;
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext) throws Exception {
        // The one-argument form always checks policy permissions.
        return evalScript(script, scriptContext, true);
    }

    @Override
    public Object evalScript(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        return evalScriptWithUtilities(script, scriptContext, checkPolicyPermissions);
    }

    @Override
    public Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // The wrapper library, globals and API are evaluated before wrapBindings, so the generated
        // wrapping script runs in a context that already holds them.
        evalUtilityScript(Syntactic.wrapperLib().scriptContent(), scriptContext, checkPolicyPermissions);
        loadAndEval("xlrelease/globals.py", scriptContext, checkPolicyPermissions);
        loadAndEval("xlrelease/XLReleaseApi.py", scriptContext, checkPolicyPermissions);

        wrapBindings(scriptContext, checkPolicyPermissions);

        Object result = evalScriptWithUtilities(script, scriptContext, checkPolicyPermissions);

        unwrapBindings(scriptContext, checkPolicyPermissions);

        return result;
    }

    @Override
    protected Object evalScriptPrivileged(String script, ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception {
        // A non-null access control context means the policy is being checked. Whether validation
        // runs depends on isRestricted, given that flag. When it does run, the source is read as
        // UTF-8.
        if (isRestricted(accessControlContext != null)) {
            scriptValidator.validate(script, "UTF-8");
        }
        try {
            return doPrivileged(script, scriptContext, accessControlContext);
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException is rethrown as a ScriptException around a SecurityException
            // that keeps the original message, so callers see it as a security failure.
            throw new ScriptException(new SecurityException(e.getMessage()));
        }
    }

    private Object evalScriptWithUtilities(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        evalUtilityScript(Syntactic.loggerLib().scriptContent(), scriptContext, checkPolicyPermissions);

        for (String pythonFile : PYTHON_UTILITIES) {
            loadAndEval(pythonFile, scriptContext, checkPolicyPermissions);
        }
        // An access control context is passed only when permissions are checked; otherwise null is
        // passed, which also affects the restriction check in evalScriptPrivileged.
        return evalScriptPrivileged(script, scriptContext, checkPolicyPermissions ? getAccessControlContext() : null);
    }

    private void wrapBindings(ScriptContext scriptContext, boolean checkPolicyPermissions) {
        // The list is filled by XlrScriptContext.addProperties. If it is absent, no wrapping
        // script runs. If it is present, it is converted to a Scala Iterable for
        // JythonScriptHelper.
        List<String> bindingsToWrap = (List<String>) scriptContext.getAttribute("_contextBindingsToWrap");
        if (bindingsToWrap != null) {
            evalUtilityScript(JythonScriptHelper.wrapBindings(JavaConverters.collectionAsScalaIterable(bindingsToWrap)).scriptContent(), scriptContext, checkPolicyPermissions);
        }
    }

    private void unwrapBindings(ScriptContext scriptContext, boolean checkPolicyPermissions) {
        // The list is filled by XlrScriptContext.addPropertyBindings. This runs only after the
        // user script has returned.
        List<String> bindingsToUnwrap = (List<String>) scriptContext.getAttribute("_contextBindingsToUnwrap");
        if (bindingsToUnwrap != null) {
            evalUtilityScript(JythonScriptHelper.unwrapBindings(JavaConverters.collectionAsScalaIterable(bindingsToUnwrap)).scriptContent(), scriptContext, checkPolicyPermissions);
        }
    }

}
