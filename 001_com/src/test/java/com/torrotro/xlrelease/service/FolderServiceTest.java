/*
 * Tests creating, finding, renaming and moving folders with a FolderService over an H2 database
 * from TestDatabase. The root Applications row is inserted by SQL before the services are built,
 * because every test folder is created under it. The permission checker has no collaborators and
 * answers true to every global permission check. All services share one JdbcTemplate and release
 * repository, so what one writes the others read.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.config.ArchivingSettingsManager;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TeamRepository;
import com.torrotro.xlrelease.repository.TestDatabase;
import com.torrotro.xlrelease.security.PermissionChecker;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FolderServiceTest {
    private JdbcConnectionPool dataSource;
    private ReleaseRepository releaseRepository;
    private FolderService folderService;
    private FolderVariableService folderVariableService;

    @Before
    public void start() {
        dataSource = JdbcConnectionPool.create("jdbc:h2:mem:folders", "sa", "");
        JdbcTemplate jdbcTemplate = TestDatabase.start(dataSource);
        // The root folder row is written straight to the table; without it the folders created
        // under "Applications" would have no parent.
        jdbcTemplate.update("INSERT INTO XLR_FOLDERS (id, title) VALUES ('Applications', 'Applications')");
        ConfigurationRepository configurationRepository = new ConfigurationRepository(jdbcTemplate);
        releaseRepository = new ReleaseRepository(jdbcTemplate, configurationRepository);
        ArchivingService archivingService = new ArchivingService(jdbcTemplate, releaseRepository, new ArchivingSettingsManager(configurationRepository));
        PermissionChecker permissions = new PermissionChecker(null, null, null, null, null) {
            @Override
            public boolean hasGlobalPermission(Permission permission) {
                return true;
            }
        };
        TeamService teamService = new TeamService(new TeamRepository(jdbcTemplate), releaseRepository, archivingService, new SecuredCis(jdbcTemplate),
                new XLReleaseEventBus(), new CiIdService());
        folderService = new FolderService(jdbcTemplate, new CiIdService(), permissions, releaseRepository, null,
                new ReleaseSearchService(releaseRepository, archivingService, permissions, jdbcTemplate), teamService);
        folderVariableService = new FolderVariableService(jdbcTemplate, new CiIdService());
    }

    @After
    public void stop() {
        dataSource.dispose();
    }

    /**
     * Only the title is set; the service assigns the id under the parent.
     */
    private Folder create(String parentId, String title) {
        Folder folder = new Folder();
        folder.setTitle(title);
        return folderService.create(parentId, folder);
    }

    @Test
    public void aFolderIsFoundByItsPathOfTitlesWhichAreUniqueAmongSiblings() {
        Folder team = create("Applications", "Team A");
        Folder backend = create(team.getId(), "Backend");
        // The path is made of titles below Applications, not of ids.
        assertEquals(backend.getId(), folderService.findByPath("Team A/Backend", 0).getId());
        try {
            // A second "Backend" under the same parent must be refused with
            // ItemAlreadyExistsException.
            create(team.getId(), "Backend");
            fail("Two folders of Team A are called Backend");
        } catch (ItemAlreadyExistsException expected) {
        }

        // Renaming changes the title only: the id stays the same, and the new title then resolves
        // to it.
        folderService.rename(backend.getId(), "Services");

        assertEquals(backend.getId(), folderService.findByPath("Team A/Services", 0).getId());
        // Team A still has a single child, so neither the refused duplicate nor the rename added a
        // folder.
        assertEquals(1, folderService.findById(team.getId(), 1).getChildren().size());
    }

    @Test
    public void aMovedFolderTakesItsTemplatesAndVariablesAlongButNotIntoItself() {
        // C sits under A and holds a template release and a folder variable, so the move must
        // carry both along.
        Folder a = create("Applications", "A");
        Folder b = create("Applications", "B");
        Folder c = create(a.getId(), "C");
        Release template = PlanItems.release(c.getId() + "/Release1", "Deploy", PlanItems.phase(c.getId() + "/Release1/Phase1", "Go"));
        template.setStatus(ReleaseStatus.TEMPLATE);
        releaseRepository.create(template, null);
        StringVariable variable = new StringVariable();
        variable.setKey("region");
        variable.setFolderId(c.getId());
        folderVariableService.createFolderVariable(variable);

        folderService.move(c.getId(), b.getId());

        // C keeps the part of its id after A's: if A were "Applications/X" and C
        // "Applications/X/Y", the moved id would be B's id plus "/Y".
        String movedId = b.getId() + "/" + c.getId().substring(a.getId().length() + 1);
        // A has no children left once C is gone.
        assertEquals(0, folderService.findById(a.getId(), 1).getChildren().size());
        Release moved = releaseRepository.findById(movedId + "/Release1");
        // The template's phase id is rewritten under the new folder prefix as well.
        assertEquals(movedId + "/Release1/Phase1", moved.getPhases().get(0).getId());
        // The variable is found through the moved folder's ancestry, and its id now starts with
        // the moved folder's id.
        assertTrue(folderVariableService.getAllFromAncestry(movedId).getVariablesByKeys().get("region").getId().startsWith(movedId + "/Variable"));
        try {
            // Moving B into its own moved child must be refused with
            // Checks.IncorrectArgumentException.
            folderService.move(b.getId(), movedId);
            fail("Folder B moved into its own subfolder");
        } catch (Checks.IncorrectArgumentException expected) {
        }
    }
}
