/*
 * Mutable holder that adds to ApplicationData the folder class, collection, server and client ids,
 * command type and status of one command. Each field is null until its setter is called, and the
 * setters store their values without any checks.
 */
package org.valrimex.sync.activesync.model;

/**
 * The application data of one server command or reply, with the command's identifiers and status.
 */
public class ActiveSyncApplicationData extends ApplicationData {
    private String folderClass;
    private String collectionId;
    private String serverId;
    private String clientId;
    /**
     * There is no default command type, so this stays null until it is set.
     */
    private AirSyncCommand.CommandType commandType;
    /**
     * The status is kept as text rather than a number, so callers compare strings.
     */
    private String status;

    public String getFolderClass() {
        return folderClass;
    }

    public void setFolderClass(String folderClass) {
        this.folderClass = folderClass;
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

    public AirSyncCommand.CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(AirSyncCommand.CommandType commandType) {
        this.commandType = commandType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
