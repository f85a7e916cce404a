package com.torrotro.xlrelease.api.internal;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Metadata worked out once and shared by the releases decorated together; with NO_CACHE each
 * release has it worked out anew.
 */
public class DecoratorsCache {
    private final HashMap<Object, Object> values;

    public DecoratorsCache(HashMap<Object, Object> values) {
        this.values = values;
    }

    public static DecoratorsCache NO_CACHE() {
        return new DecoratorsCache(null);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object key, Supplier<T> value) {
        if (values == null) {
            return value.get();
        }
        return (T) values.computeIfAbsent(key, k -> value.get());
    }
}
