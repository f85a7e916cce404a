/*
 * Variables of a release live inside the release: each change loads the release by the id derived
 * from the variable id, edits its list, and writes the whole release back before publishing an
 * event. Global variables form one GlobalVariables item that is read, or built empty, on demand
 * and saved with create or update depending on whether it exists; those changes publish no event.
 * Renaming or replacing a variable rewrites its ${key} text in every string property of the
 * release, its phases, its tasks and the PythonScript of custom script tasks. checkKeyIsFree and
 * keepStoredPassword guard both kinds of variable alike.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariableCreateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableDeleteOperation;
import com.torrotro.xlrelease.events.ReleaseVariableUpdateOperation;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCis;

/**
 * The variables of releases and templates, kept in the release, and the global variables, kept as one item under
 * {@link #GLOBAL_VARIABLES_ID}. Keys are unique within a release and among the global variables.
 */
@Service
public class VariableService {
    /**
     * Ids under this prefix followed by the separator count as global variables in isGlobal.
     */
    public static final String GLOBAL_VARIABLES_ID = "Configuration/variables/global";

    private final ReleaseRepository releaseRepository;
    private final ConfigurationRepository configurationRepository;
    private final ArchivingService archivingService;
    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;

    @Autowired
    public VariableService(ReleaseRepository releaseRepository, ConfigurationRepository configurationRepository,
                           ArchivingService archivingService, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.releaseRepository = releaseRepository;
        this.configurationRepository = configurationRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    /**
     * A global variable, or a variable of a release or template.
     */
    @Timed
    public Variable findById(String variableId) {
        // Routed by the id prefix. A release variable's release id is derived from the variable id
        // itself.
        if (isGlobal(variableId)) {
            return find(findGlobalVariablesOrEmpty().getVariables(), variableId);
        }
        return find(releaseRepository.findById(Ids.releaseIdFrom(variableId)).getVariables(), variableId);
    }

    @Timed
    public Variable findByIdIncludingArchived(String variableId) {
        String releaseId = Ids.releaseIdFrom(variableId);
        // The archive is consulted only when the id is not global and the repository no longer has
        // the release.
        if (isGlobal(variableId) || releaseRepository.exists(releaseId)) {
            return findById(variableId);
        }
        return find(archivingService.getRelease(releaseId).getVariables(), variableId);
    }

    @Timed
    public Variable createVariable(Variable variable, String releaseId) {
        Release release = releaseRepository.findById(releaseId);
        // A null ownId makes any variable with the same key a conflict. The id is assigned only
        // after the check, so a rejected variable gets no id and the release stays unchanged.
        checkKeyIsFree(release.getVariables(), variable.getKey(), null, releaseId);
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), releaseId));
        release.getVariables().add(variable);
        releaseRepository.update(null, release);
        eventBus.publish(new ReleaseVariableCreateOperation(variable));
        return variable;
    }

    /**
     * Replaces the variable by the given one; a password given as the mask keeps the stored password.
     */
    @Timed
    public Variable updateVariable(String variableId, Variable variable) {
        return updateVariable(variableId, variable, false);
    }

    /**
     * Gives the variable a new key, and has the release, its phases and tasks use it instead of the old one.
     */
    @Timed
    public Variable renameVariable(String variableId, Variable variable) {
        return updateVariable(variableId, variable, true);
    }

    private Variable updateVariable(String variableId, Variable variable, boolean rename) {
        // The order matters: the references are rewritten using the original key before the
        // variable is replaced. For example, renaming "env" to "stage" turns every "${env}" into
        // "${stage}".
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
        Variable original = find(release.getVariables(), variableId);
        // The variable's own id is excluded, so keeping the same key is allowed.
        checkKeyIsFree(release.getVariables(), variable.getKey(), variableId, release.getId());
        if (rename) {
            replaceInRelease(release, variableSyntax(original.getKey()), variableSyntax(variable.getKey()));
        }
        variable.setId(variableId);
        keepStoredPassword(original, variable);
        // Replaced at the same index, found by equals, so the list order is kept.
        release.getVariables().set(release.getVariables().indexOf(original), variable);
        releaseRepository.update(null, release);
        eventBus.publish(new ReleaseVariableUpdateOperation(original, variable));
        return variable;
    }

    /**
     * Has the release use another variable, or a value, where it used the variable; the variable itself stays.
     * A replacing variable that the release does not have yet is added.
     */
    @Timed
    public void replaceVariable(Variable variable, VariableOrValue replacement) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variable.getId()));
        // The replacement text is the given variable name if there is one, else the value
        // formatted through a copy of the variable, else an empty string when the value is null.
        String text = !Strings.isNullOrEmpty(replacement.getVariable()) ? replacement.getVariable()
                : replacement.getValue() == null ? "" : valueAsText(variable, replacement.getValue());
        replaceInRelease(release, variableSyntax(variable.getKey()), text);
        // Variables that scanAndAddNewVariables adds are taken to be those past the old size, so
        // only that tail gets ids under this release.
        int known = release.getVariables().size();
        release.scanAndAddNewVariables();
        fixUpIds(release.getId(), release.getVariables().subList(known, release.getVariables().size()));
        releaseRepository.update(null, release);
        // The same variable is passed as both the old and the new state, since the variable itself
        // is unchanged.
        eventBus.publish(new ReleaseVariableUpdateOperation(variable, variable));
    }

    @Timed
    public void deleteVariable(String variableId) {
        Release release = releaseRepository.findById(Ids.releaseIdFrom(variableId));
        Variable variable = find(release.getVariables(), variableId);
        // Only the variable goes; texts that use its ${key} are not changed.
        release.getVariables().remove(variable);
        releaseRepository.update(null, release);
        eventBus.publish(new ReleaseVariableDeleteOperation(variable));
    }

    @Timed
    public Release updateReleaseVariables(Release release, List<Variable> variables) {
        updateReleaseVariables(release, variables, false);
        return release;
    }

    /**
     * Sets the variables of the release: the given list, in its order, new variables getting an id.
     */
    @Timed
    public void updateReleaseVariables(Release release, List<Variable> variables, boolean fromScript) {
        Set<String> keys = new HashSet<>();
        // HashSet.add returns false on a repeated key, so keys [a, b, a] fail at the second "a"
        // before anything changes.
        variables.forEach(variable -> checkArgument(keys.add(variable.getKey()), "Variable key '%s' is used more than once in release '%s'", variable.getKey(), release.getTitle()));
        // Stored variables indexed by id, the first one kept on a duplicate id, so each given
        // variable with a known id can keep its stored password.
        Map<String, Variable> stored = release.getVariables().stream().collect(Collectors.toMap(Variable::getId, v -> v, (a, b) -> a, LinkedHashMap::new));
        variables.stream().filter(variable -> stored.containsKey(variable.getId())).forEach(variable -> keepStoredPassword(stored.get(variable.getId()), variable));
        // Variables without an id, or with one from another release, get a fresh id under this
        // release.
        fixUpIds(release.getId(), variables);
        // The old list is cloned before it is replaced so that the event carries the previous
        // state. The release then gets its own copy of the given list.
        List<Variable> original = cloneCis(release.getVariables());
        release.setVariables(new ArrayList<>(variables));
        releaseRepository.update(null, release);
        eventBus.publish(new ReleaseVariablesUpdateOperation(original, release.getVariables(), fromScript));
    }

    @Timed
    public GlobalVariables findGlobalVariablesOrEmpty() {
        // A missing item yields an empty one with the fixed id. It is stored only when a later
        // write saves it.
        if (configurationRepository.exists(GLOBAL_VARIABLES_ID)) {
            return configurationRepository.read(GLOBAL_VARIABLES_ID);
        }
        GlobalVariables globalVariables = new GlobalVariables();
        globalVariables.setId(GLOBAL_VARIABLES_ID);
        return globalVariables;
    }

    @Timed
    public Variable addGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        checkKeyIsFree(globalVariables.getVariables(), variable.getKey(), null, GLOBAL_VARIABLES_ID);
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), GLOBAL_VARIABLES_ID));
        globalVariables.addVariable(variable);
        saveGlobalVariables(globalVariables);
        return variable;
    }

    @Timed
    public Variable updateGlobalVariable(Variable variable) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        // find throws when the id is unknown, before anything is saved.
        Variable original = find(globalVariables.getVariables(), variable.getId());
        checkKeyIsFree(globalVariables.getVariables(), variable.getKey(), variable.getId(), GLOBAL_VARIABLES_ID);
        keepStoredPassword(original, variable);
        globalVariables.getVariables().set(globalVariables.getVariables().indexOf(original), variable);
        saveGlobalVariables(globalVariables);
        return variable;
    }

    @Timed
    public void deleteGlobalVariable(String variableId) {
        GlobalVariables globalVariables = findGlobalVariablesOrEmpty();
        // find throws when the id is unknown, so nothing is saved in that case.
        globalVariables.getVariables().remove(find(globalVariables.getVariables(), variableId));
        saveGlobalVariables(globalVariables);
    }

    private void saveGlobalVariables(GlobalVariables globalVariables) {
        // The first global variable ever added creates the item, and later writes update it.
        if (configurationRepository.exists(GLOBAL_VARIABLES_ID)) {
            configurationRepository.update(globalVariables);
        } else {
            configurationRepository.create(globalVariables);
        }
    }

    static boolean isGlobal(String variableId) {
        // The id is normalized before the prefix test. The separator in the prefix keeps the
        // container's own id from counting as a variable.
        return variableId != null && Ids.normalizeId(variableId).startsWith(GLOBAL_VARIABLES_ID + Ids.SEPARATOR);
    }

    static Variable find(List<Variable> variables, String variableId) {
        // The id is compared in normalized form, and variables without an id are skipped. A miss
        // raises LogFriendlyNotFoundException.
        return variables.stream().filter(variable -> variable.getId() != null && variable.getId().equals(Ids.normalizeId(variableId)))
                .findFirst().orElseThrow(() -> new LogFriendlyNotFoundException("Variable [%s] not found", variableId));
    }

    /**
     * A key is taken when another variable of the same container has it.
     */
    static void checkKeyIsFree(List<Variable> variables, String key, String ownId, String containerId) {
        // A null or empty key is rejected before any conflict check.
        checkArgument(!Strings.isNullOrEmpty(key), "A variable needs a key");
        if (variables.stream().anyMatch(variable -> key.equals(variable.getKey()) && !variable.getId().equals(ownId))) {
            throw new ItemConflictException("A variable already exists by key [%s] in [%s]", key, containerId);
        }
    }

    static void keepStoredPassword(Variable original, Variable updated) {
        // Applies only when both the old and the new variable are passwords. The utility then
        // chooses between the stored and the given value.
        if (original.isPassword() && updated.isPassword()) {
            updated.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(original.getValue(), updated.getValue()));
        }
    }

    private void fixUpIds(String releaseId, Collection<Variable> variables) {
        // An id belongs to the release when Ids.releaseIdFrom of it equals releaseId; any other id
        // is replaced.
        variables.stream().filter(variable -> Ids.isNullId(variable.getId()) || !Ids.releaseIdFrom(variable.getId()).equals(releaseId))
                .forEach(variable -> variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), releaseId)));
    }

    private static String variableSyntax(String key) {
        // For example, key "env" gives "${env}".
        return "${" + key + "}";
    }

    private static String valueAsText(Variable variable, Object value) {
        // A copy takes the value so the variable itself is not modified, and the copy formats the
        // value according to its own type.
        Variable copy = cloneCi(variable);
        copy.setUntypedValue(value);
        return copy.getValueAsString();
    }

    /**
     * Replaces the text in the places where the release, its phases and tasks use variables.
     */
    private static void replaceInRelease(Release release, String from, String to) {
        // A literal replacement of every occurrence, not a regular expression. Null texts stay
        // null.
        UnaryOperator<String> replace = text -> text == null ? null : text.replace(from, to);
        replaceInTexts(release, replace);
        release.getPhases().forEach(phase -> replaceInTexts(phase, replace));
        for (Task task : release.getAllTasks()) {
            replaceInTexts(task, replace);
            if (task instanceof CustomScriptTask) {
                // The PythonScript of a custom script task is a separate item holding its own
                // properties, so it is rewritten too.
                replaceInTexts(((CustomScriptTask) task).getPythonScript(), replace);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void replaceInTexts(ConfigurationItem ci, UnaryOperator<String> replace) {
        // Skips a missing item, such as a custom script task without a script.
        if (ci == null) {
            return;
        }
        // Only string kinds are rewritten, each into a new value: lists stay lists, sets keep
        // their order in a LinkedHashSet, and maps change their values but not their keys.
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (value == null) {
                continue;
            }
            switch (pd.getKind()) {
                case STRING:
                    pd.set(ci, replace.apply((String) value));
                    break;
                case LIST_OF_STRING:
                    pd.set(ci, ((List<String>) value).stream().map(replace).collect(Collectors.toList()));
                    break;
                case SET_OF_STRING:
                    pd.set(ci, ((Set<String>) value).stream().map(replace).collect(Collectors.toCollection(LinkedHashSet::new)));
                    break;
                case MAP_STRING_STRING:
                    Map<String, String> map = new LinkedHashMap<>((Map<String, String>) value);
                    map.replaceAll((k, v) -> replace.apply(v));
                    pd.set(ci, map);
                    break;
                default:
                    break;
            }
        }
    }
}
