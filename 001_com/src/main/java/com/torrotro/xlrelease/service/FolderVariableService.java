package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.serialization.XlrPasswordEncryptingCiConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.service.VariableService.checkKeyIsFree;
import static com.torrotro.xlrelease.service.VariableService.find;
import static com.torrotro.xlrelease.service.VariableService.keepStoredPassword;

/**
 * The variables of folders, kept as the JSON content of the folder's row in XLR_FOLDERS: a folder variable has an id
 * below its folder and a key unique in the folder. The releases of a folder see the variables of the folder and of
 * the folders above it, the nearest one winning.
 */
@Service
public class FolderVariableService {

    private final JdbcTemplate jdbcTemplate;
    private final CiIdService ciIdService;

    @Autowired
    public FolderVariableService(JdbcTemplate jdbcTemplate, CiIdService ciIdService) {
        this.jdbcTemplate = jdbcTemplate;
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
            all.getVariables().addAll(read(ancestorId).getVariables());
        }
        return all;
    }

    /**
     * The variables of the folder itself.
     */
    @Timed
    public FolderVariables getAllFromImmediateParent(String folderId) {
        return read(folderId);
    }

    @Timed
    public Variable findById(String variableId) {
        return find(read(folderOf(variableId)).getVariables(), variableId(variableId));
    }

    @Timed
    public Variable createFolderVariable(Variable variable) {
        checkArgument(!Ids.isNullId(variable.getFolderId()), "A folder variable needs a folder");
        FolderVariables variables = read(variable.getFolderId());
        checkKeyIsFree(variables.getVariables(), variable.getKey(), null, variables.getId());
        variable.setFolderId(variables.getId());
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), variables.getId()));
        variables.addVariable(variable);
        save(variables);
        return variable;
    }

    /**
     * Replaces the variable by the given one; a password given as the mask keeps the stored password.
     */
    @Timed
    public Variable updateFolderVariable(String variableId, Variable variable) {
        FolderVariables variables = read(folderOf(variableId));
        Variable original = find(variables.getVariables(), variableId(variableId));
        checkKeyIsFree(variables.getVariables(), variable.getKey(), original.getId(), variables.getId());
        variable.setId(original.getId());
        variable.setFolderId(variables.getId());
        keepStoredPassword(original, variable);
        variables.getVariables().set(variables.getVariables().indexOf(original), variable);
        save(variables);
        return variable;
    }

    @Timed
    public void deleteFolderVariable(String variableId) {
        FolderVariables variables = read(folderOf(variableId));
        variables.getVariables().remove(find(variables.getVariables(), variableId(variableId)));
        save(variables);
    }

    private FolderVariables read(String folderId) {
        List<String> contents = jdbcTemplate.queryForList("SELECT content FROM XLR_FOLDERS WHERE id = ?", String.class, Ids.normalizeId(folderId));
        if (contents.isEmpty()) {
            throw new NotFoundException("Folder [%s] not found", folderId);
        }
        if (contents.get(0) == null) {
            FolderVariables variables = new FolderVariables();
            variables.setId(Ids.normalizeId(folderId));
            return variables;
        }
        return converter().readCi(CiJson2Reader.create(contents.get(0)));
    }

    private void save(FolderVariables variables) {
        CiJson2Writer writer = new CiJson2Writer();
        converter().writeCi(variables, writer);
        jdbcTemplate.update("UPDATE XLR_FOLDERS SET content = ? WHERE id = ?", writer.toString(), variables.getId());
    }

    /**
     * The folder of the variable: the parent in its id, or, for an id given without its folder, the folder that holds
     * a variable of that name, the last part of its id.
     */
    private String folderOf(String variableId) {
        String parentId = Ids.getParentId(variableId);
        if ((Ids.isRoot(parentId) || Ids.isFolderId(parentId))
                && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_FOLDERS WHERE id = ?", Integer.class, parentId) > 0) {
            return parentId;
        }
        String name = Ids.getName(variableId);
        return jdbcTemplate.queryForList("SELECT id FROM XLR_FOLDERS WHERE content LIKE ?", String.class, "%" + Ids.SEPARATOR + name + "\"%").stream()
                .filter(id -> read(id).getVariables().stream().anyMatch(v -> Ids.getName(v.getId()).equals(name))).findFirst()
                .orElseThrow(() -> new LogFriendlyNotFoundException("Variable [%s] not found", variableId));
    }

    private String variableId(String variableId) {
        return folderOf(variableId) + Ids.SEPARATOR + Ids.getName(variableId);
    }

    private static XlrPasswordEncryptingCiConverter converter() {
        return new XlrPasswordEncryptingCiConverter(PasswordEncrypter.getInstance());
    }
}
