// Stands in for the maker's library: runs the upgrades of the data version stored for xl-release up to the current one.
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.setup.SetupHelperMethods;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

@Component
public class Upgrader {

    private final RepositoryVersionService repositoryVersionService;
    private final List<Upgrade> upgrades;

    @Autowired
    public Upgrader(RepositoryVersionService repositoryVersionService, ObjectProvider<Upgrade> upgrades) {
        this.repositoryVersionService = repositoryVersionService;
        // The upgrades are kept in the order the provider's orderedStream gives, which is the
        // order findUpgrades and autoUpgrade see them in.
        this.upgrades = upgrades.orderedStream().collect(Collectors.toList());
    }

    public static Version currentVersion() {
        // The version is read from the release properties resource on each call, so askForUpgrade
        // reads it twice.
        return Version.valueOf(XL_RELEASE_COMPONENT, new ReleaseInfo("com/torrotro/deployit/release.properties").getVersion());
    }

    public Version getComponentVersion(String component) {
        return repositoryVersionService.readVersionOfComponent(component);
    }

    /**
     * The upgrades by component, in new lists; xl-release always has one.
     */
    public Map<String, List<Upgrade>> findUpgrades() {
        Map<String, List<Upgrade>> result = new HashMap<>();
        // The XL_RELEASE_COMPONENT entry is put in first, so autoUpgrade gets a list, possibly
        // empty, even when no upgrade bean exists.
        result.put(XL_RELEASE_COMPONENT, new ArrayList<>());
        // Upgrades are grouped by the component of their upgrade version, each list keeping the
        // order of the upgrades field.
        upgrades.forEach(upgrade -> result.computeIfAbsent(upgrade.getUpgradeVersion().getComponent(), c -> new ArrayList<>()).add(upgrade));
        return result;
    }

    public void askForUpgrade() {
        System.out.println("The stored data must be upgraded to " + currentVersion() + ". Upgrade now?");
        // A declined answer throws, so the stored version is left unchanged.
        if (!SetupHelperMethods.getBooleanResponse(true)) {
            throw new UpgradeRejectedException("The upgrade to " + currentVersion() + " was declined");
        }
    }

    public void autoUpgrade() {
        // This is null when no version is stored, and it is handed to filterApplicable as it is.
        Version stored = getComponentVersion(XL_RELEASE_COMPONENT);
        for (Upgrade upgrade : UpgraderHelper.filterApplicable(findUpgrades().get(XL_RELEASE_COMPONENT), stored)) {
            logger.info("Upgrading the stored data to {}", upgrade.getUpgradeVersion());
            upgrade.doUpgrade();
        }
        // The current version is stored only after every applicable upgrade has run; if one
        // throws, the old version stays and the next run starts from it again.
        repositoryVersionService.storeVersionOfComponent(currentVersion());
    }

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
}
