/*
 * Holds the state of one ActiveSync account session: server address and redirect, the credentials
 * split into user and domain, policy key, folder list with sync keys, free-form string attributes,
 * and the status and error counters of the last request. The protocol flags, the Android Context,
 * the client and the certificate are transient, so after deserialization they are false or null
 * until setVersion, setContext, setClient and setCert run again. ActiveSyncController reads and
 * updates this object between requests.
 */
package org.valrimex.sync.activesync.context;

import android.content.Context;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valrimex.inote.ActiveSyncClient;
import org.valrimex.library.OkHttpContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderType;

public final class ActiveSyncContext implements Serializable {

    private static final long serialVersionUID = -3195513862601188765L;

    public static final int LAST_VERSION = 2;

    /**
     * Set only by setVersion from the protocol version attribute; all three stay false until then.
     */
    private transient boolean oldVersion;
    private transient boolean notesVersion;
    private transient boolean oldBodyVersion;

    private String server;
    /**
     * Records which server a redirect was received for, so that getServerRedirect can drop the
     * redirect once the server changes.
     */
    private String server_before_redirect;
    private String server_redirect;
    private String user;
    private String domain;
    private String username;
    /**
     * Starts at "0", the same value provisionNow resets to before asking the server for a new key.
     */
    private String policyKey = "0";
    private boolean trustAll = false;
    private boolean useSsl = true;
    private transient String cert;
    private boolean reset = false;
    private String password;
    /**
     * Last plain password stored; setPassword compares against it rather than against the current
     * password.
     */
    private String password_previous;
    private String phoneNumber = null;

    private String lastSyncStatusCode;
    private int lastStatusCode;
    private transient ActiveSyncClient client;
    private transient Context context;
    private transient String lastStatusReason;

    private boolean isOffice365Login;
    private boolean isMicrosoftLogin;

    private final List<Folder> folders = new ArrayList<>();
    /**
     * Sync keys by name; the controller stores the folder hierarchy key under "FolderSync".
     */
    private final Map<String, String> syncKeys = new HashMap<>();

    /**
     * Keys read here are ACTIVESYNC_PROTOCOL_VERSION, LAST_EAS_VERSION and FOLDER_LIMIT; callers
     * may store others.
     */
    public Map<String, String> attributes = new HashMap<>();

    private int syncErrors = 0;

    private List<String> cookies;

    public boolean anyMailSynced = false;
    public boolean anyMailSynced2 = false;
    private Date nextFolderSync;

    public String getUser() {
        return user;
    }

