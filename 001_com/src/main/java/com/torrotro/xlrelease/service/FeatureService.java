/*
 * Contract for a named feature that can be switched on, off and queried.
 */
package com.torrotro.xlrelease.service;

public interface FeatureService {

    String name();

    void enable();

    void disable();

    boolean isEnabled();

}
