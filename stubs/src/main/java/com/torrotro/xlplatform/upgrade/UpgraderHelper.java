// Stands in for the maker's library: picks the upgrades newer than the stored version, oldest first.
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class UpgraderHelper {

    private UpgraderHelper() {
    }

    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version version) {
        return upgrades.stream()
                .filter(upgrade -> upgrade.getUpgradeVersion().compareTo(version) > 0)
                .sorted(Comparator.comparing(Upgrade::getUpgradeVersion))
                .collect(Collectors.toList());
    }
}
