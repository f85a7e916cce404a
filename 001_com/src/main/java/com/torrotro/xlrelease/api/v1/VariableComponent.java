/*
 * Handles the variables of releases: lookup, listing possible values, and creating, updating,
 * renaming, replacing and deleting variables. Before each write it loads the release and checks
 * that the release is not archived and that the caller may edit; replace and delete also require
 * an updatable release. Only after those checks does it hand the change to releaseActorService.
 * Reads go through releaseService and variableService, and some of them include archived releases.
 * Variable ids carry their release id and parent id, which Ids extracts to decide where a variable
 * lives. Possible values come from ValueProvider beans, indexed by their configuration class when
 * Spring calls setValueProviders after construction.
 */
package com.torrotro.xlrelease.api.v1;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.DateVariableUtils;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableComponent {

    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final VariableService variableService;

    private final ReleaseActorService releaseActorService;

    private ExternalVariableService externalVariableService;

    /**
     * Keyed by the exact configuration class and filled by setValueProviders. A lookup for a
     * subclass of a registered class finds nothing.
     */
    private Map<Class<? extends ValueProviderConfiguration>, ValueProvider> valueProvidersPerType = new HashMap<>();

    @Autowired
    public VariableComponent(PermissionChecker permissions,
                             ReleaseService releaseService,
                             VariableService variableService,
                             ReleaseActorService releaseActorService,
                             ExternalVariableService externalVariableService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.variableService = variableService;
        this.releaseActorService = releaseActorService;
        this.externalVariableService = externalVariableService;
    }

    /**
     * Spring injects every ValueProvider bean here. If two report the same configuration class,
     * the later one in the list replaces the earlier one.
     */
    @Autowired
    public void setValueProviders(List<? extends ValueProvider<?, ? extends ValueProviderConfiguration>> valueProviders) {
        valueProviders.forEach(valueProvider -> {
            valueProvidersPerType.put(valueProvider.getValueProviderConfigurationClass(), valueProvider);
        });
    }

    public List<Variable> getVariables(String containerId) {
        // Archived releases are included. View permission is checked on the loaded release before
        // its variables are returned.
        Release container = releaseService.findByIdIncludingArchived(containerId);
        permissions.checkView(container);
        return container.getVariables();
    }

    public Variable getVariable(String variableId) {
        // View permission is checked on the owning release before the id is resolved further.
        permissions.checkView(Ids.releaseIdFrom(variableId));
        String releaseId = Ids.releaseIdFrom(variableId);
        String parentId = Ids.getParentId(variableId);

        // A parent equal to the release id marks a release variable, which is read directly from
        // variableService with archives included.
        if (releaseId.equals(parentId)) {
            return variableService.findByIdIncludingArchived(variableId);
        } else if (Ids.isTaskId(parentId)) {
            Release container = releaseService.findByIdIncludingArchived(releaseId);
            Task task = container.getTask(parentId);
            if (task instanceof CreateReleaseTask) {
                return ((CreateReleaseTask) task).getTemplateVariables().stream()
                        .filter(variable -> variable.getId().equals(variableId))
                        .findFirst()
                        .orElseThrow(() ->
                                new LogFriendlyNotFoundException("Variable '%s' does not exist in the repository or archive", variableId)
                        );
            } else {
                throw new IllegalArgumentException(String.format("Variable '%s' is not a create release task template variable", variableId));
            }

        }
        // Reached when the parent is neither the release nor a task.
        throw new IllegalArgumentException(String.format("Variable '%s' is neither a release variable nor a create release task template variable", variableId));
    }

    /**
     * Package-private. Returns an empty list when the variable has no value provider
     * configuration; otherwise the provider registered for that configuration's exact class
     * supplies the values.
     */
    Collection<Object> getVariablePossibleValues(String variableId) {
        Collection<Object> values = Collections.emptyList();
        final Variable variable = getVariable(variableId);
        ValueProviderConfiguration valueProviderConfiguration = variable.getValueProvider();
        if (valueProviderConfiguration != null) {
            ValueProvider valueProvider = valueProvidersPerType.get(valueProviderConfiguration.getClass());
            values = valueProvider.possibleValues(valueProviderConfiguration);
        }
        return values;
    }

    public boolean isVariableUsed(String variableId) {
        final Variable variable = getVariable(variableId);
        // The usage check runs on the release loaded by findById, while the variable was resolved
        // by getVariable, which also searches archives.
        final Release container = releaseService.findById(Ids.releaseIdFrom(variableId));
        return container.isVariableUsed(variable);
    }

    public void replaceVariable(String variableId, VariableOrValue replacement) {
        // The steps run in this order: a null check on the replacement, release updatable, not
        // archived, edit permission, type conversion and then the consistency checks.
        Checks.checkNotNull(replacement, "Variable replacement must be defined");

        String releaseId = Ids.releaseIdFrom(variableId);
        final Release container = releaseService.findById(releaseId);
        final Variable variable = variableService.findById(variableId);

        Preconditions.checkArgument(container.isUpdatable(), "Cannot replace variable in release '%s' because it is %s.", container.getTitle(), container.getStatus());
        releaseService.checkNotArchived(releaseId);
        permissions.checkEditVariable(container, variable);

        // Conversion must come before the checks: a String or Long sent for a date variable
        // becomes a Date before isValueAssignableFrom inspects it.
        convertValueToAppropriateType(variable, replacement);
        assertReplacementPreconditions(container, variable, replacement);

        releaseActorService.replaceVariable(variable, replacement);
    }

    /**
     * A non-empty variable reference takes precedence over a value. When neither a reference nor a
     * value is set, no check applies.
     */
    private void assertReplacementPreconditions(Release container, Variable variable, VariableOrValue replacement) {
        if (!Strings.isNullOrEmpty(replacement.getVariable())) {
            // The reference must consist of exactly one variable and nothing else.
            Preconditions.checkArgument(VariableHelper.containsOnlyVariable(replacement.getVariable()),
                "Variable '%s' in release '%s' can be replaced by only one other variable.",
                variable.getKey(),
                container.getTitle()
            );

            // With only one variable allowed, the set holds a single key. Its syntax is stripped
            // so it can be compared with plain keys such as variable.getKey().
            final Set<String> replacementVariableKeys = VariableHelper.collectVariables(replacement.getVariable());
            final String replacementVariableKey = VariableHelper.withoutVariableSyntax(replacementVariableKeys.iterator().next());

            Preconditions.checkArgument(
                !replacementVariableKey.equals(variable.getKey()),
                "Variable '%s' in release '%s' cannot be replaced by itself.",
                variable.getKey(),
                container.getTitle()
            );

            // A reference to a key that is not in the release passes without a type check. A
            // reference to an existing variable needs an equal type.
            final Map<String, Variable> existingVariableMap = container.getVariablesByKeys();
            final Variable existingVariable = existingVariableMap.get(replacementVariableKey);
            if (null != existingVariable) {
                Preconditions.checkArgument(
                    variable.getType().equals(existingVariable.getType()),
                    "Cannot replace variable '%s' of type '%s' in release '%s' with an existing variable '%s' of type '%s'. Types must match.",
                    variable.getKey(),
                    variable.getType(),
                    container.getTitle(),
                    existingVariable.getKey(),
                    existingVariable.getType()
                );
            }

        } else if (null != replacement.getValue()) {
            // A plain value must be assignable according to the variable itself. The message names
            // the value's runtime class.
            Preconditions.checkArgument(
                variable.isValueAssignableFrom(replacement.getValue()),
                "Variable '%s' in release '%s' cannot be replaced by an incompatible value of type '%s'.",
                variable.getKey(),
                container.getTitle(),
                replacement.getValue().getClass().getName()
            );
        }
    }

    public void deleteVariable(String variableId) {
        String releaseId = Ids.releaseIdFrom(variableId);
        final Release container = releaseService.findById(releaseId);
        final Variable variable = variableService.findById(variableId);

        // Uses the same guards as replaceVariable. After them, a variable that is still referenced
        // in the release cannot be removed and must be replaced first.
        Preconditions.checkArgument(container.isUpdatable(), "Can't delete variable from release '%s' because it is %s", container.getTitle(), container.getStatus());
        releaseService.checkNotArchived(releaseId);
        permissions.checkEditVariable(container, variable);
        // isVariableUsed resolves the variable and the release again from the id.
        Preconditions.checkArgument(!isVariableUsed(variableId), String.format("Variable '%s' is still used. Replace it before you try to delete it.", variable.getKey()));

        releaseActorService.deleteVariable(variableId);
    }

    public Variable createVariable(String containerId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The key is required. Archive state, edit permission and the external variable reference
        // are checked before the release is loaded.
        Checks.checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");
        releaseService.checkNotArchived(containerId);
        permissions.checkEdit(containerId);
        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());

        final Release container = releaseService.findById(containerId);

        // Keys must be unique within the release: an existing key in the key map gives
        // ItemConflictException.
        if (container.getVariablesByKeys().containsKey(variable.getKey()))
            throw new ItemConflictException("A variable already exists by key [%s] in [%s]", variable.getKey(), containerId);

        return releaseActorService.createVariable(variable.toReleaseVariable(), containerId);
    }

    public Variable updateVariable(String oldVariableId, Variable newVariable) {
        // The path id and the body id must agree, and global variable ids are refused with
        // ItemConflictException.
        VariableHelper.checkVariableIdsAreTheSame(oldVariableId, newVariable.getId());
        if (VariableHelper.isGlobalVariableId(newVariable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the release variable", newVariable.getId());
        }

        // The archive check and the release lookup both use the new variable's id, while the old
        // variable is read with archives included.
        releaseService.checkNotArchived(newVariable.getId());

        final Release release = releaseService.findById(Ids.releaseIdFrom(newVariable.getId()));
        final Variable oldVariable = variableService.findByIdIncludingArchived(oldVariableId);
        // Edit permission is checked for the new variable against the release.
        permissions.checkEditVariable(release, newVariable);

        Variable var = null;

        // An unchanged key is a plain update. A changed key is a rename, which is allowed only
        // when the old and new types are equal.
        if (oldVariable.getKey().equals(newVariable.getKey())) {
            // simply update
            var = releaseActorService.updateVariable(newVariable.getId(), newVariable);
        } else {
            Checks.checkArgument(oldVariable.getType().equals(newVariable.getType()),
                    "Variable id [%s] of type [%s] cannot be renamed to a variable [%s] of type [%s].",
                    oldVariable.getKey(), oldVariable.getType(), newVariable.getKey(), newVariable.getType());
            var = releaseActorService.renameVariable(oldVariableId, newVariable);
        }
        return var;
    }

    public List<Variable> updateVariables(String releaseId, List<Variable> variables) {
        // The list is validated by VariableHelper before archive state and edit permission are
        // checked.
        VariableHelper.checkVariables(variables);

        releaseService.checkNotArchived(releaseId);
        permissions.checkEdit(releaseId);
        final Release release = releaseService.findById(releaseId);

        // Each submitted variable must already be in the release, and the counts must match, so
        // this call cannot add or drop variables; deletion goes through deleteVariable.
        variables.forEach(v ->
                Preconditions.checkArgument(release.getVariables().contains(v),
                        "Cannot update variable [%s] which doesn't belong to release [%s]", v.getId(), releaseId));

        Preconditions.checkArgument(variables.size() == release.getVariables().size(),
                "Cannot remove variables from a release variable list. Please use the DELETE operation to remove variables.");

        releaseActorService.updateVariables(releaseId, variables);
        // The release is read again after the actor update, so the returned list reflects the
        // stored state rather than the submitted one.
        Release updatedRelease = releaseService.findById(releaseId);
        return updatedRelease.getVariables();
    }

    /**
     * Changes the replacement in place, and only for date variables. A String is parsed with
     * DateVariableUtils.parseDate, and a Long is read as epoch milliseconds, so 86400000 becomes
     * the Date one day after the epoch. Other value types are left as they are.
     */
    private void convertValueToAppropriateType(Variable variable, VariableOrValue replacement) {
        if (variable instanceof DateVariable && replacement.getValue() != null) {
            if (replacement.getValue() instanceof String) {
                replacement.setValue(DateVariableUtils.parseDate((String) replacement.getValue()));
            } else if (replacement.getValue() instanceof Long) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((Long) replacement.getValue());
                replacement.setValue(calendar.getTime());
            }
        }
    }
}
