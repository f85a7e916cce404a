// Stands in for the maker's library: a converter that writes every non-empty password as a mask, for items sent to users.
package com.torrotro.deployit.core.xml;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.CiWriter;

public class XlrPasswordMaskingCiConverter extends PasswordEncryptingCiConverter {
    public static final String PASSWORD_MASK = "********";

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (propertyDescriptor.isPassword() && value != null && !value.toString().isEmpty()) {
            writer.valueAsString(PASSWORD_MASK);
        } else {
            super.writeStringProperty(value, propertyDescriptor, writer);
        }
    }
}
