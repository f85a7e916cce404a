// Stands in for the maker's library: reads one configuration item, property by property, for the converter.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;
import java.util.Map;

public interface CiReader {

    String getType();

    String getId();

    String getToken();

    CiAttributes getCiAttributes();

    boolean hasMoreProperties();

    void moveIntoProperty();

    CiReader moveIntoNestedProperty();

    void moveOutOfProperty();

    String getCurrentPropertyName();

    String getStringValue();

    List<String> getStringValues();

    Map<String, String> getStringMap();

    boolean isCiReference();

    String getCiReference();

    List<String> getCiReferences();

    CiListReader getCurrentCiListReader();

    List<ValidationMessage> getValidationMessages();

    Map<String, ExternalProperty> getExternalProperties();
}
