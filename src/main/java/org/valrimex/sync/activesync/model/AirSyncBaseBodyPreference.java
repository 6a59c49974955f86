package org.valrimex.sync.activesync.model;

/**
 * A body type the client accepts, with the size to truncate it at.
 */
public class AirSyncBaseBodyPreference {
    private String type;
    private int truncationSize;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTruncationSize() {
        return truncationSize;
    }

    public void setTruncationSize(int truncationSize) {
        this.truncationSize = truncationSize;
    }
}
