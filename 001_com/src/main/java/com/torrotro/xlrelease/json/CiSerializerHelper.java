package com.torrotro.xlrelease.json;

import com.torrotro.deployit.core.xml.XlrPasswordMaskingCiConverter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;

/**
 * Writes an item as CI JSON for users: password properties show only the mask.
 */
public class CiSerializerHelper {

    public static String serializeWithMaskedPasswords(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        new XlrPasswordMaskingCiConverter().writeCi(ci, writer);
        return writer.toString();
    }
}
