/*
 * Answers a Jackson mapping failure with a 400 text/plain response, with the exception class,
 * PathInterceptor.PATH value and date as headers. JsonMappingException extends
 * JsonProcessingException, so JAX-RS picks this mapper over the broader one.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.torrotro.deployit.Sanitizer;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;

import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Provider
@Component
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {
    @Override
    public Response toResponse(JsonMappingException exception) {
        Response.ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN);
        builder.header("X-Exception-Type", exception.getClass().getName());
        builder.header("X-Path", PathInterceptor.PATH.get());
        builder.header("Date", new Date());

        // getOriginalMessage leaves out Jackson's location suffix, so the body holds only the
        // sanitized problem text.
        builder.entity(Sanitizer.sanitize(exception.getOriginalMessage()));

        return builder.build();
    }

}
