/*
 * Runs an ActiveSync Sync exchange for a set of folders and gathers the results into an
 * ItemSyncResponse. createRequest builds one WBXML request covering every folder still in the
 * folders list, and process posts it, decodes the answer and copies each collection's commands and
 * responses into the result. The two methods share the folders list and the first_syncs map.
 * createRequest marks folders sent with sync key "0", and process drops folders that report no
 * more data. Sync keys returned by the server are stored in the context and read back when the
 * next request is built. setFolders must be called before process, which sizes its round budget
 * from that list.
 */
package org.valrimex.sync.activesync.control.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.valrimex.inote.ActiveSyncClient;
import org.valrimex.library.LogClass;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.ActiveSyncController;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.ActiveSyncApplicationData;
import org.valrimex.sync.activesync.model.AirSync;
import org.valrimex.sync.activesync.model.AirSyncBase;
import org.valrimex.sync.activesync.model.AirSyncBaseBodyPreference;
import org.valrimex.sync.activesync.model.AirSyncCollection;
import org.valrimex.sync.activesync.model.AirSyncCommand;
import org.valrimex.sync.activesync.model.AppDataList;
import org.valrimex.sync.activesync.model.ApplicationData;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.activesync.model.ItemSyncResponse;
import org.valrimex.sync.activesync.wbxml.marschal.AirSyncMarshaller;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class ItemSyncHandler extends AbstractHttpHandler<ItemSyncResponse> {

    /**
     * Command name passed to createRequestURL for every Sync request.
     */
    private static final String COMMAND = "Sync";

    /**
     * Sent as the Conflict option for non-outbox folders, and only on newer protocol versions;
     * defaults to "1".
     */
    private String conflict_mode = "1";
    /**
     * When true, email folders get filter type 0 instead of 5.
     */
    private boolean all_emails = false;
    /**
     * When true, non-outbox folders on newer protocol versions ask for a second body preference of
     * type 2 besides type 1.
     */
    private boolean exchange_html = true;
    private final AirSyncMarshaller airSyncMarshaller = new AirSyncMarshaller();

    /**
     * Folders still to sync. process reads its size directly, so it must be set first, and
     * removeFolder shrinks it so later rounds request only folders that still have data.
     */
    private List<Folder> folders = null;
    /**
     * Client changes to upload; each one is sent only with the folder whose server id matches its
     * collection id.
     */
    private List<AirSyncCommand> commands = null;

    /**
     * Collection ids requested with sync key "0" in the current round, or reset by status 3.
     * Cleared at the start of each createRequest.
     */
    private HashMap<String, Boolean> first_syncs = new HashMap<>();

    /**
     * When true, the default inbox gets a second options block for the SMS class with filter type
     * 3.
     */
    private boolean inboxSms = false;

    public void setAllEmails(boolean all_emails) {
        this.all_emails = all_emails;
    }

    public void setInboxSms(boolean inboxSms) {
        this.inboxSms = inboxSms;
    }

    public void setExchangeHtml(boolean exchange_html) {
        this.exchange_html = exchange_html;
    }

    public void setConflict(String mode) {
        this.conflict_mode = mode;
    }

    public String getConflict() {
        return this.conflict_mode;
    }

    public void setFolders(List<Folder> items) {
        this.folders = items;
    }

    public void setCommands(List<AirSyncCommand> items) {
        this.commands = items;
    }

    /**
     * Removes the first folder whose server id matches and leaves the list unchanged when none
     * does; the break right after remove stops the for-each before it touches the modified list.
     */
    private void removeFolder(String folderId) {
        for(Folder folder : folders) {
            if (folder.getServerId().equals(folderId)){
                folders.remove(folder);
                break;
            }
        }
    }

    /**
     * Maps statuses "6", "7" and "16" to "1", so process treats them as success; null and every
     * other value pass through unchanged, e.g. "7" gives "1" and "3" gives "3".
     */
    private String checkStatus(String toCheck) {
        if (toCheck != null && (toCheck.equals("6") ||
                toCheck.equals("7") ||
                toCheck.equals("16")))
            return "1";

        return toCheck;
    }

    /**
     * Sent at request level on newer protocol versions and per collection on old ones.
     */
    public static final int WINDOW_SIZE = 32;


    public static final int FLAG_STATUS_CLEAR = 0;
    public static final int FLAG_STATUS_COMPLETE = 1;
    public static final int FLAG_STATUS_ACTIVE = 2;

    /**
     * Repeats Sync rounds while a collection came back from a first sync and the round budget
     * allows. The status starts at "-1" and keeps that value, or the one an earlier round set,
     * when the transport fails. An empty 200 body returns status "1", a reply with no collections
     * returns its top-level status, and otherwise the status of the last collection handled is
     * kept.
     */
    @Override
    public ItemSyncResponse process(ActiveSyncContext context) throws HandlerException {
        ItemSyncResponse response = new ItemSyncResponse();
        response.setStatus("-1");

        // Clears the previous outcome so the caller sees only what this call records.
        context.setLastStatusCode(-1);
        context.setLastStatusReason(null);

        // Allow up to two rounds per collection for collections that only
        // returned their initial sync key
        int noOfLoops = folders.size() * 2;
        // Round budget example: with 3 folders the budget is 6, each first-sync collection uses
        // one, and a retry is only requested while the count stays above zero after the decrement.
        boolean bRetry = false;

        do {
            try {
                bRetry = false;

                OkHttpContext connection = context.openConnection(createRequestURL(context, COMMAND, 0));
                populateHeaders(context, connection);
                // The request is rebuilt each round, so it carries the sync keys stored in the
                // last round and only the folders not yet removed.
                HttpWbxmlUtils.postData(connection, createRequest(context, response), null);

                byte[] data = null;
                boolean failed = false;
                // The outer catch handles anything thrown by the inner catch block itself, such as
                // a failing getResponseCode. It records the code and closes the connection before
                // rethrowing.
                try {
                    try {
                        data = WbxmlDecoder.toByteArray(HttpWbxmlUtils.getResponse(connection));
                    } catch (Exception ex) {
                        int responseCode = connection.getResponseCode();
                        // The server asks to continue at another address
                        if (responseCode == ActiveSyncController.HTTP_REDIRECT_REQUIRED)
                            context.setServerRedirect(connection.getHeaderField("X-MS-Location"));

                        LogClass.d(getClass(), OkHttpContext.getConnectionErrorResponse(connection), ex);
                        // No reason is recorded when the cause chain holds an
                        // InterruptedIOException, so an interrupted call does not look like an
                        // HTTP error.
                        if (ExceptionUtils.indexOfType(ex, InterruptedIOException.class) == -1)
                            context.setLastStatusReason(connection.getResponseCode() + " " + connection.getResponseMessage());
                        failed = true;
                    }
                } catch (Throwable t) {
                    context.setLastStatusCode(connection.getResponseCode());
                    connection.close();
                    throw t;
                }

                if (failed) {
                    context.setLastStatusCode(connection.getResponseCode());
                    connection.close();
                    return response;
                }

                int conn_status = connection.getResponseCode();
                context.setLastStatusCode(conn_status);
                connection.close();

                // A 200 reply with no body means nothing changed and counts as success.
                if (conn_status == OkHttpContext.HTTP_OK && data.length == 0) {
                    response.setStatus("1");
                    return response;
                }

                AirSync airSync = airSyncMarshaller.unmarshal(data);
                List<AirSyncCollection> folders = airSync.getCollections();

                // Without collections only the top-level status applies. Status 15 also stores the
                // server's limit under FOLDER_LIMIT.
                if (folders.size() == 0) {
                    String status = checkStatus(airSync.getStatus());
                    response.setStatus(status);

                    if (status != null && status.equals("15"))
                        context.setAttribute("FOLDER_LIMIT", airSync.getLimit());

                    return response;
                }

                bRetry = false;
                // Walks the decoded collections, which shadow the field of the same name, while
                // removeFolder still edits the field.
                for (Iterator<AirSyncCollection> iterator = folders.iterator(); iterator.hasNext(); ) {
                    AirSyncCollection folder = iterator.next();
                    String syncKey = folder.getSyncKey();
                    String status = checkStatus(folder.getStatus());
                    // Status "3" restarts the collection: its key becomes "0", local items are
                    // deleted, it is marked as a first sync and handled as success. "5" is also
                    // handled as success.
                    if (status.equals("3")) {
                        syncKey = "0";
                        first_syncs.put(folder.getCollectionId(), true);

                        ActiveSyncClient.deleteFolderItems(context, folder.getCollectionId());
                        status = "1";
                    }
                    if (status.equals("5")) {
                        status = "1";
                    }

                    response.setStatus(status);
                    // Any other status stays in the response and stops the walk, so later
                    // collections in this reply are skipped.
                    if (!status.equals("1")) {
                        break; // Unknown error, abort
                    }

                    // Stores the server's key, so the next createRequest asks for changes after
                    // it.
                    context.getSyncKeys().put(folder.getCollectionId(), syncKey);

                    // The initial sync might have been requested but no data
                    // comes back with it, so request again
                    if (first_syncs.get(folder.getCollectionId()) != null) {
                        first_syncs.remove(folder.getCollectionId());
                        if (--noOfLoops > 0)
                            bRetry = true;
                        continue;
                    }

                    List<AirSyncCommand> commands = folder.getCommands();
                    Iterator<AirSyncCommand> cmdIter = commands.iterator();
                    while (cmdIter.hasNext()) {
                        AirSyncCommand command = cmdIter.next();
                        ApplicationData appData = command.getAppData();

                        // Each item of the collection's application data is handed to the new
                        // record in order.
                        AppDataList appDataList = appData.getApplicationData();
                        ActiveSyncApplicationData asAppData = new ActiveSyncApplicationData();
                        asAppData.setFolderClass(command.getFolderClass());
                        asAppData.setCollectionId(folder.getCollectionId());
                        asAppData.setServerId(command.getServerId());
                        asAppData.setClientId(command.getClientId());
                        asAppData.setCommandType(command.getCommandType());
                        asAppData.setStatus(command.getStatus());

                        for (int ind = 0; ind < appDataList.size(); ind++) {
                            asAppData.setDataItem(appDataList.get(ind));
                        }

                        // Server-initiated changes go to the commands list; replies to the
                        // client's own changes go to the responses list.
                        if (appData.getType() == ApplicationData.APPDATA_TYPE_COMMAND) {
                            response.addCommand(asAppData);
                        } else {
                            response.addResponse(asAppData);
                        }
                    }

                    // MoreAvailable keeps the folder in the list and reports its id to the caller;
                    // otherwise the folder is dropped from further rounds.
                    Boolean more = folder.getMoreAvailable();
                    if (more != null && more) {
                        response.addMore(folder.getCollectionId());
                    } else
                        removeFolder(folder.getCollectionId());
                }

            } catch (IOException e) {
                // An IOException ends this round, but the loop still repeats if bRetry was set
                // before the failure.
                LogClass.d(getClass(), null, e);
                if (ExceptionUtils.indexOfType(e, InterruptedIOException.class) == -1)
                    context.setLastStatusReason(e.getMessage());
            }
        } while (bRetry);
        return response;
    }

    /**
     * Builds one Sync request for all remaining folders and resets first_syncs, so process only
     * sees ids marked in this build.
     */
    private byte[] createRequest(ActiveSyncContext context, ItemSyncResponse response) throws IOException {
        first_syncs.clear();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(stream);

        AirSync airSync = new AirSync();

        // Newer protocol versions carry the window size once for the whole request.
        if (!context.isOldVersion())
            airSync.setWindowSize(WINDOW_SIZE);

        for (Folder folder : this.folders) {
            final FolderType folderType = folder.getType();
            final boolean isEmail = folderType.getFolderClass().equals("Email");
            final boolean isOutbox = folderType.equals(FolderType.DEFAULT_OUTBOX);
            final boolean isInboxSms = inboxSms && folderType.equals(FolderType.DEFAULT_INBOX);

            // A folder with no stored key is sent with "0". That first-sync request carries only
            // the key, the id and, on old versions, the folder class, with no options or commands.
            String syncKey = context.getSyncKeys().get(folder.getServerId());
            if (syncKey == null)
                syncKey = "0";

            if (syncKey.equals("0")) {
                first_syncs.put(folder.getServerId(), true);
            }

            AirSyncCollection airSyncCollection = new AirSyncCollection();
            airSyncCollection.setSyncKey(syncKey);
            airSyncCollection.setCollectionId(folder.getServerId());

            if (context.isOldVersion())
                airSyncCollection.setFolderClass(folderType.getFolderClass());

            if (!syncKey.equals("0")) {
                airSyncCollection.setDeleteAsMoves(Boolean.TRUE);

                List<AirSyncCommand> tempCommands = new ArrayList<>();
                // Only commands whose collection id matches this folder are sent with it, and each
                // one is recorded as processed. A retry round does not send them again.
                if (this.commands != null) {
                    for (int j = 0; j < this.commands.size(); j++) {
                        AirSyncCommand tCommand = this.commands.get(j);
                        if (tCommand.getCollectionId().equals(folder.getServerId()) && !response.getProcessedCommands().contains(tCommand)) {
                            tempCommands.add(tCommand);
                            response.addProcessedCommand(tCommand);
                        }
                    }
                }

                airSyncCollection.setChanges(true);

                // Outbox gets filter 0 and 10240 bytes, email gets filter 5 (or 0 with all_emails)
                // and a size of 0, and other folders get filter 0 and 1048576 bytes.
                int filterVal, maxBodySize = 0;
                if (isOutbox) {
                    filterVal = 0;
                    maxBodySize = 10 * 1024;
                } else if (isEmail) {
                    filterVal = all_emails ? 0 : 5;
                } else {
                    filterVal = 0;
                    maxBodySize = 1024 * 1024;
                }

                AirSyncBase airSyncBase = new AirSyncBase();

                if (!context.isOldVersion()) {
                    AirSyncBaseBodyPreference bodyPreference = new AirSyncBaseBodyPreference();
                    // Body preference type 1 is always requested on newer versions.
                    bodyPreference.setType(String.valueOf(1));
                    bodyPreference.setTruncationSize(maxBodySize);
                    airSyncBase.addBodyPreference(bodyPreference);

                    // Outbox options carry the SMS class.
                    if (isOutbox) {
                        airSyncBase.setFolderClass("SMS");
                    }

                    if (exchange_html && !isOutbox) {
                        bodyPreference = new AirSyncBaseBodyPreference();
                        bodyPreference.setType(String.valueOf(2));
                        bodyPreference.setTruncationSize(maxBodySize);
                        airSyncBase.addBodyPreference(bodyPreference);
                    }

                    airSyncBase.setFilterType(String.valueOf(filterVal));

                    if (!isOutbox) {
                        airSyncBase.setConflict(this.conflict_mode);
                    }

                    airSyncCollection.addOptions(airSyncBase);

                    // The default inbox also gets an SMS options block with filter type 3 when
                    // inboxSms is set.
                    if (isInboxSms) {
                        airSyncBase = new AirSyncBase();

                        bodyPreference = new AirSyncBaseBodyPreference();
                        bodyPreference.setType(String.valueOf(1));
                        bodyPreference.setTruncationSize(maxBodySize);
                        airSyncBase.addBodyPreference(bodyPreference);
                        airSyncBase.setFolderClass("SMS");

                        airSyncBase.setFilterType(String.valueOf(3));
                        airSyncCollection.addOptions(airSyncBase);
                    }
                } else {
                    // Old protocol versions take the window size per collection and send a filter
                    // only when the body version is not old as well.
                    airSyncCollection.setWindowSize(WINDOW_SIZE);

                    if (!context.isOldBodyVersion()) {
                        airSyncBase.setFilterType(String.valueOf(filterVal));
                        airSyncCollection.addOptions(airSyncBase);
                    }
                }

                if (tempCommands.size() > 0)
                    airSyncCollection.getCommands().addAll(tempCommands);
            }
            airSync.getCollections().add(airSyncCollection);
        }

        airSyncMarshaller.marshal(stream, airSync);
        return stream.toByteArray();
    }
}
