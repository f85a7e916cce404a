package com.torrotro.xlrelease.api.v1;

import com.torrotro.xlrelease.api.ApiService;

/**
 * The public API of global variables and shared configurations, which scripts reach under the
 * service name "configurationApi".
 */
public interface ConfigurationApi extends ApiService {

    @Override
    default String serviceName() {
        return "configurationApi";
    }
}
