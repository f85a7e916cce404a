/*
 * Serializes any non-String entity of a text/html resource method to JSON bytes with the injected
 * ObjectMapper, and leaves String entities to the framework's other writers.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the answers of the resources that produce text/html (the uploads) as JSON, with the shared ObjectMapper.
 */
@Component
@Provider
@Produces(MediaType.TEXT_HTML)
public class HtmlJsonWriter implements MessageBodyWriter<Object> {

    private final ObjectMapper objectMapper;

    @Autowired
    public HtmlJsonWriter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Strings are refused so that text a resource already built is written as it is, not
        // wrapped in quotes as a JSON string.
        return !String.class.equals(type);
    }

    @Override
    public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The whole entity is serialized into memory before any byte is written; the stream is
        // left open for the framework to close.
        entityStream.write(objectMapper.writeValueAsBytes(value));
    }
}
