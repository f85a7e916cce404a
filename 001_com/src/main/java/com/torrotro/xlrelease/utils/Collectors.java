package com.torrotro.xlrelease.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors that the JDK lacks.
 */
public class Collectors {

    private Collectors() {
    }

    /** Into a map in encounter order that, unlike the JDK's, takes null values; a later key replaces an earlier one. */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> keyMapper, Function<? super T, ? extends U> valueMapper) {
        return Collector.of(LinkedHashMap::new, (map, item) -> map.put(keyMapper.apply(item), valueMapper.apply(item)),
                (left, right) -> {
                    left.putAll(right);
                    return left;
                });
    }
}
