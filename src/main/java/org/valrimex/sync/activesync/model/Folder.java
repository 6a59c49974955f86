/*
 * Serializable holder for one server folder: its server id, parent id, display name, type and a
 * tag string. Because instances are serialized, stored data depends on these field names and
 * types.
 */
package org.valrimex.sync.activesync.model;

import java.io.Serializable;

/**
 * A server folder. It is kept in the serialized sync context; the tag is a local account id.
 */
public class Folder implements Serializable {
    /**
     * Changing this value makes folders serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String serverId;
    private String parentId;
    private String displayName;
    /**
     * Java serializes an enum by its constant name, so renaming a FolderType constant breaks
     * reading stored folders.
     */
    private FolderType type;
    private String tag;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public FolderType getType() {
        return type;
    }

    public void setType(FolderType type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
