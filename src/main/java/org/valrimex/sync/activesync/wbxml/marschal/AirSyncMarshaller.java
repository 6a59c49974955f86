/*
 * Writes an AirSync object as a WBXML Sync request and parses a WBXML Sync reply into a new
 * AirSync. Writing pushes and pops elements on WbxmlEncoder in strict nesting order (Sync,
 * Collections, Collection, then options and commands). It switches to AirSyncBase for body
 * preferences and to each item's own page for application data, switching back to AirSync before
 * the next AirSync tag. Reading is one pass over decoder events that tracks the current collection
 * and command, and hands everything inside ApplicationData to a stack-based tree builder. The
 * instance holds no state, so both directions can be called repeatedly on one object.
 */
package org.valrimex.sync.activesync.wbxml.marschal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.valrimex.sync.activesync.model.AirSync;
import org.valrimex.sync.activesync.model.AirSyncBase;
import org.valrimex.sync.activesync.model.AirSyncBaseBodyPreference;
import org.valrimex.sync.activesync.model.AirSyncCollection;
import org.valrimex.sync.activesync.model.AirSyncCommand;
import org.valrimex.sync.activesync.model.AirSyncCommand.CommandType;
import org.valrimex.sync.activesync.model.AppDataItem;
import org.valrimex.sync.activesync.model.ApplicationData;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncBaseCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncCodePageField;
import org.valrimex.sync.wbxml.CodePage;
import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoderException;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * Marshals a Sync request and un-marshals a Sync reply. Application data items are written each
 * in its own code page and read back as a tree: containers get data, leaves get value.
 */
public class AirSyncMarshaller {
    /** Taken from the full set, so that every page a reply may use is registered for decoding. */
    private static final CodePage AIRSYNC = ActiveSyncCodepages.CODEPAGES[AirSyncCodePageField.NAMESPACE_IDX];
    /**
     * Switched to only while body preferences are written.
     */
    private static final CodePage AIRSYNCBASE = ActiveSyncCodepages.CODEPAGES[AirSyncBaseCodePageField.NAMESPACE_IDX];

