/*
 * Streams configuration items as JSON through a javax.json generator writing to a Writer. Callers
 * must nest calls the way the generator expects: startCi or startList, then for each property
 * startProperty followed by exactly one value call, then endCi or endList. Metadata is written
 * under "$" keys, and null audit values are left out, which matches what CiJson2Reader skips and
 * defaults to null. With the no-argument constructor the output collects in a StringWriter and
 * toString returns the JSON text.
 */
package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ExternalProperty;
import com.torrotro.deployit.plugin.api.udm.lookup.LookupValueKey;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.xstream.DateTimeAdapter;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.json.stream.JsonGenerator;

import org.joda.time.DateTime;

/**
 * Json object Writer implementation.
 *
 */
public class CiJson2Writer implements CiWriter, Closeable {
    /**
     * Destination of all output; toString returns this writer's toString, which is the JSON text
     * only when it is a StringWriter.
     */
    protected final Writer writer;
    protected final JsonGenerator json;
    protected final DateTimeAdapter dateTimeAdapter = new DateTimeAdapter();


    public CiJson2Writer() {
        this(new StringWriter());
    }

    public CiJson2Writer(Writer wr) {
        this.writer = wr;
        this.json = JsonWithCachedProvider.createGenerator(wr);
    }


    public Writer getWriter() {
        return writer;
    }

    @Override
    public String toString() {
        // Reflects only what the generator has flushed, so the text is complete after endCi or
        // endList.
        return this.writer.toString();
    }

    public void startList() {
        json.writeStartArray();
    }

    public void endList() {
        // Flushing after each closed list or CI pushes the buffered JSON into the underlying
        // writer, so toString sees it.
        json.writeEnd();
        json.flush();
    }

    public void startCi(String type, String id) {
        json.writeStartObject();
        // A null id is written as JSON null rather than omitted, which the reader's isNull check
        // turns back into a null id.
        if (null == id) {
            json.writeNull("id");
        } else {
            json.write("id", id);
        }
        // The type follows the id, and both precede anything else in the object.
        json.write("type", type);
    }

    public void endCi() {
        json.writeEnd();
        json.flush();
    }

    public void token(String token) {
        // A null token is written as an empty string rather than skipped.
        json.write("$token", token != null ? token : "");
    }

    public void ciAttributes(CiAttributes ciAttributes) {
        addStringAttribute("$createdBy", ciAttributes.getCreatedBy());
        addDateAttribute("$createdAt", ciAttributes.getCreatedAt());
        addStringAttribute("$lastModifiedBy", ciAttributes.getLastModifiedBy());
        addDateAttribute("$lastModifiedAt",ciAttributes.getLastModifiedAt());

        // Written as text, e.g. 42 becomes "42", because the reader parses this key with
        // Integer.parseInt on a string.
        Integer scmTraceabilityDataInt = ciAttributes.getScmTraceabilityDataId();
        String scmTraceabilityData = null;
        if(scmTraceabilityDataInt != null){
            scmTraceabilityData = scmTraceabilityDataInt.toString();
        }
        addStringAttribute("$scmTraceabilityDataId",scmTraceabilityData);
    }

    public void ciFileAttribute(String fileIdentifier) {
        // Unlike the audit keys this one has no "$" prefix, so the reader treats "file" as an
        // ordinary property.
        addStringAttribute("file", fileIdentifier);
    }

    /**
     * Null values are left out entirely; the reader returns null for missing keys, so absent and
     * null read back the same.
     */
    private void addStringAttribute(String attributeName, String attributeValue) {
        if (attributeValue != null) {
            json.write(attributeName, attributeValue);
        }
    }

    private void addDateAttribute(String attributeName, DateTime attributeValue){
        if(attributeValue != null){
            json.write(attributeName, dateTimeAdapter.marshal(attributeValue));
        }
    }

    public void startProperty(String name) {
        // Writes only the key; the following value call supplies the value, and without one the
        // generator rejects the next key or end.
        json.writeKey(name);
    }

    public void endProperty() {
        // the property key is followed by its value directly, so there is nothing to close
        json.flush();
    }

