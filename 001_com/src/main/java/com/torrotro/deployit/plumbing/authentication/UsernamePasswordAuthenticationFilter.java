/*
 * Handles `POST /login` for Spring Security by reading a username and password from either a JSON
 * body or form-encoded parameters, chosen by the Content-Type header. Both paths trim the username
 * but not the password, and turn a missing field into an empty string. `getAuthentication` builds
 * a token with request details and hands it to the authentication manager. Problems with the
 * method, content type or payload surface as `AuthenticationServiceException`.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class UsernamePasswordAuthenticationFilter extends AbstractAuthenticationProcessingFilter {
    private static final Logger logger = LoggerFactory.getLogger(UsernamePasswordAuthenticationFilter.class);
    /**
     * One static mapper serves every request.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public UsernamePasswordAuthenticationFilter() {
        // The matcher limits this filter to POST requests on `/login`.
        super(new AntPathRequestMatcher("/login", "POST"));
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {

        if (!"POST".equals(request.getMethod())) {
            throw new AuthenticationServiceException("Authentication method must be a POST got: " + request.getMethod());
        }

        String contentType = request.getContentType();
        // The null check must come first, because the `ContentType` parse below needs a header
        // value.
        if (request.getContentType() == null) {
            throw new AuthenticationServiceException("Authentication payload no content type set (expecting application/json)");
        }
        try {
            // `match` compares only primary and sub type and ignores parameters. So
            // `application/json; charset=UTF-8` takes the JSON branch.
            ContentType type = new ContentType(contentType);
            if (type.match("application/json")) {
                return getAuthenticationJson(request);
            } else if (type.match("application/x-www-form-urlencoded")) {
                return getAuthenticationFormEncoded(request);
            } else {
                throw new AuthenticationServiceException("Content type must be either `application/json` or `application/x-www-form-urlencoded` got: " + contentType);
            }
        } catch (ParseException e) {
            // A header that cannot be parsed as a MIME type, such as `json` with no slash, ends up
            // here.
            throw new AuthenticationServiceException("Problem parsing content type: " + contentType, e);
        }
    }

    private Authentication getAuthenticationJson(HttpServletRequest request) {
        try {
            InputStream is = request.getInputStream();
            Map<String, String> data = objectMapper.readValue(is, Map.class);
            // A missing key gives an empty string, so the manager gets `""` rather than null.
            String username = data.getOrDefault("username", "");
            username = username.trim();
            // The password is not trimmed, so leading or trailing spaces stay part of it.
            String password = data.getOrDefault("password", "");
            return getAuthentication(request, username, password);
        } catch (JsonParseException e) {
            logger.error("Problem decoding username/password", e);
            throw new AuthenticationServiceException("Could not parse authentication payload", e);
        } catch (JsonMappingException e) {
            logger.error("Problem decoding username/password", e);
            throw new AuthenticationServiceException("Could not parse authentication payload", e);
        } catch (IOException e) {
            logger.debug("I/O problem decoding username/password {}", e.getMessage());
            throw new AuthenticationServiceException("I/O problem decoding username/password", e);
        }
    }

    private Authentication getAuthenticationFormEncoded(HttpServletRequest request) {
        try {
            // For form posts the servlet container decodes the body into parameters; the username
            // is trimmed as in the JSON path.
            String username = getRequestParamOrEmpty(request, "username").trim();
            String password = getRequestParamOrEmpty(request, "password");
            return getAuthentication(request, username, password);
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("problem reading username and/or password {}", e.getMessage());
            throw new AuthenticationServiceException("problem reading username and/or password.", e);
        }
    }

    private String getRequestParamOrEmpty(HttpServletRequest request, String parameter) {
        String parameterValue = request.getParameter(parameter);
        if (parameterValue != null) {
            return parameterValue;
        } else {
            return "";
        }
    }

    private Authentication getAuthentication(HttpServletRequest request, String username, String password) {
        UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);
        // `authenticationDetailsSource` is inherited from the parent filter. The details it builds
        // are what `LoginPermissionVoter` copies into its replacement token.
        authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
        return getAuthenticationManager().authenticate(authRequest);
    }

}
