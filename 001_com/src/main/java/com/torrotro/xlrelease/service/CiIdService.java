package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.repository.Ids;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Makes new ids under a parent: the parent id, then a name of the kind of item and a random part,
 * as in "Applications/Release0f3a.../Phase9b1c...".
 */
@Service
public class CiIdService {

    /** An id for an item of the type; the kind is the type's name, so a task id ends in "Task...". */
    public String getUniqueId(Type type, String parentId) {
        return getUniqueId(type.getName(), parentId);
    }

    public String getUniqueId(String kind, String parentId) {
        String name = kind + UUID.randomUUID().toString().replace("-", "");
        return Ids.isNullId(parentId) ? name : Ids.normalizeId(parentId) + Ids.SEPARATOR + name;
    }
}
