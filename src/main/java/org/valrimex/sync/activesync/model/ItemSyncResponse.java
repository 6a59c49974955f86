/*
 * Collects the outcome of a Sync exchange: a status string and four lists, each appended in call
 * order through its add method. The getters return the live lists, so changes made through them
 * show in this object. No method removes entries or filters duplicates.
 */
package org.valrimex.sync.activesync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The gathered result of a Sync exchange: status, server commands, replies to the client's
 * commands, the client commands sent, and the collections with more data.
 */
public class ItemSyncResponse {
    private String status;
    private final List<ActiveSyncApplicationData> commands = new ArrayList<>();
    private final List<ActiveSyncApplicationData> responses = new ArrayList<>();
    /**
     * Holds AirSyncCommand objects, unlike commands and responses, which hold
     * ActiveSyncApplicationData.
     */
    private final List<AirSyncCommand> processedCommands = new ArrayList<>();
    /**
     * Holds collection ids; an id added twice appears twice. It is declared as ArrayList, and
     * getMore exposes that concrete type.
     */
    private final ArrayList<String> more = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ActiveSyncApplicationData> getCommands() {
        return commands;
    }

    public void addCommand(ActiveSyncApplicationData command) {
        commands.add(command);
    }

    public List<ActiveSyncApplicationData> getResponses() {
        return responses;
    }

    public void addResponse(ActiveSyncApplicationData response) {
        responses.add(response);
    }

    public List<AirSyncCommand> getProcessedCommands() {
        return processedCommands;
    }

    public void addProcessedCommand(AirSyncCommand command) {
        processedCommands.add(command);
    }

    public ArrayList<String> getMore() {
        return more;
    }

    public void addMore(String collectionId) {
        more.add(collectionId);
    }
}
