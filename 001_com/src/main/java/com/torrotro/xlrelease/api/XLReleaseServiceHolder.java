/*
 * Keeps one static map from service name to API service, filled by init, and hands out typed
 * services from it. Each typed getter casts whatever is registered under its name, so it returns
 * null until init has registered that name. getApiServices returns a fresh list of every
 * registered service. The repository-service getter always throws instead of returning anything.
 */
package com.torrotro.xlrelease.api;

import com.torrotro.xlplatform.documentation.PublicApiMember;
import com.torrotro.xlrelease.api.v1.ConfigurationApiImpl;
import com.torrotro.xlrelease.api.v1.PhaseApi;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.api.v1.TaskApi;
import com.torrotro.xlrelease.api.v1.TemplateApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A static access point to the registered API services, looked up by their service name.
 */
public class XLReleaseServiceHolder {

    /**
     * Starts empty, so lookups made before init return null rather than failing. Each call to init
     * replaces the whole map.
     */
    private static Map<String, ? extends ApiService> apiServiceMap = Collections.emptyMap();

    private XLReleaseServiceHolder() {
    }

    public static void init(List<? extends ApiService> apiServiceList) {
        // Collectors.toMap throws IllegalStateException when two services report the same service
        // name. The exception is thrown before the assignment, so the previous map stays in place.
        apiServiceMap = apiServiceList.stream().collect(Collectors.toMap(ApiService::serviceName, Function.identity()));
    }

    public static List<? extends ApiService> getApiServices() {
        // Copies the values into a new list, so callers can change the returned list without
        // touching the registry.
        return new ArrayList<>(apiServiceMap.values());
    }

    public static Object getRepositoryService() {
        throw new IllegalStateException("RepositoryService was removed together with Jackrabbit backend in XL Release 7.5.0, please use public API of XL Release");
    }

    @PublicApiMember
    public static TaskApi getTaskApi() {
        return (TaskApi) apiServiceMap.get(TaskApi.SERVICE_NAME);
    }

    @PublicApiMember
    public static PhaseApi getPhaseApi() {
        return (PhaseApi) apiServiceMap.get(PhaseApi.SERVICE_NAME);
    }

    @PublicApiMember
    public static ReleaseApi getReleaseApi() {
        return (ReleaseApi) apiServiceMap.get(ReleaseApi.SERVICE_NAME);
    }

    @PublicApiMember
    public static TemplateApi getTemplateApi() {
        return (TemplateApi) apiServiceMap.get(TemplateApi.SERVICE_NAME);
    }

    @PublicApiMember
    public static ConfigurationApiImpl getConfigurationApi() {
        // Looked up by a literal key rather than a SERVICE_NAME constant. A service registered
        // under another name makes this return null, and an object of another type under this key
        // fails the cast.
        return (ConfigurationApiImpl) apiServiceMap.get("configurationApi");
    }


}
