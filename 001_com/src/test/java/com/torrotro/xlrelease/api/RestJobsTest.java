package com.torrotro.xlrelease.api;

import com.torrotro.xlrelease.ServerTestContext;
import com.torrotro.xlrelease.XLReleaseServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Requests in JSON to the REST resources of the server's own context, served as the server serves them, on a
 * database in memory.
 */
public class RestJobsTest {

    private static GenericXmlApplicationContext context;
    private static Dispatcher dispatcher;
    private static final ObjectMapper json = new ObjectMapper();

    @BeforeClass
    public static void startServer() throws Exception {
        context = ServerTestContext.start("rest");
        ResteasyDeployment deployment = XLReleaseServer.deploymentOf(context);
        dispatcher = deployment.getDispatcher();
    }

    @AfterClass
    public static void stopServer() {
        context.close();
    }

    @Before
    public void signIn() {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"));
    }

    private static MockHttpResponse call(String method, String uri, String body) throws Exception {
        MockHttpRequest request = MockHttpRequest.create(method, uri).accept(MediaType.WILDCARD).contentType(MediaType.APPLICATION_JSON)
                .content((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    private static JsonNode ok(String method, String uri, String body) throws Exception {
        MockHttpResponse response = call(method, uri, body);
        assertEquals(method + " " + uri + ": " + response.getContentAsString(), 200, response.getStatus());
        return json.readTree(response.getContentAsString());
    }

    @Test
    public void templateWithATaskBecomesAReleaseThatStartsAndIsExportedAsCalendar() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Shop template\"}");
        String templateId = template.get("id").asText();
        String phaseId = template.get("phases").get(0).get("id").asText();
        JsonNode task = ok("POST", "/tasks/" + phaseId, "{\"type\": \"xlrelease.Task\", \"title\": \"Ship\"}");
        ((com.fasterxml.jackson.databind.node.ObjectNode) task).put("owner", (String) null).put("description", "Ship it");
        assertEquals("Ship it", ok("PUT", "/tasks/" + task.get("id").asText(), task.toString()).get("description").asText());

        JsonNode release = ok("POST", "/releases", "{\"title\": \"Shop 1\", \"templateId\": \"" + templateId + "\"}");
        String releaseId = release.get("id").asText();
        assertEquals("PLANNED", release.get("status").asText());
        assertEquals("Ship", release.get("phases").get(0).get("tasks").get(0).get("title").asText());

        JsonNode started = ok("POST", "/releases/" + releaseId + "/start", null);
        assertEquals("IN_PROGRESS", started.get("status").asText());
        assertEquals("Ship", started.get("currentTask").get("title").asText());

        MockHttpResponse calendar = call("GET", "/export/calendar/" + releaseId, null);
        assertEquals(200, calendar.getStatus());
        assertTrue(calendar.getContentAsString(), calendar.getContentAsString().contains("SUMMARY:Shop 1\r\n"));
    }

    @Test
    public void releasesOfAFolderArePagedByResultsPerPageAndTakeNewVariables() throws Exception {
        String first = ok("POST", "/releases", "{\"title\": \"Paged 1\"}").get("id").asText();
        ok("POST", "/releases", "{\"title\": \"Paged 2\"}");

        assertEquals(1, ok("POST", "/api/v1/folders/Applications/releases?resultsPerPage=1", "{\"title\": \"Paged\"}").size());
        assertEquals(2, ok("POST", "/api/v1/folders/Applications/releases?resultsPerPage=5", "{\"title\": \"Paged\"}").size());

        String releaseId = "Applications/" + first.replace('-', '/');
        ok("POST", "/api/v1/releases/" + releaseId + "/variables", "{\"key\": \"version\", \"type\": \"xlrelease.IntegerVariable\", \"value\": 42}");
        JsonNode variable = ok("GET", "/api/v1/releases/" + releaseId + "/variables", null).get(0);
        assertEquals("version", variable.get("key").asText());
        assertEquals(42, variable.get("value").asInt());
    }

    @Test
    public void bulkReopenWithoutCommentIsRefused() throws Exception {
        assertEquals(400, call("POST", "/tasks/reopen", "{\"taskIds\": [], \"commentText\": \"\"}").getStatus());
    }

    @Test
    public void usersAreSearchedByDatesGivenInIso8601() throws Exception {
        assertEquals(0, ok("GET", "/api/v1/users?lastActiveAfter=2024-01-01&lastActiveBefore=2024-02-01T10:00:00Z", null).size());
        assertEquals(404, call("GET", "/api/v1/users?lastActiveAfter=yesterday", null).getStatus());
    }

    @Test
    public void teamsOfATemplateAreReadAndSavedAsAWhole() throws Exception {
        String templateId = ok("POST", "/releases/templates", "{\"title\": \"Team template\"}").get("id").asText();
        JsonNode teams = ok("GET", "/teams/" + templateId, null);
        com.fasterxml.jackson.databind.node.ArrayNode members = (com.fasterxml.jackson.databind.node.ArrayNode) teams.get(0).get("members");
        members.addObject().put("username", "bob");

        JsonNode saved = ok("POST", "/teams/" + templateId, teams.toString());

        assertEquals(teams.size(), saved.size());
        assertEquals("bob", ok("GET", "/teams/" + templateId, null).get(0).get("members").get(0).get("username").asText());
    }
}
