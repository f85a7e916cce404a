package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResteasyObjectMapperResolver implements ContextResolver<ObjectMapper> {
    /**
     * The shared Spring ObjectMapper is used, so changes made here affect every other user of that
     * bean.
     */
    private ObjectMapper objectMapper;

    @Autowired
    public ResteasyObjectMapperResolver(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        // Registering the Joda module on the shared instance lets Joda date types serialize
        // through all of its users.
        this.objectMapper.registerModule(new JodaModule());
    }

    @Override
    public ObjectMapper getContext(Class<?> clazz) {
        return objectMapper;
    }
}
