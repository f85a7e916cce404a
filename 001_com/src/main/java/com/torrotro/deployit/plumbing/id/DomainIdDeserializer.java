/*
 * Maps a JSON string such as "Folder1-Release1" to "Applications/Folder1/Release1"; a value
 * already under Applications, or null, passes through unchanged.
 */
package com.torrotro.deployit.plumbing.id;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a view id as the internal domain id.
 */
public class DomainIdDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return IdType.DOMAIN.convertToInternalId(parser.getValueAsString());
    }
}
