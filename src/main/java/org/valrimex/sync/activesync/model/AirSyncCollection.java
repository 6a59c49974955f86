/*
 * Holds one collection's state for the Sync marshaller. When a request is written, it supplies the
 * folder class, sync key, collection id, delete-as-moves flag, get-changes flag, window size,
 * options and commands. When a reply is read, the marshaller fills in the status, sync key,
 * collection id, folder class, more-available flag and commands. The options and commands lists
 * are final and are filled in place through their getters.
 */
package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One collection of a Sync request or reply. A reply without a Status counts as status "1"; a
 * window size of 0 is left out of requests.
 */
public class AirSyncCollection {
    private String syncKey;
    private String collectionId;
    private String folderClass;
    /**
     * The marshaller overwrites this only when a reply carries a Status outside every command of
     * the collection.
     */
    private String status = "1";
    /**
     * Boxed, so null and false both leave DeletesAsMoves out; only Boolean.TRUE writes it.
     */
    private Boolean deleteAsMoves;
    private boolean changes;
    /**
     * Written only when above 0, so zero or a negative value leaves WindowSize out of the
     * collection.
     */
    private int windowSize;
    /**
     * Stays null until a MoreAvailable tag is read inside this collection, which sets it to true;
     * the marshaller never sets it to false.
     */
    private Boolean moreAvailable;
    private final List<AirSyncBase> options = new ArrayList<>();
    /**
     * Written in list order inside Commands, and an empty list writes no Commands element. On
     * reading, every Add, Change, Delete or Fetch met inside the collection is appended here,
     * whether it came from Commands or from Responses.
     */
    private final List<AirSyncCommand> commands = new ArrayList<>();

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getFolderClass() {
        return folderClass;
    }

    public void setFolderClass(String folderClass) {
        this.folderClass = folderClass;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getDeleteAsMoves() {
        return deleteAsMoves;
    }

    public void setDeleteAsMoves(Boolean deleteAsMoves) {
        this.deleteAsMoves = deleteAsMoves;
    }

    public boolean getChanges() {
        return changes;
    }

    public void setChanges(boolean changes) {
        this.changes = changes;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public Boolean getMoreAvailable() {
        return moreAvailable;
    }

    public void setMoreAvailable(Boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    public List<AirSyncBase> getOptions() {
        return options;
    }

    public void addOptions(AirSyncBase airSyncBase) {
        options.add(airSyncBase);
    }

    public List<AirSyncCommand> getCommands() {
        return commands;
    }
}
