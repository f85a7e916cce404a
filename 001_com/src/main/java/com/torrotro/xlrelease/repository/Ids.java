package com.torrotro.xlrelease.repository;

/**
 * Parses the hierarchical ids of the repository. An id is a path of names under a root, each name
 * beginning with the kind of item it names, for example
 * "Applications/Folder1a2b/Release3c4d/Phase5e6f/Task7a8b/Task9c0d". Folders, templates and
 * releases live under {@link #ROOT_FOLDER_ID}, shared configurations under
 * {@link #CUSTOM_CONFIGURATION_ROOT}.
 */
public final class Ids {
    public static final String SEPARATOR = "/";
    public static final String ROOT_FOLDER_ID = "Applications";
    public static final String CONFIGURATION_ROOT = "Configuration";
    public static final String CUSTOM_CONFIGURATION_ROOT = CONFIGURATION_ROOT + "/Custom";

    private Ids() {
    }

    public static boolean isNullId(String id) {
        return id == null || id.trim().isEmpty();
    }

    /** Drops leading and trailing separators, so "/Applications/Release1/" becomes "Applications/Release1". */
    public static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        int start = 0;
        int end = id.length();
        while (start < end && id.charAt(start) == '/') start++;
        while (end > start && id.charAt(end - 1) == '/') end--;
        return id.substring(start, end);
    }

    /** The last name of the id: "Applications/Folder1/Release2" gives "Release2". */
    public static String getName(String id) {
        String normalized = normalizeId(id);
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }

    /** The id without its last name: "Applications/Folder1/Release2" gives "Applications/Folder1"; a root id gives "". */
    public static String getParentId(String id) {
        String normalized = normalizeId(id);
        int index = normalized.lastIndexOf('/');
        return index < 0 ? "" : normalized.substring(0, index);
    }

    /**
     * The id of the release (or template) that holds the item: the id up to the first name that
     * begins with "Release". An id outside any release is returned as it is.
     */
    public static String releaseIdFrom(String id) {
        String normalized = normalizeId(id);
        String[] names = normalized.split(SEPARATOR);
        StringBuilder releaseId = new StringBuilder();
        for (String name : names) {
            if (releaseId.length() > 0) {
                releaseId.append(SEPARATOR);
            }
            releaseId.append(name);
            if (name.startsWith("Release")) {
                return releaseId.toString();
            }
        }
        return normalized;
    }

    /** The folder that holds the release of the item, or the root folder when the release is at the top. */
    public static String findFolderId(String id) {
        return getParentId(releaseIdFrom(id));
    }

    public static boolean isRoot(String id) {
        return ROOT_FOLDER_ID.equals(normalizeId(id));
    }

    /** True when the item sits right under the root folder. */
    public static boolean isInRootFolder(String id) {
        return ROOT_FOLDER_ID.equals(getParentId(id));
    }

    /** True when the release of the item lives in a folder below the root. */
    public static boolean isInFolder(String id) {
        return isFolderId(findFolderId(id));
    }

    public static boolean isFolderId(String id) {
        return !isNullId(id) && normalizeId(id).startsWith(ROOT_FOLDER_ID + SEPARATOR) && nameStartsWith(id, "Folder");
    }

    public static boolean isReleaseId(String id) {
        return nameStartsWith(id, "Release");
    }

    public static boolean isPhaseId(String id) {
        return nameStartsWith(id, "Phase");
    }

    public static boolean isTaskId(String id) {
        return nameStartsWith(id, "Task");
    }

    public static boolean isVariableId(String id) {
        return nameStartsWith(id, "Variable");
    }

    public static boolean isConfigurationId(String id) {
        return !isNullId(id) && normalizeId(id).startsWith(CONFIGURATION_ROOT + SEPARATOR);
    }

    public static boolean isCustomConfigurationId(String id) {
        return !isNullId(id) && normalizeId(id).startsWith(CUSTOM_CONFIGURATION_ROOT + SEPARATOR);
    }

    private static boolean nameStartsWith(String id, String kind) {
        return !isNullId(id) && getName(id).startsWith(kind);
    }
}
