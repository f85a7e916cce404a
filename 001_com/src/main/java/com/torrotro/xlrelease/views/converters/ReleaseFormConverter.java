/*
 * Builds a new Release from a form. Plain fields are copied as they are, and both user fields are
 * cut down to usernames. Each variable view becomes a typed Variable through toVariable. Nothing
 * is looked up or checked against stored data here.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.VariableView;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Turns a release form into the release (or template) data that the release service takes; its
 * variables carry the values by key.
 */
@Component
public class ReleaseFormConverter {

    public Release toRelease(ReleaseForm form) {
        Release release = new Release();
        release.setTitle(form.getTitle());
        release.setDescription(form.getDescription());
        // A form without an owner gives a null owner instead of a failure; the script user below
        // is treated the same way.
        release.setOwner(form.getOwner() == null ? null : form.getOwner().getUsername());
        release.setScheduledStartDate(form.getScheduledStartDate());
        release.setDueDate(form.getDueDate());
        release.setPlannedDuration(form.getPlannedDuration());
        release.setTags(form.getTags());
        release.setFlagStatus(form.getFlagStatus());
        release.setFlagComment(form.getFlagComment());
        release.setAutoStart(form.isAutoStart());
        release.setAbortOnFailure(form.isAbortOnFailure());
        release.setAllowPasswordsInAllFields(form.isAllowPasswordsInAllFields());
        release.setAllowConcurrentReleasesFromTrigger(form.isAllowConcurrentReleasesFromTrigger());
        release.setScriptUsername(form.getScriptUsername() == null ? null : form.getScriptUsername().getUsername());
        release.setScriptUserPassword(form.getScriptUserPassword());
        // A form with a null variable list still gives the release an empty list, never null.
        List<Variable> variables = new ArrayList<>();
        if (form.getVariables() != null) {
            form.getVariables().forEach(view -> variables.add(toVariable(view)));
        }
        release.setVariables(variables);
        return release;
    }

    /**
     * A key written as "${key}" is taken without its braces.
     */
    private Variable toVariable(VariableView view) {
        // The variable's class comes from the view's type name, which VariableView sets to the
        // string type unless the request names another.
        Variable variable = Type.valueOf(view.getType()).getDescriptor().newInstance(null);
        String key = view.getKey();
        // For example, "${env}" becomes "env", "${}" becomes an empty key, "env" and "${env" stay
        // as they are, and a null key stays null.
        if (key != null && key.startsWith("${") && key.endsWith("}")) {
            key = key.substring(2, key.length() - 1);
        }
        variable.setKey(key);
        // The value goes in untyped; setUntypedValue takes it as it comes from the view.
        variable.setUntypedValue(view.getValue());
        return variable;
    }
}
