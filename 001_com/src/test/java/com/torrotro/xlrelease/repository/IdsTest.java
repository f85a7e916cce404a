package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.service.CiIdService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IdsTest {
    private static final String TASK_ID = "Applications/Folder1/Folder2/Release3/Phase4/Task5/Task6";

    @Test
    public void parsesANestedTaskId() {
        assertEquals("Applications/Folder1/Folder2/Release3", Ids.releaseIdFrom(TASK_ID));
        assertEquals("Applications/Folder1/Folder2/Release3/Phase4/Task5", Ids.getParentId(TASK_ID));
        assertEquals("Task6", Ids.getName(TASK_ID));
        assertEquals("Applications/Folder1/Folder2", Ids.findFolderId(TASK_ID));
        assertTrue(Ids.isTaskId(TASK_ID));
        assertTrue(Ids.isInFolder(TASK_ID));
        assertFalse(Ids.isReleaseId(TASK_ID));
        assertTrue(Ids.isReleaseId(Ids.releaseIdFrom(TASK_ID)));
        assertTrue(Ids.isPhaseId(Ids.getParentId(Ids.getParentId(TASK_ID))));
    }

    @Test
    public void tellsReleasesAtTheRootFromReleasesInFolders() {
        assertFalse(Ids.isInFolder("Applications/Release1/Phase2"));
        assertTrue(Ids.isInRootFolder("Applications/Release1"));
        assertEquals(Ids.ROOT_FOLDER_ID, Ids.findFolderId("/Applications/Release1/"));
        assertFalse(Ids.isFolderId(Ids.ROOT_FOLDER_ID));
        assertTrue(Ids.isRoot(Ids.ROOT_FOLDER_ID));
    }

    @Test
    public void makesUniqueIdsThatParseBack() {
        CiIdService ciIdService = new CiIdService();
        String first = ciIdService.getUniqueId(Type.valueOf(Task.class), "Applications/Release1/Phase2");
        String second = ciIdService.getUniqueId(Type.valueOf(Task.class), "Applications/Release1/Phase2");

        assertFalse(first.equals(second));
        assertTrue(Ids.isTaskId(first));
        assertFalse(first.contains("-"));
        assertEquals("Applications/Release1/Phase2", Ids.getParentId(first));
        assertEquals("Applications/Release1", Ids.releaseIdFrom(first));
    }
}
