package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;

import java.io.IOException;

public class TaskRecoverOpSerializer extends JsonSerializer<TaskRecoverOp> {

    /**
     * Writes the label so that it matches TaskRecoverOpDeserializer; value must not be null.
     */
    @Override
    public void serialize(TaskRecoverOp value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.getLabel());
    }
}
