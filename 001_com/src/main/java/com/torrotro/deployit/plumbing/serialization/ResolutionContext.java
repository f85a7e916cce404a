package com.torrotro.deployit.plumbing.serialization;

/**
 * Where references by title are looked up: the folder of the item being read, or globally when the folder id is null.
 */
public class ResolutionContext {
    private final String folderId;

    private ResolutionContext(String folderId) {
        this.folderId = folderId;
    }

    public static ResolutionContext apply(String folderId) {
        return new ResolutionContext(folderId);
    }

    public String folderId() {
        return folderId;
    }
}
