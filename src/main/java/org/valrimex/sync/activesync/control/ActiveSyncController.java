/*
 * Runs ActiveSync commands for one account over a shared ActiveSyncContext: Settings, FolderSync,
 * folder actions and item Sync go through their handlers. When the server answers with a
 * provisioning status, it runs the two-step Provision exchange and retries the command once.
 * folderSync and getItems reset actionStatus and lastStatus at their start and leave in them what
 * the caller should do next (nothing, delete all, folder sync or remote wipe) and the last
 * protocol status string, "-1" when none was returned.
 */
package org.valrimex.sync.activesync.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.valrimex.inote.AccountObject;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.handler.FolderSyncHandler;
import org.valrimex.sync.activesync.control.handler.HandlerException;
import org.valrimex.sync.activesync.control.handler.ItemSyncHandler;
import org.valrimex.sync.activesync.control.handler.ProvisionSyncHandler;
import org.valrimex.sync.activesync.model.AirSyncCommand;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderSyncResponse;
import org.valrimex.sync.activesync.model.ItemSyncResponse;
import org.valrimex.sync.activesync.model.ProvisionSyncResponse;

public final class ActiveSyncController {

    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_BAD_AUTH = 401;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NEED_PROVISIONING = 449;
    public static final int HTTP_REDIRECT_REQUIRED = 451;

    public static final int HTTP_SERVICE_UNAVAILABLE = 503;

    /**
     * Number of status 5 results, counted in the context, at which getItems asks for deleting all
     * local data.
     */
    public static final int MAX_SYNC_ERRORS = 5;

    /**
     * Values reported by getActionStatus after folderSync or getItems.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DELETE_ALL = 1;
    public static final int STATUS_FOLDERSYNC = 2;
    public static final int STATUS_REMOTE_WIPE = 3;

    private FolderSyncHandler folderSyncHandler = new FolderSyncHandler();
    public ItemSyncHandler itemsSyncHandler = new ItemSyncHandler();
    private ProvisionSyncHandler provisionSyncHandler = new ProvisionSyncHandler();

    private int actionStatus = STATUS_NONE;
    private String lastStatus;
    private final ActiveSyncContext context;

    public ActiveSyncController(final ActiveSyncContext context) {
        this.context = context;
    }

    /**
     * True for HTTP 449 or 403, or when lastStatus is one of the listed status strings. lastStatus
     * must be non-null, which folderSync and getItems ensure by setting it to "-1" first.
     */
    private boolean isProvisionResponse() {
        boolean result = context.getLastStatusCode() == HTTP_NEED_PROVISIONING ||
                context.getLastStatusCode() == HTTP_FORBIDDEN;

        if (!result)
            result = lastStatus.equals("133");

        if (!result)
            result = lastStatus.equals("134");

        if (!result)
            result = lastStatus.equals("142");

        if (!result)
            result = lastStatus.equals("143");

        if (!result)
            result = lastStatus.equals("144");

        if (!result)
            result = lastStatus.equals("140");

        if (!result)
            result = lastStatus.equals("177");

        return result;
    }

