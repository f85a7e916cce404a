/*
 * Loads the security setup from a test Spring context, creates two users and serves the chain from
 * an embedded Jetty server. A LocalConnector feeds it raw HTTP text, with no network, and returns
 * the raw response. Tests cover Basic authentication, a JSON login that opens a session, a form
 * login with a wrong password, and a valid user who is still refused. tearDown drops every
 * database object, so each test starts with only the users made in setUp.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.deployit.security.UserService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.service.UserProfileService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.KeyGenerator;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Requests through the server's security filter chain (spring/xlrelease-security.xml), answered by a servlet that
 * names the logged-in user.
 */
public class LoginTest {

    private GenericXmlApplicationContext context;
    private Server server;
    private LocalConnector connector;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh random AES key, set before the context starts and before the two
        // users are created.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        context = new GenericXmlApplicationContext("classpath:security-test-context.xml");
        // admin is the user who gets through; bob has valid credentials but is expected to be
        // refused later.
        context.getBean(UserService.class).create("admin", "admin");
        context.getBean(UserService.class).create("bob", "bob-secret");

        server = new Server();
        // getResponse returns the whole response text, status line and headers included, which is
        // why the tests match with startsWith and endsWith.
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Only REQUEST dispatches pass the filter; the servlet is mapped to every path, so any
        // request the filter lets through is answered.
        handler.addFilter(new FilterHolder(context.getBean("springSecurityFilterChain", Filter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The tests read "user=" and the authenticated name at the very end of the
                // response.
                resp.getWriter().print("user=" + SecurityContextHolder.getContext().getAuthentication().getName());
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clears the database so the users from this setUp do not carry into the next test's
        // context.
        context.getBean(JdbcTemplate.class).execute("DROP ALL OBJECTS");
        context.close();
    }

    @Test
    public void requestWithoutRightCredentialsGets401AndAdminGetsThrough() throws Exception {
        // No header and a wrong password must both give 401; only admin:admin gets 200 and reaches
        // the servlet.
        assertTrue(get(null).startsWith("HTTP/1.1 401"));
        assertTrue(get("admin:wrong").startsWith("HTTP/1.1 401"));
        String response = get("admin:admin");
        assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("user=admin"));
    }

    @Test
    public void loginPostOpensASession() throws Exception {
        String body = "{\"username\": \"admin\", \"password\": \"admin\"}";
        // The replace only matches the final "admin"}, which is the password, so the username
        // stays admin and the login must get 401.
        assertTrue(connector.getResponse(post(body.replace("\"admin\"}", "\"wrong\"}"))).startsWith("HTTP/1.1 401"));
        // The session id is taken from the successful login's cookie and sent back with no
        // credentials; the servlet must still see admin.
        Matcher session = Pattern.compile("JSESSIONID=([^;\\r\\n]+)").matcher(connector.getResponse(post(body)));
        assertTrue(session.find());
        String response = connector.getResponse("GET /api/v1/users HTTP/1.1\r\nHost: localhost\r\nCookie: JSESSIONID=" + session.group(1)
                + "\r\nConnection: close\r\n\r\n");
        assertTrue(response, response.endsWith("user=admin"));

        // A dynamic proxy answers as a form POST: getParameter gives "admin" for username and
        // "wrong" for any other name, and every other method returns null.
        HttpServletRequest form = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{HttpServletRequest.class},
                (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getMethod": return "POST";
                        case "getContentType": return "application/x-www-form-urlencoded";
                        case "getParameter": return "username".equals(arguments[0]) ? "admin" : "wrong";
                        default: return null;
                    }
                });
        // The filter is called directly, with a null response, and must reject the wrong password
        // with BadCredentialsException.
        assertThrows(BadCredentialsException.class,
                () -> context.getBean(UsernamePasswordAuthenticationFilter.class).attemptAuthentication(form, null));
    }

    @Test
    public void newUserIsRefusedByTheUserLimitOfTheLicence() throws Exception {
        // bob's password is right, yet the test expects 403, and his profile must then say login
        // is not allowed.
        assertTrue(get("bob:bob-secret").startsWith("HTTP/1.1 403"));
        assertFalse(context.getBean(UserProfileService.class).findByUsername("bob").isLoginAllowed());
    }

    private String get(String credentials) throws Exception {
        // Without credentials no Authorization line is sent at all; otherwise user:password goes
        // out Base64-encoded as Basic authentication.
        String authorization = credentials == null ? ""
                : "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) + "\r\n";
        return connector.getResponse("GET /api/v1/users HTTP/1.1\r\nHost: localhost\r\n" + authorization + "Connection: close\r\n\r\n");
    }

    private static String post(String json) {
        // Content-Length counts UTF-8 bytes, not characters, so the server reads exactly the whole
        // body; Connection: close ends the exchange after one response.
        return "POST /login HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/json\r\nContent-Length: "
                + json.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + json;
    }
}
