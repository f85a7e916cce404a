package com.torrotro.xlrelease.script.jython;

import com.torrotro.platform.script.jython.Syntactic;

import scala.collection.Iterable;
import scala.collection.JavaConverters;

/**
 * The Python that converts named bindings of a script context with the functions of Syntactic.wrapperLib():
 * into Python collections before the script runs, and back into Java collections after it.
 */
public class JythonScriptHelper {

    private JythonScriptHelper() {
    }

    public static Syntactic.Snippet wrapBindings(Iterable<String> bindingNames) {
        return assignEach(bindingNames, "_wrapBinding");
    }

    public static Syntactic.Snippet unwrapBindings(Iterable<String> bindingNames) {
        return assignEach(bindingNames, "_unwrapBinding");
    }

    private static Syntactic.Snippet assignEach(Iterable<String> bindingNames, String function) {
        StringBuilder script = new StringBuilder();
        for (String name : JavaConverters.asJavaIterable(bindingNames)) {
            script.append(String.format("%1$s = %2$s(%1$s)%n", name, function));
        }
        return new Syntactic.Snippet(script.toString());
    }
}
