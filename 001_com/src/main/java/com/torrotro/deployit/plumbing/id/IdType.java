package com.torrotro.deployit.plumbing.id;

/**
 * Items are stored under hierarchical ids such as "Applications/Folder1/Release1/Phase1"; REST paths and views use
 * the part below the root with "-" for "/", such as "Folder1-Release1-Phase1". Ids below the root hold no "-".
 */
public enum IdType {
    DOMAIN("Applications"), CONFIGURATION("Configuration");

    private final String root;

    IdType(String root) {
        this.root = root;
    }

    public String convertToViewId(String internalId) {
        if (internalId == null || !internalId.startsWith(root + "/")) {
            return internalId;
        }
        return internalId.substring(root.length() + 1).replace('/', '-');
    }

    /** An id that is already internal is returned as it is. */
    public String convertToInternalId(String viewId) {
        if (viewId == null || viewId.equals(root) || viewId.startsWith(root + "/")) {
            return viewId;
        }
        return root + "/" + viewId.replace('-', '/');
    }
}
