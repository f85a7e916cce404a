package com.torrotro.xlrelease.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.springframework.data.domain.Page;

/**
 * Writes a page of results as its content with the paging figures: the page number (from 0), the
 * page size, and the numbers of elements and pages in all.
 */
public class PageSerializer extends JsonSerializer<Page<?>> {

    @Override
    public void serialize(Page<?> page, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        generator.writeFieldName("content");
        provider.defaultSerializeValue(page.getContent(), generator);
        generator.writeNumberField("number", page.getNumber());
        generator.writeNumberField("size", page.getSize());
        generator.writeNumberField("totalElements", page.getTotalElements());
        generator.writeNumberField("totalPages", page.getTotalPages());
        generator.writeEndObject();
    }
}
