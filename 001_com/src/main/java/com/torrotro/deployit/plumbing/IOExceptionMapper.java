/*
 * Turns an IOException that escapes a REST resource into a 400 text/plain response. The body is
 * the sanitized message of the innermost cause. Headers carry the exception class, the
 * PathInterceptor.PATH value and the current date.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.Sanitizer;
import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

@Component
@Provider
public class IOExceptionMapper implements ExceptionMapper<IOException> {

    @Override
    public Response toResponse(IOException exception) {
        Response.ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN);
        // The header names the outer exception's class, not that of the cause whose message forms
        // the body.
        builder.header("X-Exception-Type", exception.getClass().getName());
        builder.header("X-Path", PathInterceptor.PATH.get());
        builder.header("Date", new Date());

        builder.entity(Sanitizer.sanitize(rootCause(exception)));

        return builder.build();
    }

    private String rootCause(Throwable t) {
        // Follows getCause to the end of the chain. For example, an IOException wrapping an
        // EOFException with message "eof" yields "eof". The result is null when that cause has no
        // message.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }
}
