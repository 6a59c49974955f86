/*
 * Tests the ActiveSync WBXML marshallers for Sync, Ping, SendMail, FolderSync and Provision.
 * Marshalled requests start after a bare preamble, because each marshaller writes its own code
 * page switch, and xml() decodes them for a string comparison. Replies are written token by token
 * through document(), page() and end(), and then unmarshalled. The pop counts used here show the
 * encoder's rules: an element pushed with a string or with false closes itself, one pushed with
 * true stays open until popElement, and a page switch lasts until the next switch, not until an
 * element closes.
 */
package org.valrimex.sync.activesync.wbxml.marschal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.valrimex.sync.activesync.model.AirSync;
import org.valrimex.sync.activesync.model.AirSyncBase;
import org.valrimex.sync.activesync.model.AirSyncBaseBodyPreference;
import org.valrimex.sync.activesync.model.AirSyncCollection;
import org.valrimex.sync.activesync.model.AirSyncCommand;
import org.valrimex.sync.activesync.model.AirSyncCommand.CommandType;
import org.valrimex.sync.activesync.model.AppDataItem;
import org.valrimex.sync.activesync.model.ApplicationData;
import org.valrimex.sync.activesync.model.ComposeMail;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderHierachy;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.activesync.model.Ping;
import org.valrimex.sync.activesync.model.ProvisionSyncResponse;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncBaseCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.EmailCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.EmailCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.FolderHierachyCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.PingCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.ProvisionCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.SettingsCodePageField;
import org.valrimex.sync.activesync.wbxml.codepage.TasksCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.TasksCodePageField;
import org.valrimex.sync.wbxml.WBXML;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

/**
 * Requests are built as the handlers build them and read back as XML; replies are built with the
 * encoder as a server would send them.
 */
public class MarshallersTest {
    /**
     * Index of the AirSync page in ActiveSyncCodepages.CODEPAGES, where replies start.
     */
    private static final int AIRSYNC = AirSyncCodePageField.NAMESPACE_IDX;

