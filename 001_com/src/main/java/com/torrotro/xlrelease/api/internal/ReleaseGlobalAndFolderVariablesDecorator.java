/*
 * Puts a two-entry map under the "globalAndFolderVariables" metadata key of each release: the
 * global variable values, and the values from the release's folder ancestry, both as strings by
 * key. The same lookup backs the static key function on Release. The constructor installs that
 * function and stop replaces it with one returning an empty set, so it reports keys only while
 * this bean is alive. With a shared cache, the global map is fetched once per cache and each
 * folder's map once per folder id.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.variable.VariableHelper.getStringVariableValues;

/**
 * The values of the global variables and of the variables of the folders above a release, by
 * ${key}, that the release may use; passwords are left out.
 */
@Component
public class ReleaseGlobalAndFolderVariablesDecorator implements InternalMetadataDecorator {

    private final VariableService variableService;
    private final FolderVariableService folderVariableService;

    @Autowired
    public ReleaseGlobalAndFolderVariablesDecorator(VariableService variableService, FolderVariableService folderVariableService) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        // Uses NO_CACHE, so each call reads the variables afresh. The result is the union of the
        // keys of both maps, so a key present in both counts once.
        Release.setGlobalAndFolderVariableKeys(release -> variablesOf(release, DecoratorsCache.NO_CACHE()).values().stream()
                .flatMap(values -> values.keySet().stream()).collect(Collectors.toSet()));
    }

    @PreDestroy
    public void stop() {
        Release.setGlobalAndFolderVariableKeys(release -> Collections.emptySet());
    }

    public static String GLOBAL_AND_FOLDER_VARIABLES() {
        return "globalAndFolderVariables";
    }

    @Override
    public String name() {
        return GLOBAL_AND_FOLDER_VARIABLES();
    }

    @Override
    public void decorate(List<Release> releases, DecoratorsCache cache) {
        for (Release release : releases) {
            release.get$metadata().put(GLOBAL_AND_FOLDER_VARIABLES(), variablesOf(release, cache));
        }
    }

    private Map<String, Map<String, String>> variablesOf(Release release, DecoratorsCache cache) {
        Map<String, String> globalVariables = cache.get("globalVariables", () -> getStringVariableValues(variableService.findGlobalVariablesOrEmpty().getVariables()));
        String folderId = release.findFolderId();
        // When Ids.isFolderId rejects what findFolderId gives, the folder map is empty and no
        // folder lookup is made.
        Map<String, String> folderVariables = Ids.isFolderId(folderId)
                ? cache.get("folderVariables " + folderId, () -> getStringVariableValues(folderVariableService.getAllFromAncestry(folderId).getVariables()))
                : Collections.emptyMap();
        // A LinkedHashMap keeps the global entry ahead of the folder entry whenever the map is
        // iterated or serialized.
        Map<String, Map<String, String>> variables = new LinkedHashMap<>();
        variables.put("globalVariables", globalVariables);
        variables.put("folderVariables", folderVariables);
        return variables;
    }
}
