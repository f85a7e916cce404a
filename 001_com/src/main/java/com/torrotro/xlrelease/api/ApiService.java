package com.torrotro.xlrelease.api;

/**
 * A public API that scripts reach under its service name.
 */
public interface ApiService {

    String serviceName();
}
