package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Ping request (heartbeat and folders to watch) or reply (status, and a heartbeat with status 5).
 */
public class Ping {
    private String status;
    private int heartbeatInterval;
    private final List<Folder> folders = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public List<Folder> getFolders() {
        return folders;
    }
}
