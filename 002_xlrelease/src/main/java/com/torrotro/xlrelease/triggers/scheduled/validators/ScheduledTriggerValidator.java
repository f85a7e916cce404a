package com.torrotro.xlrelease.triggers.scheduled.validators;

import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.domain.Trigger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;

/**
 * The rule of a scheduled trigger: the "schedule" that its type declares is a cron expression of six fields, seconds
 * first.
 */
@Component
public class ScheduledTriggerValidator {
    static final String SCHEDULE = "schedule";

    public List<ValidationMessage> validate(Trigger trigger) {
        List<ValidationMessage> messages = new ArrayList<>();
        if (trigger.hasProperty(SCHEDULE) && !CronExpression.isValidExpression(trigger.getProperty(SCHEDULE))) {
            messages.add(new ValidationMessage(trigger.getId(), SCHEDULE, String.format("'%s' is no cron expression", (Object) trigger.getProperty(SCHEDULE)), null));
        }
        return messages;
    }
}
