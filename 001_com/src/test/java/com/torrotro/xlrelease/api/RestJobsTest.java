/*
 * Sends JSON requests straight to the RESTEasy dispatcher of the deployment that the server builds
 * from its Spring context, with no network, and checks status codes and JSON answers. One context
 * on its own in-memory database serves every test of the class, so data created in one test stays
 * there for the others. Each test signs in as admin first, and signInAs switches to a user without
 * authorities. call returns the raw response. ok also asserts status 200 and parses the body,
 * naming the request and the answer in any failure.
 */
package com.torrotro.xlrelease.api;

import com.torrotro.deployit.security.UserService;
import com.torrotro.xlrelease.ServerTestContext;
import com.torrotro.xlrelease.XLReleaseServer;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.service.ArchivingService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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
        // Only the dispatcher is kept, and each request is handed to it directly.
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

    private static void signInAs(String username) {
        // Signs in with no authorities, unlike the admin role that signIn gives, so the user holds
        // only what teams and roles grant.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(username, null));
    }

    private static MockHttpResponse call(String method, String uri, String body) throws Exception {
        // Every request accepts any media type and declares JSON content; a null body is sent as
        // empty content.
        MockHttpRequest request = MockHttpRequest.create(method, uri).accept(MediaType.WILDCARD).contentType(MediaType.APPLICATION_JSON)
                .content((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);
        return response;
    }

    private static JsonNode ok(String method, String uri, String body) throws Exception {
        MockHttpResponse response = call(method, uri, body);
        // The message names the request and carries the body of the answer, which shows the
        // server's error when the status is not 200.
        assertEquals(method + " " + uri + ": " + response.getContentAsString(), 200, response.getStatus());
        return json.readTree(response.getContentAsString());
    }

    @Test
    public void templateWithATaskBecomesAReleaseThatStartsAndIsExportedAsCalendar() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Shop template\"}");
        String templateId = template.get("id").asText();
        // The new template comes with one phase, whose id is the target for new tasks.
        String phaseId = template.get("phases").get(0).get("id").asText();
        JsonNode task = ok("POST", "/tasks/" + phaseId, "{\"type\": \"xlrelease.Task\", \"title\": \"Ship\"}");
        ((ObjectNode) task).put("owner", (String) null).put("description", "Ship it");
        assertEquals("Ship it", ok("PUT", "/tasks/" + task.get("id").asText(), task.toString()).get("description").asText());

        JsonNode release = ok("POST", "/releases", "{\"title\": \"Shop 1\", \"templateId\": \"" + templateId + "\"}");
        String releaseId = release.get("id").asText();
        // A release made from the template starts planned and carries a copy of the template's
        // task.
        assertEquals("PLANNED", release.get("status").asText());
        assertEquals("Ship", release.get("phases").get(0).get("tasks").get(0).get("title").asText());

        JsonNode started = ok("POST", "/releases/" + releaseId + "/start", null);
        assertEquals("IN_PROGRESS", started.get("status").asText());
        // Starting makes the template's task the current one.
        assertEquals("Ship", started.get("currentTask").get("title").asText());

        // The calendar export is not JSON, so it is fetched with call and checked as text;
        // iCalendar lines end in CRLF.
        MockHttpResponse calendar = call("GET", "/export/calendar/" + releaseId, null);
        assertEquals(200, calendar.getStatus());
        assertTrue(calendar.getContentAsString(), calendar.getContentAsString().contains("SUMMARY:Shop 1\r\n"));
    }

    @Test
    public void releasesOfAFolderArePagedByResultsPerPageAndTakeNewVariables() throws Exception {
        String first = ok("POST", "/releases", "{\"title\": \"Paged 1\"}").get("id").asText();
        ok("POST", "/releases", "{\"title\": \"Paged 2\"}");

        // The body filters by title, which matches both releases made above; one result per page
        // gives one, and five per page gives both.
        assertEquals(1, ok("POST", "/api/v1/folders/Applications/releases?resultsPerPage=1", "{\"title\": \"Paged\"}").size());
        assertEquals(2, ok("POST", "/api/v1/folders/Applications/releases?resultsPerPage=5", "{\"title\": \"Paged\"}").size());

        // The v1 API takes the release id as a path below Applications, with the dashes of the id
        // returned above turned into slashes.
        String releaseId = "Applications/" + first.replace('-', '/');
        ok("POST", "/api/v1/releases/" + releaseId + "/variables", "{\"key\": \"version\", \"type\": \"xlrelease.IntegerVariable\", \"value\": 42}");
        JsonNode variable = ok("GET", "/api/v1/releases/" + releaseId + "/variables", null).get(0);
        assertEquals("version", variable.get("key").asText());
        assertEquals(42, variable.get("value").asInt());
        // A password variable is added too, yet the variable values that follow list only version,
        // with 42 given as a string.
        ok("POST", "/api/v1/releases/" + releaseId + "/variables", "{\"key\": \"secret\", \"type\": \"xlrelease.PasswordStringVariable\", \"value\": \"hunter2\"}");
        assertEquals("{\"${version}\":\"42\"}", ok("GET", "/api/v1/releases/" + releaseId + "/variableValues", null).toString());
    }

    @Test
    public void templateTakesNoVariableForAKeyThatAGlobalOrFolderVariableHolds() throws Exception {
        ok("POST", "/api/v1/config/Configuration/variables/global", "{\"id\": null, \"type\": \"xlrelease.StringVariable\", \"key\": \"global.region\", \"value\": \"eu-west\"}");
        String folderId = ok("POST", "/api/v1/folders/Applications", "{\"id\": null, \"type\": \"xlrelease.Folder\", \"title\": \"Team F\"}").get("id").asText();
        ok("POST", "/api/v1/folders/" + folderId + "/variables", "{\"id\": null, \"type\": \"xlrelease.StringVariable\", \"key\": \"folder.team\", \"value\": \"blue\"}");
        JsonNode template = ok("POST", "/api/v1/templates?folderId=" + folderId, "{\"id\": null, \"type\": \"xlrelease.Release\", \"title\": \"Regional\", \"status\": \"TEMPLATE\"}");
        ok("POST", "/api/v1/phases/" + template.get("phases").get(0).get("id").asText() + "/tasks",
                "{\"id\": null, \"type\": \"xlrelease.Task\", \"title\": \"Ship\", \"description\": \"${global.region} ${folder.team} ${version}\"}");

        // The description names three variables; global.region and folder.team are already held
        // globally and by the folder, so only version becomes a variable of the template.
        JsonNode variables = ok("GET", "/api/v1/templates/" + template.get("id").asText() + "/variables", null);
        assertEquals(1, variables.size());
        assertEquals("version", variables.get(0).get("key").asText());
    }

    @Test
    public void releaseFromADatedTemplateIsDueAsLongAfterItsStartAsTheTemplatePlans() throws Exception {
        // Start and due date lie 26.5 hours apart, from 08:00 on one day to 10:30 on the next.
        String templateId = ok("POST", "/releases/templates", "{\"title\": \"Dated\", \"scheduledStartDate\": \"2027-01-01T08:00:00.000Z\", "
                + "\"dueDate\": \"2027-01-02T10:30:00.000Z\"}").get("id").asText();
        JsonNode release = ok("POST", "/api/v1/templates/Applications/" + templateId + "/create", "{\"releaseTitle\": \"From dated\"}");
        // 26.5 times 3,600,000 is that gap in milliseconds, 95,400,000, which the created release
        // has to keep whatever start it gets.
        assertEquals((long) (26.5 * 3_600_000), Instant.parse(release.get("dueDate").asText()).toEpochMilli()
                - Instant.parse(release.get("scheduledStartDate").asText()).toEpochMilli());
    }

    @Test
    public void archivedReleaseIsReadAndFoundAmongTheArchived() throws Exception {
        String releaseId = ok("POST", "/releases", "{\"title\": \"Archived 1\"}").get("id").asText();
        // The REST answer gives the id without its folder, so Applications/ is put in front for
        // the repository.
        Release release = context.getBean(ReleaseRepository.class).findById("Applications/" + releaseId);
        // Marked completed in memory before archiving, without running the release.
        release.setStatus(ReleaseStatus.COMPLETED);
        context.getBean(ArchivingService.class).archive(release);

        assertEquals("Archived 1", ok("GET", "/api/v1/releases/archived/Applications/" + releaseId, null).get("title").asText());
        // The search answer lists matches under cis, and the archived release is expected first.
        JsonNode found = ok("POST", "/releases/search", "{\"onlyArchived\": true, \"title\": \"Archived\", \"statuses\": [\"COMPLETED\"]}");
        assertEquals(releaseId, found.get("cis").get(0).get("id").asText());
    }

    @Test
    public void bulkActionsTakeTheIdsOfTheViews() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Bulk template\"}");
        ok("POST", "/tasks/" + template.get("phases").get(0).get("id").asText(), "{\"type\": \"xlrelease.Task\", \"title\": \"Ship\"}");
        String body = "{\"title\": \"Bulk\", \"templateId\": \"" + template.get("id").asText() + "\"}";
        // A JSON array holding one release id, used both as the body of the start request and as
        // the expected updatedIds.
        String started = "[\"" + ok("POST", "/releases", body).get("id").asText() + "\"]";
        JsonNode planned = ok("POST", "/releases", body);

        assertEquals(started, ok("POST", "/releases/start", started).get("updatedIds").toString());
        // Aborting takes the same ids inside an object, together with a comment.
        assertEquals(started, ok("POST", "/releases/abort", "{\"releasesIds\": " + started + ", \"abortComment\": \"no\"}").get("updatedIds").toString());
        // The planned release's task is deleted through the bulk endpoint, which leaves that
        // release's first phase empty.
        ok("DELETE", "/tasks", "[\"" + planned.get("phases").get(0).get("tasks").get(0).get("id").asText() + "\"]");
        assertEquals(0, ok("GET", "/releases/" + planned.get("id").asText(), null).get("phases").get(0).get("tasks").size());
    }

    @Test
    public void uploadedAttachmentIsAnsweredInJson() throws Exception {
        String templateId = ok("POST", "/releases/templates", "{\"title\": \"Upload template\"}").get("id").asText();
        // A multipart body with one file part, notes.txt holding hello, between boundaries named
        // b.
        byte[] body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n\r\nhello\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream content = new ByteArrayInputStream(body);
        // A minimal servlet stream over those bytes: it reports finished once every byte is read,
        // is always ready, and ignores any listener.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return content.read();
            }

            public boolean isFinished() {
                return content.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener listener) {
            }
        };
        String contentType = "multipart/form-data; boundary=b";
        // A servlet request is pushed into the RESTEasy context for the upload to read; the proxy
        // answers method, content type, length and input stream with the multipart data and
        // returns null for every other call.
        ResteasyProviderFactory.pushContext(HttpServletRequest.class, (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getMethod": return "POST";
                        case "getContentType": return contentType;
                        case "getContentLength": return body.length;
                        case "getInputStream": return stream;
                        default: return null;
                    }
                }));
        MockHttpRequest request = MockHttpRequest.post("/upload/attachment/" + templateId).accept(MediaType.WILDCARD).contentType(contentType).content(body);
        MockHttpResponse response = new MockHttpResponse();
        dispatcher.invoke(request, response);

        assertEquals(response.getContentAsString(), 200, response.getStatus());
        // The answer is a JSON array of stored attachments, the first named after the uploaded
        // file.
        assertEquals("notes.txt", json.readTree(response.getContentAsString()).get(0).get("fileName").asText());
    }

    @Test
    public void teamMembersAreRefusedWhatTheirTeamsDoNotGrant() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Guarded\"}");
        String phaseId = template.get("phases").get(0).get("id").asText();
        ok("POST", "/tasks/" + phaseId, "{\"type\": \"xlrelease.GateTask\", \"title\": \"Gate\"}");
        ok("POST", "/tasks/" + phaseId, "{\"type\": \"xlrelease.Task\", \"title\": \"Ship\"}");
        JsonNode release = ok("POST", "/releases", "{\"title\": \"Guarded 1\", \"templateId\": \"" + template.get("id").asText() + "\"}");
        ArrayNode teams = (ArrayNode) ok("GET", "/teams/" + release.get("id").asText(), null);
        // A new release team, Taggers, whose only member is bob and which may view the release and
        // edit task tags, none of the actions tried below.
        teams.addObject().put("teamName", "Taggers").set("members", json.readTree("[{\"username\": \"bob\"}]"));
        ((ObjectNode) teams.get(teams.size() - 1)).set("permissions", json.readTree("[\"release#view\", \"release#edit_task_tags\"]"));
        ok("POST", "/teams/" + release.get("id").asText(), teams.toString());
        // The gate was added first and the plain task second, so they sit at indexes 0 and 1 of
        // the phase.
        String gateId = release.get("phases").get(0).get("tasks").get(0).get("id").asText();
        String taskId = release.get("phases").get(0).get("tasks").get(1).get("id").asText();
        // The body of a gate dependency on a second release, reused later for the update that bob
        // attempts.
        String target = "{\"targetId\": \"" + ok("POST", "/releases", "{\"title\": \"Target\"}").get("id").asText() + "\"}";
        String dependencyId = ok("POST", "/gates/" + gateId + "/dependencies", target).get("id").asText();
        String commentId = ok("POST", "/tasks/" + taskId + "/comments", "{\"text\": \"by admin\"}").get("id").asText();
        String folderId = ok("POST", "/api/v1/folders/Applications", "{\"id\": null, \"type\": \"xlrelease.Folder\", \"title\": \"Rights\"}").get("id").asText();
        ArrayNode folderTeams = (ArrayNode) ok("GET", "/api/v1/folders/" + folderId + "/teams", null);
        // A folder team that lets dave only view the folder.
        folderTeams.add(json.readTree("{\"teamName\": \"Lookers\", \"members\": [{\"name\": \"dave\", \"type\": \"PRINCIPAL\"}], \"permissions\": [\"folder#view\"]}"));
        ok("POST", "/api/v1/folders/" + folderId + "/teams", folderTeams.toString());
        // Sent with call, so its status is not checked; this role gives bob the right to create
        // templates.
        call("POST", "/api/v1/roles/Creators", "{\"name\": \"Creators\", \"principals\": [{\"username\": \"bob\"}], \"permissions\": [\"template#create\"]}");

        signInAs("bob");
        // bob may neither edit nor delete admin's comment, but he may add his own comment and edit
        // it.
        assertEquals(403, call("PUT", "/comments/" + commentId, "{\"text\": \"by bob\", \"author\": {\"username\": \"bob\"}}").getStatus());
        assertEquals(403, call("DELETE", "/comments/" + commentId, null).getStatus());
        String ownId = ok("POST", "/tasks/" + taskId + "/comments", "{\"text\": \"by bob\"}").get("id").asText();
        assertEquals("mine", ok("PUT", "/comments/" + ownId, "{\"text\": \"mine\"}").get("text").asText());
        // Neither changing the gate's dependency nor deleting the template is granted to bob by
        // his team or his role.
        assertEquals(403, call("PUT", "/dependencies/" + dependencyId, target).getStatus());
        assertEquals(403, call("DELETE", "/api/v1/templates/Applications/" + template.get("id").asText(), null).getStatus());
        signInAs("dave");
        // Viewing the folder does not let dave create releases in it.
        assertEquals(403, call("POST", "/api/v1/folders/" + folderId + "/releases", "{}").getStatus());
    }

    @Test
    public void gateConditionIsUpdatedByTheIdOfItsPathAndPhasesAreFoundInReleaseOrder() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Gate template\"}");
        String gateId = ok("POST", "/tasks/" + template.get("phases").get(0).get("id").asText(), "{\"type\": \"xlrelease.GateTask\", \"title\": \"Gate\"}").get("id").asText();
        // A condition is added with no body, then updated by its own id alone.
        String conditionId = ok("POST", "/gates/" + gateId + "/conditions", null).get("id").asText();
        assertEquals("Tested", ok("PUT", "/gates/conditions/" + conditionId, "{\"title\": \"Tested\", \"checked\": true}").get("title").asText());
        assertEquals("Tested", ok("GET", "/releases/" + template.get("id").asText(), null).get("phases").get(0).get("tasks").get(0).get("conditions").get(0).get("title").asText());

        String templateId = "Applications/" + template.get("id").asText();
        // A second phase is appended, and the phase search returns phases in release order, so it
        // is found at index 1.
        ok("POST", "/api/v1/phases/" + templateId + "/phase", "{\"id\": null, \"type\": \"xlrelease.Phase\", \"title\": \"Second\"}");
        JsonNode phases = ok("GET", "/api/v1/phases/search?releaseId=" + templateId, null);
        assertEquals("Second", phases.get(1).get("title").asText());
    }

    @Test
    public void attachmentThatIsNotThereLeavesNoWorkFolderBehindInTheJavaApi() throws Exception {
        String releaseId = "Applications/" + ok("POST", "/releases", "{\"title\": \"No attachment\"}").get("id").asText();
        File workDirs = new File(XlrConfig.getInstance().repository().workDir());
        // list() gives null while the work folder does not exist yet, which counts as zero
        // entries.
        int before = workDirs.list() == null ? 0 : workDirs.list().length;
        // Reading an attachment that the release does not have has to throw and leave the number
        // of entries in the work folder unchanged.
        assertThrows(RuntimeException.class, () -> context.getBean(ReleaseApi.class).getAttachment(releaseId + "/Attachment1"));
        assertEquals(before, workDirs.list().length);
    }

    @Test
    public void repositoryUserWithoutAProfileIsAmongTheAccounts() throws Exception {
        // The user is created through the user service, with no profile saved.
        context.getBean(UserService.class).create("erin", "erin-secret");
        assertTrue(ok("GET", "/users", null).findValuesAsText("username").contains("erin"));
    }

    @Test
    public void requestWithoutMarkupKeepsItsBodyAndItsPathIsDecodedOnce() throws Exception {
        JsonNode template = ok("POST", "/releases/templates", "{\"title\": \"Markup template\"}");
        JsonNode task = ok("POST", "/tasks/" + template.get("phases").get(0).get("id").asText(), "{\"type\": \"xlrelease.Task\", \"title\": \"Ship\"}");
        ((ObjectNode) task).put("owner", (String) null).put("description", "R&amp;D");
        assertEquals("R&amp;D", ok("PUT", "/tasks/" + task.get("id").asText(), task.toString()).get("description").asText());
        // %25 decodes to %, so the path names Release50%, which does not exist, and the answer is
        // 404.
        assertEquals(404, call("GET", "/releases/Release50%25", null).getStatus());
    }

    @Test
    public void bulkReopenWithoutCommentIsRefused() throws Exception {
        // An empty comment is refused with 400 even though no tasks are named.
        assertEquals(400, call("POST", "/tasks/reopen", "{\"taskIds\": [], \"commentText\": \"\"}").getStatus());
    }

    @Test
    public void archivingScheduleThatIsNoCronExpressionIsRefused() throws Exception {
        String settings = "/settings/ci/Configuration/settings/ArchivingSettings";
        JsonNode stored = ok("GET", settings, null);
        // A copy of the stored settings with a schedule that is no cron expression; the stored
        // schedule has to stay as it was.
        String everyNight = ((ObjectNode) stored.deepCopy()).put("archivingJobCronSchedule", "every night").toString();
        assertEquals(400, call("PUT", settings, everyNight).getStatus());
        assertEquals(stored.get("archivingJobCronSchedule"), ok("GET", settings, null).get("archivingJobCronSchedule"));
    }

    @Test
    public void usersAreSearchedByDatesGivenInIso8601AndByBeingExternal() throws Exception {
        // A date with no time and a date with time and zone are both accepted; no user was active
        // between them.
        assertEquals(0, ok("GET", "/api/v1/users?lastActiveAfter=2024-01-01&lastActiveBefore=2024-02-01T10:00:00Z", null).size());
        // A value that is not ISO 8601 answers 404 here.
        assertEquals(404, call("GET", "/api/v1/users?lastActiveAfter=yesterday", null).getStatus());
        ok("POST", "/api/v1/users/ann", "{\"username\": \"ann\", \"password\": \"ann-secret\"}");
        // ann, created through the API, is expected first among users who are not external, and no
        // user is external.
        assertEquals("ann", ok("GET", "/api/v1/users?external=false", null).get(0).get("username").asText());
        assertEquals(0, ok("GET", "/api/v1/users?external=true", null).size());
    }

    @Test
    public void teamsOfATemplateAreReadAndSavedAsAWhole() throws Exception {
        String templateId = ok("POST", "/releases/templates", "{\"title\": \"Team template\"}").get("id").asText();
        JsonNode teams = ok("GET", "/teams/" + templateId, null);
        // A new template already has a first team, and bob is appended to its members.
        ArrayNode members = (ArrayNode) teams.get(0).get("members");
        members.addObject().put("username", "bob");

        // The whole list of teams is posted back, and the answer holds as many teams.
        JsonNode saved = ok("POST", "/teams/" + templateId, teams.toString());

        assertEquals(teams.size(), saved.size());
        assertEquals("bob", ok("GET", "/teams/" + templateId, null).get(0).get("members").get(0).get("username").asText());
        JsonNode team = saved.get(0);
        ((ArrayNode) team.get("members")).addObject().put("username", "carol");
        assertEquals(2, ok("PUT", "/teams/" + team.get("id").asText(), team.toString()).get("members").size());
    }
}
