/*
 * Checks how the typed release variables turn untyped input into values of their own kind, when
 * they count as empty, and which foreign values they refuse.
 */
package com.torrotro.xlrelease.domain.variables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VariableTest {

    @Test
    public void untypedValuesAreConvertedToTheKindOfTheVariable() {
        IntegerVariable integer = new IntegerVariable();
        integer.setUntypedValue("42");
        assertEquals(Integer.valueOf(42), integer.getValue());
        // A Long within int range is accepted and narrowed, so 7L becomes Integer 7.
        integer.setUntypedValue(7L);
        assertEquals(Integer.valueOf(7), integer.getValue());

        DateVariable date = new DateVariable();
        // The ISO instant lies one second after the epoch, which is Date(1000) in milliseconds.
        date.setUntypedValue("1970-01-01T00:00:01Z");
        assertEquals(new Date(1000), date.getValue());

        ListStringVariable list = new ListStringVariable();
        // Elements of any type are turned into strings, so the integer 1 becomes "1".
        list.setUntypedValue(Arrays.asList(1, "a"));
        assertEquals(Arrays.asList("1", "a"), list.getValue());

        StringVariable string = new StringVariable();
        string.setUntypedValue(5);
        assertEquals("5", string.getValue());
        // Setting null makes a string variable empty. A fresh map variable is empty too, but a
        // fresh boolean variable is not.
        string.setUntypedValue(null);
        assertTrue(string.isValueEmpty());
        assertTrue(new MapStringStringVariable().isValueEmpty());
        assertFalse(new BooleanVariable().isValueEmpty());
    }

    @Test
    public void valuesOfAnotherKindAreRefused() {
        // 1.5 is not a whole number, and Long.MAX_VALUE lies beyond the int range, so neither is
        // assignable to an integer variable.
        assertFalse(new IntegerVariable().isValueAssignableFrom("1.5"));
        assertFalse(new IntegerVariable().isValueAssignableFrom(Long.MAX_VALUE));
        assertFalse(new BooleanVariable().isValueAssignableFrom("yes"));
        assertFalse(new DateVariable().isValueAssignableFrom("tomorrow"));
        // A single string is not accepted for a set variable, and an empty list is not accepted
        // for a map variable.
        assertFalse(new SetStringVariable().isValueAssignableFrom("a"));
        assertFalse(new MapStringStringVariable().isValueAssignableFrom(Collections.emptyList()));
        try {
            new IntegerVariable().setUntypedValue("many");
            fail("a text that is no number is stored in an integer variable");
        } catch (IllegalArgumentException expected) {
            // the caller reports the value it could not store
        }
    }
}
