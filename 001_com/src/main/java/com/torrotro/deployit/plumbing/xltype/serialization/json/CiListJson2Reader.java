/*
 * Reads a JSON array of configuration items one child at a time, handing out a CiJson2Reader for
 * each. Elements that are not objects, meaning bare reference ids, are wrapped as {"ci-ref":
 * value} when the list is built. For those wrapped elements the reader is already positioned on
 * the reference, so list items that are full CIs and list items that are bare references go
 * through the same CiReader calls.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Json JsonObject reader for CI list as JsonObjectArray.
 *
 */
public class CiListJson2Reader implements CiListReader {
    /**
     * Built once from the converted list, so the list can only be walked forward one time.
     */
    private Iterator<JsonObject> iterator;
    /**
     * Set by moveIntoChild; getCurrentCiReader needs at least one moveIntoChild first.
     */
    private JsonObject currentObject;


    public CiListJson2Reader(JsonArray array) {
        try {
            // Only JsonException is wrapped here; a non-string, non-object element such as 5 or
            // null fails getJsonString with an unwrapped ClassCastException.
            this.iterator = toObjectList(array).iterator();
        } catch (JsonException e) {
            throw new SerializationException(e);
        }

    }

    /**
     * Parses the whole string as one JSON array; parse or I/O failures become
     * IllegalArgumentException carrying the full source text.
     */
    public static CiListReader create(String source) {
        try {
            try(Reader sr = new StringReader(source);
                JsonReader jsonReader = JsonWithCachedProvider.createReader(sr);) {
                return new CiListJson2Reader(jsonReader.readArray());
            }
        } catch (IOException | JsonException ex) {
            throw  new IllegalArgumentException("Can't parse the following as a JSON array:\n"
                + source, ex);
        }
    }

    public boolean hasMoreChildren() {
        return iterator.hasNext();
    }

    public void moveIntoChild() {
        currentObject = iterator.next();
    }

    public void moveOutOfChild() {
        // do nothing
    }

    public CiReader getCurrentCiReader() {
        CiReader currentReader = new CiJson2Reader(currentObject);
        // For a wrapped reference the new reader is moved onto "ci-ref", so getCiReference works
        // without a moveIntoProperty. A real object that happens to contain a "ci-ref" key gets
        // the same treatment.
        if (currentObject.containsKey("ci-ref")) {
            // in case of list of references - move "inside" automatically
            currentReader.moveIntoProperty();
        }

        return currentReader;
    }

    private static List<JsonObject> toObjectList(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JsonValue jsonValue = array.get(i);
            JsonObject referenceToObject = null;
            // Example: ["Applications/A", {"id": "Applications/B", ...}] gives {"ci-ref":
            // "Applications/A"} followed by the second object unchanged.
            if (jsonValue.getValueType()== JsonValue.ValueType.OBJECT) {
                 referenceToObject = array.getJsonObject(i);
            }
            if(referenceToObject == null) {
                referenceToObject = JsonWithCachedProvider.createObjectBuilder().add("ci-ref", array.getJsonString(i)).build();
            }
            objects.add(referenceToObject);
        }
        return objects;
    }
}
