package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;

import java.io.IOException;

/**
 * Reads the JSON string label and resolves it with TaskRecoverOp.fromLabel.
 */
public class TaskRecoverOpDeserializer extends JsonDeserializer<TaskRecoverOp> {

    @Override
    public TaskRecoverOp deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // How unknown labels are handled depends on fromLabel.
        return TaskRecoverOp.fromLabel(p.readValueAs(String.class));
    }
}