    /**
     * Decodes the WBXML written so far into XML text with the same code page table the marshallers
     * use.
     */
    private static String xml(ByteArrayOutputStream os) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new WBXML(ActiveSyncCodepages.CODEPAGES).convertWbxmlToXml(new ByteArrayInputStream(os.toByteArray()), out);
        // Drops the leading XML declaration, so expected strings can begin at the root element.
        return out.toString("UTF-8").replaceFirst("<\\?xml[^>]*>", "");
    }

    /**
     * Starts a reply as a server would, with the preamble followed by a switch to the given page.
     */
    private static ByteArrayOutputStream document(int page) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        page(os, page);
        return os;
    }

    /**
     * Writes a code page switch, so the tags that follow are read from that page until the next
     * switch.
     */
    private static void page(ByteArrayOutputStream os, int page) throws Exception {
        WbxmlEncoder.switchCodePage(os, ActiveSyncCodepages.CODEPAGES[page]);
    }

    /**
     * Closes the given number of open elements, innermost first.
     */
    private static void end(ByteArrayOutputStream os, int count) throws Exception {
        for (int i = 0; i < count; i++)
            WbxmlEncoder.popElement(os);
    }

    /**
     * Marshals a Sync request with options, a Change holding nested Email and Tasks items, and a
     * Delete, and checks both element order and page prefixes.
     */
    @Test
    public void airSyncRequestWritesEachItemInItsPage() throws Exception {
        AirSyncCollection collection = new AirSyncCollection();
        collection.setSyncKey("5");
        collection.setCollectionId("9");
        // Written as DeletesAsMoves with the value 1; setChanges(true) becomes GetChanges 1.
        collection.setDeleteAsMoves(Boolean.TRUE);
        collection.setChanges(true);
        // The body preference is added before filter type and conflict, yet the output puts
        // FilterType and Conflict first, so the marshaller decides the order.
        AirSyncBase options = new AirSyncBase();
        AirSyncBaseBodyPreference preference = new AirSyncBaseBodyPreference();
        preference.setType("1");
        preference.setTruncationSize(0);
        options.addBodyPreference(preference);
        options.setFilterType("5");
        options.setConflict("1");
        collection.addOptions(options);

        // A flagged mail as the client changes it: Flag holds a Tasks-page subject
        AirSyncCommand change = new AirSyncCommand();
        change.setCommandType(CommandType.Change);
        change.setServerId("9:1");
        // Each item must take a code page: the Email page here gives the Email: prefix on Flag and
        // Categories.
        ApplicationData appData = change.getAppData();
        appData.setCodePage(new EmailCodePage());
        AppDataItem flag = new AppDataItem();
        appData.setDataItem(flag);
        // Flag is a container: its data holds child items, and these are written between its open
        // and close tags.
        flag.key = "Flag";
        flag.codePage = appData.getCodePage();
        flag.data = new ApplicationData();
        flag.data.setCodePage(flag.codePage);
        flag.data.set("FlagStatus", "2");
        AppDataItem subject = new AppDataItem();
        flag.data.getApplicationData().add(subject);
        subject.key = "Subject";
        // This child has its own Tasks page, so the marshaller must switch pages inside Email:Flag
        // and write Tasks:Subject.
        subject.codePage = new TasksCodePage();
        subject.value = "Call";
        AppDataItem categories = new AppDataItem();
        appData.setDataItem(categories);
        categories.key = "Categories";
        categories.codePage = appData.getCodePage();
        categories.data = new ApplicationData();
        categories.data.setCodePage(categories.codePage);
        // The second set with the same key is kept next to the first, as both Category elements in
        // the output show.
        categories.data.set("Category", "a");
        categories.data.set("Category", "b");
        AirSyncCommand delete = new AirSyncCommand();
        delete.setCommandType(CommandType.Delete);
        delete.setServerId("9:2");
        collection.getCommands().add(change);
        collection.getCommands().add(delete);
        // WindowSize is written after Collections, just before Sync closes.
        AirSync airSync = new AirSync();
        airSync.setWindowSize(32);
        airSync.getCollections().add(collection);

        // Only the preamble comes before marshal, because the marshaller switches to the AirSync
        // page on its own.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        new AirSyncMarshaller().marshal(os, airSync);
        assertEquals("<AirSync:Sync><AirSync:Collections><AirSync:Collection>"
                + "<AirSync:SyncKey>5</AirSync:SyncKey><AirSync:CollectionId>9</AirSync:CollectionId>"
                + "<AirSync:DeletesAsMoves>1</AirSync:DeletesAsMoves><AirSync:GetChanges>1</AirSync:GetChanges>"
                + "<AirSync:Options><AirSync:FilterType>5</AirSync:FilterType><AirSync:Conflict>1</AirSync:Conflict>"
                + "<AirSyncBase:BodyPreference><AirSyncBase:Type>1</AirSyncBase:Type>"
                + "<AirSyncBase:TruncationSize>0</AirSyncBase:TruncationSize></AirSyncBase:BodyPreference></AirSync:Options>"
                + "<AirSync:Commands><AirSync:Change><AirSync:ServerId>9:1</AirSync:ServerId><AirSync:ApplicationData>"
                + "<Email:Flag><Email:FlagStatus>2</Email:FlagStatus><Tasks:Subject>Call</Tasks:Subject></Email:Flag>"
                + "<Email:Categories><Email:Category>a</Email:Category><Email:Category>b</Email:Category></Email:Categories>"
                + "</AirSync:ApplicationData></AirSync:Change>"
                + "<AirSync:Delete><AirSync:ServerId>9:2</AirSync:ServerId></AirSync:Delete></AirSync:Commands>"
                + "</AirSync:Collection></AirSync:Collections><AirSync:WindowSize>32</AirSync:WindowSize></AirSync:Sync>",
                xml(os));
    }

    /**
     * Unmarshals a Sync reply whose Commands and Responses feed one command list, and then a reply
     * that carries no collections.
     */
    @Test
    public void airSyncReplyGivesCommandsAndResponses() throws Exception {
        ByteArrayOutputStream os = document(AIRSYNC);
        // true leaves Sync open; the end() calls below close it and the other containers.
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Sync, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Collections, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Collection, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.SyncKey, "6");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.CollectionId, "9");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Status, "1");
        // An empty MoreAvailable tag, which the reader turns into Boolean.TRUE.
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.MoreAvailable, false);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Commands, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Add, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ServerId, "9:3");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ApplicationData, true);
        // The Tasks page stays in force for Subject; Body then needs the AirSyncBase page.
        page(os, TasksCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, TasksCodePageField.Subject, "Pay");
        page(os, AirSyncBaseCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.Body, true);
        WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.Type, "1");
        WbxmlEncoder.pushElement(os, AirSyncBaseCodePageField.Data, "rent");
        // Closes Body; Type and Data have already closed themselves.
        WbxmlEncoder.popElement(os);
        page(os, TasksCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, TasksCodePageField.Categories, true);
        WbxmlEncoder.pushElement(os, TasksCodePageField.Category, "home");
        end(os, 3); // Categories, ApplicationData, Add
        // Closing elements does not restore a page, so the switch back to AirSync is needed before
        // Delete.
        page(os, AIRSYNC);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Delete, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ServerId, "9:4");
        end(os, 2); // Delete, Commands
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Responses, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Add, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ClientId, "12");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ServerId, "9:5");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Status, "1");
        // Closes this Add; ClientId, ServerId and Status closed themselves.
        WbxmlEncoder.popElement(os);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Fetch, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ServerId, "9:1");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Status, "1");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.ApplicationData, true);
        page(os, EmailCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, EmailCodePageField.Subject, "Mail");
        end(os, 6); // ApplicationData, Fetch, Responses, Collection, Collections, Sync

        // This unmarshaller takes the raw bytes; the other marshallers read from a stream.
        AirSync airSync = new AirSyncMarshaller().unmarshal(os.toByteArray());
        AirSyncCollection collection = airSync.getCollections().get(0);
        assertEquals("6", collection.getSyncKey());
        assertEquals("1", collection.getStatus());
        assertEquals(Boolean.TRUE, collection.getMoreAvailable());
        List<AirSyncCommand> commands = collection.getCommands();
        // 4 = Add and Delete from Commands, plus Add and Fetch from Responses, appended in that
        // order.
        assertEquals(4, commands.size());

        AirSyncCommand add = commands.get(0);
        assertEquals(CommandType.Add, add.getCommandType());
        assertEquals("9:3", add.getServerId());
        // Items under ApplicationData are read with the page they were written on: Subject from
        // Tasks, Body with its Data from AirSyncBase.
        assertEquals(ApplicationData.APPDATA_TYPE_COMMAND, add.getAppData().getType());
        assertEquals("Pay", add.getAppData().get("Subject"));
        assertEquals("rent", add.getAppData().getDataItem("Body").data.get("Data"));
        assertEquals("home", add.getAppData().getDataItem("Categories").data.getApplicationData().get(0).value);
        assertEquals(CommandType.Delete, commands.get(1).getCommandType());
        assertEquals("9:4", commands.get(1).getServerId());

        AirSyncCommand added = commands.get(2);
        // A response Add carries ClientId and Status rather than data, and is marked as a
        // response.
        assertEquals(ApplicationData.APPDATA_TYPE_RESPONSE, added.getAppData().getType());
        assertEquals("12", added.getClientId());
        assertEquals("9:5", added.getServerId());
        assertEquals("1", added.getStatus());
        AirSyncCommand fetch = commands.get(3);
        // A Fetch response carries full ApplicationData, so it is read as a command, with its
        // Email Subject.
        assertEquals(ApplicationData.APPDATA_TYPE_COMMAND, fetch.getAppData().getType());
        assertEquals("Mail", fetch.getAppData().get("Subject"));

        // A reply without collections carries the status and limit for the whole request
        os = document(AIRSYNC);
        // Status 15 and Limit 100 sit directly under Sync and are read into the AirSync object.
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Sync, true);
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Status, "15");
        WbxmlEncoder.pushElement(os, AirSyncCodePageField.Limit, "100");
        WbxmlEncoder.popElement(os);
        airSync = new AirSyncMarshaller().unmarshal(os.toByteArray());
        assertTrue(airSync.getCollections().isEmpty());
        assertEquals("15", airSync.getStatus());
        assertEquals("100", airSync.getLimit());
    }

    /**
     * Marshals a Ping request and unmarshals a Ping reply.
     */
    @Test
    public void pingRequestAndReply() throws Exception {
        Ping ping = new Ping();
        ping.setHeartbeatInterval(480);
        Folder folder = new Folder();
        folder.setServerId("7");
        // The folder's type is written as its class name, Tasks in the expected output.
        folder.setType(FolderType.DEFAULT_TASKS);
        ping.getFolders().add(folder);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        new PingMarshaller().marshal(os, ping);
        assertEquals("<Ping:Ping><Ping:HeartbeatInterval>480</Ping:HeartbeatInterval><Ping:Folders><Ping:Folder>"
                + "<Ping:Id>7</Ping:Id><Ping:Class>Tasks</Ping:Class></Ping:Folder></Ping:Folders></Ping:Ping>", xml(os));

        // A reply of status 5 giving a heartbeat of 600 seconds.
        os = document(PingCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, PingCodePageField.Ping, true);
        WbxmlEncoder.pushElement(os, PingCodePageField.Status, "5");
        WbxmlEncoder.pushElement(os, PingCodePageField.HeartbeatInterval, "600");
        WbxmlEncoder.popElement(os);
        Ping reply = new PingMarshaller().unmarshal(new ByteArrayInputStream(os.toByteArray()));
        assertEquals("5", reply.getStatus());
        // The heartbeat text "600" is parsed into the int 600.
        assertEquals(600, reply.getHeartbeatInterval());
    }

    /**
     * SendMail must carry the MIME text as opaque bytes, and the XML view must still show it
     * unchanged.
     */
    @Test
    public void composeMailSendsMimeAsOpaqueData() throws Exception {
        ComposeMail mail = new ComposeMail();
        mail.setCommand("SendMail");
        mail.setCommandCode(1);
        mail.setClientId("u1");
        mail.setMime("Subject: Hi\r\n\r\nbody");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(os);
        new ComposeMailMarshaller().marshal(os, mail);
        // CRLF line breaks survive the opaque round trip unchanged.
        assertEquals("<ComposeMail:SendMail><ComposeMail:ClientId>u1</ComposeMail:ClientId>"
                + "<ComposeMail:Mime>Subject: Hi\r\n\r\nbody</ComposeMail:Mime></ComposeMail:SendMail>", xml(os));
        // Mime (0x10 with content) is followed by OPAQUE (0xC3), not an inline string
        String bytes = os.toString("ISO-8859-1");
        // ISO-8859-1 maps each byte to one char, so byte values can be searched for directly: the
        // tag 0x10 with the content bit 0x40 set gives 0x50.
        assertTrue(bytes.contains("\u0050\u00C3"));
    }

    /**
     * Unmarshals a FolderSync reply with one added folder.
     */
    @Test
    public void folderSyncReplyGivesAddedFolders() throws Exception {
        ByteArrayOutputStream os = document(FolderHierachyCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.FolderSync, true);
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Status, "1");
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.SyncKey, "2");
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Changes, true);
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Count, "1");
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Add, true);
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ServerId, "7");
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.ParentId, "0");
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.DisplayName, "Tasks");
        // Folder type 7 must come back as FolderType.DEFAULT_TASKS.
        WbxmlEncoder.pushElement(os, FolderHierachyCodePageField.Type, "7");
        // Closes Add, Changes and FolderSync; the string-valued elements closed themselves.
        end(os, 3);
        FolderHierachy fh = new FolderHierarchyMarshaller().unmarshal(new ByteArrayInputStream(os.toByteArray()));
        assertEquals("1", fh.getStatus());
        assertEquals("2", fh.getSyncKey());
        Folder folder = fh.getAdded().get(0);
        assertEquals("7", folder.getServerId());
        assertEquals("Tasks", folder.getDisplayName());
        assertEquals(FolderType.DEFAULT_TASKS, folder.getType());
    }

    /**
     * Unmarshals a Provision reply that holds a Settings-page DeviceInformation block ahead of the
     * policy.
     */
    @Test
    public void provisionReplySkipsOtherElements() throws Exception {
        // A 14.1 server answers with the device information it stored, on the Settings page
        ByteArrayOutputStream os = document(ProvisionCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.Provision, true);
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.Status, "1");
        page(os, SettingsCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, SettingsCodePageField.DeviceInformation, true);
        WbxmlEncoder.pushElement(os, SettingsCodePageField.Status, "1");
        // Closes DeviceInformation; its own Status of 1 must not be taken for the Provision
        // status.
        WbxmlEncoder.popElement(os);
        // Back on the Provision page, because the tags that follow are Provision tags.
        page(os, ProvisionCodePageField.NAMESPACE_IDX);
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.Policies, true);
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.Policy, true);
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.PolicyType, "MS-EAS-Provisioning-WBXML");
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.Status, "1");
        // The policy key stays a string, with its digits kept exactly.
        WbxmlEncoder.pushElement(os, ProvisionCodePageField.PolicyKey, "3942919513");
        end(os, 3);
        ProvisionSyncResponse reply = new ProvisionMarshaller().unmarshal(new ByteArrayInputStream(os.toByteArray()));
        // The top-level Provision Status is the one reported.
        assertEquals("1", reply.getStatus());
        assertEquals("3942919513", reply.getPolicyKey());
    }
}
