/*
 * Reads a password field as a plain string and refuses it when PasswordVerificationUtils reports
 * the value as already encrypted.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.io.IOException;

public class PasswordDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        String val = jsonParser.readValueAs(String.class);
        // The refusal is an IllegalArgumentException. Any value that passes the check is returned
        // unchanged.
        if(PasswordVerificationUtils.isValueEncrypted(val)) {
            throw new IllegalArgumentException("Could not accept encrypted password");
        }
        return val;
    }
}
