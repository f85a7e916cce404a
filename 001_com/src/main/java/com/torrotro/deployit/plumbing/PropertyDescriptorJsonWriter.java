/*
 * Serves a PropertyDescriptor as a JSON object through JAX-RS. writeTo builds the text with toJson
 * and sends its UTF-8 bytes. writePropertyDescriptor renders onto any JsonWriter: first the fixed
 * fields in a set order, then enumValues, hidden, annotations and inputHint, each only when it has
 * content. Every object and array it opens is closed inside the same call, so it can be nested in
 * a larger document.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.InputHint;
import com.torrotro.deployit.plugin.api.reflect.InputHintValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

    private static final Logger logger = LoggerFactory.getLogger(PropertyDescriptorJsonWriter.class);

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Returns true for every class, generic type and media type it is asked about.
        return true;
    }

    @Override
    public long getSize(PropertyDescriptor propertyDescriptor, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is not known in advance, since the JSON is only built in
        // writeTo.
        return -1;
    }

    @Override
    public void writeTo(PropertyDescriptor propertyDescriptor, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {
        // The whole document is built in memory and written in one call. The stream is neither
        // flushed nor closed here.
        outputStream.write(toJson(propertyDescriptor).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(PropertyDescriptor propertyDescriptor) {
        // Collecting into a StringWriter lets toJson return the JSON as a String, without an
        // output stream.
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writePropertyDescriptor(writer, propertyDescriptor);
        return stringWriter.toString();
    }

    static void writePropertyDescriptor(JsonWriter writer, PropertyDescriptor propertyDescriptor) {
        writer.object();
        writer.key("name").value(propertyDescriptor.getName());
        writer.key("fqn").value(propertyDescriptor.getFqn());
        writer.key("label").value(propertyDescriptor.getLabel());
        // Kind and size are enums and are written as their constant names.
        writer.key("kind").value(propertyDescriptor.getKind().name());
        writer.key("description").value(propertyDescriptor.getDescription());
        writer.key("category").value(propertyDescriptor.getCategory());
        writer.key("asContainment").value(propertyDescriptor.isAsContainment());
        writer.key("inspection").value(propertyDescriptor.isInspectionProperty());
        writer.key("required").value(propertyDescriptor.isRequired());
        writer.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
        writer.key("password").value(propertyDescriptor.isPassword());
        writer.key("transient").value(propertyDescriptor.isTransient());
        writer.key("size").value(propertyDescriptor.getSize().name());
        writer.key("referencedType").value(propertyDescriptor.getReferencedType());
        writer.key("default").value(propertyDescriptor.getDefaultValue());

        // CollectionUtils.isEmpty covers both null and empty lists. In either case the enumValues
        // key is left out rather than written as an empty array.
        if (!CollectionUtils.isEmpty(propertyDescriptor.getEnumValues())) {
            writer.key("enumValues");
            writer.array();
            for (String enumVal : propertyDescriptor.getEnumValues()) {
                writer.value(enumVal);
            }
            writer.endArray();
        }

        // The hidden key is only ever written as true. A visible property has no hidden key, so
        // readers must treat a missing key as false.
        if (propertyDescriptor.isHidden()) {
            writer.key("hidden").value(true);
        }

        // Each annotation becomes an object keyed by its simple class name, holding one key per
        // declared member with that member's value on this annotation.
        final List<Annotation> annotations = PropertyDescriptorJsonWriterHelper.getAllDescriptorAnnotations(propertyDescriptor);
        if (!annotations.isEmpty()) {
            writer.key("annotations");
            writer.object();
            annotations.forEach(annotation -> {
                writer.key(annotation.annotationType().getSimpleName());
                writer.object();
                // Class.getDeclaredMethods returns methods in no particular order, so member keys
                // within an annotation object can come out in any order.
                Arrays.stream(annotation.annotationType().getDeclaredMethods()).forEach(method -> {
                    try {
                        Object value = method.invoke(annotation);

                        // An empty-string member becomes JSON null: a member label() returning ""
                        // gives "label": null. Other values are passed to value() unchanged.
                        if (value instanceof String && ((String) value).isEmpty()) {
                            writer.key(method.getName()).value(null);
                        } else {
                            writer.key(method.getName()).value(value);
                        }
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        logger.error("Error occurred while trying to serialize annotation", ex);
                    }
                });
                writer.endObject();
            });
            writer.endObject();
        }

        if (propertyDescriptor.getInputHint() != null) {
            InputHint hint = propertyDescriptor.getInputHint();
            writer.key("inputHint");
            writer.object();
            // The hint's referenced type is written by its name and only when set. The values key
            // is written even when the hint has no values, giving an empty array.
            if (hint.getReferencedType() != null) {
                writer.key("referencedType").value(hint.getReferencedType().getName());
            }
            writer.key("values");
            writer.array();
            for (InputHintValue inputHintValue : propertyDescriptor.getInputHint().getValues()) {
                writer.object();
                writer.key("label").value(inputHintValue.getLabel());
                writer.key("value").value(inputHintValue.getValue());
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }

        writer.endObject();
    }

}
