package com.torrotro.xlrelease.export;

/**
 * What an import of templates is given: the folder to import into, the format of the stream (JSON, templates as
 * code, or else an exported .xlr file), whether the upgrades of older exports are skipped, and the version of the
 * data model the templates were exported from (null when the stream tells it or it is the current one).
 */
public class TemplateImportContext {
    private final String folderId;
    private final boolean json;
    private final boolean skipUpgrades;
    private final boolean dsl;
    private final String version;

    public TemplateImportContext(String folderId, boolean json, boolean skipUpgrades, boolean dsl, String version) {
        this.folderId = folderId;
        this.json = json;
        this.skipUpgrades = skipUpgrades;
        this.dsl = dsl;
        this.version = version;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean isJson() {
        return json;
    }

    public boolean isSkipUpgrades() {
        return skipUpgrades;
    }

    public boolean isDsl() {
        return dsl;
    }

    public String getVersion() {
        return version;
    }
}
