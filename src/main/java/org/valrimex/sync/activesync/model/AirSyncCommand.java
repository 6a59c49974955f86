/*
 * Carries one Add, Change, Delete or Fetch through the Sync marshaller. When writing, the command
 * type, the client id (for Add) or server id (for the others), and the application data (for Add
 * and Change) are read from it. When reading, the marshaller fills the type, ids, class, status
 * and application data.
 */
package org.valrimex.sync.activesync.model;

/**
 * One Add, Change, Delete or Fetch of a Sync collection, sent by the client or the server. The tag
 * carries the client's own object along.
 */
public class AirSyncCommand {
    /**
     * The constant names must match the AirSync code page fields of the same name, because the
     * marshaller maps between the two with valueOf in both directions.
     */
    public enum CommandType {Add, Change, Delete, Fetch}

    private CommandType commandType;
    private String collectionId;
    private String serverId;
    private String clientId;
    private String folderClass;
    private String status;
    /**
     * Final and created with the command, so it is never null; the marshaller fills it in place
     * and marks it as a command where that applies.
     */
    private final ApplicationData appData = new ApplicationData();
    /**
     * Neither read nor written by the marshaller.
     */
    private Object tag;

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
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

    public ApplicationData getAppData() {
        return appData;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
