package com.torrotro.xlrelease.api.v1.forms;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;

/**
 * Filters of a facet search: the task the facets belong to (parentId), or the item they apply to
 * (targetId), and the facet types.
 */
@PublicApiRef
public class FacetFilters {
    private String parentId;
    private String targetId;
    private List<Type> types;

    /**
     * A search names where to look: a parent task or a target.
     */
    public void validate() {
        Checks.checkArgument(parentId != null || targetId != null, "Facet search needs a parentId or a targetId");
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public List<Type> getTypes() {
        return types;
    }

    public void setTypes(List<Type> types) {
        this.types = types;
    }
}
