package com.torrotro.xlrelease.domain.folder;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of templates, releases and subfolders; all folders lie under the root folder.
 * The internal id and the internal id of the item holding its permissions come from storage.
 */
public class Folder extends BaseConfigurationItem {
    public static final String ROOT_FOLDER_ID = "Applications";

    @Property(required = false)
    private String title;

    @Property(required = false, asContainment = true)
    private List<Folder> children = new ArrayList<>();

    private Integer internalId;

    private Integer securedCi;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Folder> getChildren() {
        return children;
    }

    public void setChildren(List<Folder> children) {
        this.children = children;
    }

    public Integer get$internalId() {
        return internalId;
    }

    public Integer get$securedCi() {
        return securedCi;
    }
}