    /**
     * Numbers and booleans become JSON literals, null becomes JSON null, and anything else becomes
     * a string via toString. A Float widens to double, so 0.1f is written as 0.10000000149011612.
     */
    public void valueAsString(Object object) {
        if (null == object) {
            json.writeNull();
        } else if (object instanceof Integer) {
            json.write(Integer.class.cast(object));
        } else if (object instanceof Long) {
            json.write(Long.class.cast(object));
        } else if (object instanceof Byte) {
            json.write(Byte.class.cast(object));
        } else if (object instanceof Short) {
            json.write(Short.class.cast(object));
        } else if (object instanceof Double) {
            json.write(Double.class.cast(object));
        } else if (object instanceof Float) {
            json.write(Float.class.cast(object));
        } else if (object instanceof Boolean) {
            json.write(Boolean.class.cast(object));
        } else if (object instanceof BigDecimal) {
            json.write(BigDecimal.class.cast(object));
        } else if (object instanceof BigInteger) {
            json.write(BigInteger.class.cast(object));
        }else if (object instanceof String) {
            json.write(String.class.cast(object));
        } else {
            json.write(object.toString());
        }
    }

    /**
     * Null elements are written as JSON null; the reader's getStringValues drops them on the way
     * back in.
     */
    public void valuesAsStrings(Collection<?> objects) {
        json.writeStartArray();

        for (Object object : objects) {
            valueAsString(object);
        }
        json.writeEnd();
    }

    /**
     * Keys become text with String.valueOf, so a null key is written as "null", and values follow
     * the same rules as valueAsString.
     */
    public void mapAsStrings(Map<?, ?> objects) {
        json.writeStartObject();
        for (Object key : objects.keySet()) {
            json.writeKey(String.valueOf(key));
            valueAsString(objects.get(key));
        }
        json.writeEnd();
    }

    public void ciReference(String ciId) {
        valueAsString(ciId);
    }

    public void ciReferences(Collection<String> references) {
        valuesAsStrings(references);
    }


    public void typedCiReference(ConfigurationItemId ci) {
        // A typed reference is an object {"ci": id, "type": type}; the type key is omitted when
        // the item has no type.
        json.writeStartObject();
        json.write("ci", ci.getId());
        if (ci.getType() != null) {
            json.write("type", ci.getType().toString());
        }
        json.writeEnd();
    }

    public void typedCiReferences(Collection<ConfigurationItemId> references) {
        json.writeStartArray();
        for (ConfigurationItemId ci : references) {
            typedCiReference(ci);
        }
        json.writeEnd();
    }




    @Override
    public void validationMessages(List<ValidationMessage> validations) {
        // Writes its own key, so this must be called while inside a CI object, not after
        // startProperty.
        json.writeKey("validation-messages");
        json.writeStartArray();
        for (ValidationMessage validation : validations) {
            json.writeStartObject();
            json.write("level", validation.getLevel().name());
            json.write("ci", validation.getCiId());
            // The property name is optional; the reader reads "property" and "level" with null
            // defaults and requires "ci" and "message".
            if (validation.getPropertyName() != null) {
                json.write("property", validation.getPropertyName());
            }
            json.write("message", validation.getMessage());
            json.writeEnd();
        }
        json.writeEnd();
    }

    public void close() throws IOException {
        // Closing the generator also closes the underlying writer.
        this.json.close();
    }

    @Override
    public void externalProperties(Map<String, ExternalProperty> externalProperties) {
        json.writeKey("external-properties");
        json.writeStartObject();
        for (Map.Entry<String, ExternalProperty> entry :  externalProperties.entrySet()) {
            json.writeKey(entry.getKey());
            json.writeStartObject();
            ExternalProperty externalProperty = entry.getValue();
            // Only lookup keys get fields; any other ExternalProperty kind is written as an empty
            // object.
            if (externalProperty instanceof LookupValueKey) {
                LookupValueKey lookupValueKey = (LookupValueKey) externalProperty;
                json.write("kind", "lookup");
                json.write("key", lookupValueKey.getKey());
                json.write("provider", lookupValueKey.getProviderId());
            }
            json.writeEnd();
        }
        json.writeEnd();
    }



}
