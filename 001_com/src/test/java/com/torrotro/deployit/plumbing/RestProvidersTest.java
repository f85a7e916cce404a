/*
 * Sends requests through a mock RESTEasy dispatcher that holds one echo resource and the providers
 * under test; no server is started. The first test checks that an encoded script tag in the path
 * is gone before the resource sees the path parameter. The second checks that a cut-off JSON body
 * ends as a 400 carrying the request path in an X-Path header.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.core.rest.resteasy.PathInterceptor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RestProvidersTest {
    private Dispatcher dispatcher;

    @Path("/echo")
    public static class EchoResource {
        /**
         * Returns the path parameter unchanged as plain text, so the response body shows what the
         * providers left of the path.
         */
        @GET
        @Path("{text}")
        @Produces(MediaType.TEXT_PLAIN)
        public String echo(@PathParam("text") String text) {
            return text;
        }

        /**
         * Takes the body as a JSON map, so an unreadable body fails while it is being read, before
         * this method runs.
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.TEXT_PLAIN)
        public String post(Map<String, Object> body) {
            return "read " + body.size();
        }
    }

    @Before
    public void setUp() {
        dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getRegistry().addSingletonResource(new EchoResource());
        // Registered by class, so the provider factory creates the instances.
        for (Class<?> provider : new Class<?>[]{PathInterceptor.class, XSSContainerRequestFilter.class, IOExceptionMapper.class,
                JsonMappingExceptionMapper.class, JsonProcessingExceptionMapper.class}) {
            dispatcher.getProviderFactory().registerProvider(provider);
        }
    }

    @Test
    public void xssFilterCleansMarkupOutOfRequestPath() throws Exception {
        MockHttpResponse response = new MockHttpResponse();
        // The encoded segment is a script tag followed by "x"; the test expects status 200 and a
        // body of just "x".
        dispatcher.invoke(MockHttpRequest.get("/echo/" + URLEncoder.encode("<script>alert(1)</script>x", "UTF-8")).content(new byte[0]), response);
        assertEquals(200, response.getStatus());
        assertEquals("x", response.getContentAsString());
    }

    @Test
    public void invalidJsonBodyGetsBadRequestFromMapper() throws Exception {
        MockHttpResponse response = new MockHttpResponse();
        // The body "{"a": " stops mid-object, so reading it fails; the test expects 400 with
        // X-Path set to "/echo".
        dispatcher.invoke(MockHttpRequest.post("/echo").contentType(MediaType.APPLICATION_JSON)
                .content("{\"a\": ".getBytes(StandardCharsets.UTF_8)), response);
        assertEquals(400, response.getStatus());
        assertEquals("/echo", response.getOutputHeaders().getFirst("X-Path"));
    }
}
