// Stands in for the maker's library: a converter that writes password properties encrypted and reads them decrypted.
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (propertyDescriptor.isPassword()) {
            writer.valueAsString(PasswordEncrypter.getInstance().ensureEncrypted((String) value));
        } else {
            super.writeStringProperty(value, propertyDescriptor, writer);
        }
    }

    @Override
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(configurationItem, PasswordEncrypter.getInstance().ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(configurationItem, propertyDescriptor, reader);
        }
    }
}
