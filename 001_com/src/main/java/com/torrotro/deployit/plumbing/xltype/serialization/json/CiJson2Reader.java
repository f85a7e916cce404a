/*
 * Reads one configuration item from a parsed JSON object through a cursor over its ordinary
 * property keys, meaning every key except "id", "type" and those starting with "$". A caller loops
 * hasMoreProperties and moveIntoProperty, then calls one value getter that reads the current
 * property. Nested objects yield a new reader, and arrays of CIs yield a CiListJson2Reader. The
 * id, type, token, audit attributes, validation messages and external properties are read directly
 * by key, not through the cursor. Most parse failures are rethrown as SerializationException.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.SerializationException;
import com.torrotro.xltype.serialization.xstream.DateTimeAdapter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json JsonObject reader for single CI.
 *
 */

public class CiJson2Reader implements CiReader {
    private final JsonObject json;
    /**
     * Built once in the constructor over a snapshot list of property keys; it cannot be rewound,
     * so each reader supports a single pass.
     */
    private Iterator<String> propertyIterator;
    /**
     * Null until the first moveIntoProperty; every value getter reads the JSON value under this
     * key.
     */
    private String currentPropertyName;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public CiJson2Reader(JsonObject jsonObject) {
        this.json = jsonObject;
        this.propertyIterator = properties(jsonObject).iterator();

    }

    /**
     * Parses the whole string as one JSON object; an I/O or JSON failure becomes
     * IllegalArgumentException whose message includes the full source text.
     */
    public static CiJson2Reader create(String source) {
        try {
            try(Reader sr = new StringReader(source);

                JsonReader jsonReader = JsonWithCachedProvider.createReader(sr);) {
                return new CiJson2Reader(jsonReader.readObject());
            }
        } catch (IOException | JsonException ex) {
            throw  new IllegalArgumentException("Can't parse the following as a JSON object:\n"
                + source, ex);
        }
    }


