package com.torrotro.xlrelease.views;

import java.util.Map;

/**
 * Implemented by views that carry optional release extensions and selected extra properties.
 */
public interface BaseView {

    /**
     * Sets extensions provided in the response
     */
    void setExtensions(Map<String, ReleaseExtensionView> extensions);

    /**
     * Keys are property names; values are raw values, or ids for CI properties.
     */
    void setSyntheticProperties(Map<String, Object> syntheticProperties);
}
