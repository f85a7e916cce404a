/*
 * Returns a converter only for String parameters annotated with @IdParam, using the IdType that
 * annotation names (DOMAIN by default), and null otherwise so that other providers are asked.
 */
package com.torrotro.deployit.plumbing.id;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

/**
 * Converts the view ids of parameters annotated with @IdParam to internal ids.
 */
@Provider
public class IdParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        if (rawType != String.class || annotations == null) {
            return null;
        }
        for (Annotation annotation : annotations) {
            if (annotation instanceof IdParam) {
                // The type is read once per parameter here and captured by the converter below.
                IdType idType = ((IdParam) annotation).value();
                return (ParamConverter<T>) new ParamConverter<String>() {
                    @Override
                    public String fromString(String value) {
                        // With CONFIGURATION, "settings-PollingSettings" becomes
                        // "Configuration/settings/PollingSettings"; an id already under the root
                        // is kept as it is.
                        return idType.convertToInternalId(value);
                    }

                    @Override
                    public String toString(String value) {
                        return idType.convertToViewId(value);
                    }
                };
            }
        }
        return null;
    }
}
