/*
 * Converts the metadata object to Jackson text and reads that back with the javax.json reader,
 * giving a JsonValue that the inherited json writer can emit under the "$metadata" key.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.io.Writer;

import javax.json.JsonReader;

/**
 * A CI JSON writer that also writes the internal metadata of an item under "$metadata", which readers skip.
 */
public class MetadataIncludingCiJsonWriter extends CiJson2Writer {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public MetadataIncludingCiJsonWriter() {
        super();
    }

    public MetadataIncludingCiJsonWriter(Writer writer) {
        super(writer);
    }

    public void writeInternalMetadata(Object metadata) {
        // The reader is closed by try-with-resources either way; a Jackson serialization failure
        // is rethrown as IllegalArgumentException with the original as its cause.
        try (JsonReader reader = JsonWithCachedProvider.createReader(new StringReader(objectMapper.writeValueAsString(metadata)))) {
            json.write("$metadata", reader.readValue());
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write the internal metadata of an item", e);
        }
    }
}
