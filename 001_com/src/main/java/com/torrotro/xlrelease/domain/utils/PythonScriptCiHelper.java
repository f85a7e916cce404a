package com.torrotro.xlrelease.domain.utils;

import java.util.Collection;
import java.util.Map;

public final class PythonScriptCiHelper {
    private PythonScriptCiHelper() {
    }

    /**
     * A property value is empty when it is null, an empty string or an empty collection or map.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty();
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null;
    }
}
