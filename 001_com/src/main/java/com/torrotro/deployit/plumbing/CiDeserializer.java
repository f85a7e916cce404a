package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.io.IOException;

/**
 * Reads CI JSON into an item. References among the items of the document are set; references to other items are
 * left unset, for the service to resolve against the repository.
 */
public class CiDeserializer extends JsonDeserializer<ConfigurationItem> {

    @Override
    public ConfigurationItem deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String json = parser.readValueAsTree().toString();
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        ConfigurationItem ci = converter.readCi(CiJson2Reader.create(json));
        converter.resolveReferences(null);
        return ci;
    }
}
