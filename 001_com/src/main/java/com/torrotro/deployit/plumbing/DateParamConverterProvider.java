/*
 * Supplies a converter only for Date parameters that carry @DateParam, and null otherwise so that
 * other providers are asked; the converter reads all-digit text as epoch milliseconds and any
 * other text as ISO 8601.
 */
package com.torrotro.deployit.plumbing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts the text of parameters annotated with @DateParam to dates.
 */
@Provider
public class DateParamConverterProvider implements ParamConverterProvider {

    @Override
    @SuppressWarnings("unchecked")
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        if (rawType != Date.class || annotations == null) {
            return null;
        }
        for (Annotation annotation : annotations) {
            if (annotation instanceof DateParam) {
                return (ParamConverter<T>) new ParamConverter<Date>() {
                    @Override
                    public Date fromString(String value) {
                        // Blank or missing text gives a null date rather than an error.
                        if (value == null || value.trim().isEmpty()) {
                            return null;
                        }
                        // Only all-digit text counts as milliseconds, e.g. "1000" is one second
                        // after the epoch; a sign or any other character sends the text to the ISO
                        // parser, which throws IllegalArgumentException on text it cannot read.
                        if (value.matches("\\d+")) {
                            return new Date(Long.parseLong(value));
                        }
                        return ISODateTimeFormat.dateTimeParser().parseDateTime(value).toDate();
                    }

                    @Override
                    public String toString(Date value) {
                        return value == null ? null : ISODateTimeFormat.dateTime().print(value.getTime());
                    }
                };
            }
        }
        return null;
    }
}
