package com.torrotro.xlrelease.export;

import com.torrotro.xlrelease.upgrade.ImportUpgrade;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The upgrades of imported templates: every {@link ImportUpgrade} bean.
 */
@Component
public class TemplateImportUpgradesProvider {
    private final List<ImportUpgrade> upgrades;

    @Autowired
    public TemplateImportUpgradesProvider(@Autowired(required = false) List<ImportUpgrade> upgrades) {
        this.upgrades = upgrades == null ? new ArrayList<>() : upgrades;
    }

    public List<ImportUpgrade> getUpgrades() {
        return upgrades;
    }
}
