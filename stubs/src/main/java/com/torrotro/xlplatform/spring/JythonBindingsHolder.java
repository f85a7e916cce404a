// Stands in for the maker's library: the objects that scripts see by name.
package com.torrotro.xlplatform.spring;

import java.util.Collections;
import java.util.Map;

public class JythonBindingsHolder {

    private static Map<String, Object> bindings = Collections.emptyMap();

    private JythonBindingsHolder() {
    }

    public static void setBindings(Map<String, Object> bindings) {
        JythonBindingsHolder.bindings = bindings;
    }
}
