/*
 * Maps Jackson processing failures not handled by a narrower mapper, such as malformed JSON, to a
 * 400 text/plain response. The exception class, PathInterceptor.PATH value and date go in headers.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonProcessingException;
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
public class JsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

    @Override
    public Response toResponse(JsonProcessingException exception) {
        Response.ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN);
        builder.header("X-Exception-Type", exception.getClass().getName());
        builder.header("X-Path", PathInterceptor.PATH.get());
        builder.header("Date", new Date());

        // The cause chain is not followed. The body is this exception's own message without
        // Jackson's location suffix, then sanitized.
        builder.entity(Sanitizer.sanitize(exception.getOriginalMessage()));

        return builder.build();
    }
}
