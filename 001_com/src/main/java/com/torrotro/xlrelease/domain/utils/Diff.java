/*
 * Compares two lists by a key taken from each value. Both lists are indexed into insertion-ordered
 * maps, and the three queries read those maps for keys found only before, only after, or in both.
 * Results are handed back as Scala collections.
 */
package com.torrotro.xlrelease.domain.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The difference between two lists of values matched by key: values only before were deleted,
 * values only after are new, and values under a key in both form updated pairs (before, after).
 */
public class Diff<K, V> {
    private final Map<K, V> before;
    private final Map<K, V> after;

    private Diff(Map<K, V> before, Map<K, V> after) {
        this.before = before;
        this.after = after;
    }

    public static <K, V> Diff<K, V> applyWithKeyMapping(List<V> before, List<V> after, Function<? super V, ? extends K> key) {
        return new Diff<>(index(before, key), index(after, key));
    }

    private static <K, V> Map<K, V> index(List<V> values, Function<? super V, ? extends K> key) {
        Map<K, V> map = new LinkedHashMap<>();
        // With duplicate keys the later value replaces the earlier one but keeps the earlier key's
        // position: [a1, b, a2] keyed by letter indexes as {a: a2, b: b}.
        values.forEach(v -> map.put(key.apply(v), v));
        return map;
    }

    public scala.collection.Iterable<V> deletedValues() {
        return onlyIn(before, after);
    }

    public scala.collection.Iterable<V> newValues() {
        return onlyIn(after, before);
    }

    public scala.collection.Iterable<Tuple2<V, V>> updatedPairs() {
        List<Tuple2<V, V>> pairs = new ArrayList<>();
        before.forEach((k, v) -> {
            if (after.containsKey(k)) {
                // Pairs follow the order of the before list and are added even when both values
                // are equal, so they are not only the changed values.
                pairs.add(new Tuple2<>(v, after.get(k)));
            }
        });
        return CollectionConverters.asScala(pairs);
    }

    /**
     * Keeps the order of these: before keys [1, 2, 3] and after keys [2, 4] give deleted [1, 3]
     * and new [4].
     */
    private static <K, V> scala.collection.Iterable<V> onlyIn(Map<K, V> these, Map<K, V> others) {
        return CollectionConverters.asScala(these.entrySet().stream()
                .filter(e -> !others.containsKey(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toList()));
    }
}
