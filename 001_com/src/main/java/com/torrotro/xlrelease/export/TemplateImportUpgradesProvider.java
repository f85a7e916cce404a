/*
 * Gathers the upgrade beans once, when constructed, and returns that same list on every call.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.upgrade.ImportUpgrade;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The upgrades of imported templates: every {@link ImportUpgrade} bean.
 */
@Component
public class TemplateImportUpgradesProvider {
    private final List<ImportUpgrade> upgrades;

    @Autowired
    public TemplateImportUpgradesProvider(ObjectProvider<ImportUpgrade> upgrades) {
        // orderedStream sorts the beans by Ordered or @Order, and the list keeps that order.
        this.upgrades = upgrades.orderedStream().collect(Collectors.toList());
    }

    public List<ImportUpgrade> getUpgrades() {
        return upgrades;
    }
}
