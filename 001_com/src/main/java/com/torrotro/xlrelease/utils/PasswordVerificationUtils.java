package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.repository.CiHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Passwords go out masked; a mask that comes back means "unchanged", so the stored password is kept.
 */
public class PasswordVerificationUtils {

    private static final String PASSWORD_MASK = "********";

    private PasswordVerificationUtils() {
    }

    public static String PASSWORD_MASK() {
        return PASSWORD_MASK;
    }

    public static boolean isValueEncrypted(String value) {
        return value != null && PasswordEncrypter.getInstance().isEncrypted(value);
    }

    /** The original when the new value is the mask, else the new value. */
    public static String replacePasswordIfNeeded(String original, String updated) {
        return PASSWORD_MASK.equals(updated) ? original : updated;
    }

    public static Object replacePasswordIfNeeded(Object original, Object updated) {
        return Objects.equals(PASSWORD_MASK, updated) ? original : updated;
    }

    /**
     * Puts back, in the password properties of the item and of the items below it, the stored passwords where
     * the mask came in; an item below is matched by its id. Without an original a mask becomes no password.
     */
    public static void replacePasswordPropertiesInCiIfNeededJava(Optional<? extends ConfigurationItem> original, ConfigurationItem updated) {
        Map<String, ConfigurationItem> originals = new HashMap<>();
        original.ifPresent(ci -> CiHelper.getNestedCis(ci).stream().filter(item -> item.getId() != null).forEach(item -> originals.put(item.getId(), item)));
        for (ConfigurationItem item : CiHelper.getNestedCis(updated)) {
            ConfigurationItem originalItem = item.getId() == null ? null : originals.get(item.getId());
            for (PropertyDescriptor pd : item.getType().getDescriptor().getPropertyDescriptors()) {
                if (pd.isPassword() && pd.getKind() == PropertyKind.STRING) {
                    String originalValue = originalItem != null && originalItem.getType().equals(item.getType()) ? (String) pd.get(originalItem) : null;
                    pd.set(item, replacePasswordIfNeeded(originalValue, (String) pd.get(item)));
                }
            }
        }
    }
}