    public void marshal(OutputStream os, AirSync airSync) throws IOException {
        // Puts the stream in the AirSync page before the first tag, so Sync and everything after
        // it use page 0 tokens.
        WbxmlEncoder.switchCodePage(os, AIRSYNC);
        // The boolean form with true opens an element that stays open until its matching
        // popElement. The pops below close Collection, Collections and Sync in reverse order.
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Sync, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Collections, true);
        for (AirSyncCollection collection : airSync.getCollections()) {
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.Collection, true);
            // Class is optional; a null folder class leaves it out.
            if (collection.getFolderClass() != null)
                WbxmlEncoder.pushElement(os, AirSyncCodePageField.Class, collection.getFolderClass());
            // SyncKey and CollectionId are written without any check, unlike the optional elements
            // around them.
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.SyncKey, collection.getSyncKey());
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.CollectionId, collection.getCollectionId());
            // Boolean.TRUE.equals treats null as false, so an unset flag writes nothing.
            if (Boolean.TRUE.equals(collection.getDeleteAsMoves()))
                WbxmlEncoder.pushElement(os, AirSyncCodePageField.DeletesAsMoves, "1");
            if (collection.getChanges())
                WbxmlEncoder.pushElement(os, AirSyncCodePageField.GetChanges, "1");
            // A window size of 50, for example, writes WindowSize with the text "50"; 0 writes
            // nothing.
            if (collection.getWindowSize() > 0)
                WbxmlEncoder.pushElement(os, AirSyncCodePageField.WindowSize, String.valueOf(collection.getWindowSize()));
            // Each options object writes its own Options element, in list order.
            for (AirSyncBase options : collection.getOptions()) {
                marshalOptions(os, options);
            }
            // An empty command list writes no Commands element at all.
            if (!collection.getCommands().isEmpty()) {
                WbxmlEncoder.pushElement(os, AirSyncCodePageField.Commands, true);
                for (AirSyncCommand command : collection.getCommands()) {
                    marshalCommand(os, command);
                }
                WbxmlEncoder.popElement(os);
            }
            WbxmlEncoder.popElement(os);
        }
        // Closes Collections; the request-level WindowSize that follows is a sibling inside Sync.
        WbxmlEncoder.popElement(os);
        if (airSync.getWindowSize() > 0)
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.WindowSize, String.valueOf(airSync.getWindowSize()));
        // Closes Sync, the last open element.
        WbxmlEncoder.popElement(os);
    }

    private void marshalOptions(OutputStream os, AirSyncBase options) throws IOException {
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Options, true);
        if (options.getFolderClass() != null)
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.Class, options.getFolderClass());
        if (options.getFilterType() != null)
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.FilterType, options.getFilterType());
        if (options.getConflict() != null)
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.Conflict, options.getConflict());
        // The page is switched only when there is a body preference to write, so an Options
        // element without one stays entirely in AirSync.
        if (!options.getBodyPreferences().isEmpty()) {
            WbxmlEncoder.switchCodePage(os, AIRSYNCBASE);
            for (AirSyncBaseBodyPreference preference : options.getBodyPreferences()) {
                WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.BodyPreference, true);
                WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.Type, preference.getType());
                // TruncationSize is written for every preference, 0 included, as decimal text.
                WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.TruncationSize, String.valueOf(preference.getTruncationSize()));
                WbxmlEncoder.popElement(os);
            }
            // Switches back before the Options end tag, so later Options, Commands and collection
            // tags are written in AirSync.
            WbxmlEncoder.switchCodePage(os, AIRSYNC);
        }
        WbxmlEncoder.popElement(os);
    }

    /**
     * Add carries the client id, the others the server id; Add and Change carry the data.
     */
    private void marshalCommand(OutputStream os, AirSyncCommand command) throws IOException {
        CommandType type = command.getCommandType();
        // valueOf maps the command type to the AirSync field of the same name; a null command type
        // throws NullPointerException at name().
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.valueOf(type.name()), true);
        // Only Add writes ClientId; Change, Delete and Fetch write ServerId.
        if (type == CommandType.Add)
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.ClientId, command.getClientId());
        else
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.ServerId, command.getServerId());
        // Delete and Fetch carry no ApplicationData.
        if (type == CommandType.Add || type == CommandType.Change) {
            WbxmlEncoder.pushElement(os, AirSyncCodePageField.ApplicationData, true);
            // The nested write starts from the AirSync page. If the items left another page in
            // force, the page is switched back so that the ApplicationData end tag and the
            // following commands stay in AirSync.
            if (marshal(os, command.getAppData(), AIRSYNC.getCodePageIndex()) != AIRSYNC.getCodePageIndex())
                WbxmlEncoder.switchCodePage(os, AIRSYNC);
            WbxmlEncoder.popElement(os);
        }
        WbxmlEncoder.popElement(os);
    }

    /**
     * Writes the items, switching to each one's code page when it differs from the page in force.
     * Returns the page in force afterwards.
     */
    private int marshal(OutputStream os, ApplicationData appData, int page) throws IOException {
        for (AppDataItem item : appData.getApplicationData()) {
            // Each item needs a page, either its own or its ApplicationData's; if both are null,
            // getCodePageIndex throws NullPointerException.
            CodePage codePage = item.codePage != null ? item.codePage : appData.getCodePage();
            // Switches only when the page changes, so a run of items in one page shares a single
            // switch.
            if (codePage.getCodePageIndex() != page) {
                WbxmlEncoder.switchCodePage(os, codePage);
                page = codePage.getCodePageIndex();
            }
            // Finds the element by page and name through the registered fields, using a key such
            // as "17:Body".
            CodePageField field = ActiveSyncCodePageLookup.getInstance().lookup(page, item.key);
            // A name unknown in the page fails the whole marshal with IOException rather than
            // writing a wrong token.
            if (field == null)
                throw new IOException("No element " + item.key + " in code page " + page);
            // Leaf case: the element is written with the item's value as its text.
            if (item.data == null) {
                WbxmlEncoder.pushElement(os, field, item.value);
            } else if (item.data.getApplicationData().isEmpty()) {
                WbxmlEncoder.pushElement(os, field, false);
            } else {
                WbxmlEncoder.pushElement(os, field, true);
                // Recurses from the current page, and the returned page carries over to the next
                // sibling. Children that have no page of their own fall back to item.data's page,
                // not to this ApplicationData's page.
                page = marshal(os, item.data, page);
                WbxmlEncoder.popElement(os);
            }
        }
        // The caller compares this with the page it started from to decide whether to switch back.
        return page;
    }

    /**
     * Commands come from the Commands of a collection; replies from its Responses, except that a
     * fetched item's data counts as a command.
     */
    public AirSync unmarshal(byte[] data) throws IOException {
        // A fresh result for each call, so nothing carries over between replies.
        AirSync airSync = new AirSync();
        // The current collection; it is cleared at its end tag, so later tags do not land in it.
        AirSyncCollection collection = null;
        AirSyncCommand command = null;
        // Set to true by a Commands start and to false by a Responses start. End tags do not reset
        // it, so its value carries into a later collection until another Commands or Responses tag
        // is met.
        boolean inCommands = false;
        // Inside ApplicationData: the data being read and its open items
        ApplicationData appData = null;
        // Stack of open items; the top is the innermost element being read.
        Deque<AppDataItem> items = new ArrayDeque<>();
        try {
            // The decoder resolves tokens through the same lookup the field enums registered with,
            // so the element names it reports are the enum constant names.
            WbxmlDecoder decoder = new WbxmlDecoder(new ByteArrayInputStream(data), ActiveSyncCodePageLookup.getInstance());
            // The loop ends when next() returns null.
            for (WbxmlEvent event; (event = decoder.next()) != null; ) {
                String name = event.getElementName();
                int code = event.getCode();
                // While inside ApplicationData, every event goes to the tree builder and skips the
                // switch below, so tags such as Status or ServerId inside the data never touch the
                // command or collection.
                if (appData != null) {
                    if (code == WbxmlEvent.START_TAG) {
                        // Only the element name is recorded; the page the element came from is not
                        // kept.
                        AppDataItem item = new AppDataItem();
                        item.key = name;
                        AppDataItem parent = items.peek();
                        // An item's first child turns it into a container by creating its data.
                        // For Body containing Type, for example, Body gets data and Type is added
                        // to it.
                        if (parent != null && parent.data == null)
                            parent.data = new ApplicationData();
                        (parent != null ? parent.data : appData).getApplicationData().add(item);
                        items.push(item);
                    } else if (code == WbxmlEvent.TEXT) {
                        // Text read with no item open is ignored.
                        if (!items.isEmpty())
                            items.peek().value = decoder.text();
                    } else if (items.isEmpty()) {
                        // An end tag with no item open is the end of ApplicationData itself, which
                        // leaves data mode.
                        appData = null;
                    } else {
                        // Any other end tag closes the innermost open item.
                        items.pop();
                    }
                    continue;
                }
                if (code == WbxmlEvent.START_TAG) {
                    // Only the structural start tags below have an effect; other start tags pass
                    // through unchanged.
                    switch (name) {
                        case "Collection":
                            collection = new AirSyncCollection();
                            airSync.getCollections().add(collection);
                            break;
                        case "Commands":
                        case "Responses":
                            // Records whether the following commands are server commands or
                            // replies to the client's own commands.
                            inCommands = name.equals("Commands");
                            break;
                        case "Add":
                        case "Change":
                        case "Delete":
                        case "Fetch":
                            // Command tags outside any collection create no command.
                            if (collection != null) {
                                command = new AirSyncCommand();
                                command.setCommandType(CommandType.valueOf(name));
                                // Commands read inside Responses keep the default response type.
                                if (inCommands)
                                    command.getAppData().setType(ApplicationData.APPDATA_TYPE_COMMAND);
                                collection.getCommands().add(command);
                            }
                            break;
                        case "ApplicationData":
                            // With no current command, the data is read into a new ApplicationData
                            // that nothing keeps, so it is parsed and then dropped.
                            appData = command != null ? command.getAppData() : new ApplicationData();
                            // Fetched data counts as a command even when it was read inside
                            // Responses.
                            if (command != null && command.getCommandType() == CommandType.Fetch)
                                appData.setType(ApplicationData.APPDATA_TYPE_COMMAND);
                            break;
                        case "MoreAvailable":
                            // This only sets the flag to true; a MoreAvailable outside any
                            // collection is ignored.
                            if (collection != null)
                                collection.setMoreAvailable(true);
                            break;
                    }
                } else if (code == WbxmlEvent.END_TAG) {
                    // End tags reset the context, so later text is attributed to the right level.
                    if (name.equals("Collection"))
                        collection = null;
                    else if (name.equals("Add") || name.equals("Change") || name.equals("Delete") || name.equals("Fetch"))
                        command = null;
                } else {
                    // Any event other than a start or end tag is taken as text. It is read once
                    // here and attributed according to the event's element name.
                    String text = decoder.text();
                    switch (name) {
                        case "Status":
                            // Status goes to the innermost open level: the command, else the
                            // collection, else the whole reply. A Status inside an Add inside a
                            // Collection, for example, sets only the command's status.
                            if (command != null)
                                command.setStatus(text);
                            else if (collection != null)
                                collection.setStatus(text);
                            else
                                airSync.setStatus(text);
                            break;
                        case "Limit":
                            // Limit is taken at any level and stored on the reply.
                            airSync.setLimit(text);
                            break;
                        case "SyncKey":
                            if (collection != null)
                                collection.setSyncKey(text);
                            break;
                        case "CollectionId":
                            if (collection != null)
                                collection.setCollectionId(text);
                            break;
                        case "Class":
                            // Class goes to the command if one is open, otherwise to the
                            // collection; outside both it is ignored.
                            if (command != null)
                                command.setFolderClass(text);
                            else if (collection != null)
                                collection.setFolderClass(text);
                            break;
                        case "ServerId":
                            if (command != null)
                                command.setServerId(text);
                            break;
                        case "ClientId":
                            if (command != null)
                                command.setClientId(text);
                            break;
                    }
                }
            }
        } catch (WbxmlDecoderException wde) {
            // Decoder failures are wrapped, so callers only need to handle IOException, and the
            // cause is kept.
            throw new IOException("Exception raised unmarshalling: " + wde.getMessage(), wde);
        }
        return airSync;
    }
}
