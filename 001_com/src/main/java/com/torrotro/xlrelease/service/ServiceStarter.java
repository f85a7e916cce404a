/*
 * Runs the server's startup sequence once Spring has injected this bean. It publishes the API
 * services to XLReleaseServiceHolder and as Jython bindings, and logs the scripting security
 * state. It then reads the stored data version to decide whether pending upgrades need
 * confirmation. If the upgrade is rejected, nothing further starts. Otherwise it runs, in a fixed
 * order: the pre-Liquibase step, the three database initializers, component initialization,
 * automatic upgrades, the missing-type cleanups, and finally the actor system boot.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.UpgradeRejectedException;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.config.TypedWebhookFeatureToggleCondition;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.script.bindings.SecurityApiBinding;
import com.torrotro.xlrelease.upgrade.liquibase.BeforeLiquibaseUpgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

/**
 * Spring creates the bean named permissionCheckerHolder before this one.
 */
@Component
@DependsOn("permissionCheckerHolder")
public class ServiceStarter {

    private final Upgrader upgrader;
    private final RepositoryInitializer repositoryInitializer;
    private final XlrActorSystem xlrActorSystem;
    private final XlrConfig xlrConfig;
    private final MissingTypesChecker missingTypesChecker;

    /**
     * The three initializers share a type and are told apart only by their qualifiers;
     * startServices runs them as migrations, repository, then reporting.
     */
    private XLReleaseDbInitializer xlrMigrationsDbInitializer;
    private XLReleaseDbInitializer xlrRepositoryDbInitializer;
    private XLReleaseDbInitializer reportingDbInitializer;

    private BeforeLiquibaseUpgrade beforeLiquibaseUpgrade;

    private List<? extends ApiService> apiServices;

    @Autowired
    public ServiceStarter(Upgrader upgrader, RepositoryInitializer repositoryInitializer, XlrActorSystem xlrActorSystem, XlrConfig xlrConfig, MissingTypesChecker missingTypesChecker, BeforeLiquibaseUpgrade beforeLiquibaseUpgrade, @Qualifier("xlrMigrationsDbInitializer") XLReleaseDbInitializer xlrMigrationsDbInitializer, @Qualifier("xlrRepositoryDbInitializer") XLReleaseDbInitializer xlrRepositoryDbInitializer, @Qualifier("reportingDbInitializer") XLReleaseDbInitializer reportingDbInitializer) {
        this.upgrader = upgrader;
        this.repositoryInitializer = repositoryInitializer;
        this.xlrActorSystem = xlrActorSystem;
        this.xlrConfig = xlrConfig;
        this.missingTypesChecker = missingTypesChecker;
        this.beforeLiquibaseUpgrade = beforeLiquibaseUpgrade;
        this.xlrMigrationsDbInitializer = xlrMigrationsDbInitializer;
        this.xlrRepositoryDbInitializer = xlrRepositoryDbInitializer;
        this.reportingDbInitializer = reportingDbInitializer;
    }

    @Autowired
    public void setApiServices(List<? extends ApiService> apiServices) {
        this.apiServices = apiServices;
    }

    @PostConstruct
    public void startServices() {
        // Becomes true only when the upgrade prompt is rejected, and then every initialization
        // step below is skipped.
        boolean shutdown = false;

        // Services are registered with the holder before being exposed as script bindings.
        XLReleaseServiceHolder.init(apiServices);
        initEndpointsJythonBindings(apiServices);
        logScriptSecurityOptions();

        Version xlrDataVersion;
        // A new repository has no version table yet, which is treated like having no version at
        // all, so the upgrade prompt is skipped and startup goes straight to initialization; any
        // other failure to read the stored version stops the start.
        try {
            xlrDataVersion = upgrader.getComponentVersion(XL_RELEASE_COMPONENT);
        } catch (BadSqlGrammarException e) {
            xlrDataVersion = null;
        }

        if (xlrDataVersion != null) {
            // findUpgrades returns upgrades grouped by component; only this component's list is
            // checked here.
            List<Upgrade> allUpgrades = upgrader.findUpgrades().get(XL_RELEASE_COMPONENT);
            List<Upgrade> upgrades = UpgraderHelper.filterApplicable(allUpgrades, xlrDataVersion);
            allUpgrades.clear();
            // The prompt is shown only when at least one upgrade applies to the stored version, so
            // an up-to-date install starts without asking.
            if (!upgrades.isEmpty()) {
                try {
                    upgrader.askForUpgrade();
                } catch (UpgradeRejectedException e) {
                    // Rejection is not rethrown, so the bean still finishes construction; it
                    // simply never initializes the databases or boots the actor system.
                    shutdown = true;
                }
            }
        }


        if (!shutdown) {
            // Runs before any database initializer touches the schema.
            beforeLiquibaseUpgrade.init();

            logger.info("Initializing databases.");
            xlrMigrationsDbInitializer.init();
            xlrRepositoryDbInitializer.init();
            reportingDbInitializer.init();

            // Components are initialized on the freshly initialized databases, and only then are
            // automatic upgrades applied.
            repositoryInitializer.initializeComponents();
            upgrader.autoUpgrade();

            // now, we can remove types that are missing plugins
            missingTypesChecker.cleanup();

            //if feature flag is enabled, webhooks are also cleaned up
            if (new TypedWebhookFeatureToggleCondition().matches()) {
                // A new condition object is evaluated on each start, so webhook event types are
                // disabled only while that toggle matches.
                missingTypesChecker.disableMissingWebhookEventTypes();
            }

            // The actor system boots last, after storage, upgrades and type cleanup are done.
            xlrActorSystem.boot();
        }

    }

    /**
     * Each service is bound under its own serviceName next to the security binding. A later put
     * with an equal key replaces the earlier one, so a service named like SecurityApiBinding.NAME
     * would replace it.
     */
    private void initEndpointsJythonBindings(List<? extends ApiService> apiServices) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put(SecurityApiBinding.NAME, new SecurityApiBinding());
        apiServices.forEach(apiService -> bindings.put(apiService.serviceName(), apiService));
        // Scripts receive a read-only view, so they cannot add or remove bindings.
        JythonBindingsHolder.setBindings(Collections.unmodifiableMap(bindings));
    }

    private void logScriptSecurityOptions() {
        boolean hasSecurityManager = System.getSecurityManager() != null;
        // The sandbox counts as enabled only if a security manager is installed and the config
        // flag is on. For example, with the flag on but no security manager, the log reads "not
        // configured" and "disabled".
        boolean hasScriptSandbox = hasSecurityManager && xlrConfig.isScriptSandboxEnabled();

        logger.info(
                "Configuring scripting engine - Java security is {}, script sandbox is {}.",
                hasSecurityManager ? "configured" : "not configured",
                hasScriptSandbox ? "enabled" : "disabled"
        );
    }

    private static final Logger logger = LoggerFactory.getLogger(ServiceStarter.class);
}
