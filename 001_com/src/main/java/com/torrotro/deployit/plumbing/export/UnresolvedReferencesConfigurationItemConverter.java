/*
 * Converts configuration items for export and import on top of password-encrypting conversion. On
 * write, a `BaseConfiguration` property value that has a portable reference is written only as
 * that reference id. On read, a password property that fails to load is given a marker value so
 * reading carries on. It also serves as the reference resolver, returning the repository and
 * resolution context it was built with, and `resolveReferences` delegates to
 * `resolveReferencesWithFallback`.
 */
package com.torrotro.deployit.plumbing.export;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.serialization.ConfigurationItemReferenceResolver;
import com.torrotro.deployit.plumbing.serialization.PortableConfigurationReference;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.domain.BaseConfiguration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class UnresolvedReferencesConfigurationItemConverter extends PasswordEncryptingCiConverter implements ConfigurationItemReferenceResolver {

    /**
     * The marker is built from this class's full name, so callers can compare a password against
     * this constant to find ones that could not be read.
     */
    public static final String DECRYPTION_FAILED_VALUE = UnresolvedReferencesConfigurationItemConverter.class.getName() + ".DECRYPTION_FAILED_VALUE";
    private ResolutionContext resolutionContext;
    private ConfigurationRepository configurationRepository;

    public UnresolvedReferencesConfigurationItemConverter(ConfigurationRepository configurationRepository, ResolutionContext resolutionContext) {
        this.configurationRepository = configurationRepository;
        this.resolutionContext = resolutionContext;
    }

    @Override
    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (value instanceof BaseConfiguration) {
            BaseConfiguration ci = (BaseConfiguration) value;
            // The Option is empty when the item has no portable reference, and the value then
            // falls through to the default writing below.
            Option<PortableConfigurationReference> portableConfigurationReference = PortableConfigurationReference.from(ci);
            if (portableConfigurationReference.nonEmpty()) {
                writer.ciReference(portableConfigurationReference.get().portableReferenceId());
                // Returning here keeps the superclass from also writing the item inline.
                return;
            }
        } 
        // Values that are not `BaseConfiguration`, or have no portable reference, are written by
        // the superclass as usual.
        super.writeCiProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            // Any exception from reading a password, such as a decryption failure, is caught so
            // that one bad field does not abort the whole read.
            try {
                super.readStringProperty(configurationItem, propertyDescriptor, reader);
            } catch (Exception e) {
                propertyDescriptor.set(configurationItem, DECRYPTION_FAILED_VALUE);
                // The exception is passed as the last argument, so it is logged with its stack
                // trace at info level.
                logger.info("Failed to read password field: '{}'", propertyDescriptor, e);
            }
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }

    @Override
    public void resolveReferences(Repository repository) {
        resolveReferencesWithFallback(repository);
    }

    /**
     * This is the logger used by `readStringProperty` above.
     */
    private static final Logger logger = LoggerFactory.getLogger(UnresolvedReferencesConfigurationItemConverter.class);

    @Override
    public ConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    @Override
    public ResolutionContext getResolutionContext() {
        return resolutionContext;
    }
}
