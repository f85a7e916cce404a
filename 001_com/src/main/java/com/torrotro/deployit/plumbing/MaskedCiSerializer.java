/*
 * Writes a configuration item as JSON with its passwords masked by CiSerializerHelper, and a null
 * item as JSON null.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.json.CiSerializerHelper;

import java.io.IOException;

public class MaskedCiSerializer extends JsonSerializer<ConfigurationItem> {

    @Override
    public void serialize(ConfigurationItem ci, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (ci == null) {
            jsonGenerator.writeNull();
        } else {
            // writeRawValue copies the helper's string into the output unchecked, so that string
            // must already be one complete JSON value.
            jsonGenerator.writeRawValue(CiSerializerHelper.serializeWithMaskedPasswords(ci));
        }
    }

}
