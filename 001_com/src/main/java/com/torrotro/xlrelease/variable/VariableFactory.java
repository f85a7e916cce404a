/*
 * Chooses the concrete variable class for a key and value, or for a property descriptor. For a
 * value, it tests the runtime type in a fixed order, then sets the key without "${}", the two
 * flags and the value. For a descriptor, it maps the property kind, and password text gets its own
 * class.
 */
package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.variables.BooleanVariable;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.IntegerVariable;
import com.torrotro.xlrelease.domain.variables.ListStringVariable;
import com.torrotro.xlrelease.domain.variables.MapStringStringVariable;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.SetStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import scala.Option;

/**
 * Makes the variable that fits a value or a property.
 */
public class VariableFactory {

    /**
     * Instances are never created; the class only offers static methods.
     */
    private VariableFactory() {
    }

    /**
     * A variable of the kind of the value (text for null and for values of no other kind), holding it.
     */
    public static Variable createVariableByValueType(String key, Object value, boolean requiresValue, boolean showOnReleaseStart) {
        Variable variable;
        // Only Integer, Long and Short become integer variables. Other numbers, such as Double or
        // Byte, fall through to text.
        if (value instanceof Boolean) {
            variable = new BooleanVariable();
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            variable = new IntegerVariable();
        } else if (value instanceof Date || value instanceof DateTime) {
            variable = new DateVariable();
        } else if (value instanceof Map) {
            variable = new MapStringStringVariable();
        } else if (value instanceof Set) {
            variable = new SetStringVariable();
        } else if (value instanceof Collection) {
            variable = new ListStringVariable();
        } else {
            variable = new StringVariable();
        }
        // "${env}" becomes "env", while "env" stays as it is. The stored key therefore never
        // carries the variable syntax.
        variable.setKey(VariableHelper.withoutVariableSyntax(key));
        variable.setRequiresValue(requiresValue);
        variable.setShowOnReleaseStart(showOnReleaseStart);
        // The value is given unchanged, so it should suit the class chosen above.
        variable.setUntypedValue(value);
        return variable;
    }

    /**
     * The variable that holds a value of the property; text for kinds that no variable stands for.
     */
    public static Option<Variable> createVariableByPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        Variable variable;
        switch (propertyDescriptor.getKind()) {
            case BOOLEAN:
                variable = new BooleanVariable();
                break;
            case INTEGER:
                variable = new IntegerVariable();
                break;
            case DATE:
                variable = new DateVariable();
                break;
            case LIST_OF_STRING:
                variable = new ListStringVariable();
                break;
            case SET_OF_STRING:
                variable = new SetStringVariable();
                break;
            case MAP_STRING_STRING:
                variable = new MapStringStringVariable();
                break;
            default:
                // Every kind not listed above reaches this branch, STRING included. Only here does
                // the password flag pick PasswordStringVariable.
                variable = propertyDescriptor.isPassword() ? new PasswordStringVariable() : new StringVariable();
        }
        // variable is set on every branch and is never null, so the result is always a Some.
        return Option.apply(variable);
    }
}
