/*
 * Serializes a password field as the fixed mask from PasswordVerificationUtils instead of its
 * value.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.io.IOException;

public class PasswordSerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String s, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // The argument s is ignored, so every password, whatever its content or length, comes out
        // identical.
        jsonGenerator.writeString(PasswordVerificationUtils.PASSWORD_MASK());
    }

}
