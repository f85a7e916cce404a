package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * Answers an error with the status its class declares through HttpResponseCodeResult (403 for a denied permission,
 * 404 for an unknown item, ...), else 500.
 */
@Component
@Provider
public class DeployitExceptionMapper implements ExceptionMapper<DeployitException> {

    @Override
    public Response toResponse(DeployitException exception) {
        HttpResponseCodeResult code = exception.getClass().getAnnotation(HttpResponseCodeResult.class);
        return Response.status(code == null ? 500 : code.statusCode()).type(MediaType.TEXT_PLAIN)
                .header("X-Exception-Type", exception.getClass().getName())
                .entity(exception.getMessage()).build();
    }
}
