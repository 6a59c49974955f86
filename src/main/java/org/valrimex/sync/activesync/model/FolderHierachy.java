package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A FolderSync message: sync key, status, and the folders added, deleted and updated.
 */
public class FolderHierachy {
    private String syncKey;
    private String status;
    private String serverId;
    private final List<Folder> added = new ArrayList<>();
    private final List<Folder> deleted = new ArrayList<>();
    private final List<Folder> updated = new ArrayList<>();

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The server id of a folder that a FolderCreate reply names.
     */
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public List<Folder> getAdded() {
        return added;
    }

    public List<Folder> getDeleted() {
        return deleted;
    }

    public List<Folder> getUpdated() {
        return updated;
    }

    public int getFolderCount() {
        return added.size() + deleted.size() + updated.size();
    }
}
