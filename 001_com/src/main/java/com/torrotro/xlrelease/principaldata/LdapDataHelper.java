/*
 * Reads one LDAP attribute as a String, turning a null entry, a missing attribute or a non-String
 * value into null.
 */
package com.torrotro.xlrelease.principaldata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;

public class LdapDataHelper {
    private static final Logger logger = LoggerFactory.getLogger(LdapDataHelper.class);

    public static String readStringAttribute(String entryName, DirContextOperations data, String attribute) {
        // Null entry data short-circuits without logging anything.
        if (data == null) {
            return null;
        }
        if (data.attributeExists(attribute)) {
            try {
                // A non-String value, such as a binary attribute, fails the cast inside
                // getStringAttribute and yields null with a warning.
                return data.getStringAttribute(attribute);
            } catch (ClassCastException e) {
                logger.warn("'{}' attribute of LDAP entry for user {} should be a String", attribute, entryName);
                return null;
            }
        } else {
            logger.warn("LDAP entry for entry {} has no '{}' attribute", entryName, attribute);
            return null;
        }
    }
}
