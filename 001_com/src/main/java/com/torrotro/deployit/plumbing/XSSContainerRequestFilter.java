/*
 * Runs before resource matching and rewrites each request. The path, every query value and, except
 * for multipart forms, the body go through a jsoup Cleaner built on the basic whitelist. The
 * cleaned result is taken as plain text. The request URI is rebuilt and set first, then the body
 * is read fully and replaced.
 */
package com.torrotro.deployit.plumbing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

@PreMatching
@Provider
public class XSSContainerRequestFilter implements ContainerRequestFilter {

    /**
     * One whitelist is shared by every call. The cleaner uses it to decide what survives, and
     * sanitize then keeps only the text.
     */
    private static final Whitelist whitelist = Whitelist.basic();

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        cleanQueryParamsAndPath(requestContext);
        // Multipart bodies are not read here, so their entity stream reaches the resource as sent.
        if (!isMediaTypeMultipartForm(requestContext)) {
            cleanBody(requestContext);
        }
    }


    private void cleanBody(ContainerRequestContext requestContext) throws IOException {
        // The whole body is buffered in memory; a body with markup, JSON included, is replaced with
        // the cleaned text, and any other body keeps its bytes.
        byte[] bytes = IOUtils.toByteArray(requestContext.getEntityStream());
        // The bytes are decoded as UTF-8 only to test for markup. A body without markup is
        // restored from the original bytes, so its content is unchanged byte for byte.
        String body = new String(bytes, StandardCharsets.UTF_8);
        requestContext.setEntityStream(hasMarkup(body) ? IOUtils.toInputStream(sanitize(body), StandardCharsets.UTF_8) : new ByteArrayInputStream(bytes));
    }

    private void cleanQueryParamsAndPath(ContainerRequestContext requestContext) throws IOException {
        UriBuilder requestUriBuilder = requestContext.getUriInfo().getRequestUriBuilder();
        MultivaluedMap<String, String> queries = requestContext.getUriInfo().getQueryParameters();
        String path = requestContext.getUriInfo().getPath();
        String clearPath = sanitize(path);
        // The path below the base is replaced only when cleaning changed something, which keeps its
        // original encoding otherwise.
        if (!path.equals(clearPath)) {
            requestUriBuilder.replacePath(requestContext.getUriInfo().getBaseUri().getRawPath()).path(clearPath);
        }
        // getQueryParameters gives decoded values. All values of each key are cleaned in order and
        // replace the old ones; for example, q=<b>x</b> becomes q=x.
        queries.forEach((key, values) -> {
            Object[] sanitizedQueryString = values.stream().map(XSSContainerRequestFilter::sanitize).toArray();
            requestUriBuilder.replaceQueryParam(key, sanitizedQueryString);
        });
        // Setting the request URI is allowed here because the filter is @PreMatching, so matching
        // and the resource see the cleaned path and query.
        requestContext.setRequestUri(requestUriBuilder.build());
    }

    private boolean isMediaTypeMultipartForm(ContainerRequestContext requestContext) {
        // Only type and subtype are compared, so parameters are ignored: "multipart/form-data;
        // boundary=x" counts as a multipart form.
        return requestContext.getMediaType() != null && convertMediaTypeToString(requestContext.getMediaType()).equals(MediaType.MULTIPART_FORM_DATA);
    }

    private String convertMediaTypeToString(MediaType mediaType) {
        return String.format("%s/%s", mediaType.getType(), mediaType.getSubtype());
    }

    private static boolean hasMarkup(String input) {
        // True when the parsed fragment's body has any child that is not a text node, such as an
        // element or a comment. Plain JSON like {"a":1} has none.
        return Jsoup.parseBodyFragment(input).body().childNodes().stream().anyMatch(node -> !(node instanceof TextNode));
    }

    private static String sanitize(String input) {
        Document document = Jsoup.parseBodyFragment(input);
        document = new Cleaner(whitelist).clean(document);
        // wholeText returns only the text of the cleaned body with all tags gone, so "<b>hi</b>"
        // becomes "hi".
        return document.body().wholeText();
    }
}
