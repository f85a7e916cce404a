package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.repository.CiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Decrypts, in place, the password properties of an item, of the items below it and of the items it refers
 * to, so that scripts see plain values.
 */
public class EncryptionHelper {

    private EncryptionHelper() {
    }

    public static void decrypt(ConfigurationItem ci) {
        if (ci == null) {
            return;
        }
        List<ConfigurationItem> items = new ArrayList<>(CiHelper.getNestedCis(ci));
        items.addAll(CiHelper.getExternalReferences(ci));
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        for (ConfigurationItem item : items) {
            for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (pd.isPassword() && pd.getKind() == PropertyKind.STRING && pd.get(item) instanceof String) {
                    pd.set(item, encrypter.ensureDecrypted((String) pd.get(item)));
                }
            }
        }
    }
}
