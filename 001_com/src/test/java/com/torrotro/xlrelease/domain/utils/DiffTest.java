package com.torrotro.xlrelease.domain.utils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import scala.Tuple2;

import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static scala.jdk.javaapi.CollectionConverters.asJava;

public class DiffTest {

    @Test
    public void valuesAreMatchedByKey() {
        Diff<Character, String> diff = Diff.applyWithKeyMapping(Arrays.asList("a1", "b1"), Arrays.asList("b2", "c2"), s -> s.charAt(0));

        assertEquals(Collections.singletonList("a1"), newArrayList(asJava(diff.deletedValues())));
        assertEquals(Collections.singletonList("c2"), newArrayList(asJava(diff.newValues())));
        assertEquals(Collections.singletonList(new Tuple2<>("b1", "b2")), newArrayList(asJava(diff.updatedPairs())));
    }
}
