package com.torrotro.xlrelease.triggers.event_based.validators;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.domain.Trigger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The rule of an event-based trigger: the "eventType" that its type declares names the events it reacts to.
 */
@Component
public class EventBasedTriggerValidator {
    static final String EVENT_TYPE = "eventType";

    public List<ValidationMessage> validate(Trigger trigger) {
        List<ValidationMessage> messages = new ArrayList<>();
        if (trigger.hasProperty(EVENT_TYPE) && Strings.isNullOrEmpty(trigger.getProperty(EVENT_TYPE))) {
            messages.add(new ValidationMessage(trigger.getId(), EVENT_TYPE, "An event-based trigger needs the type of its events", null));
        }
        return messages;
    }
}
