/*
 * Round-trips a template through export and import on an in-memory H2 database, with the
 * repository and service objects wired by hand and no Spring context. A template with one phase
 * and one text attachment is stored and then exported to a byte stream. The bytes are imported
 * into a folder, and the test checks that one release is created under that folder with the
 * template's title and attachment content.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.TestDatabase;
import com.torrotro.xlrelease.service.ArchivingService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.upgrade.ImportUpgrade;
import com.torrotro.xlrelease.views.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.torrotro.xlrelease.PlanItems.phase;
import static com.torrotro.xlrelease.PlanItems.release;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TemplateImporterTest {
    /**
     * Each test creates the pool, and it is disposed after every test.
     */
    private JdbcConnectionPool dataSource;

    @After
    public void stop() {
        dataSource.dispose();
    }

    @Test
    public void anExportedTemplateImportsIntoAFolderWithItsAttachment() throws Exception {
        // A named in-memory database is used, so each connection from the pool sees the same
        // schema and data.
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:templates", "sa", "");
        JdbcTemplate jdbcTemplate = TestDatabase.start(dataSource);
        ConfigurationRepository configurationRepository = new ConfigurationRepository(jdbcTemplate);
        ReleaseRepository releaseRepository = new ReleaseRepository(jdbcTemplate, configurationRepository);
        RepositoryVersionService versions = new RepositoryVersionService(jdbcTemplate);
        // The current version is recorded before export and import, and both the exporter and the
        // importer receive this same version service.
        versions.storeVersionOfComponent(Upgrader.currentVersion());
        ArchivingService archivingService = new ArchivingService(jdbcTemplate, releaseRepository, new ArchivingSettingsManager(configurationRepository));
        ReleaseService releaseService = new ReleaseService(releaseRepository, new CiIdService(), archivingService, null, null, new XLReleaseEventBus(),
                new ReleaseSearchService(releaseRepository, archivingService, null, jdbcTemplate), null, null, null, null, null);

        Release template = release("Applications/Release1", "Deploy", phase("Applications/Release1/Phase1", "Go"));
        // The item is stored as a template, which is what the exporter is given below.
        template.setStatus(ReleaseStatus.TEMPLATE);
        // The attachment's content comes from an in-memory stream, so the text later read from the
        // imported copy must have passed through the repository, export and import.
        Attachment attachment = new Attachment(new StreamWrappingOverthereFile("notes.txt", new ByteArrayInputStream("read me".getBytes(UTF_8))), "text/plain");
        attachment.setId("Applications/Release1/Attachment1");
        attachment.setRelease(template);
        template.getAttachments().add(attachment);
        // The template is stored with its attachment before anything is exported.
        releaseRepository.create(template, null);

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The exporter gets a copy re-read from the repository rather than the object built above.
        new TemplateExporter(configurationRepository, versions).exportTemplate(releaseRepository.findById(template.getId()), exported);
        // The upgrade provider comes from a new, empty bean factory, so no ImportUpgrade beans are
        // registered for the import.
        TemplateImporter importer = new TemplateImporter(releaseService, new TemplateImportUpgrader(new TemplateImportUpgradesProvider(new DefaultListableBeanFactory().getBeanProvider(ImportUpgrade.class)), versions),
                configurationRepository, versions);
        List<ImportResult> results = importer.importTemplate(new ByteArrayInputStream(exported.toByteArray()),
                new TemplateImportContext("Applications/Folder1", false, false, false, null));

        assertEquals(1, results.size());
        // The imported release gets a new id under the target folder, not the exported template's
        // own id.
        assertTrue(results.get(0).getId().startsWith("Applications/Folder1/Release"));
        Release imported = releaseRepository.findById(results.get(0).getId());
        assertEquals("Deploy", imported.getTitle());
        // The attachment bytes survive export and import unchanged.
        assertEquals("read me", new String(imported.getAttachments().get(0).getFile().getInputStream().readAllBytes(), UTF_8));
    }
}
