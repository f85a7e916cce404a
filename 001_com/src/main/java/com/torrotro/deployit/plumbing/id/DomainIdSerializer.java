/*
 * Writes "Applications/Folder1/Release1" as "Folder1-Release1" and any id outside Applications
 * unchanged, the reverse of DomainIdDeserializer for ids whose parts hold no hyphen.
 */
package com.torrotro.deployit.plumbing.id;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes an internal domain id as its view id.
 */
public class DomainIdSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(String id, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeString(IdType.DOMAIN.convertToViewId(id));
    }
}
