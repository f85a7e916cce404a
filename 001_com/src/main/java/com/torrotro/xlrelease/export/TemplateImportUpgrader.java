/*
 * Brings an imported template's JSON up to the running data model. First, custom script tasks
 * whose script type is unknown are replaced by manual tasks, and each one is flagged and yields a
 * warning. Then, if the package version differs from the repository's XL Release component
 * version, every provided ImportUpgrade newer than the package is applied in ascending version
 * order. The warnings from all steps are gathered into the returned UpgradeResult. Packages
 * exported from a newer version are rejected.
 */
package com.torrotro.xlrelease.export;

import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlrelease.upgrade.ImportUpgrade;
import com.torrotro.xlrelease.upgrade.UpgradeResult;

import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.flagTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.getPhase;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.getTasksFromRelease;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.isCustomScriptTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.resetToManualTask;
import static com.torrotro.xlrelease.export.TemplateJsonHelper.typeNotFound;
import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

@Service
public class TemplateImportUpgrader {
    private TemplateImportUpgradesProvider templateImportUpgradesProvider;

    private RepositoryVersionService repositoryVersionService;

    @Autowired
    public TemplateImportUpgrader(TemplateImportUpgradesProvider templateImportUpgradesProvider, RepositoryVersionService repositoryVersionService) {
        this.templateImportUpgradesProvider = templateImportUpgradesProvider;
        this.repositoryVersionService = repositoryVersionService;
    }

    public UpgradeResult upgrade(JSONObject release, String packageVersionId) {
        try {
            List<String> warnings = newArrayList();

            // This runs before the version check, so unknown tasks are reset even when no upgrade
            // applies.
            resetUnknownTasks(release, warnings);

            Version currentVersion = repositoryVersionService.readVersionOfComponent(XL_RELEASE_COMPONENT);
            Version packageVersion = getVersion(packageVersionId);
            // Equal versions skip all upgrades. A newer package fails checkArgument with an
            // IllegalArgumentException.
            if (!currentVersion.equals(packageVersion)) {
                checkArgument(packageVersion.compareTo(currentVersion) <= 0, String.format("The package was exported from a later data model version '%s' and cannot be imported on '%s'", packageVersionId, currentVersion.getVersion()));

                // The provider's upgrades are copied into a new list, and that copy is what gets
                // sorted.
                List<ImportUpgrade> upgrades = newArrayList(templateImportUpgradesProvider.getUpgrades());
                sortUpgrades(upgrades);

                for (ImportUpgrade upgrade : upgrades) {
                    // Only upgrades strictly newer than the package run. For a package at 6.0 with
                    // upgrades for 5.9, 6.0 and 7.0, only the 7.0 upgrade is applied.
                    if (upgrade.getUpgradeVersion().compareTo(packageVersion) > 0) {
                        warnings.addAll(upgrade.performUpgrade(release).getWarnings());
                    }
                }
            }

            return new UpgradeResult(true, warnings);
        } catch (JSONException e) {
            // Checked JSON errors are wrapped so that callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    private Version getVersion(String packageVersionId) {
        // Parses the package id as a version of the XL Release component, so it can be compared
        // with the repository version.
        return Version.valueOf(XL_RELEASE_COMPONENT, packageVersionId);
    }

    private void resetUnknownTasks(JSONObject release, List<String> warnings) throws JSONException {
        List<JSONObject> tasksFromRelease = getTasksFromRelease(release);
        for (JSONObject task : tasksFromRelease) {

            if (isCustomScriptTask(task)) {
                JSONObject pythonScript = task.getJSONObject("pythonScript");
                if (typeNotFound(pythonScript)) {
                    resetToManualTask(task);
                    JSONObject phase = getPhase(task, release);
                    // The message names the task, its phase and the missing script type. The same
                    // text becomes the task's flag comment.
                    String warningMessage = String.format("Task '%s' in Phase '%s' has been replaced by a manual task. " +
                            "The task of type '%s' could not be found because of a missing plugin.",
                            task.getString("title"),
                            phase.get("title"),
                            pythonScript.getString("type"));

                    flagTask(task, warningMessage);
                    warnings.add(warningMessage);
                }
            }
        }
    }

    private void sortUpgrades(List<ImportUpgrade> upgrades) {
        // Sorts ascending by upgrade version, so older upgrades change the JSON before newer ones.
        upgrades.sort((o1, o2) -> ComparisonChain.start().compare(o1.getUpgradeVersion(), o2.getUpgradeVersion()).result());
    }
}
