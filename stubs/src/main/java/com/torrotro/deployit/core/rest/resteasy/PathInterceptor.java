// Stands in for the maker's library: keeps the path of the current REST request for the exception mappers.
package com.torrotro.deployit.core.rest.resteasy;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class PathInterceptor implements ContainerRequestFilter {
    public static final ThreadLocal<String> PATH = new ThreadLocal<>();

    @Override
    public void filter(ContainerRequestContext requestContext) {
        PATH.set(requestContext.getUriInfo().getPath());
    }
}
