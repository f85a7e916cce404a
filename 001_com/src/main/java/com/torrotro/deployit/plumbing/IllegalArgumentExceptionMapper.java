/*
 * Turns any IllegalArgumentException that reaches the REST layer into a 400 plain-text answer
 * whose body is the exception message and whose X-Exception-Type header names the exception class.
 */
package com.torrotro.deployit.plumbing;


import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Answers a refused argument (a failed precondition or validation) with 400.
 */
@Component
@Provider
public class IllegalArgumentExceptionMapper implements ExceptionMapper<IllegalArgumentException> {

    @Override
    public Response toResponse(IllegalArgumentException exception) {
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN)
                .header("X-Exception-Type", exception.getClass().getName())
                .entity(exception.getMessage()).build();
    }
}
