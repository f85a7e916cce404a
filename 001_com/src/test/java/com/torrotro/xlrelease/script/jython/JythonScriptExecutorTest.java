package com.torrotro.xlrelease.script.jython;

import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JythonScriptExecutorTest {

    private static final JythonScriptExecutor executor = new JythonScriptExecutor(new JythonEngineInstance(),
            new ScriptPermissionsProvider(), XlrConfig.getInstance(), new JythonScriptValidator());

    private final ThreadLocalWriterDecorator taskLog = JythonSupport$.MODULE$.outWriterDecorator();
    private final StringWriter output = new StringWriter();
    private final Map<String, Object> releaseVariables = new HashMap<>();
    private final SimpleScriptContext context = new SimpleScriptContext();

    @Before
    public void setUp() {
        taskLog.registerWriter(new ExecutionOutputWriter(SensitiveValueScrubber.disabled(), output));
        context.setWriter(taskLog);
        context.setAttribute("_releaseVariables", releaseVariables, ScriptContext.ENGINE_SCOPE);
    }

    @After
    public void tearDown() {
        taskLog.removeWriter();
    }

    @Test
    public void scriptPrintsIntoTheTaskLogAndSetsAReleaseVariable() throws Exception {
        releaseVariables.put("name", "world");

        executor.evalScriptWithApi("print 'Hello ' + releaseVariables['name']\nreleaseVariables['greeted'] = True\nresult = 42", context, true);

        assertEquals("Hello world\n", output.toString());
        assertEquals(true, releaseVariables.get("greeted"));
        assertEquals(42, context.getAttribute("result"));
    }

    @Test
    public void failingScriptReportsItsError() {
        try {
            executor.evalScriptWithApi("print 'starting'\nraise Exception('no connection')", context, true);
            fail("The script should fail");
        } catch (Exception e) {
            assertTrue(e instanceof ScriptException);
            assertTrue(e.getMessage(), e.getMessage().contains("no connection"));
        }
        assertEquals("starting\n", output.toString());
    }

    @Test
    public void passwordsThatTheTaskUsesAreMaskedInTheLog() throws Exception {
        taskLog.registerWriter(new ExecutionOutputWriter(
                new SensitiveValueScrubber(Collections.singleton("${password}"), Collections.singletonMap("${password}", "s3cret")), output));

        executor.evalScript("print 'logging in with s3cret'", context, true);

        assertEquals("logging in with ********\n", output.toString());
    }

    @Test
    public void propertiesOfACustomScriptAreConvertedToPythonAndBack() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/plain");
        context.setAttribute("headers", headers, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("_contextBindingsToWrap", Arrays.asList("headers"), ScriptContext.ENGINE_SCOPE);
        context.setAttribute("_contextBindingsToUnwrap", Arrays.asList("names"), ScriptContext.ENGINE_SCOPE);

        executor.evalScriptWithApi("assert isinstance(headers, dict)\nnames = sorted(headers.keys()) + ['X']", context, false);

        assertTrue(context.getAttribute("names") instanceof List);
        assertEquals(Arrays.asList("Accept", "X"), context.getAttribute("names"));
    }
}
