/*
 * Writes a configuration item to a CiWriter in a fixed order: start, token and audit attributes,
 * validation messages, properties, internal metadata, end. A ValidatedConfigurationItem is
 * unwrapped first, so the wrapped item's type, id and fields are what get written. It also
 * implements the reference-resolver interface: resolveReferences delegates to
 * resolveReferencesWithFallback, and the getters expose the stored repository and resolution
 * context.
 */
package com.torrotro.deployit.plumbing.serialization;

import com.torrotro.deployit.core.xml.XlrPasswordMaskingCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.xlrelease.domain.CiWithInternalMetadata;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xltype.serialization.CiWriter;

/**
 * Password masking CiConverter that resolves references with the given configurationRepository
 * and also writes the internal metadata of CIs that carry it.
 *
 **/
public class MetadataIncludingCiConverter extends XlrPasswordMaskingCiConverter implements ConfigurationItemReferenceResolver {

    private ConfigurationRepository configurationRepository;
    /**
     * Stays null when the single-argument constructor is used, and getResolutionContext then
     * returns null.
     */
    private ResolutionContext resolutionContext;

    public MetadataIncludingCiConverter(ConfigurationRepository configurationRepository,
                                        ResolutionContext resolutionContext) {
        super();
        this.configurationRepository = configurationRepository;
        this.resolutionContext = resolutionContext;
    }

    public MetadataIncludingCiConverter(ConfigurationRepository configurationRepository) {
        // Convenience form that leaves the resolution context null.
        this(configurationRepository, null);
    }

    @Override
    public void writeCi(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        // Unwrapping before startCi makes the type, id, token and properties those of the wrapped
        // item rather than the wrapper.
        if (ci instanceof ValidatedConfigurationItem) {
            ci = ((ValidatedConfigurationItem) ci).getWrapped();
        }
        // start
        writer.startCi(ci.getType().toString(), ci.getId());

        if (ci instanceof BaseConfigurationItem) {
            String token = ((BaseConfigurationItem) ci).get$token();
            // A token is written only when it has visible text, so null, "" and "   " all leave
            // the $token key out.
            if ((token != null) && !token.trim().isEmpty()) {
                writer.token(token);
            }
            writer.ciAttributes(((BaseConfigurationItem) ci).get$ciAttributes());
        }
        // Validation messages are written after the attributes and before the properties; the JSON
        // writer emits them under their own key in the same object.
        writeValidationMessages(ci, writer);

        // serialize properties
        writeProperties(ci, writer, ciRefsFromLevel);

        // internal metadata is only written by the metadata-aware JSON writer
        if (ci instanceof CiWithInternalMetadata && writer instanceof MetadataIncludingCiJsonWriter) {
            ((MetadataIncludingCiJsonWriter)writer).writeInternalMetadata(((CiWithInternalMetadata)ci).get$metadata());
        }

        // finish
        writer.endCi();
    }

    @Override
    public void resolveReferences(Repository repository) {
        // Every repository passed in is handled by the fallback resolution, which works with the
        // repository and context returned by the two getters below.
        resolveReferencesWithFallback(repository);
    }

    @Override
    public ConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    @Override
    public ResolutionContext getResolutionContext() {
        return resolutionContext;
    }
}
