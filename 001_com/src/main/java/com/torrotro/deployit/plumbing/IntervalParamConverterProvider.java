/*
 * Answers with a new IntervalParamConverter for every parameter of type Interval, whatever its
 * annotations, and with null for any other type so that other providers are asked.
 */
package com.torrotro.deployit.plumbing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.threeten.extra.Interval;

/**
 * Hands the IntervalParamConverter to the REST dispatcher for Interval parameters.
 */
@Provider
public class IntervalParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        return rawType == Interval.class ? (ParamConverter<T>) new IntervalParamConverter() : null;
    }
}
