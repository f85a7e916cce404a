/*
 * Turns an API request variable into a domain variable. The type name is checked first, then an
 * instance of that type is created and the key, flags and value are copied in. The external value
 * is used only when the created variable is a password string variable.
 */
package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;

/**
 * Request body for a new variable: its key, its type (such as "xlrelease.StringVariable"), flags
 * and value; a password variable may take its value from a configuration instead
 * (externalVariableValue).
 */
@PublicApiRef
public class Variable {
    private String key;
    private String type;
    /**
     * Both flags default to true when the request leaves them out.
     */
    private boolean requiresValue = true;
    private boolean showOnReleaseStart = true;
    private Object value;
    /**
     * Read only when the named type creates a PasswordStringVariable; for any other type it is
     * ignored.
     */
    private String externalVariableValue;

    /**
     * A new, id-less variable of the named type, with the value converted to its kind.
     */
    public com.torrotro.xlrelease.domain.variables.Variable toReleaseVariable() {
        // A null, empty or whitespace-only type fails here, before any type lookup is made.
        Checks.checkArgument(type != null && !type.trim().isEmpty(), "Variable must have a 'type' field");
        Type variableType = Type.valueOf(type);
        // Existence is checked before the subtype test, and a type outside the variable hierarchy
        // fails here. For example, a task type name gives "Type [...] is not a variable type".
        Checks.checkArgument(variableType.exists() && variableType.isSubTypeOf(Type.valueOf(com.torrotro.xlrelease.domain.variables.Variable.class)),
                "Type [%s] is not a variable type", type);
        // Passing null as the id gives a variable without an id.
        com.torrotro.xlrelease.domain.variables.Variable variable = variableType.getDescriptor().newInstance(null);
        variable.setKey(key);
        variable.setRequiresValue(requiresValue);
        variable.setShowOnReleaseStart(showOnReleaseStart);
        // The value is handed over untyped, and the variable itself converts it to its own kind.
        variable.setUntypedValue(value);
        if (variable instanceof PasswordStringVariable) {
            ((PasswordStringVariable) variable).setExternalVariableValue(externalVariableValue);
        }
        return variable;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRequiresValue() {
        return requiresValue;
    }

    public void setRequiresValue(boolean requiresValue) {
        this.requiresValue = requiresValue;
    }

    public boolean isShowOnReleaseStart() {
        return showOnReleaseStart;
    }

    public void setShowOnReleaseStart(boolean showOnReleaseStart) {
        this.showOnReleaseStart = showOnReleaseStart;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getExternalVariableValue() {
        return externalVariableValue;
    }

    public void setExternalVariableValue(String externalVariableValue) {
        this.externalVariableValue = externalVariableValue;
    }
}
