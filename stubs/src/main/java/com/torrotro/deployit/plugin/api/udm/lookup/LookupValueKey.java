// Stands in for the maker's library: an external property whose value a lookup provider gives by key.
package com.torrotro.deployit.plugin.api.udm.lookup;

import com.torrotro.deployit.plugin.api.udm.ExternalProperty;

public class LookupValueKey extends ExternalProperty {
    private String key;
    private String providerId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
