// Stands in for the maker's library: writes configuration items for the converter.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CiWriter {

    void startList();

    void endList();

    void startCi(String type, String id);

    void endCi();

    void token(String token);

    void ciAttributes(CiAttributes ciAttributes);

    void startProperty(String name);

    void endProperty();

    void valueAsString(Object value);

    void valuesAsStrings(Collection<?> values);

    void mapAsStrings(Map<?, ?> map);

    void ciReference(String ciId);

    void ciReferences(Collection<String> references);

    void validationMessages(List<ValidationMessage> validations);

    void externalProperties(Map<String, ExternalProperty> externalProperties);
}
