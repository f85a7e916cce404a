/*
 * Variable holding a date: convert turns a Date, a Joda DateTime, epoch milliseconds or ISO 8601
 * text into a java.util.Date, assign stores it, and getValueAsString writes it back as ISO text.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;

public class DateVariable extends Variable {
    @Property(required = false)
    private Date value;

    @Override
    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }

    @Override
    public Date getEmptyValue() {
        return null;
    }

    /**
     * Takes a date, milliseconds since the epoch or an ISO 8601 text.
     */
    @Override
    protected Object convert(Object value) {
        if (value instanceof Date) {
            return value;
        } else if (value instanceof DateTime) {
            return ((DateTime) value).toDate();
        } else if (value instanceof Long) {
            return new Date((Long) value);
        } else if (value instanceof String) {
            // DatatypeConverter parses xsd:dateTime text; malformed text throws
            // IllegalArgumentException.
            return DatatypeConverter.parseDateTime((String) value).getTime();
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    @Override
    protected void assign(Object convertedValue) {
        value = (Date) convertedValue;
    }

    @Override
    public String getValueAsString() {
        // The text uses the JVM's default time zone through Joda's DateTime.
        return value == null ? null : new DateTime(value).toString();
    }
}
