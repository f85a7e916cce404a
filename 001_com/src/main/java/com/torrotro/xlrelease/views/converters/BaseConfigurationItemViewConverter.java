/*
 * Copies values between configuration items and their generic view form in both directions, driven
 * by the non-hidden property descriptors of the item's type. fillItem turns view values into
 * domain values: CI ids are resolved through the repository and type-checked, and inline maps
 * become new items through a recursive fillItem call. fillView goes the other way, turning CI
 * references into view ids and masking passwords that are set.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.views.BaseConfigurationItemView;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

abstract class BaseConfigurationItemViewConverter {
    protected final ConfigurationRepository configurationRepository;

    @Autowired
    public BaseConfigurationItemViewConverter(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @SuppressWarnings("unchecked")
    void fillItem(ConfigurationItem item, BaseConfigurationItemView view) {
        getPropertyDescriptors(item.getType()).forEach(pd -> {
            Object propertyValue = view.getProperty(pd.getName());
            if (propertyValue != null) {
                if (pd.getKind() == PropertyKind.CI) {
                    // A string is taken as a CI id: ids that contain the custom configuration path
                    // are used as they are, and all others are first converted from view form to
                    // internal form.
                    if (propertyValue instanceof String) {
                        String internalId = (String) propertyValue;
                        if (!internalId.contains("Configuration/Custom")) {
                            internalId = IdType.CONFIGURATION.convertToInternalId((String) propertyValue);
                        }
                        // The referenced item is read and cast to Configuration, then the
                        // precondition throws IllegalArgumentException if its type is not
                        // assignable to the property's referenced type.
                        propertyValue = configurationRepository.read(internalId);
                        Type referencedType = ((Configuration) propertyValue).getType();

                        Preconditions.checkArgument(referencedType.getDescriptor().isAssignableTo(pd.getReferencedType()), "Type of CI must be " + pd.getReferencedType().getName() + " got " + referencedType.getName());
                    }
                    else if (propertyValue instanceof Map) {
                        // An inline map becomes a new item built by configurationItemFromMap; a
                        // value of any other type is stored unchanged.
                        propertyValue = configurationItemFromMap((Map) propertyValue);
                    }
                }
                else if (pd.getKind() == PropertyKind.SET_OF_STRING) {
                    // Any collection is copied into a HashSet, which drops duplicates.
                    propertyValue = Sets.newHashSet((Collection<?>) propertyValue);
                }
                else if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
                    // Passwords are stored decrypted, from the value's string form.
                    propertyValue = PasswordEncrypter.getInstance().ensureDecrypted(propertyValue.toString());
                }
            }
            item.setProperty(pd.getName(), propertyValue);
        });
        item.setId(view.getId());
    }

    @SuppressWarnings("unchecked")
    private ConfigurationItem configurationItemFromMap(Map map) {
        ConfigurationItem item = null;
        String id = (String) map.get("id");
        String typeName = (String) map.get("type");
        String title = (String) map.get("title");

        if (null != typeName) {
            Type type = Type.valueOf(typeName);
            Descriptor typeDescriptor = type.getDescriptor();

            item = typeDescriptor.newInstance(id);

            BaseConfigurationItemView view = new BaseConfigurationItemView() {
                private String id;

                @Override
                public String getId() {
                    return id;
                }

                @Override
                public void setId(String id) {
                    this.id = id;
                }

            };

            view.setId(id);
            view.setType(typeName);
            view.setTitle(title);
            view.setProperties(map);

            fillItem(item, view);
        }
        return item;
    }

    /**
     * Writes the id, type string and title, then puts every non-hidden property into the view's
     * existing properties map, so that map must be non-null.
     */
    void fillView(BaseConfigurationItemView view, ConfigurationItem instance) {
        view.setId(instance.getId());
        view.setType(instance.getType().toString());
        view.setTitle((String) instance.getProperty("title"));
        Map<String, Object> properties = view.getProperties();

        getPropertyDescriptors(instance.getType()).forEach(pd -> {
            String propertyName = pd.getName();
            if (pd.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) instance.getProperty(propertyName);
                // CI references are written as view ids, or as null when unset.
                properties.put(propertyName, configuration != null ? IdType.CONFIGURATION.convertToViewId(configuration.getId()) : null);
            }
            else if (pd.isPassword() && instance.getProperty(propertyName) != null) {
                // A password that is set is replaced by the mask, so its real value never reaches
                // the view; an unset password falls through and is written as null.
                properties.put(propertyName, PasswordVerificationUtils.PASSWORD_MASK());
            }
            else {
                properties.put(propertyName, instance.getProperty(propertyName));
            }
        });
    }

    <T extends ConfigurationItem> T newInstance(final BaseConfigurationItemView view) {
        // Creates an empty item of the view's type with the view's id, cast without a check to
        // whatever T the caller expects.
        Descriptor descriptor = view.type().getDescriptor();
        return (T) descriptor.newInstance(view.getId());
    }

    Stream<PropertyDescriptor> getPropertyDescriptors(Type type) {
        // Hidden properties are skipped in both directions.
        return type.getDescriptor().getPropertyDescriptors().stream().filter(pd -> !pd.isHidden());
    }

}
