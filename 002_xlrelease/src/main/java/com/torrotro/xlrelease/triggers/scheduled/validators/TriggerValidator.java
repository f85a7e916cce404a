/*
 * Returns one message on the "title" property when the title is null or empty, and an empty list
 * otherwise; TriggerService runs it first of its validators.
 */
package com.torrotro.xlrelease.triggers.scheduled.validators;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.domain.Trigger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The rule of every trigger: it has a title.
 */
@Component
public class TriggerValidator {

    public List<ValidationMessage> validate(Trigger trigger) {
        List<ValidationMessage> messages = new ArrayList<>();
        // A title made only of spaces passes, since only null and "" are caught.
        if (Strings.isNullOrEmpty(trigger.getTitle())) {
            messages.add(new ValidationMessage(trigger.getId(), "title", "A trigger needs a title", null));
        }
        return messages;
    }
}
