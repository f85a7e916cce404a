/*
 * Runs TriggerService against an in-memory H2 database built from the application's changelogs,
 * with a permission checker that allows everything. The single test checks four things: where a
 * new trigger's id is placed, that enabling reports only triggers that were disabled, that
 * creating and enabling are both logged, and that a trigger cannot point at a release that is not
 * a template. The test builds every collaborator itself and in order: the type registry, the
 * password key, the pool, the schema, the repositories, then the service. The @After method
 * disposes the pool.
 */
package com.torrotro.xlrelease.triggers.service;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.triggers.activity.TriggerActivityLogsService;
import com.torrotro.xlrelease.triggers.event_based.validators.EventBasedTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.ReleaseTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.ScheduledTriggerValidator;
import com.torrotro.xlrelease.triggers.scheduled.validators.TriggerValidator;
import com.torrotro.xlrelease.triggers.security.TriggerPermissionChecker;

import java.util.List;
import javax.crypto.KeyGenerator;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TriggerServiceTest {
    private JdbcConnectionPool dataSource;

    @After
    public void stop() {
        // By default H2 drops an in-memory database when its last connection closes, so disposing
        // the pool lets each run start from an empty schema.
        dataSource.dispose();
    }

    @Test
    public void aTriggerLiesBelowItsTemplateAndEnablingChangesOnlyDisabledOnes() throws Exception {
        // The type registry and the password key are set through static calls before any
        // repository or the service is built. The AES key is new on each run, so nothing encrypted
        // in one run can be read in the next.
        DescriptorRegistry.boot();
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:triggers", "sa", "");
        // The three changelogs run one after another over the same pool and build the tables that
        // the repositories and the activity log service query.
        for (String changeLog : new String[]{"db/xlr-migrations.xml", "db/xlr-repository.xml", "db/reporting.xml"}) {
            new XLReleaseDbInitializer(dataSource, changeLog).init();
        }
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        ConfigurationRepository configurationRepository = new ConfigurationRepository(jdbcTemplate);
        ReleaseRepository releaseRepository = new ReleaseRepository(jdbcTemplate, configurationRepository);
        // Stores two releases whose ids end in their status's ordinal. The trigger below points at
        // the TEMPLATE one, and the failing case points at the PLANNED one.
        for (ReleaseStatus status : new ReleaseStatus[]{ReleaseStatus.TEMPLATE, ReleaseStatus.PLANNED}) {
            Release release = newRelease().withTitle(status.name()).build();
            release.setId("Applications/Release" + status.ordinal());
            release.setStatus(status);
            releaseRepository.create(release, null);
        }
        // The anonymous subclass grants every permission for any item, so the test depends on
        // trigger rules and not on security setup.
        PermissionChecker permissions = new PermissionChecker(null, null, null, null, null) {
            @Override
            public boolean hasPermission(Permission permission, String ciId) {
                return true;
            }
        };
        TriggerActivityLogsService activityLogs = new TriggerActivityLogsService(jdbcTemplate);
        // Two collaborators are passed as null. The validators are real instances, and
        // ReleaseTriggerValidator is the one given the release repository.
        TriggerService triggerService = new TriggerService(configurationRepository, releaseRepository, null, null, new CiIdService(),
                new TriggerPermissionChecker(permissions), activityLogs, new XLReleaseEventBus(), new TriggerValidator(),
                new ReleaseTriggerValidator(releaseRepository), new ScheduledTriggerValidator(), new EventBasedTriggerValidator());

        ReleaseTrigger trigger = new ReleaseTrigger();
        trigger.setTitle("Nightly");
        trigger.setTemplate("Applications/Release" + ReleaseStatus.TEMPLATE.ordinal());
        // addTrigger returns the stored trigger, whose id is generated; the id set on the object
        // passed in is not used.
        String id = triggerService.addTrigger(trigger).getId();

        // The generated id nests under the template's id: a trigger on template T gets an id that
        // starts with T/Trigger.
        assertTrue(id.startsWith(trigger.getTemplate() + "/Trigger"));
        // The first call enables the new trigger and returns its id. The second returns an empty
        // list because the trigger is already enabled, so the result lists only triggers whose
        // state changed.
        assertEquals(List.of(id), triggerService.enableTriggers(List.of(id)));
        assertEquals(List.of(), triggerService.enableTriggers(List.of(id)));
        // Reads the trigger back through the service to show that the enabled state was stored,
        // not just reported.
        assertTrue(triggerService.findById(id).isEnabled());
        // The log comes newest first, so the enable entry comes before the create entry. There are
        // exactly two entries, which shows the second, no-op enable wrote nothing.
        assertEquals(List.of(TriggerActivityLogsService.TRIGGER_ENABLED, TriggerActivityLogsService.TRIGGER_CREATED),
                activityLogs.getLogs(id, null, null).stream().map(TriggerActivityLogsService.ActivityLogEntry::getActivityType).collect(java.util.stream.Collectors.toList()));
        ReleaseTrigger onARelease = new ReleaseTrigger();
        onARelease.setTitle("Wrong");
        onARelease.setTemplate("Applications/Release" + ReleaseStatus.PLANNED.ordinal());
        // Adding a trigger whose template is the PLANNED release must throw
        // IllegalArgumentException, or any subclass of it. If the call returns normally, the test
        // reaches fail().
        try {
            triggerService.addTrigger(onARelease);
            fail("A trigger was added to a release that is no template");
        } catch (IllegalArgumentException expected) {
        }
    }
}
