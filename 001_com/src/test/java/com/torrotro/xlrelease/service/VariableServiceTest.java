/*
 * Tests VariableService over an H2 database from TestDatabase, with the repositories and the
 * archiving service sharing one JdbcTemplate. The first test sets up a planned release whose task
 * title refers to ${version}. It creates that variable, is refused a second one with the same key,
 * and renames the first, expecting the task title to follow. The second test covers global
 * variables: duplicate keys are refused, and an update carrying the password mask keeps the stored
 * secret.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TestDatabase;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class VariableServiceTest {
    private JdbcConnectionPool dataSource;
    private ReleaseRepository releaseRepository;
    private VariableService variableService;

    @Before
    public void start() {
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:variables", "sa", "");
        JdbcTemplate jdbcTemplate = TestDatabase.start(dataSource);
        ConfigurationRepository configurationRepository = new ConfigurationRepository(jdbcTemplate);
        releaseRepository = new ReleaseRepository(jdbcTemplate, configurationRepository);
        ArchivingService archivingService = new ArchivingService(jdbcTemplate, releaseRepository, new ArchivingSettingsManager(configurationRepository));
        variableService = new VariableService(releaseRepository, configurationRepository, archivingService, new CiIdService(), new XLReleaseEventBus());
    }

    @After
    public void stop() {
        dataSource.dispose();
    }

    /**
     * Only the key is set; the service assigns the id.
     */
    private static StringVariable variable(String key) {
        StringVariable variable = new StringVariable();
        variable.setKey(key);
        return variable;
    }

    @Test
    public void releaseVariableKeysAreUniqueAndARenameFollowsTheUsages() {
        // The title holds the placeholder that the rename below is expected to rewrite.
        Task task = PlanItems.task("Applications/Release1/Phase1/Task1", "Deploy ${version}");
        Release release = PlanItems.release("Applications/Release1", "Main", PlanItems.phase("Applications/Release1/Phase1", "Deploy", task));
        release.setStatus(ReleaseStatus.PLANNED);
        releaseRepository.create(release, null);

        Variable created = variableService.createVariable(variable("version"), release.getId());
        try {
            // The same key again in the same release must fail with ItemConflictException.
            variableService.createVariable(variable("version"), release.getId());
            fail("A second variable took the key 'version'");
        } catch (ItemConflictException expected) {
        }
        // The new key comes in a fresh variable object, while the id of the created variable says
        // which one to rename.
        variableService.renameVariable(created.getId(), variable("appVersion"));

        Release stored = releaseRepository.findById(release.getId());
        // "${version}" in the task title became "${appVersion}".
        assertEquals("Deploy ${appVersion}", stored.getTask(task.getId()).getTitle());
        // Still one variable, so the rename did not add a new one beside the old.
        assertEquals(1, stored.getVariables().size());
        assertEquals(created.getId(), stored.getVariablesByKeys().get("appVersion").getId());
    }

    @Test
    public void globalVariableKeysAreUniqueAndTheMaskKeepsTheStoredPassword() {
        PasswordStringVariable token = new PasswordStringVariable();
        token.setKey("token");
        token.setValue("s3cret");
        Variable created = variableService.addGlobalVariable(token);
        try {
            // The key conflicts even though this is a plain string variable and the stored one
            // holds a password.
            variableService.addGlobalVariable(variable("token"));
            fail("A second global variable took the key 'token'");
        } catch (ItemConflictException expected) {
        }

        PasswordStringVariable masked = new PasswordStringVariable();
        masked.setId(created.getId());
        masked.setKey("token");
        // The value equals the eight-asterisk mask, and the update is expected to leave the stored
        // password "s3cret" unchanged.
        masked.setValue("********");
        variableService.updateGlobalVariable(masked);

        assertEquals("s3cret", variableService.findById(created.getId()).getValue());
    }
}
