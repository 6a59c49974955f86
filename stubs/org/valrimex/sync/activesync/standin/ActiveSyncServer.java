// Stand-in for an Exchange ActiveSync server, which cannot be had here: a small working server kept in memory,
// for tests and for trying the app by hand. It speaks HTTP on localhost (and, if asked, HTTPS for Autodiscover)
// and answers what this client sends: OPTIONS, Provision, FolderSync and the folder commands, Settings, Sync,
// Ping, SendMail and the Autodiscover POST. Each user (any name, with the server's password) gets a mailbox
// with Inbox (holding a flagged mail), Tasks and Notes; sync keys and each device's view of the folders and
// items are kept per device, so changes made on one side reach the other. It encodes and decodes WBXML with
// the project's own classes. Start: java -cp target/classes org.valrimex.sync.activesync.standin.ActiveSyncServer
// <port> [password (default "password")] [https port]
package org.valrimex.sync.activesync.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodePageLookup;
import org.valrimex.sync.activesync.wbxml.codepage.ActiveSyncCodepages;
import org.valrimex.sync.wbxml.CodePageField;
import org.valrimex.sync.wbxml.CodePageLookup;
import org.valrimex.sync.wbxml.decoder.WbxmlDecoder;
import org.valrimex.sync.wbxml.decoder.WbxmlEvent;
import org.valrimex.sync.wbxml.encoder.WbxmlEncoder;

public class ActiveSyncServer {
    // Code pages (MS-ASWBXML)
    static final int AS = 0, EMAIL = 2, FH = 7, TASKS = 9, PING = 13, PROV = 14, BASE = 17, SET = 18, CM = 21, NOTES = 23;
    public static final String INBOX = "1", TASKS_FOLDER = "2", NOTES_FOLDER = "3";
    /**
     * Only these nine commands are advertised by OPTIONS and decoded from a base64 query; a real
     * ActiveSync server also has commands such as MoveItems, ItemOperations, GetItemEstimate and
     * Search.
     */
    private static final Map<Integer, String> COMMANDS = Map.of(0, "Sync", 1, "SendMail", 9, "FolderSync",
            10, "FolderCreate", 11, "FolderDelete", 12, "FolderUpdate", 17, "Settings", 18, "Ping", 20, "Provision");
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("<EMailAddress>([^<]*)</EMailAddress>");

    /** Longest Ping the server holds, in seconds; a longer heartbeat is answered with Status 5 and this value. */
    public volatile int maxHeartbeat = 3540;

    private final String password;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private volatile boolean stopped;
    /**
     * All state lives in memory, so mailboxes, devices and sync keys are gone when the process
     * ends, unlike a real server's store.
     */
    private final Map<String, Mailbox> mailboxes = new HashMap<>();
    /** Source of sync keys, policy keys, item versions and ids. */
    private long serial;

    public ActiveSyncServer(int port, String password) throws IOException {
        this.password = password;
        start(HttpServer.create(new InetSocketAddress("localhost", port), 0));
    }

    public static void main(String[] args) throws Exception {
        ActiveSyncServer server = new ActiveSyncServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "password");
        if (args.length > 2)
            server.startHttps(Integer.parseInt(args[2]));
        System.out.println("ActiveSync stand-in on http://localhost:" + server.getPort() + "/Microsoft-Server-ActiveSync");
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    /** Autodiscover is asked over HTTPS: serves the same on this port with a certificate made by keytool. */
    public void startHttps(int port) throws Exception {
        char[] secret = "standin".toCharArray();
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        file.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "standin", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        start(https);
    }

    private void start(HttpServer server) {
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
        for (HttpServer server : servers)
            server.stop(0);
        threads.shutdown();
    }

    // ---- changes made on the server side, as another client would ----