    public int getActionStatus() {
        return actionStatus;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * The first request, with policy key "0", returns a temporary key and the remote wipe flag.
     * The second request sends that key and the flag back and returns the final key. Returns true
     * only when both requests give status "1" and no wipe was requested; on a wipe it sets
     * STATUS_REMOTE_WIPE and returns false.
     */
    public boolean provisionNow() throws HandlerException {
        context.setPolicyKey("0");
        provisionSyncHandler.setRemoteWipe(false);

        ProvisionSyncResponse response = provisionSyncHandler.process(context);

        if (response != null && response.getStatus().equals("1")) {
            final boolean remote_wipe = response.getRemoteWipe();
            context.setPolicyKey(response.getPolicyKey());

            provisionSyncHandler.setRemoteWipe(remote_wipe);
            response = provisionSyncHandler.process(context);

            if (response != null && response.getStatus().equals("1")) {
                context.setPolicyKey(response.getPolicyKey());
                if (remote_wipe) {
                    actionStatus = STATUS_REMOTE_WIPE;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public String statusOrNone(final String status) {
        return (status != null) ? status : "-1";
    }

    public boolean settingsCommand() throws HandlerException  {
        return folderSyncHandler.processSettings(context);
    }

    public FolderSyncResponse folderSync() throws HandlerException {
        FolderSyncResponse response;

        actionStatus = STATUS_NONE;
        lastStatus = "-1";

        response = folderSyncHandler.process(context);
        if (response != null) {
            lastStatus = statusOrNone(response.getStatus());
        }
        // On HTTP 451 the same request is sent again once; a second 451 is not retried.
        if (context.getLastStatusCode() == HTTP_REDIRECT_REQUIRED) {
            response = folderSyncHandler.process(context);
            if (response != null) {
                lastStatus = statusOrNone(response.getStatus());
            }
        }
        // Provisioning may follow a redirect retry, so one call can send up to three FolderSync
        // requests.
        if (isProvisionResponse()) {
            if (provisionNow()) {
                response = folderSyncHandler.process(context);
                if (response != null) {
                    lastStatus = statusOrNone(response.getStatus());
                }
            } else {
                // Null tells the caller that provisioning failed or a remote wipe was requested;
                // actionStatus distinguishes the two.
                return null;
            }
        }

        if (response != null) {
            // Status "9" means the local folder state must be dropped, while "1" stores the new
            // hierarchy sync key for the next FolderSync.
            if (lastStatus.equals("9")) {
                actionStatus = STATUS_DELETE_ALL;
            }
            if (lastStatus.equals("1")) {
                context.getSyncKeys().put("FolderSync", response.getSyncKey());
            }
        }

        return response;
    }

    /**
     * Sends the actions in order and stops at the first one the handler rejects, so later actions
     * are not sent; an empty list returns true.
     */
    public boolean folderActionsSync(final ArrayList<AccountObject> actions) throws HandlerException  {
        boolean response=true;

        for (int i=0; i<actions.size(); i++) {
            response = folderSyncHandler.processAction(context,actions.get(i));
            if (!response) {
                break;
            }
        }
        return response;
    }

    public ItemSyncResponse getItems(final List<Folder> folders, final List<AirSyncCommand> commands) throws Exception, IOException {
        actionStatus = STATUS_NONE;
        lastStatus = "-1";

        ItemSyncResponse response = new ItemSyncResponse();

        // With no folders known, item sync cannot run, so the caller is told to run a folder sync
        // and gets an empty response.
        if (!context.hasFolders()) {
            actionStatus = STATUS_FOLDERSYNC;
            return response;
        }
        if (context.hasFolders()) {

            try {
                itemsSyncHandler.setFolders(folders);
                itemsSyncHandler.setCommands(commands);

                response = itemsSyncHandler.process(context);
                lastStatus = statusOrNone(response.getStatus());

                if (isProvisionResponse()) {
                    if (provisionNow()) {
                        response = itemsSyncHandler.process(context);
                        lastStatus = statusOrNone(response.getStatus());
                    } else {
                        return response;
                    }
                }

                // Status "1", "110", "111", "15" and "-1" need no action. "5" adds to the
                // context's error count, so four results leave STATUS_NONE and the fifth sets
                // STATUS_DELETE_ALL; the count is not reset here. "12" asks for a folder sync, and
                // any other status asks to delete all.
                if (context.getLastStatusCode() != -1) {
                    if (!lastStatus.equals("1")
                            && !lastStatus.equals("110")
                            && !lastStatus.equals("111")
                            && !lastStatus.equals("-1")
                            && !lastStatus.equals("15")) {

                        if (lastStatus.equals("5")) {
                            context.incSyncErrors();
                            if (context.getSyncErrors() >= MAX_SYNC_ERRORS) {
                                actionStatus = STATUS_DELETE_ALL;
                            }

                        } else {
                            if (lastStatus.equals("12")) {
                                actionStatus = STATUS_FOLDERSYNC;
                            } else {
                                actionStatus = STATUS_DELETE_ALL;
                            }
                        }
                    }
                }
            } catch (final HandlerException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
