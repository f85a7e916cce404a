package com.torrotro.xlrelease.config;

/**
 * The feature flag of typed webhooks; they are off.
 */
public class TypedWebhookFeatureToggleCondition {

    public boolean matches() {
        return false;
    }
}
