/*
 * Checks a release trigger's template: an empty id, an id not in the repository or an id that is
 * not a template yields one ValidationMessage on "template", and any other kind of trigger yields
 * none. TriggerService runs it alongside its other validators.
 */
package com.torrotro.xlrelease.triggers.scheduled.validators;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.repository.ReleaseRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The rule of a release trigger: its template is a stored template.
 */
@Component
public class ReleaseTriggerValidator {
    private final ReleaseRepository releaseRepository;

    @Autowired
    public ReleaseTriggerValidator(ReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public List<ValidationMessage> validate(Trigger trigger) {
        List<ValidationMessage> messages = new ArrayList<>();
        // Triggers that are not ReleaseTrigger pass with the empty list.
        if (trigger instanceof ReleaseTrigger) {
            String template = ((ReleaseTrigger) trigger).getTemplate();
            // The short-circuit order keeps an empty id away from the repository and calls
            // isTemplate only on an id that exists. A null template appears in the message as
            // 'null'.
            if (Strings.isNullOrEmpty(template) || !releaseRepository.exists(template) || !releaseRepository.isTemplate(template)) {
                messages.add(new ValidationMessage(trigger.getId(), "template", String.format("'%s' is no template", template), null));
            }
        }
        return messages;
    }
}
