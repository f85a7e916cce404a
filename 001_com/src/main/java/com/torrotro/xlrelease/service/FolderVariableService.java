package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.service.VariableService.checkKeyIsFree;
import static com.torrotro.xlrelease.service.VariableService.find;
import static com.torrotro.xlrelease.service.VariableService.keepStoredPassword;

/**
 * The variables of folders: a folder variable has an id below its folder and a key unique in the folder. The releases
 * of a folder see the variables of the folder and of the folders above it, the nearest one winning.
 */
@Service
public class FolderVariableService {

    private final FolderService folderService;
    private final CiIdService ciIdService;

    @Autowired
    public FolderVariableService(FolderService folderService, CiIdService ciIdService) {
        this.folderService = folderService;
        this.ciIdService = ciIdService;
    }

    /**
     * The variables of the folder and the folders above it, those of the root folder first.
     */
    @Timed
    public FolderVariables getAllFromAncestry(String folderId) {
        FolderVariables all = new FolderVariables();
        all.setId(Ids.normalizeId(folderId));
        String ancestorId = "";
        for (String name : Ids.normalizeId(folderId).split(Ids.SEPARATOR)) {
            ancestorId = ancestorId.isEmpty() ? name : ancestorId + Ids.SEPARATOR + name;
            all.getVariables().addAll(folderService.getFolderVariables(ancestorId).getVariables());
        }
        return all;
    }

    /**
     * The variables of the folder itself.
     */
    @Timed
    public FolderVariables getAllFromImmediateParent(String folderId) {
        return folderService.getFolderVariables(folderId);
    }

    @Timed
    public Variable findById(String variableId) {
        return find(folderService.getFolderVariables(folderOf(variableId)).getVariables(), variableId(variableId));
    }

    @Timed
    public Variable createFolderVariable(Variable variable) {
        checkArgument(!Ids.isNullId(variable.getFolderId()), "A folder variable needs a folder");
        FolderVariables variables = folderService.getFolderVariables(variable.getFolderId());
        checkKeyIsFree(variables.getVariables(), variable.getKey(), null, variables.getId());
        variable.setFolderId(variables.getId());
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), variables.getId()));
        variables.addVariable(variable);
        folderService.saveFolderVariables(variables);
        return variable;
    }

    /**
     * Replaces the variable by the given one; a password given as the mask keeps the stored password.
     */
    @Timed
    public Variable updateFolderVariable(String variableId, Variable variable) {
        FolderVariables variables = folderService.getFolderVariables(folderOf(variableId));
        Variable original = find(variables.getVariables(), variableId(variableId));
        checkKeyIsFree(variables.getVariables(), variable.getKey(), original.getId(), variables.getId());
        variable.setId(original.getId());
        variable.setFolderId(variables.getId());
        keepStoredPassword(original, variable);
        variables.getVariables().set(variables.getVariables().indexOf(original), variable);
        folderService.saveFolderVariables(variables);
        return variable;
    }

    @Timed
    public void deleteFolderVariable(String variableId) {
        FolderVariables variables = folderService.getFolderVariables(folderOf(variableId));
        variables.getVariables().remove(find(variables.getVariables(), variableId(variableId)));
        folderService.saveFolderVariables(variables);
    }

    /**
     * The folder of the variable: the parent in its id, or, for an id given without its folder, the folder that holds
     * a variable of that name.
     */
    private String folderOf(String variableId) {
        String parentId = Ids.getParentId(variableId);
        if ((Ids.isRoot(parentId) || Ids.isFolderId(parentId)) && folderService.exists(parentId)) {
            return parentId;
        }
        return folderService.findFolderIdOfVariable(Ids.getName(variableId))
                .orElseThrow(() -> new LogFriendlyNotFoundException("Variable [%s] not found", variableId));
    }

    private String variableId(String variableId) {
        return folderOf(variableId) + Ids.SEPARATOR + Ids.getName(variableId);
    }
}
