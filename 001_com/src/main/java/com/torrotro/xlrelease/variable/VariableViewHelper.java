package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import scala.Tuple2;

/**
 * The view of a property of a custom script task: the variable it is mapped to ("${key}"), or its value, with
 * configuration items shown by id and passwords masked.
 */
public class VariableViewHelper {

    private VariableViewHelper() {
    }

    public static Object toView(PropertyDescriptor pd, String variable, Object value, boolean useViewForStrings) {
        if (variable != null && !variable.isEmpty()) {
            return variable;
        }
        if (value == null) {
            return null;
        }
        switch (pd.getKind()) {
            case CI:
                return ((ConfigurationItem) value).getId();
            case SET_OF_CI:
            case LIST_OF_CI:
                List<String> ids = new ArrayList<>();
                ((Collection<?>) value).forEach(ci -> ids.add(((ConfigurationItem) ci).getId()));
                return ids;
            case STRING:
                if (pd.isPassword() && !value.toString().isEmpty() && !VariableHelper.containsOnlyVariable(value.toString())) {
                    return PasswordVerificationUtils.PASSWORD_MASK();
                }
                return useViewForStrings ? value.toString() : value;
            default:
                return value;
        }
    }

    /**
     * The variable that a view value maps the property to (or null) and the value of the property. A property
     * of another kind than text that is given a variable gets no value of its own.
     */
    public static Tuple2<String, Object> fromView(PropertyDescriptor pd, Object viewValue, ConfigurationRepository configurationRepository) {
        if (viewValue instanceof String && VariableHelper.containsOnlyVariable((String) viewValue)) {
            return new Tuple2<>((String) viewValue, pd.getKind() == PropertyKind.STRING ? viewValue : null);
        }
        switch (pd.getKind()) {
            case CI:
                return new Tuple2<>(null, readCi(viewValue, configurationRepository));
            case SET_OF_CI:
            case LIST_OF_CI:
                List<Object> cis = new ArrayList<>();
                ((Collection<?>) viewValue).forEach(ref -> cis.add(readCi(ref, configurationRepository)));
                return new Tuple2<>(null, cis);
            default:
                return new Tuple2<>(null, viewValue);
        }
    }

    /** A reference is an id, or an object with an id. */
    private static Object readCi(Object reference, ConfigurationRepository configurationRepository) {
        Object id = reference instanceof Map ? ((Map<?, ?>) reference).get("id") : reference;
        if (id == null || id.toString().isEmpty()) {
            return null;
        }
        return configurationRepository.read(id.toString());
    }
}
