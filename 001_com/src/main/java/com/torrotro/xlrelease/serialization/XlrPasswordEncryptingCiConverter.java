/*
 * Reads configuration items through the base password-encrypting converter with three changes. It
 * logs and skips unknown-property errors, decrypts password strings, and resolves references with
 * release-specific rules. Both resolve methods first look in the CIs read during the same pass.
 * They differ in what they fetch from the repository when an id is not found there, and each
 * replaces every reference's value with the list it builds.
 */
package com.torrotro.xlrelease.serialization;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ResolvingRepository;
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlrPasswordEncryptingCiConverter extends PasswordEncryptingCiConverter {
    private static final Logger logger = LoggerFactory.getLogger(XlrPasswordEncryptingCiConverter.class);
    private final PasswordEncrypter passwordEncrypter;

    public XlrPasswordEncryptingCiConverter(PasswordEncrypter passwordEncrypter) {
        this.passwordEncrypter = passwordEncrypter;
    }

    /**
     * Only an IllegalStateException whose message starts with the unknown-property prefix is
     * swallowed, so that property is skipped and reading goes on; any other exception is rethrown.
     */
    @Override
    protected void readProperty(CiReader reader, Descriptor descriptor, ConfigurationItem configurationItem) {
        try {
            super.readProperty(reader, descriptor, configurationItem);
        } catch (IllegalStateException ex) {
            if (!ex.getMessage().startsWith("Encountered unknown ConfigurationItem property")) {
                throw ex;
            }
            logger.warn(ex.getMessage());
        }
    }

    /**
     * Password properties get the value passed through ensureDecrypted instead of the base
     * handling; every other string property is read by the superclass.
     */
    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, passwordEncrypter.ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    /**
     * Ids are resolved in order. A Dependency's target property, matched ignoring case, is read
     * through ResolvingRepository, so the repository passed must be one whenever such references
     * exist, or the cast throws ClassCastException. That result is added even if null. For other
     * ids, null reads are dropped, so the list can be shorter than the id list.
     */
    @Override
    public void resolveReferences(Repository repository) {
        for (CiReference reference : getReferences()) {
            List<ConfigurationItem> resolvedCIs = new ArrayList<ConfigurationItem>();
            for (String id : reference.getIds()) {
                ConfigurationItem alsoRead = getReadCIs().get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else {
                    // dependency targets are read through the resolving repository
                    if (reference.getCi() instanceof Dependency && reference.getProperty().getName().equalsIgnoreCase("target")) {
                        final ResolvingRepository resolvingRepository = (ResolvingRepository) repository;
                        resolvedCIs.add(resolvingRepository.read(id, new ResolveOptionsBuilder().build()));
                    } else {
                        ConfigurationItem resolvedValue = repository.read(id);
                        if (resolvedValue != null) {
                            resolvedCIs.add(resolvedValue);
                        }
                    }
                }
            }
            reference.set(resolvedCIs);
        }
    }

    /**
     * Reads nothing from outside the referencing CI's release. A release or variable id is read
     * only if its normalized form starts with the release id taken from the referencing CI, so a
     * variable in another release is left out. Configuration ids are always read, and ids of any
     * other kind are neither read nor kept.
     */
    public void resolveInternalReferences(Repository repository) {
        for (CiReference reference : getReferences()) {
            List<ConfigurationItem> resolvedCIs = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem alsoRead = getReadCIs().get(id);
                if (alsoRead != null) {
                    resolvedCIs.add(alsoRead);
                } else if (Ids.isReleaseId(id) || Ids.isVariableId(id)) {
                    String releaseId = Ids.releaseIdFrom(reference.getCi().getId());
                    if (Ids.normalizeId(id).startsWith(releaseId)) {
                        resolvedCIs.add(repository.read(id));
                    }
                } else if (Ids.isConfigurationId(id) || Ids.isCustomConfigurationId(id)){
                    resolvedCIs.add(repository.read(id));
                }
            }
            reference.set(resolvedCIs);
        }
    }

}
