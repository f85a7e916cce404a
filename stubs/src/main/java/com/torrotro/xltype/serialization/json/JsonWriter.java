// Stands in for the maker's library: a small streaming JSON writer.
package com.torrotro.xltype.serialization.json;

import java.io.Writer;
import java.math.BigDecimal;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

/**
 * Forwards each call to a javax.json generator; key() stores a name that the next object, array or
 * value call uses and clears, and both end calls flush the output.
 */
public class JsonWriter {
    private final JsonGenerator json;
    private String key;

    public JsonWriter(Writer writer) {
        this.json = Json.createGenerator(writer);
    }

    public JsonWriter object() {
        if (key != null) {
            json.writeStartObject(takeKey());
        } else {
            json.writeStartObject();
        }
        return this;
    }

    public JsonWriter endObject() {
        json.writeEnd();
        json.flush();
        return this;
    }

    public JsonWriter array() {
        if (key != null) {
            json.writeStartArray(takeKey());
        } else {
            json.writeStartArray();
        }
        return this;
    }

    public JsonWriter endArray() {
        json.writeEnd();
        json.flush();
        return this;
    }

    public JsonWriter key(String key) {
        this.key = key;
        return this;
    }

    /** Writes null, a boolean, a number, or else the text of the value. */
    public JsonWriter value(Object value) {
        String k = takeKey();
        if (value == null) {
            if (k == null) json.writeNull(); else json.writeNull(k);
        } else if (value instanceof Boolean) {
            if (k == null) json.write((Boolean) value); else json.write(k, (Boolean) value);
        } else if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString());
            if (k == null) json.write(number); else json.write(k, number);
        } else {
            if (k == null) json.write(value.toString()); else json.write(k, value.toString());
        }
        return this;
    }

    private String takeKey() {
        String k = key;
        key = null;
        return k;
    }
}
