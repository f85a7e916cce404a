package com.torrotro.xlrelease.variable;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Ids and creation of variables before they are stored.
 */
public class VariablePersistenceHelper {

    private VariablePersistenceHelper() {
    }

    /**
     * Gives every variable that has no id, or one that is not under the parent, a new id under the parent.
     */
    public static void fixUpVariableIds(String parentId, Iterable<Variable> variables, CiIdService ciIdService) {
        String prefix = Ids.isNullId(parentId) ? null : Ids.normalizeId(parentId) + Ids.SEPARATOR;
        for (Variable variable : variables) {
            String id = variable.getId();
            if (Ids.isNullId(id) || (prefix != null && !Ids.normalizeId(id).startsWith(prefix))) {
                variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), parentId));
            }
        }
    }

    /**
     * Adds a text variable to the release for each variable that the item, a part of the release, or any other
     * part of it uses and that the release has none for, and gives every variable of the release that needs one an
     * id; returns the new variables.
     */
    public static List<Variable> scanAndBuildNewVariables(Release release, ConfigurationItem item, CiIdService ciIdService) {
        Set<String> knownKeys = new HashSet<>(release.getVariablesByKeys().keySet());
        release.scanAndAddNewVariables();
        List<Variable> newVariables = release.getVariables().stream()
                .filter(variable -> !knownKeys.contains(variable.getKey()))
                .collect(Collectors.toList());
        fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        return newVariables;
    }
}
