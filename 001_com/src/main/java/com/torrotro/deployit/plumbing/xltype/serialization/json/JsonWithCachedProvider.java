/*
 * Each factory method delegates to one JsonProvider resolved when the class is first loaded, so
 * the same provider instance serves every generator, reader and object builder made here.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import java.io.Reader;
import java.io.Writer;

import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonGenerator;

/**
 * Looks the JSON provider up once; JsonProvider.provider() searches the classpath on every call.
 */
public class JsonWithCachedProvider {
    /**
     * If no provider can be found, the failure surfaces as an error in initializing this class.
     */
    private static final JsonProvider PROVIDER = JsonProvider.provider();

    public static JsonGenerator createGenerator(Writer writer) {
        return PROVIDER.createGenerator(writer);
    }

    public static JsonReader createReader(Reader reader) {
        return PROVIDER.createReader(reader);
    }

    public static JsonObjectBuilder createObjectBuilder() {
        return PROVIDER.createObjectBuilder();
    }
}
