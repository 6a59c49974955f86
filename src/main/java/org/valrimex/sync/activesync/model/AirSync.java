package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Sync request or reply. The status and limit are the top-level ones a reply without
 * collections carries; a window size of 0 is left out of requests.
 */
public class AirSync {
    private String status;
    private String limit;
    private int windowSize;
    private final List<AirSyncCollection> collections = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public List<AirSyncCollection> getCollections() {
        return collections;
    }
}