    public String getDomain() {
        // Treats an empty domain the same as a missing one, so callers only need a null check.
        return ((domain == null) || (domain != null && domain.length() == 0)) ? null : domain;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Splits on the first kind of separator found, checked in the order backslash, slash, "@".
     * "CORP\alice" gives domain CORP and user alice; "a@b" gives domain b and keeps the whole
     * "a@b" as user. "\alice" yields an empty domain, which getDomain reports as null, and "CORP\"
     * yields no user because split drops trailing empty strings.
     */
    public void setUsername(final String username) {
        this.username = username;
        user = null;
        domain = null;
        if (username != null) {
            if (username.contains("\\")) {
                final String[] tmp = username.split("\\\\");
                if (tmp.length > 0) {
                    domain = tmp[0];
                }
                if (tmp.length > 1) {
                    user = tmp[1];
                }
            } else if (username.contains("/")) {
                final String[] tmp = username.split("/");
                if (tmp.length > 0) {
                    domain = tmp[0];
                }
                if (tmp.length > 1) {
                    user = tmp[1];
                }
            } else {
                final String[] tmp = username.split("@");
                if (tmp.length > 1) {
                    domain = tmp[1];
                }
                user = username;
            }
        }
    }

    public void setPolicyKey(final String policyKey) {
        this.policyKey = policyKey;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public void setAttribute(final String key, final String value) {
        attributes.put(key, value);
    }

    public String getAttribute(final String key) {
        return attributes.get(key);
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public boolean isNotesVersion() {
        return notesVersion;
    }

    public boolean isOldBodyVersion() {
        return oldBodyVersion;
    }

    /**
     * Not a pure query: it schedules the next check one day ahead whenever it returns true or no
     * check was scheduled yet. So the first call after creation returns false, and afterwards it
     * returns true at most once per day.
     */
    public boolean isFolderSync() {
        boolean out = false;

        if (nextFolderSync != null) {
            out = new Date().after(nextFolderSync);
        }
        if (out || nextFolderSync == null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            nextFolderSync = calendar.getTime();
        }
        return out;
    }

    /**
     * The version attribute must be set before this runs, because isBelowVersion parses it. "12.0"
     * gives oldVersion true, oldBodyVersion false and notesVersion false; "14.1" gives false,
     * false and true.
     */
    public void setVersion() {
        final String easVersion = getAttribute("ACTIVESYNC_PROTOCOL_VERSION");

        oldVersion = isBelowVersion(easVersion, "12.1");
        oldBodyVersion = isBelowVersion(easVersion, "12.0");
        notesVersion = !isBelowVersion(easVersion, "14.0");

        final String lastEasVersion = getAttribute("LAST_EAS_VERSION");

        if (easVersion != null) {
            // FOLDER_LIMIT is rewritten only when the version differs from the one seen last, so a
            // value set by other code survives until the server version changes.
            if (!easVersion.equals(lastEasVersion)) {
                if (oldVersion) {
                    setAttribute("FOLDER_LIMIT", "1");
                } else {
                    setAttribute("FOLDER_LIMIT", null);
                }
                setAttribute("LAST_EAS_VERSION", easVersion);
            }
        }
    }

    /**
     * Compares as floats, so "12.10" counts as equal to "12.1", and a string with two dots such as
     * "2.5.1" throws NumberFormatException.
     */
    public static boolean isBelowVersion(final String version1, final String version2) {
        return (Float.valueOf(version1) < Float.valueOf(version2));
    }

    public boolean getIsMicrosoftLogin() {
        return isMicrosoftLogin;
    }

    public void setIsMicrosoftLogin(final boolean v) {
        isMicrosoftLogin = v;
    }

    public boolean getIsOffice365Login() {
        return isOffice365Login;
    }

    public void setIsOffice365Login(final boolean v) {
        isOffice365Login = v;
    }

    public String getPassword() {
        return password;
    }

    /**
     * An OAuth token always replaces the password. A plain password is stored only when it differs
     * from the last plain one, and a null plain password throws on equals.
     */
    public void setPassword(final String password, final boolean oauth) {

        if (oauth) {
            this.password = password;
        } else if (!password.equals(password_previous)) {
            this.password = password;
            password_previous = password;
        }
    }

    public void setCookies(final List<String> cookies) {
        this.cookies = cookies;
    }

    public List<String> getCookies() {
        return cookies;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    public ActiveSyncClient getClient() {
        return client;
    }

    public void setClient(final ActiveSyncClient value) {
        client = value;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(final String cert) {
        this.cert = cert;
    }

    public String getServer() {
        return server;
    }

    public void setServer(final String value) {
        server = value;
    }

    public String getServerRedirect() {
        // Returns the redirect only while server still equals the value it had when
        // setServerRedirect ran. For example, after setServer("a"), setServerRedirect("b") and
        // setServer("c"), this returns null.
        return server != null && server.equals(server_before_redirect) ? server_redirect : null;
    }

    /**
     * Call setServer first; the current server is captured as the one the redirect belongs to.
     */
    public void setServerRedirect(final String value) {
        server_redirect = value;
        server_before_redirect = server;
    }

    public String getLastStatusReason() {
        return lastStatusReason;
    }

    public void setLastStatusReason(final String value) {
        lastStatusReason = value;
    }

    public String getLastSyncStatusCode() {
        return lastSyncStatusCode;
    }

    public void setLastSyncStatusCode(final String value) {
        lastSyncStatusCode = value;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public void setLastStatusCode(final int value) {
        lastStatusCode = value;
    }

    public int getSyncErrors() {
        return syncErrors;
    }

    public void setSyncErrors(final int errors) {
        syncErrors = errors;
    }

    /**
     * ActiveSyncController counts status 5 results here and compares the total with
     * MAX_SYNC_ERRORS.
     */
    public void incSyncErrors() {
        syncErrors++;
    }

    public boolean getTrustAll() {
        return trustAll;
    }

    public void setTrustAll(final boolean value) {
        trustAll = value;
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    public void setUseSsl(final boolean useSsl) {
        this.useSsl = useSsl;
    }

    public boolean getReset() {
        return reset;
    }

    public void setReset(final boolean reset) {
        this.reset = reset;
    }

    /**
     * Returns the live list, so callers that add or remove folders change this context directly.
     */
    public List<Folder> getFolders() {
        return folders;
    }

    public Map<String, String> getSyncKeys() {
        return syncKeys;
    }

    /**
     * type must not be null; folders whose type is null are skipped.
     */
    public List<Folder> getFolders(final FolderType type) {
        final List<Folder> out = new ArrayList<>();

        for (final Folder folder : folders) {
            if (type.equals(folder.getType())) {
                out.add(folder);
            }
        }
        return out;
    }

    /**
     * Returns the first folder whose server id matches, or null when none does, including when
     * serverId is null.
     */
    public Folder getFolder(final String serverId) {
        for (final Folder f : folders) {
            if (f.getServerId() != null && f.getServerId().equals(serverId)) {
                return f;
            }
        }
        return null;
    }

    public boolean hasFolders() {
        return folders.isEmpty() ? false : true;
    }

    /**
     * Uses the transient Context and certificate, so both must be set again after deserialization
     * before connecting.
     */
    public OkHttpContext openConnection(final String url) throws IOException {
        return HttpWbxmlUtils.openConnection(context, url, getTrustAll(), getCert());
    }

}
