/*
 * Holds the outcome of a folder-level exchange: a status, a sync key, one server id and three
 * folder lists.
 */
package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a FolderSync or folder action.
 */
public class FolderSyncResponse {
    private String status;
    private String syncKey;
    private String serverId;
    /**
     * The three lists are created empty with the object and are filled through their getters, so
     * they are never null and callers add to them rather than replace them.
     */
    private final List<Folder> added = new ArrayList<>();
    private final List<Folder> changed = new ArrayList<>();
    private final List<Folder> removed = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public List<Folder> getAdded() {
        return added;
    }

    public List<Folder> getChanged() {
        return changed;
    }

    public List<Folder> getRemoved() {
        return removed;
    }
}