    @Override
    public String getType() {
        try {
            // A missing "type" or a non-string value makes getString throw, and that is rethrown
            // as SerializationException.
            return json.getString("type");
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    public String getId() {
        try {
            // An explicit JSON null id yields null, matching how the writer emits a null id. A
            // missing "id" key makes isNull throw, which surfaces as SerializationException.
            if (json.isNull("id")) {
                return null;
            }
            return json.getString("id");
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    public String getToken() {
        return getStringOrNull("$token");

    }

    /**
     * Each audit field is null when its key is absent or JSON null, so a CI without audit data
     * gets attributes with all five fields null.
     */
    public CiAttributes getCiAttributes() {

        String createdBy = getStringOrNull("$createdBy");
        DateTime createdAt = getDateTimeOrNull("$createdAt");
        String lastModifiedBy = getStringOrNull("$lastModifiedBy");
        DateTime lastModifiedAt = getDateTimeOrNull("$lastModifiedAt");

        String unparsedSCMData = getStringOrNull("$scmTraceabilityDataId");
        Integer scmData = null;
        // The SCM id travels as a JSON string, e.g. "42" parses to 42. A non-numeric string raises
        // NumberFormatException, which is not wrapped.
        if(unparsedSCMData != null){
            scmData = Integer.parseInt(unparsedSCMData);
        }
        return new CiAttributes(createdBy, createdAt, lastModifiedBy, lastModifiedAt, scmData);


    }

    public boolean hasMoreProperties() {
        return propertyIterator.hasNext();
    }

    public void moveIntoProperty() {
        // Advances the cursor; calling it after hasMoreProperties returns false throws
        // NoSuchElementException from the iterator.
        currentPropertyName = propertyIterator.next();

    }

    public CiReader moveIntoNestedProperty() {
        try {
            // The nested reader starts its own cursor over the nested object's keys; a non-object
            // value fails the cast and surfaces as SerializationException.
            return new CiJson2Reader(json.getJsonObject(currentPropertyName));
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Each nested level has its own reader instance, so there is no position to restore here.
     */
    public void moveOutOfProperty() {
        // do nothing
    }

    public String getCurrentPropertyName() {
        return currentPropertyName;
    }

    @Override
    public String getStringValue() {
        // Scalars are normalised to text: JSON null gives null, true/false give "true"/"false",
        // and a number keeps its JSON text, e.g. 1.5 gives "1.5". An array or object falls to
        // getString and fails, and a missing key gives a null value that fails too; both are
        // logged and rethrown as SerializationException.
        try {
            JsonValue jsonValue = json.get(currentPropertyName);
            switch (jsonValue.getValueType()) {
                case NULL:
                    return null;
                case TRUE:
                    return "true";
                case FALSE:
                    return "false";
                case NUMBER:
                    return json.getJsonNumber(currentPropertyName).toString();
                default:
                    return json.getString(currentPropertyName);
            }
        } catch (Exception e) {
            logger.error(String.format("Incorrect property value type or value for property '%s'", currentPropertyName));
            throw new SerializationException(e);
        }
    }

    public List<String> getStringValues() {
        try {
            // JSON nulls are skipped, so ["a", null, "b"] gives ["a", "b"]; any non-string element
            // fails the whole call.
            JsonArray strings = json.getJsonArray(currentPropertyName);
            return toList(strings);
        } catch (Exception e) {
            logger.error( String.format( "[Property '%s'] Incorrect property value type Array or value", currentPropertyName ) );
            throw new SerializationException(e);
        }
    }

    public Map<String, String> getStringMap() {
        try {
            // Values are converted with String.valueOf, so a JSON null value becomes the text
            // "null". Key order is kept.
            JsonObject map = json.getJsonObject(currentPropertyName);
            return toMap(map);
        } catch (Exception e) {
            logger.error(String.format("[Property '%s'] Incorrect value type Object or value", currentPropertyName));
            throw new SerializationException(e);
        }
    }

    public boolean isCiReference() {
        // a property whose value is not a nested object is a reference by ID
        JsonValue prop = json.get(currentPropertyName);
        // Any current value that is not a nested object counts as a reference by id, including a
        // missing key; with no current property the result is false.
        return currentPropertyName != null && (prop == null || prop.getValueType() != JsonValue.ValueType.OBJECT);
    }

    public String getCiReference() {
        // Goes through getStringValue, so a numeric id such as 5 is returned as "5".
        return getStringValue();
    }

    public List<String> getCiReferences() {
        return getStringValues();
    }

    public CiListReader getCurrentCiListReader() {
        try {
            return new CiListJson2Reader(json.getJsonArray(currentPropertyName));
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    /**
     * A missing "validation-messages" key gives a null array, which surfaces as
     * SerializationException rather than an empty list.
     */
    public List<ValidationMessage> getValidationMessages() {
        List<ValidationMessage> messages = new ArrayList<>();

        try {
            JsonArray array = json.getJsonArray("validation-messages");
            for (int i=0; i<array.size(); i++) {
                messages.add(toMessage(array.getJsonObject(i)));
            }
            return messages;
        } catch (Exception e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public Map<String, ExternalProperty> getExternalProperties() {
        // Each entry must be an object with "kind" equal to "lookup" plus "key" and "provider".
        // Any other kind throws IllegalArgumentException, and only JsonException is converted to
        // SerializationException, so other failures propagate unchanged.
        try {
            HashMap<String, ExternalProperty> result = new HashMap<String, ExternalProperty>();
            JsonObject object = json.getJsonObject("external-properties");
            for (String key : object.keySet()) {
                JsonObject jsonObject = object.getJsonObject(key);
                String kind = jsonObject.getString("kind");
                if (kind.equals("lookup")) {
                    LookupValueKey lookupValueKey = new LookupValueKey();
                    lookupValueKey.setKey(jsonObject.getString("key"));
                    lookupValueKey.setProviderId(jsonObject.getString("provider"));
                    result.put(key, lookupValueKey);
                } else {
                    throw new IllegalArgumentException("Unknown external property kind: '" + kind+"'.");
                }
            }
            return result;
        } catch (JsonException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Keeps the key order of the JSON object, which fixes the order in which the cursor visits
     * properties.
     */
    private static Collection<String> properties(JsonObject jsonObject) {
        List<String> properties = new ArrayList<>();
        for (String key : jsonObject.keySet()) {
            if (!isSpecialKey(key)) {
                properties.add(key);
            }
        }
        return properties;
    }

    private static boolean isSpecialKey(String key) {
        // Keys treated as metadata rather than properties: "id", "type" and any key with a "$"
        // prefix such as "$token" or "$createdAt".
        return "id".equals(key) || "type".equals(key) || (null != key && key.startsWith("$"));
    }

    private static List<String> toList(JsonArray array) {
        List<String> strings = new ArrayList<String>(array.size());
        for (int i = 0; i < array.size(); i++) {
            // Dropping NULL values
            if (!array.isNull(i)) {
                strings.add(array.getString(i));
            }
        }
        return strings;
    }

    private static Map<String, String> toMap(JsonObject object) {
        Map<String, String> map = new LinkedHashMap();
        for (String key : object.keySet()) {
            map.put(key, String.valueOf(getStringOrNull(object,key)));
        }
        return map;
    }
    private static ValidationMessage toMessage(JsonObject jsonObject) {
        // "ci" and "message" are required, while "property" and "level" may be absent and are
        // passed on as null.
        return new ValidationMessage(jsonObject.getString("ci"), getStringOrNull(jsonObject, "property"),
                jsonObject.getString("message"), getStringOrNull(jsonObject, "level"));
    }

    private String getStringOrNull(String key) { return getStringOrNull(json, key);}
    private static String getStringOrNull(JsonObject json,String key){
        try {
            // Absent and JSON-null keys both give null. A non-string value raises
            // ClassCastException, which is not a JsonException and so propagates unwrapped.
            if(!json.containsKey(key)){
                return null;
            }
            if(json.isNull(key)){
                return null;
            }
            return json.getString(key);
        } catch (JsonException e) {
            throw new SerializationException(e);
        }

    }

    private DateTime getDateTimeOrNull(String key){
        String value = getStringOrNull(key);
        if(value == null){
            return null;
        }
        // The string is parsed with the same adapter type the writer uses to format dates, so
        // written timestamps read back.
        return new DateTimeAdapter().unmarshal(value);

    }


}
