// Stands in for the maker's library: gives a REST method marked @Workdir its work folder, and cleans it as marked.
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class WorkdirInterceptor implements ContainerRequestFilter, ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext request) {
        Workdir workdir = workdir();
        if (workdir != null) {
            WorkdirHolder.initWorkdir(workdir.prefix());
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        Workdir workdir = workdir();
        if (workdir != null) {
            boolean failed = response.getStatus() >= 400;
            // && binds before ||, so the folder is deleted for ALWAYS, or for ONLY_ON_EXCEPTION
            // when the status is 400 or more (404, 500); any other rule keeps it on disk.
            if (Workdir.Clean.ALWAYS.equals(workdir.clean()) || Workdir.Clean.ONLY_ON_EXCEPTION.equals(workdir.clean()) && failed) {
                WorkDirContext.get().delete();
            }
            WorkDirContext.clear();
        }
    }

    private Workdir workdir() {
        return resourceInfo == null || resourceInfo.getResourceMethod() == null ? null : resourceInfo.getResourceMethod().getAnnotation(Workdir.class);
    }
}
