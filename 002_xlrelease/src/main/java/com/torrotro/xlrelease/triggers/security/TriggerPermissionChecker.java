/*
 * Maps trigger permissions onto the template a trigger belongs to and asks PermissionChecker about
 * that template. The id-based methods take the template from the trigger id with
 * Ids.releaseIdFrom, and the object-based ones go through templateOf, which also covers a trigger
 * with no id yet. The check methods hand off to PermissionChecker.check, while the can methods
 * return hasPermission's answer for filtering.
 */
package com.torrotro.xlrelease.triggers.security;

import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TRIGGER;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TRIGGER;

/**
 * The permissions on a trigger are those on its template: the template in its id, or, for a new trigger, the
 * template it names.
 */
@Component
public class TriggerPermissionChecker {
    private final PermissionChecker permissions;

    @Autowired
    public TriggerPermissionChecker(PermissionChecker permissions) {
        this.permissions = permissions;
    }

    public void checkViewTrigger(String triggerId) {
        permissions.check(VIEW_TRIGGER, Ids.releaseIdFrom(triggerId));
    }

    public void checkViewTrigger(Trigger trigger) {
        permissions.check(VIEW_TRIGGER, templateOf(trigger));
    }

    public void checkEditTrigger(String triggerId) {
        permissions.check(EDIT_TRIGGER, Ids.releaseIdFrom(triggerId));
    }

    public void checkEditTrigger(Trigger trigger) {
        permissions.check(EDIT_TRIGGER, templateOf(trigger));
    }

    public boolean canEditTrigger(Trigger trigger) {
        return permissions.hasPermission(EDIT_TRIGGER, templateOf(trigger));
    }

    public boolean canViewTrigger(Trigger trigger) {
        return permissions.hasPermission(VIEW_TRIGGER, templateOf(trigger));
    }

    /**
     * Keeps, in their original order, the ids whose template the user may edit. No trigger is
     * loaded, so each id is judged by its template part alone.
     */
    public List<String> filterEditableTriggers(List<String> triggerIds) {
        return triggerIds.stream().filter(id -> permissions.hasPermission(EDIT_TRIGGER, Ids.releaseIdFrom(id))).collect(Collectors.toList());
    }

    private static String templateOf(Trigger trigger) {
        // A stored trigger is judged by the template in its own id, even if its template field
        // names another one.
        if (!Ids.isNullId(trigger.getId())) {
            return Ids.releaseIdFrom(trigger.getId());
        }
        String template = trigger instanceof ReleaseTrigger ? ((ReleaseTrigger) trigger).getTemplate() : null;
        // A new trigger that is not a ReleaseTrigger, or that names no template, fails here
        // because no template is left to check against.
        checkArgument(!Ids.isNullId(template), "A trigger needs the template it creates releases from");
        return template;
    }
}