    /** Adds (serverId null) or changes an item; "Body" becomes an AirSyncBase body, other keys go in the folder's page. */
    public synchronized String put(String user, String folderId, String serverId, String... keyValues) {
        Folder folder = mailbox(user).folders.get(folderId);
        List<Node> data = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.add(keyValues[i].equals("Body") ? body(keyValues[i + 1])
                    : n(folder.page(), keyValues[i], keyValues[i + 1]));
        }
        Item item = serverId == null ? folder.add(newKey(), data) : folder.items.get(serverId);
        if (serverId != null)
            item.merge(data, ++serial);
        notifyAll();
        return item.id;
    }

    public synchronized void delete(String user, String folderId, String serverId) {
        mailbox(user).folders.get(folderId).items.remove(serverId);
        notifyAll();
    }

    /** The text of an item's element, or null. */
    public synchronized String get(String user, String folderId, String serverId, String... path) {
        Item item = mailbox(user).folders.get(folderId).items.get(serverId);
        return item == null ? null : item.node().text(path);
    }

    /** Server ids of a folder's items whose Subject is the one given. */
    public synchronized List<String> find(String user, String folderId, String subject) {
        List<String> out = new ArrayList<>();
        for (Item item : mailbox(user).folders.get(folderId).items.values()) {
            if (subject.equals(item.node().text("Subject")))
                out.add(item.id);
        }
        return out;
    }

    /** The MIME text of each mail the user sent. */
    public synchronized List<String> sentMail(String user) {
        return new ArrayList<>(mailbox(user).sent);
    }

    /** Forgets every device's sync state (as after a mailbox move): their next Sync gets Status 3. */
    public synchronized void resetSyncState(String user) {
        for (Device device : mailbox(user).devices.values())
            device.collections.clear();
    }

    /** A changed policy: every device must provision again (HTTP 449). */
    public synchronized void newPolicy() {
        for (Mailbox box : mailboxes.values())
            for (Device device : box.devices.values())
                device.policyKey = null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = user(ex);
            String path = ex.getRequestURI().getPath().toLowerCase();
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
                reply(ex, 401, null, null);
            } else if (path.equals("/autodiscover/autodiscover.xml")) {
                reply(ex, 200, "text/xml", autodiscover(ex, new String(body, StandardCharsets.UTF_8)));
            } else if (!path.equals("/microsoft-server-activesync")) {
                reply(ex, 404, null, null);
            } else if (ex.getRequestMethod().equals("OPTIONS")) {
                // Four versions are advertised, but no reply here varies with the protocol version
                // the client asks for.
                ex.getResponseHeaders().set("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0");
                ex.getResponseHeaders().set("MS-ASProtocolCommands", String.join(",", COMMANDS.values()));
                reply(ex, 200, null, null);
            } else {
                activeSync(ex, user, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, null, null);
        }
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }

    /** The mailbox name from Basic "domain\\user:password" (or "user@domain:password") or from a Bearer token of the sign-in stand-in, or null when they are wrong. */
    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            String email = org.valrimex.standin.signin.SignInService.validate(auth.substring(7).trim());
            return email == null ? null : email.substring(0, email.indexOf('@')).toLowerCase();
        }
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        // Any user name is accepted with the one password given at start, and its mailbox is made
        // on first use; a real server checks each account's own password.
        if (!credentials.endsWith(":" + password))
            return null;
        String name = credentials.substring(0, credentials.length() - password.length() - 1);
        // The domain, before a backslash or after an @, is dropped, so same-named users of
        // different domains share one mailbox.
        name = name.substring(name.lastIndexOf('\\') + 1);
        if (name.indexOf('@') >= 0)
            name = name.substring(0, name.indexOf('@'));
        return name.isEmpty() ? null : name.toLowerCase();
    }

    private byte[] autodiscover(HttpExchange ex, String request) {
        Matcher email = EMAIL_ADDRESS.matcher(request);
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        // The reply always points to plain HTTP on the first server's port, whatever mailbox is
        // asked about; only the requested e-mail address is echoed back.
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
                + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\"><Culture>en:us</Culture>"
                + "<User><EMailAddress>" + (email.find() ? email.group(1) : "") + "</EMailAddress></User><Action><Settings><Server>"
                + "<Type>MobileSync</Type><Url>http://" + host + ":" + getPort() + "/Microsoft-Server-ActiveSync</Url>"
                + "</Server></Settings></Action></Response></Autodiscover>").getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the command, device and policy key from the plain query and headers, or from the base64 query. */
    private void activeSync(HttpExchange ex, String user, byte[] body) throws Exception {
        String query = ex.getRequestURI().getQuery();
        String command, deviceId, policyKey;
        if (query.contains("Cmd=")) {
            Map<String, String> params = new HashMap<>();
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            command = params.get("Cmd");
            deviceId = params.get("DeviceId");
            policyKey = ex.getRequestHeaders().getFirst("X-MS-PolicyKey");
        } else {
            // version, command, locale (2), device id (length, bytes), policy key (length, LE int), device type
            byte[] q = Base64.getDecoder().decode(query);
            command = COMMANDS.get(q[1] & 0xFF);
            int len = q[4] & 0xFF;
            deviceId = new String(q, 5, len, StandardCharsets.UTF_8);
            int p = 5 + len + 1;
            long key = (q[p] & 0xFFL) | (q[p + 1] & 0xFFL) << 8 | (q[p + 2] & 0xFFL) << 16 | (q[p + 3] & 0xFFL) << 24;
            policyKey = String.valueOf(key);
        }
        Node request = body.length == 0 ? null : read(body);
        Node response;
        synchronized (this) {
            Mailbox box = mailbox(user);
            Device device = box.devices.computeIfAbsent(deviceId, id -> new Device());
            if (!"Provision".equals(command) && (device.policyKey == null || !device.policyKey.equals(policyKey))) {
                reply(ex, 449, null, null);
                return;
            }
            // An empty body gets 400 here (or 449 first, when the policy key is wrong); real
            // servers accept an empty Ping or Sync body as a repeat of the previous request.
            if (command == null || request == null) {
                reply(ex, 400, null, null);
                return;
            }
            switch (command) {
                case "Provision": response = provision(device, request); break;
                case "FolderSync": response = folderSync(box, device, request); break;
                case "FolderCreate": case "FolderUpdate": case "FolderDelete": response = folderAction(box, device, request); break;
                case "Settings": response = settings(user, request); break;
                case "Sync": response = sync(box, device, request); break;
                case "Ping": response = ping(box, device, request); break;
                // SendMail only records the MIME text for sentMail(); nothing is delivered, not
                // even to mailboxes on this server.
                default: // SendMail: kept as sent; success is an empty reply
                    box.sent.add(request.text("Mime"));
                    response = null;
            }
        }
        reply(ex, 200, "application/vnd.ms-sync.wbxml", response == null ? null : write(response));
    }

    // ---- commands ----

    private Node provision(Device device, Node request) {
        Node policy = request.child("Policies").child("Policy");
        String key = policy.text("PolicyKey");
        String status = "1";
        Node data = null;
        if (key == null) {
            // first step: the policy, under a temporary key the device acknowledges
            device.pendingKey = key = newKey();
            // The policy holds just these two settings, so no device password is ever required.
            data = n(PROV, "Data", n(PROV, "EASProvisionDoc", n(PROV, "DevicePasswordEnabled", "0"),
                    n(PROV, "AttachmentsEnabled", "1")));
        } else if (key.equals(device.pendingKey)) {
            device.policyKey = key = newKey();
            device.pendingKey = null;
        } else {
            status = "5"; // acknowledges a key that was not handed out
        }
        return n(PROV, "Provision", n(PROV, "Status", "1"), n(PROV, "Policies", n(PROV, "Policy",
                n(PROV, "PolicyType", policy.text("PolicyType")), n(PROV, "Status", status), n(PROV, "PolicyKey", key), data)));
    }

    /** Adds, Updates and Deletes that bring the device's view of the folders to the mailbox's. */
    private List<Node> folderChanges(Mailbox box, Device device) {
        List<Node> changes = new ArrayList<>();
        for (Folder folder : box.folders.values()) {
            String seen = device.folders.get(folder.id);
            if (!folder.row().equals(seen)) {
                changes.add(n(FH, seen == null ? "Add" : "Update", n(FH, "ServerId", folder.id), n(FH, "ParentId", folder.parentId),
                        n(FH, "DisplayName", folder.name), n(FH, "Type", String.valueOf(folder.type))));
            }
        }
        for (String id : device.folders.keySet()) {
            if (!box.folders.containsKey(id))
                changes.add(n(FH, "Delete", n(FH, "ServerId", id)));
        }
        return changes;
    }

    private Node folderSync(Mailbox box, Device device, Node request) {
        String key = request.text("SyncKey");
        if (key.equals("0")) {
            device.folders.clear();
        } else if (!key.equals(device.folderKey)) {
            return n(FH, "FolderSync", n(FH, "Status", "9"));
        }
        List<Node> changes = folderChanges(box, device);
        if (key.equals("0") || !changes.isEmpty()) {
            device.folderKey = newKey();
            device.folders.clear();
            for (Folder folder : box.folders.values())
                device.folders.put(folder.id, folder.row());
        }
        return n(FH, "FolderSync", n(FH, "Status", "1"), n(FH, "SyncKey", device.folderKey),
                n(FH, "Changes", n(FH, "Count", String.valueOf(changes.size())), changes));
    }

    private Node folderAction(Mailbox box, Device device, Node request) {
        String id = request.text("ServerId"), name = request.text("DisplayName"), parent = request.text("ParentId");
        Folder folder = id == null ? null : box.folders.get(id);
        String status = "1";
        if (!request.text("SyncKey").equals(device.folderKey)) {
            status = "9";
        } else if (request.name.equals("FolderCreate")) {
            if (name == null || name.isEmpty()) {
                status = "10";
            } else {
                // The parent id and folder type are taken as sent, with no check that the parent
                // exists; a real server answers an unknown parent with its own FolderCreate
                // status.
                folder = new Folder(newKey(), parent == null ? "0" : parent, name, Integer.parseInt(request.text("Type")));
                box.folders.put(folder.id, folder);
            }
        } else if (folder == null) {
            status = "4";
        } else if (request.name.equals("FolderDelete")) {
            box.folders.remove(id);
        } else {
            folder.name = name;
            folder.parentId = parent;
        }
        if (status.equals("1")) {
            // the device made this change itself, so its view takes it without a FolderSync
            if (request.name.equals("FolderDelete"))
                device.folders.remove(id);
            else
                device.folders.put(folder.id, folder.row());
            device.folderKey = newKey();
            notifyAll();
        }
        return n(FH, request.name, n(FH, "Status", status), n(FH, "SyncKey", device.folderKey),
                request.name.equals("FolderCreate") && folder != null ? n(FH, "ServerId", folder.id) : null);
    }

    private Node settings(String user, Node request) {
        // The only address reported is user@localhost, whatever domain the user signed in with.
        return n(SET, "Settings", n(SET, "Status", "1"),
                request.child("DeviceInformation") == null ? null : n(SET, "DeviceInformation", n(SET, "Status", "1")),
                request.child("UserInformation") == null ? null : n(SET, "UserInformation", n(SET, "Status", "1"),
                        n(SET, "Get", n(SET, "EmailAddresses", n(SET, "SmtpAddress", user + "@localhost")))));
    }

    /** Adds, Changes and Deletes that bring the device's view of a folder to the folder's items. */
    private List<Node> itemChanges(Folder folder, Collection state) {
        List<Node> changes = new ArrayList<>();
        for (Item item : folder.items.values()) {
            Long seen = state.items.get(item.id);
            if (seen == null || seen < item.version) {
                changes.add(n(AS, seen == null ? "Add" : "Change", n(AS, "ServerId", item.id),
                        item.node()));
            }
        }
        for (String id : state.items.keySet()) {
            if (!folder.items.containsKey(id))
                changes.add(n(AS, "Delete", n(AS, "ServerId", id)));
        }
        return changes;
    }

    private Node sync(Mailbox box, Device device, Node request) {
        String windowSize = request.text("WindowSize");
        List<Node> collections = new ArrayList<>();
        for (Node c : request.child("Collections").kids) {
            String id = c.text("CollectionId"), key = c.text("SyncKey");
            Folder folder = box.folders.get(id);
            Collection state = device.collections.get(id);
            List<Node> responses = new ArrayList<>(), changes = new ArrayList<>();
            String status = "1";
            boolean more = false;
            if (folder == null) {
                status = "12"; // the hierarchy has changed
            } else if (key.equals("0")) {
                state = new Collection();
                device.collections.put(id, state);
            } else if (state == null || !key.equals(state.key)) {
                status = "3"; // invalid sync key: the device starts the collection again
            } else {
                // Conflict is the only option read: FilterType and BodyPreference are ignored, so
                // every item is sent with all its stored elements, whatever age or truncation the
                // device asks for.
                Node options = c.child("Options");
                boolean serverWins = options == null || !"0".equals(options.text("Conflict"));
                Node commands = c.child("Commands");
                for (Node command : commands == null ? List.<Node>of() : commands.kids) {

                    Node response = command(folder, state, command, serverWins);
                    if (response != null)
                        responses.add(response);
                }
                if (!"0".equals(c.text("GetChanges"))) {
                    String window = c.text("WindowSize") != null ? c.text("WindowSize") : windowSize;
                    changes = itemChanges(folder, state);
                    int max = window == null ? 100 : Integer.parseInt(window);
                    more = changes.size() > max;
                    changes = changes.subList(0, Math.min(max, changes.size()));
                    for (Node change : changes) {
                        Item item = folder.items.get(change.text("ServerId"));
                        if (item == null)
                            state.items.remove(change.text("ServerId"));
                        else
                            state.items.put(item.id, item.version);
                    }
                }
                if (commands != null)
                    notifyAll();
            }
            if (status.equals("1"))
                state.key = newKey();
            collections.add(n(AS, "Collection", n(AS, "SyncKey", status.equals("1") ? state.key : key), n(AS, "CollectionId", id),
                    n(AS, "Status", status), more ? n(AS, "MoreAvailable") : null,
                    changes.isEmpty() ? null : n(AS, "Commands", changes), responses.isEmpty() ? null : n(AS, "Responses", responses)));
        }
        return n(AS, "Sync", n(AS, "Collections", collections));
    }

    /** Applies one command of the device; returns its entry for Responses, or null. */
    private Node command(Folder folder, Collection state, Node command, boolean serverWins) {
        String id = command.text("ServerId");
        Item item = id == null ? null : folder.items.get(id);
        Node data = command.child("ApplicationData");
        if (command.name.equals("Add")) {
            item = folder.add(newKey(), data.kids);
            state.items.put(item.id, item.version);
            return n(AS, "Add", n(AS, "ClientId", command.text("ClientId")), n(AS, "ServerId", item.id), n(AS, "Status", "1"));
        }
        if (item == null)
            return n(AS, command.name, n(AS, "ServerId", id), n(AS, "Status", "8")); // object not found
        if (command.name.equals("Fetch"))
            return n(AS, "Fetch", n(AS, "ServerId", id), n(AS, "Status", "1"), item.node());
        if (command.name.equals("Delete")) {
            folder.items.remove(id);
            state.items.remove(id);
        } else {
            Long seen = state.items.get(id);
            // a conflict: the server changed the item after the device last saw it
            if (!serverWins || (seen != null && seen >= item.version)) {
                item.merge(data.kids, ++serial);
                state.items.put(id, item.version);
            }
        }
        return null;
    }

    /** Holds until one of the folders has a change for the device, the hierarchy changes, or the heartbeat ends. */
    private Node ping(Mailbox box, Device device, Node request) throws InterruptedException {
        int heartbeat = Integer.parseInt(request.text("HeartbeatInterval"));
        // Only an overlong heartbeat is refused; any shorter one is held, although a real server
        // also answers a heartbeat below its minimum with Status 5.
        if (heartbeat > maxHeartbeat)
            return n(PING, "Ping", n(PING, "Status", "5"), n(PING, "HeartbeatInterval", String.valueOf(maxHeartbeat)));
        long end = System.currentTimeMillis() + heartbeat * 1000L;
        while (true) {
            if (!folderChanges(box, device).isEmpty())
                return n(PING, "Ping", n(PING, "Status", "7"));
            List<Node> changed = new ArrayList<>();
            for (Node folder : request.child("Folders").kids) {
                String id = folder.text("Id");
                Collection state = device.collections.get(id);
                if (box.folders.containsKey(id) && state != null && !itemChanges(box.folders.get(id), state).isEmpty())
                    changed.add(n(PING, "Folder", id));
            }
            if (!changed.isEmpty())
                return n(PING, "Ping", n(PING, "Status", "2"), n(PING, "Folders", changed));
            long left = end - System.currentTimeMillis();
            if (left <= 0 || stopped)
                return n(PING, "Ping", n(PING, "Status", "1"));
            wait(left);
        }
    }

    // ---- store ----

    private String newKey() {
        // Keys, item ids and versions all come from one counter shared by every mailbox, so they
        // are small increasing numbers rather than opaque values.
        return String.valueOf(++serial);
    }

    private Mailbox mailbox(String user) {
        Mailbox box = mailboxes.get(user.toLowerCase());
        if (box == null) {
            box = new Mailbox();
            mailboxes.put(user.toLowerCase(), box);
            // Every new mailbox starts with the same three folders and two mails; the other
            // standard folders of a real mailbox, such as Drafts, Sent Items and Deleted Items,
            // are absent here.
            box.folders.put(INBOX, new Folder(INBOX, "0", "Inbox", 2));
            box.folders.put(TASKS_FOLDER, new Folder(TASKS_FOLDER, "0", "Tasks", 7));
            box.folders.put(NOTES_FOLDER, new Folder(NOTES_FOLDER, "0", "Notes", 10));
            box.folders.get(INBOX).add(newKey(), List.of(n(EMAIL, "Subject", "Quarterly report"),
                    n(EMAIL, "From", "\"Ann Lee\" <ann@localhost>"), n(EMAIL, "DateReceived", "2024-03-01T09:30:00.000Z"),
                    n(EMAIL, "Importance", "2"), body("Please review the figures by Friday."),
                    n(EMAIL, "Flag", n(EMAIL, "FlagStatus", "2"), n(EMAIL, "FlagType", "Follow up"),
                            n(TASKS, "UtcStartDate", "2024-03-01T00:00:00.000Z"), n(TASKS, "UtcDueDate", "2024-03-08T00:00:00.000Z"))));
            box.folders.get(INBOX).add(newKey(), List.of(n(EMAIL, "Subject", "Lunch on Tuesday"),
                    n(EMAIL, "From", "\"Bo Chen\" <bo@localhost>"), n(EMAIL, "DateReceived", "2024-03-02T11:00:00.000Z"),
                    n(EMAIL, "Importance", "1"), body("Shall we meet at noon?")));
        }
        return box;
    }

    private static Node body(String text) {
        return n(BASE, "Body", n(BASE, "Type", "1"), n(BASE, "Data", text));
    }

    private static final class Mailbox {
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        final List<String> sent = new ArrayList<>();
    }

    private static final class Device {
        String policyKey, pendingKey, folderKey;
        /** Folder id to the folder's row as last sent to the device. */
        final Map<String, String> folders = new HashMap<>();
        final Map<String, Collection> collections = new HashMap<>();
    }

    /** A device's sync state of one folder: its key and, per item, the version it has. */
    private static final class Collection {
        String key;
        final Map<String, Long> items = new LinkedHashMap<>();
    }

    private final class Folder {
        final String id;
        String parentId, name;
        final int type;
        final Map<String, Item> items = new LinkedHashMap<>();

        Folder(String id, String parentId, String name, int type) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        String row() {
            return parentId + "/" + name + "/" + type;
        }

        /** The code page of the folder's items: mail, tasks or notes. */
        int page() {
            return type == 7 || type == 15 ? TASKS : type == 10 || type == 17 ? NOTES : EMAIL;
        }

        Item add(String number, List<Node> data) {
            Item item = new Item(id + ":" + number, new ArrayList<>(data), ++serial);
            items.put(item.id, item);
            return item;
        }
    }

    private static final class Item {
        final String id;
        final List<Node> data;
        long version;

        Item(String id, List<Node> data, long version) {
            this.id = id;
            this.data = data;
            this.version = version;
        }

        Node node() {
            return new Node(AS, "ApplicationData", null, data);
        }

        /** A change replaces the elements it names and keeps the others. */
        void merge(List<Node> change, long version) {
            for (Node node : change) {
                data.removeIf(old -> old.name.equals(node.name));
            }
            data.addAll(change);
            this.version = version;
        }
    }

    // ---- WBXML as a tree ----

    static final class Node {
        final int page;
        final String name;
        final String text;
        final List<Node> kids;

        Node(int page, String name, String text, List<Node> kids) {
            this.page = page;
            this.name = name;
            this.text = text;
            this.kids = kids;
        }

        Node child(String name) {
            for (Node kid : kids) {
                if (kid.name.equals(name))
                    return kid;
            }
            return null;
        }

        /** The text at the end of a path of child names, or null. */
        String text(String... path) {
            Node node = this;
            for (int i = 0; i < path.length && node != null; i++)
                node = node.child(path[i]);
            return node == null ? null : node.text;
        }
    }

    /** An element: a String is its text, Nodes and lists of Nodes its children; nulls are left out. */
    static Node n(int page, String name, Object... content) {
        String text = null;
        List<Node> kids = new ArrayList<>();
        for (Object o : content) {
            if (o instanceof String)
                text = (String) o;
            else if (o instanceof Node)
                kids.add((Node) o);
            else if (o instanceof List)
                for (Object kid : (List<?>) o)
                    kids.add((Node) kid);
        }
        return new Node(page, name, text, kids);
    }

    static {
        // registers every page's fields with the lookup
        ActiveSyncCodepages.CODEPAGES.getClass();
    }

    /** Names each field "page:name", so that the tree keeps the page of every element. */
    private static final CodePageLookup PAGED = new CodePageLookup() {
        @Override
        public CodePageField lookup(final int codePage, int token) {
            final CodePageField field = ActiveSyncCodePageLookup.getInstance().lookup(codePage, token);
            return field == null ? null : new CodePageField() {
                public int getToken() { return field.getToken(); }
                public int getNameSpaceIndex() { return codePage; }
                public String getFieldName() { return codePage + ":" + field.getFieldName(); }
                public String getNameSpace() { return field.getNameSpace(); }
            };
        }

        @Override
        public CodePageField lookup(int codePage, String name) {
            return null;
        }
    };

    static Node read(byte[] wbxml) throws Exception {
        WbxmlDecoder decoder = new WbxmlDecoder(new ByteArrayInputStream(wbxml), PAGED);
        Deque<Node> open = new ArrayDeque<>();
        Deque<String> texts = new ArrayDeque<>();
        Node root = null;
        for (WbxmlEvent event; (event = decoder.next()) != null; ) {
            if (event.getCode() == WbxmlEvent.START_TAG) {
                String[] name = event.getElementName().split(":", 2);
                open.push(new Node(Integer.parseInt(name[0]), name[1], null, new ArrayList<>()));
                texts.push("");
            } else if (event.getCode() == WbxmlEvent.TEXT) {
                texts.push(texts.pop() + decoder.text());
            } else {
                Node node = open.pop();
                String text = texts.pop();
                node = new Node(node.page, node.name, node.kids.isEmpty() && !text.isEmpty() ? text : null, node.kids);
                if (open.isEmpty())
                    root = node;
                else
                    open.peek().kids.add(node);
            }
        }
        return root;
    }

    static byte[] write(Node root) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlEncoder.writePreamble(out);
        write(out, root, new int[] {-1});
        return out.toByteArray();
    }

    private static void write(OutputStream out, Node node, int[] page) throws IOException {
        if (node.page != page[0]) {
            WbxmlEncoder.switchCodePage(out, ActiveSyncCodepages.CODEPAGES[node.page]);
            page[0] = node.page;
        }
        CodePageField field = ActiveSyncCodePageLookup.getInstance().lookup(node.page, node.name);
        if (node.kids.isEmpty()) {
            WbxmlEncoder.pushElement(out, field, node.text);
        } else {
            WbxmlEncoder.pushElement(out, field, true);
            for (Node kid : node.kids)
                write(out, kid, page);
            WbxmlEncoder.popElement(out);
        }
    }
}
