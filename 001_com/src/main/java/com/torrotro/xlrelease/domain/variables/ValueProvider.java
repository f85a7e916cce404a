package com.torrotro.xlrelease.domain.variables;

import java.util.Collection;

/**
 * Lists the possible values of a variable whose value provider configuration is of class C.
 */
public interface ValueProvider<T, C extends ValueProviderConfiguration> {
    Class<C> getValueProviderConfigurationClass();

    Collection<T> possibleValues(C configuration);
}
