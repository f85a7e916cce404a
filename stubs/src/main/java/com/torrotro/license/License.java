// Stands in for the maker's library: a licence with its version and stated properties.
package com.torrotro.license;

import java.util.Map;

public class License {

    private final LicenseVersion licenseVersion;
    private final Map<LicenseProperty, String> values;

    public License(LicenseVersion licenseVersion, Map<LicenseProperty, String> values) {
        this.licenseVersion = licenseVersion;
        this.values = values;
    }

    public boolean isDummyLicense() {
        return false;
    }

    public LicenseVersion getLicenseVersion() {
        return licenseVersion;
    }

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }

    public static class LicenseVersion {
        private final String type;

        public LicenseVersion(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
