package com.torrotro.xlrelease.variable;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Variables as texts use them: "${key}".
 */
public class VariableHelper {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private VariableHelper() {
    }

    /** The variables used in a text, with their syntax ("${key}"), in order of appearance. */
    public static Set<String> collectVariables(String text) {
        Set<String> variables = new LinkedHashSet<>();
        if (text != null) {
            Matcher matcher = VARIABLE.matcher(text);
            while (matcher.find()) {
                variables.add(matcher.group());
            }
        }
        return variables;
    }

    public static boolean containsVariables(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /** Whether the text is one variable and nothing else, as "${key}". */
    public static boolean containsOnlyVariable(String text) {
        return text != null && VARIABLE.matcher(text).matches();
    }

    /** "${key}" gives "key"; any other text stays as it is. */
    public static String withoutVariableSyntax(String text) {
        return containsOnlyVariable(text) ? text.substring(2, text.length() - 1) : text;
    }

    /** "key" gives "${key}"; an empty text or one that is a variable already stays as it is. */
    public static String formatVariableIfNeeded(String text) {
        if (text == null || text.isEmpty() || containsOnlyVariable(text)) {
            return text;
        }
        return "${" + text + "}";
    }

    public static Map<String, Variable> indexByKey(Iterable<Variable> variables) {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    /** The values of the variables as text by "${key}", passwords left out. */
    public static Map<String, String> getStringVariableValues(List<Variable> variables) {
        Map<String, String> values = new LinkedHashMap<>();
        variables.stream().filter(variable -> !variable.isPassword())
                .forEach(variable -> values.put(formatVariableIfNeeded(variable.getKey()), variable.getValueAsString()));
        return values;
    }

    /** The values, as text by "${key}", of the release's variables that it uses, passwords left out. */
    public static Map<String, String> getUsedStringVariables(Release release) {
        Map<String, String> values = new LinkedHashMap<>();
        release.getVariables().stream().filter(variable -> !variable.isPassword() && release.isVariableUsed(variable))
                .forEach(variable -> values.put(formatVariableIfNeeded(variable.getKey()), variable.getValueAsString()));
        return values;
    }

    /**
     * Copies of the template's variables, with the values of the given variables of the same key.
     */
    public static List<Variable> fillVariableValues(Iterable<Variable> templateVariables, List<Variable> values) {
        Map<String, Variable> valuesByKey = indexByKey(values);
        List<Variable> filled = new ArrayList<>();
        for (Variable templateVariable : templateVariables) {
            Variable variable = CiCloneHelper.cloneCi(templateVariable);
            Variable value = valuesByKey.get(variable.getKey());
            if (value != null) {
                variable.setUntypedValue(value.getValue());
            }
            filled.add(variable);
        }
        return filled;
    }

    /** Every variable has a key of its own. */
    public static void checkVariables(List<Variable> variables) {
        Set<String> keys = new HashSet<>();
        for (Variable variable : variables) {
            checkArgument(variable.getKey() != null && !variable.getKey().trim().isEmpty(), "A variable needs a key");
            checkArgument(keys.add(variable.getKey()), "There is more than one variable with key '%s'", variable.getKey());
        }
    }

    public static void checkVariableIdsAreTheSame(String id, String otherId) {
        checkArgument(otherId == null || Objects.equals(Ids.normalizeId(id), Ids.normalizeId(otherId)),
                "The variable id [%s] does not match [%s]", otherId, id);
    }

    /** Global variables live under the configuration root; release and folder variables do not. */
    public static boolean isGlobalVariableId(String id) {
        return Ids.isVariableId(id) && Ids.normalizeId(id).startsWith(Ids.CONFIGURATION_ROOT + Ids.SEPARATOR);
    }
}
