package com.torrotro.xlrelease.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Hides the values of the password variables that a task uses from its output.
 */
public class SensitiveValueScrubber {

    public static final String MASK = "********";

    private static final SensitiveValueScrubber DISABLED = new SensitiveValueScrubber(Collections.emptyList(), Collections.emptyMap());

    private final List<String> sensitiveValues;

    /**
     * @param usedKeys       the keys (as in the map) of the variables that the task uses
     * @param valuesByKey    the plain values of the password variables by key
     */
    public SensitiveValueScrubber(Collection<String> usedKeys, Map<String, String> valuesByKey) {
        // Longer values first, so a value that contains another is masked whole.
        this.sensitiveValues = usedKeys.stream().map(valuesByKey::get).filter(Objects::nonNull)
                .filter(value -> !value.isEmpty()).distinct()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .collect(Collectors.toList());
    }

    public static SensitiveValueScrubber disabled() {
        return DISABLED;
    }

    public String scrubValues(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (String value : sensitiveValues) {
            result = result.replace(value, MASK);
        }
        return result;
    }
}
