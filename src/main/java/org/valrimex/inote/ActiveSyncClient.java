/*
 * Keeps a local store of notes, tasks and flagged mails in step with an ActiveSync server by
 * turning local rows into AirSync commands and server commands back into rows. The session state
 * (folders, sync keys, device id, protocol version) lives in an ActiveSyncContext that is
 * serialized into the account bundle and restored by getContext. During a sync, loadData builds
 * that context, and processInternal runs processFolders to reconcile the folder hierarchy, then
 * processItems to exchange item changes, then processSendItems for items with attendees. saveData
 * and the SaveContext helper write the context back. push keeps a Ping loop open between syncs and
 * requests a full sync when the server reports changes.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.valrimex.inote.CalendarIntegration.ActionType;
import org.valrimex.library.HtmlTools;
import org.valrimex.library.HttpUtils;
import org.valrimex.library.LogClass;
import org.valrimex.library.Serializer;
import org.valrimex.library.StringClass;
import org.valrimex.library.TLSSocketFactory;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.ActiveSyncController;
import org.valrimex.sync.activesync.control.handler.ComposeMailHandler;
import org.valrimex.sync.activesync.control.handler.ItemSyncHandler;
import org.valrimex.sync.activesync.control.handler.PingHandler;
import org.valrimex.sync.activesync.model.ActiveSyncApplicationData;
import org.valrimex.sync.activesync.model.AirSyncCommand;
import org.valrimex.sync.activesync.model.AirSyncCommand.CommandType;
import org.valrimex.sync.activesync.model.AppDataItem;
import org.valrimex.sync.activesync.model.AppDataList;
import org.valrimex.sync.activesync.model.ApplicationData;
import org.valrimex.sync.activesync.model.ComposeMail;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderSyncResponse;
import org.valrimex.sync.activesync.model.FolderType;
import org.valrimex.sync.activesync.model.ItemSyncResponse;
import org.valrimex.sync.activesync.model.Ping;
import org.valrimex.sync.activesync.wbxml.codepage.AirSyncBaseCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.EmailCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.NotesCodePage;
import org.valrimex.sync.activesync.wbxml.codepage.TasksCodePage;

public class ActiveSyncClient extends SyncClient {
	/**
	 * Session state for the current sync; assigned in loadData and read by processInternal,
	 * setConnectionResult and SaveContext, so those paths assume loadData has already run.
	 */
	ActiveSyncContext cntx = null;

    /**
     * Upper bound on the generated device id length, applied when a new or reset context gets its
     * DEVICE_ID.
     */
    private static final int MAX_DEVICE_ID_LEN = 16;
    /**
     * Once an item has failed this many times, the processed-command loop in processItems stops
     * writing its error count and clears it as if it had synced.
     */
    private static final int MAX_ITEM_SYNC_ERRORS = 5;
	/**
	 * Set only while push is running so push_cancel can stop the blocking ping; push sets it back
	 * to null when the loop ends.
	 */
	private PingHandler ping;
	/**
	 * Created in loadData; stays null for clients built elsewhere (checkConnection,
	 * resetFolderSyncKey), which is why every use is guarded by a null check.
	 */
	private SaveContext saveContext;
	AccountManager mAM;
    /**
     * Items with attendees, queued during processItems and mailed out by processSendItems after
     * the item sync ends.
     */
    private ArrayList<ItemObject> sendItems = new ArrayList<ItemObject>();
    /**
     * Set by processCommands when a new mail item is stored with FLAGGED_FETCH; processItems sees
     * it after a normal pass, runs one fetch pass, then clears it.
     */
    private boolean fetchItems = false;
	/**
	 * These three flags are read from preferences at the start of every getContext call, so they
	 * hold the values of the most recent load.
	 */
	private boolean exchange_notes = true;
	private boolean exchange_html = true;
	private boolean task_complete_date = false;

	public ActiveSyncClient(Context context, Account account, ContentResolver contentResolver, SyncResult syncResult, AccountBundleClass accountBundle) {
		super(context, account, contentResolver, syncResult, accountBundle);
		// Reads the `_ssl_all_ciphers` preference (default false) and passes it to the static
		// cipher setting before any connection is made.
		TLSSocketFactory.setAllCiphers(settings.getBoolean("_ssl_all_ciphers", false));
	}
	
	@Override
	protected void setConnectionResult() {
		setConnectionResult(cntx);
	}
	
	/**
	 * Copies the HTTP status, reason and last sync status out of the context; result is true only
	 * when the last HTTP status equals HTTP_OK, so callers such as checkConnection can tighten it
	 * further.
	 */
	protected void setConnectionResult(ActiveSyncContext cntx) {
		connectionResult.lastStatusCode = cntx.getLastStatusCode();
		connectionResult.lastStatusReason = cntx.getLastStatusReason();
		connectionResult.result = (cntx.getLastStatusCode() == ActiveSyncController.HTTP_OK);
        connectionResult.lastSyncStatusCode = cntx.getLastSyncStatusCode();
	}
	
    /**
     * Counts the joined item rows for this account name; processCommands uses it to tell an empty
     * account (0) from one with a single fetched item (1).
     */
    private int accountItemsCount() {
        return ItemContentProvider.getQueryCount(mContext, ItemContentProvider.JOIN_URI, "account_name=?", new String[]{mAccount.name});
    }
	
	/**
	 * Tests credentials by doing one FolderSync. Success needs HTTP OK, at least one added folder
	 * and a protocol version not below 2.5; afterwards the reset flag is set so the next real sync
	 * starts from a fresh context, and the context is serialized into the account bundle whether
	 * or not the test threw.
	 */
	public ActiveSyncConnectionResult checkConnection() throws Exception {
		ActiveSyncContext cntx = this.getContext(false);
		try {
			ActiveSyncController controller = new ActiveSyncController(cntx);
			FolderSyncResponse response = this.folderSync(cntx, controller);
			setConnectionResult(cntx);
			if (connectionResult.result) {
				connectionResult.result = (response != null && response.getAdded().size() > 0);
				if (connectionResult.result && ActiveSyncContext.isBelowVersion(cntx.getAttribute("ACTIVESYNC_PROTOCOL_VERSION"), "2.5")) {
					connectionResult.lastStatusReason = "Unsupported ActiveSync version - Your Exchange Server version is too low";
					connectionResult.result = false;
				}
			}
			cntx.setReset(true);
		} catch (Exception ex) {
			LogClass.d(ActiveSyncClient.class, null, ex);
		}
		accb.data_context = Serializer.getString(cntx);
		return connectionResult;
    }

	/**
	 * Loads the account's stored bundle and reports whether its type is the local account type;
	 * returns false when no account of that name exists.
	 */
	public static boolean isLocalAccount(Context c, String account_name) {
		AccountManager accountManager = AccountManager.get(c);
		Account acc = Tools.getAccount(c, account_name);
		boolean is_local = false;
		if (acc != null) {
			AccountBundleClass accb = new AccountBundleClass();
			accb.loadAccount(accountManager, acc);
			if (AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(accb.type)) {
				is_local = true;
			}
		}
		return is_local;
	}

	/**
	 * Reads the protocol version from the stored serialized context without contacting the server;
	 * returns null for local accounts, unknown names, or when no context can be deserialized.
	 */
	public static String getActiveSyncVersion(Context c, String account_name) {
		AccountManager accountManager = AccountManager.get(c);
		Account acc = Tools.getAccount(c, account_name);
		String version = null;
		if (acc != null) {
			AccountBundleClass accb = new AccountBundleClass();
			accb.loadAccount(accountManager, acc);
			accb.loadContext(accountManager, acc);
			boolean is_local = AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(accb.type);
			if (!is_local) {
				ActiveSyncContext cntx = (ActiveSyncContext)Serializer.setString(accb.data_context);
				if (cntx != null) {
					version = cntx.getAttribute("ACTIVESYNC_PROTOCOL_VERSION");
				}
			}
		}
		return version;
	}
	
	/**
	 * A folder counts as a task account when its stored type (sync2) is either a task folder or a
	 * mail folder, since flagged mails are shown as tasks.
	 */
	public static boolean isTaskAccount(AccountObject folder) {
		if (folder == null) {
			return false;
		}
		return isTaskFolder(folder.sync2) || isMailFolder(folder.sync2);
	}
	
	public static boolean isMailAccount(AccountObject folder) {
		if (folder == null) {
			return false;
		}
		return isMailFolder(folder.sync2);
	}
	
	/**
	 * folderType is the stored numeric type string; anything unparsable falls back to
	 * DEFAULT_NOTES through getTypeFolderType, so it yields false here rather than throwing.
	 */
	public static boolean isTaskFolder(String folderType) {
		if (folderType == null) {
			return false;
		}
		FolderType ft = ActiveSyncClient.getTypeFolderType(folderType);
		return ft.equals(FolderType.DEFAULT_TASKS) || ft.equals(FolderType.USER_CREATED_TASKS_FOLDER);
	}
	
	public static boolean isMailFolder(String folderType) {
		if (folderType == null) {
			return false;
		}
		FolderType ft = ActiveSyncClient.getTypeFolderType(folderType);
		return isMailFolder(ft);
	}

	public static boolean isMailFolder(FolderType ft) {
		return ft.equals(FolderType.DEFAULT_INBOX) || ft.equals(FolderType.DEFAULT_SENT) || ft.equals(FolderType.DEFAULT_DRAFTS) || ft.equals(FolderType.USER_CREATED_MAIL_FOLDER) || ft.equals(FolderType.USER_CREATED_FOLDER);
	}

	public static boolean isDefaultFolder(Folder folder) {
		return isDefaultFolder(folder.getType());
	}

	public static boolean isDefaultFolder(FolderType ft) {
		return ft.equals(FolderType.DEFAULT_TASKS) || ft.equals(FolderType.DEFAULT_NOTES) || ft.equals(FolderType.DEFAULT_INBOX) || ft.equals(FolderType.DEFAULT_DRAFTS) || ft.equals(FolderType.DEFAULT_SENT);
	}

	/**
	 * Rebuilds the folders map from the provider for this account, including hidden folders and
	 * keeping names, so later lookups by local id see every folder the account owns.
	 */
	@Override
	public void loadFolders() {
		if (mAccount != null) {
			AccountListFilter alf = new AccountListFilter();
			alf.hidden = true;
			alf.keep_name = true;
			alf.addFilter("account_name", mAccount.name);
			folders = Tools.getAccountList(mContext, alf);
		}
	}
	
	/**
	 * Restores or creates the session context and refreshes settings and connection attributes on
	 * it. A full reset (new context, Data Reset, or No Folders) wipes all local data for the
	 * account and drops the protocol version back to 2.5. With isTest true, a context that would
	 * need a reset is returned as is (possibly null) before anything is wiped.
	 */
	public ActiveSyncContext getContext(boolean isTest) throws Exception {
		this.exchange_notes = settings.getBoolean("_exchange_notes", true);		
		this.exchange_html = settings.getBoolean("_exchange_html", true);
		this.task_complete_date = settings.getBoolean("_task_complete_date", false);
		// Sets the static read timeout from the `_socket_timeout` preference, falling back to
		// 30000 when the stored value is not an integer.
		HttpUtils.READ_TIMEOUT = Tools.getInteger(settings.getString("_socket_timeout", "30000"), "30000");

		loadFolders();

		ActiveSyncContext cntx = (ActiveSyncContext)Serializer.setString(accb.data_context);
		
		if (cntx != null && Tools.getInteger(cntx.getAttribute("META_VERSION"), "0") != ActiveSyncContext.LAST_VERSION) {
			cntx.setAttribute("META_VERSION", String.valueOf(ActiveSyncContext.LAST_VERSION));
		}
		
		boolean isNew = false;
		boolean isDataReset = false;
		String status_code;
		// Reset cases: no stored context, an explicit reset flag (set by checkConnection), or a
		// context that still lists folders while the provider has none for this account.
		if (cntx == null || cntx.getReset() || (folders.size() == 0 && cntx.getFolders().size() > 0)) {
			if (isTest) {
				return cntx;
			}

			if (cntx == null) {
				cntx = new ActiveSyncContext();
				status_code = "New Context";
				isNew = true;
			} else {
				if (cntx.getReset()) {
					status_code = "Data Reset";
					isDataReset = true;
				} else {
					status_code = "No Folders";
				}
				cntx.setReset(false);
			}

			// A device id is generated only for a new context or an explicit data reset; the No
			// Folders case keeps the existing id and device type.
			if (isNew || isDataReset) {
				String DeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (DeviceId == null || DeviceId.length() == 0) {
					// Fallback when the platform id is missing: hex of a random double's bits,
					// then prefixed and trimmed like the platform id.
					DeviceId = Long.toHexString(Double.doubleToLongBits(Math.random()));
				}
		        DeviceId = "Notes" + DeviceId.replace("-", "");
		        // Cut to MAX_DEVICE_ID_LEN - 1 characters when longer than MAX_DEVICE_ID_LEN, e.g.
		        // "Notes" plus a 16-digit hex id is shortened before it is stored.
		        if (DeviceId.length() > MAX_DEVICE_ID_LEN) {
		        	DeviceId = DeviceId.substring(0, MAX_DEVICE_ID_LEN - 1);
		        }
		        cntx.setAttribute("DEVICE_ID", DeviceId);
		        cntx.setAttribute("DEVICE_TYPE", settings.getString("_eas_device_type", mContext.getResources().getString(R.string.eas_device_type)).trim());
		        cntx.setAttribute("BASE64_ENCODED_QUERY", "1");
			}
	        
			cntx.setAttribute("META_VERSION", String.valueOf(ActiveSyncContext.LAST_VERSION));
			cntx.setAttribute("ACTIVESYNC_PROTOCOL_VERSION", "2.5");
			
			// Every reset path ends here: sync keys and cached folders are cleared and the
			// account's local rows are deleted after a database export.
			deleteCalendarData(cntx, status_code);

			cntx.anyMailSynced = false;
		}

		// anyMailSynced2 starts each session as a copy of anyMailSynced and is used in
		// processCommands to let one fetched item with a clear flag survive on a fresh account.
		cntx.anyMailSynced2 = cntx.anyMailSynced;

		cntx.setAttribute("SYNC_VERSION", Tools.getAppNameVersion(mContext, null));
		cntx.setAttribute("USER_AGENT", Tools.getAppNameVersion(mContext, "/"));
		cntx.setAttribute("APP_NAME", Build.MODEL + " - " + Tools.getAppNameVersion(mContext, " "));
        cntx.setAttribute("OS_NAME", "Android " + Build.VERSION.RELEASE);

		cntx.setUsername(accb.username);
		// The port, when present, is appended as ":port" to the server name.
		cntx.setServer(accb.server + (accb.port != null ? ":" + accb.port : ""));
		cntx.setIsMicrosoftLogin(accb.isMicrosoftLogin());
		cntx.setIsOffice365Login(accb.isOffice365());
		cntx.setPassword(accb.password, false);
		cntx.setCert(accb.cert);
		cntx.setContext(mContext);
		cntx.setClient(this);
		cntx.setTrustAll("1".equals(accb.trust_all));
		// SSL is on unless use_ssl is exactly "0", so a missing value means SSL; trust-all needs
		// an explicit "1".
		cntx.setUseSsl(!"0".equals(accb.use_ssl));
		cntx.setVersion();

		return cntx;
	}
	
	/**
	 * Maps a local folder id to its server folder among the sync folders. When isFolderId reports
	 * false for the local folder, the first sync folder with any server id is returned instead of
	 * one matched on sync1.
	 */
	private Folder getCalendarFolder(ActiveSyncContext cntx, String folder_id) {
		AccountObject folder = folders.get(folder_id);
		if (folder != null) {
			boolean hasServerId = isFolderId(folder);
			List<Folder> folders = getSyncFolders(cntx);
			for (int i = 0; i < folders.size(); i ++) {
				Folder cf = folders.get(i);
				if (cf != null && cf.getServerId() != null && (!hasServerId || cf.getServerId().equals(folder.sync1))) {
					return cf;
				}
			}
		}
		return null;
	}
	
	/**
	 * Linear search of the sync folders for the one whose server id equals the collection id; null
	 * when none matches.
	 */
	public Folder getCollectionFolder(ActiveSyncContext cntx, String collection_id) {
        List<Folder> folders = getSyncFolders(cntx);
        for (int i = 0; i < folders.size(); i++) {
            Folder cf = folders.get(i);
            if (cf != null && cf.getServerId() != null && cf.getServerId().equals(collection_id)) {
                return cf;
            }
        }
		return null;
	}
	
	/**
	 * Reverse of getCollectionFolder: finds the local folder whose sync1 equals the server folder
	 * id; null for a null folder or one without a server id.
	 */
	public AccountObject getFolderCalendar(ActiveSyncContext cntx, Folder folder) {
		if (folder != null) {
			for (AccountObject ao: folders.values()) {
				if (folder.getServerId() != null) {
					if (ao.sync1 != null && folder.getServerId().equals(ao.sync1)) {
						return ao;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Shows or hides a folder locally. Hiding a non-mail folder also deletes its items and sets
	 * its sync key to "0"; any failure, including a missing folder, is only logged.
	 */
	public static void setFolderSync(Context context, boolean hide, String account_name, String folder_id, String server_id, String type){
		try {
			AccountListFilter accountListFilter = new AccountListFilter();
			accountListFilter.hidden = true;
			accountListFilter.deleted = true;
			accountListFilter.keep_name = true;
			AccountHolder ah = Tools.getAccount(context, null, folder_id, accountListFilter);
			ah.hide = hide;
			ItemContentProviderMapper.updateAccount(context, ah, ah, context.getContentResolver());
			if (hide && !isMailFolder(type)) {
				ItemContentProviderMapper.deleteAccountData(context, account_name, folder_id, context.getContentResolver());
				resetFolderSyncKey(context, Tools.getAccount(context, account_name), server_id);
			}
		} catch (Exception e) {
			LogClass.d(ActiveSyncClient.class, null, e);
		}
	}
	
	/**
	 * Builds a throwaway client just to load the stored context, sets the folder's sync key to "0"
	 * and saves the context back; failures are ignored, and nothing happens for a null id.
	 */
	public static void resetFolderSyncKey(Context context, Account acc, String folder_id) {
		if (folder_id != null) {
			AccountManager accountManager = AccountManager.get(context);
			AccountBundleClass accb = new AccountBundleClass();
			accb.loadAccount(accountManager, acc);
			accb.loadContext(accountManager, acc);
			ActiveSyncClient client = new ActiveSyncClient(context, acc, context.getContentResolver(), null, accb);
			try {
				ActiveSyncContext cntx = client.getContext(false);
				cntx.getSyncKeys().put(folder_id, "0");
				accb.data_context = Serializer.getString(cntx);
				accb.saveContext(AccountManager.get(context), acc);
			} catch (Exception _e) {
			}
		}
	}
	
	private AccountObject getCollectionCalendar(ActiveSyncContext cntx, String collection_id) {
		return getFolderCalendar(cntx, getCollectionFolder(cntx, collection_id));
	}

    /**
     * Folder types whose items are mails handled as to-dos through flags.
     */
    public static boolean isFolderTodo(FolderType ft) {
        return ft.equals(FolderType.USER_CREATED_MAIL_FOLDER) || ft.equals(FolderType.USER_CREATED_FOLDER) || ft.equals(FolderType.DEFAULT_INBOX) || ft.equals(FolderType.DEFAULT_DRAFTS) || ft.equals(FolderType.DEFAULT_SENT);
    }
	
	public static boolean isFolderNote(FolderType ft) {
		return ft.equals(FolderType.DEFAULT_NOTES) || ft.equals(FolderType.USER_CREATED_NOTES_FOLDER);
	}
	
	/**
	 * True for the note and task folder types (default and user-created), the only types mirrored
	 * as local folders by folderSync.
	 */
	public static boolean isFolderType(FolderType ft, AccountBundleClass accb) {
		return ft.equals(FolderType.DEFAULT_NOTES) || ft.equals(FolderType.USER_CREATED_NOTES_FOLDER) || ft.equals(FolderType.DEFAULT_TASKS) || ft.equals(FolderType.USER_CREATED_TASKS_FOLDER);
	}
	
	private List<Folder> getSyncFolders(ActiveSyncContext cntx) {
		List<Folder> result = new ArrayList<Folder>();

		if (cntx.isNotesVersion() && isFolderType(FolderType.DEFAULT_NOTES, accb)) {
			result.addAll(cntx.getFolders(FolderType.DEFAULT_NOTES));
			result.addAll(cntx.getFolders(FolderType.USER_CREATED_NOTES_FOLDER));
		}

        if (isFolderType(FolderType.DEFAULT_TASKS, accb)) {
            result.addAll(cntx.getFolders(FolderType.DEFAULT_TASKS));
            result.addAll(cntx.getFolders(FolderType.USER_CREATED_TASKS_FOLDER));
        }
		if (TodoList.getTodoListSupport(accb)) {
			TodoList todoList = new TodoList(mContext, cntx, mAccount, accb, this);
			result.addAll(todoList.getEmailFolders());
		}
		
		return result;
	}

	/**
	 * Applies server-side commands to the local store. For each command it finds the local folder,
	 * handles deletes, builds an ItemObject from the data (flag fields for mail, body and title
	 * for notes, task fields otherwise), then inserts or updates the row and updates reminders and
	 * calendar integration. An exception in one command is logged and the loop moves on to the
	 * next.
	 */
	private void processCommands(ActiveSyncContext cntx, List<ActiveSyncApplicationData> commands) {
		boolean is_reminder = settings.getBoolean("_reminder_notification", true);
		boolean is_integrate = settings.getBoolean("_integrate_with_calendar", true);
		boolean ignorePast = settings.getBoolean("_ignore_past", false);
		
		for (int i = 0; i < commands.size(); i++) {
			ActiveSyncApplicationData command;
			try {
				// Marks that the server sent changes as soon as any command arrives, even one
				// later skipped.
				changes_from_server = true;
				command = commands.get(i);
				
				syncResult.stats.numEntries++;
	
				// Commands for collections that have no local folder are counted but otherwise
				// ignored.
				AccountObject calendar = getCollectionCalendar(cntx, command.getCollectionId());
				if (calendar == null) {
					continue;
				}
				
				FolderType type = getCalendarFolderType(folders.get(calendar.id));
				boolean is_folder_note = isFolderNote(type);
                boolean fTodo = isFolderTodo(type);
				
				switch (command.getCommandType()) {
				case Add:
				case Change:
				case Fetch:
					break;
				case Delete:
                    deleteLocalItemByServer(is_reminder, is_integrate, calendar, command);
					continue;
				default:
					continue;
				}

				ItemObject item = new ItemObject();
				long id = -1;
				boolean newNote = true;
				// An existing row with the same server id in the same local folder turns the
				// command into an update; otherwise the item is inserted as new.
				Cursor c = ItemContentProviderMapper.getProviderCursor(mContext, new String[]{"_id"}, "sync_id=? AND account_id=?", new String[]{command.getServerId(), calendar.id}, null, ItemContentProvider.ITEMS_URI);
				try {
					if (c != null && c.moveToFirst()) {
						id = c.getLong(c.getColumnIndex("_id"));
						item.id = String.valueOf(id);
						item.syncId = command.getServerId();
						newNote = false;
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}

				// Remembered so an update can keep the stored title when the server sent no
				// Subject.
				boolean subject_exists = (command.getDataItem("Subject") != null);
				item.calendar_id = calendar.id;
				item.title = command.get("Subject");
                if (item.title == null) {
                    item.title = "";
                }
					
				item.is_html = false;
                AppDataItem body = command.getDataItem("Body");
                boolean body_exists = (body != null);
                String body_value = null;
                if (body_exists) {
                    if (body.data != null) {
                        body_value = body.data.get("Data");
                        // A Body element with Type "2" is treated as HTML; a Body without nested
                        // data is taken as plain text.
                        item.is_html = String.valueOf(2).equals(body.data.get("Type"));
                    } else {
                        body_value = body.value;
                    }
                }

                item.description = body_value != null ? body_value : "";
                AppDataItem categories = command.getDataItem("Categories");
                boolean categories_exist = (categories != null);
				if (categories != null && categories.data != null) {
					AppDataList list = categories.data.getApplicationData();
					for (int j = 0; j < list.size(); j ++) {
						item.tags.add(list.get(j).value);
					}
					item.sortTags();
				}

				boolean flag_exists = false;
				int taskFlagStatus = ItemSyncHandler.FLAG_STATUS_CLEAR;
				if (fTodo) {
					item.task = new TaskProperties();
					item.extras = new ItemExtras();

					String email = command.get("From");
					item.extras.from = email;

					AppDataItem flag = command.getDataItem("Flag");
                    flag_exists = (flag != null);
							
                    if (flag != null && flag.data != null) {
                        AppDataItem flagStatus = flag.data.getDataItem("FlagStatus");
                        // FlagStatus is parsed as an integer; a Flag element without FlagStatus
                        // counts as FLAG_STATUS_CLEAR.
                        taskFlagStatus = flagStatus != null ? Integer.valueOf(flagStatus.value) : ItemSyncHandler.FLAG_STATUS_CLEAR;
                        item.extras.flag_reason = flag.data.get("FlagType");
                        item.task.date_completed = setEASDate(flag.data.get("DateCompleted"), false);
                        // For mail items the flag's CompleteTime becomes the item timestamp; when
                        // absent, dtstamp is set to now below.
                        item.dtstamp = setEASDate(flag.data.get("CompleteTime"), false);
                        item.task.start = Tools.clearTime(setEASDate(flag.data.get("UtcStartDate"), false));
                        item.task.due = Tools.clearTime(setEASDate(flag.data.get("UtcDueDate"), false));
                        if ("1".equals(flag.data.get("ReminderSet"))) {
                            item.task.setReminder(setEASDate(flag.data.get("ReminderTime"), false));
                        }
                        String tasksTitle = flag.data.get("Subject");
                        if (tasksTitle != null) {
                            item.title = tasksTitle;
                        }
                    }

                    if (item.dtstamp == null) {
                        item.dtstamp = new Date();
                    }
                    // Due date fallback chain: the flag's UtcDueDate, then the mail's
                    // DateReceived, then the current time.
                    if (item.task.due == null) {
                        item.task.due = setEASDate(command.get("DateReceived"), false);
                        if (item.task.due == null) {
                            item.task.due = new Date();
                        }
                    }

					// On a fresh context with an empty account, the first added mail with a clear
					// flag is treated as active so that at least one mail is stored;
					// accountItemsCount must be 0 for this to apply.
					if (fTodo && !cntx.anyMailSynced) {
						if (command.getCommandType() == AirSyncCommand.CommandType.Add && taskFlagStatus == ItemSyncHandler.FLAG_STATUS_CLEAR) {
							if (mAccount != null) {
								if (accountItemsCount() == 0) {
									LogClass.d(getClass(), "First mail synced");
									taskFlagStatus = ItemSyncHandler.FLAG_STATUS_ACTIVE;
								}
							}
						}
					}

					// a newly added mail without a flag is not a task
					if (command.getCommandType() == AirSyncCommand.CommandType.Add && taskFlagStatus == ItemSyncHandler.FLAG_STATUS_CLEAR) {
						continue;
					}
                    // A complete flag marks the task completed, using the current time when the
                    // server gave no DateCompleted.
                    if (taskFlagStatus == ItemSyncHandler.FLAG_STATUS_COMPLETE) {
                       item.task.completed = true;
                       if (item.task.date_completed == null) {
                           item.task.date_completed = new Date();
                       }
                    }
					String importance = command.get("Importance");
					if (importance != null) {
						try {
							item.task.importance = Integer.valueOf(importance);
						} catch (Exception e) {
						}
					}
				} else {
					// When `_exchange_notes` is on, the server note carries the title as its first
					// line, so it is stripped here; processItems adds it back on upload.
					if (is_folder_note) {
						if (exchange_notes) {
							if (item.is_html) {
								// HTML case: the body is turned into styled text, and when it
								// starts with the title, the title plus one following "\r" and one
								// "\n" are cut before converting back to HTML. Example: title
								// "Shop" and text "Shop\r\nMilk" leave "Milk".
								Spanned spanned = HtmlTools.fromHtml(item.description);
								int titlelen = item.title.length();
								int len = spanned.length();
								if (len >= titlelen) {
									String tmp = spanned.subSequence(0, titlelen).toString();
									if (tmp.equals(item.title)) {
										if (titlelen + 1 <= len && spanned.charAt(titlelen) == '\r') {
											titlelen ++;
										}
										if (titlelen + 1 <= len && spanned.charAt(titlelen) == '\n') {
											titlelen ++;
										}
										if (titlelen > len) {
											titlelen = 0;
											len = 0;
										}
                                        SpannableStringBuilder sb = new SpannableStringBuilder();
										sb.append(spanned.subSequence(titlelen, len));
										item.description = HtmlTools.toHtml(sb);
									}
								}
							} else {
								// Plain case: "Shop\nMilk" with title "Shop" becomes "\nMilk",
								// which trim reduces to "Milk".
								if (item.description.startsWith(item.title)) {
									item.description = item.description.substring(item.title.length()).trim();
								}
							}
						}
                    } else {
                        // Task folder: dates are stored with time cleared, and a completed task
                        // with no DateCompleted gets the current time.
                        item.task = new TaskProperties();
                        item.task.start = Tools.clearTime(setEASDate(command.get("UtcStartDate"), false));
                        item.task.due = Tools.clearTime(setEASDate(command.get("UtcDueDate"), false));
                        String complete = command.get("Complete");
                        item.task.completed = "1".equals(complete);
                        if (item.task.completed) {
                            item.task.date_completed = setEASDate(command.get("DateCompleted"), false);
                            if (item.task.date_completed == null) {
                                item.task.date_completed = new Date();
                            }
                        }
                        String sensitivity = command.get("Sensitivity");
                        if (sensitivity != null) {
                            try {
                                item.task.sensitivity = Integer.valueOf(sensitivity);
                            } catch (Exception e) {
                            }
                        }
                        if ("1".equals(command.get("ReminderSet"))) {
                            item.task.setReminder(setEASDate(command.get("ReminderTime"), false));
                        }
						String importance = command.get("Importance");
						if (importance != null) {
							try {
								item.task.importance = Integer.valueOf(importance);
							} catch (Exception e) {
							}	
						}
                        // RecurrenceType is parsed with Integer.valueOf, so a Recurrence element
                        // without it throws and the whole command is skipped by the outer catch;
                        // the other recurrence fields read missing values through stringToInt.
                        AppDataItem recurrence = command.getDataItem("Recurrence");
                        if (recurrence != null) {
                            item.task.recurrence = new Recurrence();
                            item.task.recurrence.regenerate = StringClass.stringToInt(recurrence.data.get("RecurrenceRegenerate")) > 0;
                            item.task.recurrence.deadOccur = StringClass.stringToInt(recurrence.data.get("RecurrenceDeadOccur")) > 0;
                            item.task.recurrence.type = Integer.valueOf(recurrence.data.get("RecurrenceType"));
                            item.task.recurrence.start = setEASDate(recurrence.data.get("RecurrenceStart"), true);
                            item.task.recurrence.until = setEASDate(recurrence.data.get("RecurrenceUntil"), true);
                            item.task.recurrence.occurrences = StringClass.stringToInt(recurrence.data.get("RecurrenceOccurrences"));
                            item.task.recurrence.interval = StringClass.stringToInt(recurrence.data.get("RecurrenceInterval"));
                            item.task.recurrence.dayOfMonth = StringClass.stringToInt(recurrence.data.get("RecurrenceDayOfMonth"));
                            item.task.recurrence.dayOfWeek = StringClass.stringToInt(recurrence.data.get("RecurrenceDayOfWeek"));
                            item.task.recurrence.weekOfMonth = StringClass.stringToInt(recurrence.data.get("RecurrenceWeekOfMonth"));
                            item.task.recurrence.monthOfYear = StringClass.stringToInt(recurrence.data.get("RecurrenceMonthOfYear"));
                        }
                    }
					// Notes and tasks take their timestamp from LastModifiedDate, or today's time
					// when it is missing or gives 0; a new row also uses it as its creation time.
					long stamp = 0;
					String last_modified = command.get("LastModifiedDate");
					if (last_modified != null) {
						stamp = Tools.stringToDate(last_modified, true);
					}
					if (stamp == 0) {
						stamp = Tools.getTodayTime();
					}
					item.dtstamp = new Date(stamp);
					if (newNote) {
						item.created = item.dtstamp;
					}
				}

				if (fTodo) {
					boolean fetch = AirSyncCommand.CommandType.Fetch.equals(command.getCommandType());
					// A mail whose flag was cleared, or a fetched mail that is not flagged,
					// removes the local item. The one exception is a fetch on a fresh account
					// holding exactly one item, which is kept once and sets anyMailSynced2 so it
					// cannot happen again.
					if ((flag_exists || fetch) && taskFlagStatus == ItemSyncHandler.FLAG_STATUS_CLEAR) {
						if (fTodo && fetch && accountItemsCount() == 1 && !cntx.anyMailSynced2) {
							cntx.anyMailSynced2 = true;
						} else {
							deleteLocalItemByServer(is_reminder, is_integrate, calendar, command);
							continue;
						}
					}
					// New mail items are stored as FLAGGED_FETCH so the fetch pass in processItems
					// asks the server for their full content.
					if (newNote) {
						item.flagged = ItemObject.FLAGGED_FETCH;
						this.fetchItems = true;
					} else {
						item.flagged = ItemObject.FLAGGED_NONE;
					}
				}

				ContentValues notesValues = ItemContentProviderMapper.noteToContentValues(item, false);
				notesValues.put("sync_id", command.getServerId());

                // Updates write only what the command carried: absent Flag, Subject, Categories or
                // Body leave the stored columns alone, while old protocol versions always
                // overwrite tags and body.
                if (!newNote) {
                    notesValues.remove("created");
                    syncResult.stats.numUpdates++;
                    if (fTodo) {
                        if (!flag_exists) {
                            notesValues.remove("timestamp");
                            notesValues.remove("task_completed");
                            notesValues.remove("task_start");
                            notesValues.remove("task_due");
                            notesValues.remove("task_reminder");
                        }
                        if (!subject_exists) {
                            notesValues.remove("title");
                        }
                        if (!categories_exist && !cntx.isOldVersion()) {
                            notesValues.remove("tags");
                        }
                    }
                    if (!body_exists && !cntx.isOldVersion()) {
                        notesValues.remove("description");
                        notesValues.remove("is_html");
                        notesValues.remove("preview");
                    }
                    Uri uri = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name);
                    mContentResolver.update(uri, notesValues, "sync_id=? AND account_id=?", new String[]{command.getServerId(), calendar.id});
                    LogClass.d(getClass(), "Item updated " + item.title + " id:" + command.getServerId() + "," + id + "," + item.calendar_id);
                    if (is_reminder) {
                        ServiceJobClass.rescheduleItem(mContext, item, ignorePast);
                    }
                    if (is_integrate) {
                        CalendarIntegration.syncItem(mContext, item, ActionType.EDIT);
                    }
                } else {
                    // Any insert, in any folder type, marks the context as having synced mail,
                    // which turns off the first-item rules above for later commands.
                    cntx.anyMailSynced = true;
                    syncResult.stats.numInserts++;
                    Uri uri = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name);
                    Uri result = mContentResolver.insert(uri, notesValues);
                    if (result != null) {
                        item.id = result.getLastPathSegment();
                        id = Long.parseLong(item.id);
                        item.syncId = command.getServerId();
                        LogClass.d(getClass(), "Item added " + item.title + " id:" + command.getServerId() + "," + id + "," + item.calendar_id);
                        if (is_reminder) {
                            ServiceJobClass.rescheduleItem(mContext, item, ignorePast);
                        }
                        if (is_integrate) {
                            CalendarIntegration.syncItem(mContext, item, ActionType.ADD);
                        }
                    }
                }
			}
			catch (Exception ex) {
				LogClass.d(getClass(), null, ex);
			}
		}
	}
	
	/**
	 * Deletes the local row matching the command's server id in the given folder, clears its
	 * reminder and removes it from calendar integration. The delete counter is raised even when no
	 * row matches.
	 */
	public void deleteLocalItemByServer(boolean is_reminder, boolean is_integrate, AccountObject calendar, ActiveSyncApplicationData command) {
		syncResult.stats.numDeletes++;
		Cursor c = ItemContentProviderMapper.getProviderCursor(mContext, new String[]{"_id"}, "sync_id=? AND account_id=?", new String[]{command.getServerId(), calendar.id}, null, ItemContentProvider.ITEMS_URI);
		try {
			if (c != null && (c.moveToFirst())) {
				String id = String.valueOf(c.getLong(c.getColumnIndex("_id")));
				Uri uri = ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name);
				mContentResolver.delete(uri, "_id=? AND account_id=?", new String[]{id, calendar.id});
				if (is_reminder) {
					ServiceJobClass.clearItem(mContext, id);
				}
				if (is_integrate) {
					ItemObject item = new ItemObject();
					item.id = id;
					item.calendar_id = calendar.id;
					item.task = new TaskProperties();
			        CalendarIntegration.syncItem(mContext, item, ActionType.DELETE);
				}
				LogClass.d(getClass(), "Item deleted id:" + command.getServerId() + "," + id + "," + calendar.id);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Parses an EAS UTC timestamp. SimpleDateFormat reads it as local time, so unless
	 * clearTimeZone is set the local offset is added back. Example in a UTC+2 zone:
	 * "...T10:00:00.000Z" parses as 10:00 local and is shifted to 12:00 local, the instant of
	 * 10:00 UTC. Null input or a parse failure yields null.
	 */
	public static Date setEASDate(String easDate, boolean clearTimeZone) {
		if (easDate == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		Date result = null;
		try {
			result = sdf.parse(easDate);
			if (!clearTimeZone) {
				result = new Date(result.getTime() + TimeZone.getDefault().getOffset(result.getTime()));
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Inverse of setEASDate: subtracts the local offset unless clearTimeZone, then formats in
	 * local time with a literal Z. gmt selects the compact form used for LastModifiedDate; a null
	 * date gives an empty string.
	 */
	private static String getEASDate(Date dateJulian, boolean clearTimeZone, boolean gmt) {
		if (dateJulian == null) {
			return "";
		}
		if (!clearTimeZone) {
			dateJulian = new Date(dateJulian.getTime() - TimeZone.getDefault().getOffset(dateJulian.getTime()));
		}
		return DateFormat.format(gmt ? "yyyyMMdd'T'kkmmss'Z'" : "yyyy-MM-dd'T'kk:mm:ss.000'Z'", dateJulian).toString();
	}
	
	private static String getEASDate(Date dateJulian, boolean clearTimeZone) {
		return getEASDate(dateJulian, clearTimeZone, false);
	}
	
	/**
	 * Sends local changes and receives server changes in windows. Each outer pass turns at most
	 * windowSize dirty items into commands, then syncs the relevant folders in batches, repeating
	 * while items remain. With fetch set, only FLAGGED_FETCH items and their folders take part.
	 * Server responses update sync ids, dirty flags and error counts, and server commands go
	 * through processCommands.
	 */
	private void processItems(ActiveSyncController controller, ActiveSyncContext cntx, boolean fetch) throws Exception {
        controller.itemsSyncHandler.setConflict(settings.getString("_conflict_mode", "1"));
        controller.itemsSyncHandler.setAllEmails(accb.getTodoAll());
		controller.itemsSyncHandler.setExchangeHtml(exchange_html);
		int windowSize = ItemSyncHandler.WINDOW_SIZE;

		Map<String, String> fetchItems = new HashMap<String, String>();

		boolean more = false;
		// Items are removed from the map as they are turned into commands, so each outer pass
		// continues with what the previous window left.
		ItemListHolder items = getItems(null, fetch, false);
		do {
			more = false;
			List<AirSyncCommand> commands = new ArrayList<AirSyncCommand>();
			HashMap<String, ItemObject> clientCommands = new HashMap<String, ItemObject>();

			for (Iterator<ItemObject> iter = items.mListhash.values().iterator(); iter.hasNext(); ) {
				ItemObject item;
				CommandType commandType;
				
				if (commands.size() >= windowSize) {
					more = true;
					break;
				}

				item = iter.next();
				
				iter.remove();

				AccountObject folder = folders.get(item.calendar_id);
				// Items in folders that are hidden and not synced, or that have no server folder,
				// are skipped but still removed from the pending map.
				if (folder == null || (folder.hide && !folder.sync)) {
					continue;
				}
				Folder calendarFolder = getCalendarFolder(cntx, item.calendar_id);
				if (calendarFolder == null) {
					continue;
				}
				
				syncResult.stats.numEntries ++;

				FolderType folderType = getCalendarFolderType(folders.get(item.calendar_id));
				boolean is_folder_note = isFolderNote(folderType);
                boolean fTodo = isFolderTodo(folderType);
				
				if (item.flagged == ItemObject.FLAGGED_FETCH) {
					commandType = CommandType.Fetch;
				} else if (item._isDeleted) {
					if (item.syncId == null) {
						continue;
					}
                    // Deleting a mail item sends a Change with an empty Flag instead of a Delete,
                    // so the mail stays on the server; items never synced (no syncId) send
                    // nothing.
                    commandType = !fTodo ? CommandType.Delete : CommandType.Change;
					syncResult.stats.numDeletes ++;
				} else if (item.syncId == null || item.syncId.equals("")) {
					commandType = CommandType.Add;
					syncResult.stats.numInserts ++;
				} else {
					commandType = CommandType.Change;
					syncResult.stats.numUpdates ++;
				}
		
				AirSyncCommand data = new AirSyncCommand();
				data.setTag(item);
				data.setCollectionId(calendarFolder.getServerId());
				commands.add(data);
		
				data.setCommandType(commandType);
				// Only Add commands carry a client id and are tracked in clientCommands, which is
				// how Add responses are matched back to local rows.
				if (commandType.equals(CommandType.Add)) {
					data.setClientId(item.id);
					clientCommands.put(item.id, item);
					LogClass.d(getClass(), "Dirty add " + item.title + " id:" + item.syncId + "," + item.id);
				} else {
					data.setServerId(item.syncId);
					if (commandType.equals(CommandType.Change)) {
						LogClass.d(getClass(), "Dirty update " + item.title + " id:" + item.syncId + "," + item.id);
					}
				}
		
				if (commandType.equals(CommandType.Delete)) {
					LogClass.d(getClass(), "Dirty delete " + item.title + " id:" + item.syncId + "," + item.id);
				}
				else if (commandType.equals(CommandType.Fetch)) {
					fetchItems.put(item.calendar_id, item.calendar_id);
					LogClass.d(getClass(), "Fetch id:" + item.syncId + "," + item.id);
				} else {
					ApplicationData appData = data.getAppData();
                    if (fTodo) {
                        appData.setCodePage(new EmailCodePage());
                    } else if (is_folder_note) {
						appData.setCodePage(new NotesCodePage());
					} else {
						appData.setCodePage(new TasksCodePage());
					}
		
					String description = "";
                    String text = item.description;
					if (text != null) {
						description = text;
					}

                    if (fTodo) { //Flag
                        AppDataItem flagCategories = new AppDataItem();
                        appData.setDataItem(flagCategories);
                        flagCategories.key = "Flag";
                        flagCategories.codePage = appData.getCodePage();
                        flagCategories.data = new ApplicationData();
                        flagCategories.data.setCodePage(flagCategories.codePage);
                        if (!item._isDeleted) {
                            // FlagStatus is written as complete whenever a completion date exists,
                            // otherwise active.
                            flagCategories.data.set("FlagStatus", String.valueOf(item.task != null && item.task.date_completed != null ? ItemSyncHandler.FLAG_STATUS_COMPLETE : ItemSyncHandler.FLAG_STATUS_ACTIVE));
                            // The flag type comes from the item's extras when isFlag() holds,
                            // otherwise "Follow up" is sent.
                            flagCategories.data.set("FlagType", item.isFlag() ? item.extras.flag_reason : "Follow up");
                            if (item.task != null) {
                                if (item.task.date_completed != null) {
                                    flagCategories.data.set("CompleteTime", getEASDate(item.dtstamp != null ? item.dtstamp : new Date(), false));
                                    AppDataItem flagDateCompleted = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagDateCompleted);
                                    flagDateCompleted.key = "DateCompleted";
                                    flagDateCompleted.codePage = new TasksCodePage();
                                    flagDateCompleted.value = getEASDate(Tools.clearDateTime(item.task.date_completed, task_complete_date), false);
                                }
                                if (item.task.start != null) {
                                    Date date = item.task.start;
                                    AppDataItem flagStartDate = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagStartDate);
                                    flagStartDate.key = "UtcStartDate";
                                    flagStartDate.codePage = new TasksCodePage();
                                    flagStartDate.value = getEASDate(date, false);
                                    AppDataItem flagStartDateLocal = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagStartDateLocal);
                                    flagStartDateLocal.key = "StartDate";
                                    flagStartDateLocal.codePage = new TasksCodePage();
                                    flagStartDateLocal.value = getEASDate(date, true);
                                }
                                if (item.task.due != null) {
                                    Date date = item.task.due;
                                    AppDataItem flagDueDate = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagDueDate);
                                    flagDueDate.key = "UtcDueDate";
                                    flagDueDate.codePage = new TasksCodePage();
                                    flagDueDate.value = getEASDate(date, false);
                                    AppDataItem flagDueDateLocal = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagDueDateLocal);
                                    flagDueDateLocal.key = "DueDate";
                                    flagDueDateLocal.codePage = new TasksCodePage();
                                    flagDueDateLocal.value = getEASDate(date, true);
                                }
                                AppDataItem flagSubject = new AppDataItem();
                                flagCategories.data.getApplicationData().add(flagSubject);
                                flagSubject.key = "Subject";
                                flagSubject.codePage = new TasksCodePage();
                                flagSubject.value = item.title;

                                AppDataItem flagReminderFlag = new AppDataItem();
                                flagCategories.data.getApplicationData().add(flagReminderFlag);
                                flagReminderFlag.key = "ReminderSet";
                                flagReminderFlag.codePage = new TasksCodePage();
                                flagReminderFlag.value = item.task.getReminder() != null ? String.valueOf(1) : String.valueOf(0);

                                if (item.task.getReminder() != null) {
                                    AppDataItem flagReminderTime = new AppDataItem();
                                    flagCategories.data.getApplicationData().add(flagReminderTime);
                                    flagReminderTime.key = "ReminderTime";
                                    flagReminderTime.codePage = new TasksCodePage();
                                    flagReminderTime.value = getEASDate(item.task.getReminder(), false);
                                }
                            }
                            if (cntx.isNotesVersion()) {
                                flagCategories = new AppDataItem();
                            }
                            appData.setDataItem(flagCategories);
                            flagCategories.key = "Categories";
                            flagCategories.codePage = appData.getCodePage();
                            flagCategories.data = new ApplicationData();
                            flagCategories.data.setCodePage(flagCategories.codePage);
                            for (int j = 0; j < item.tags.size(); j ++) {
                                flagCategories.data.set("Category", item.tags.get(j));
                            }
                        }
                    } else {
                        // Protocols with the old body format cannot take HTML, so the body is
                        // flattened to plain text before sending.
                        if (cntx.isOldBodyVersion() && item.is_html) {
                            description = HtmlTools.fromHtmlToString(description);
                            item.is_html = false;
                        }

                        // Mirrors the stripping in processCommands: the title is prepended as the
                        // first line, as styled text for HTML or joined with "\n" for plain
                        // bodies.
                        if (is_folder_note && exchange_notes) {
                            if (item.is_html) {
                                SpannableStringBuilder sb = new SpannableStringBuilder();
                                sb.append(item.title + "\n");
                                sb.append(HtmlTools.fromHtml(description));
                                description = HtmlTools.toHtml(sb);
                            } else {
                                description = item.title + "\n" + description;
                            }
                        }
                        // An empty description is sent as "\n " instead of an empty string.
                        if (description != null && description.length() == 0) {
                            description = "\n ";
                        }

                        // Newer protocols send the body as an AirSyncBase Body with Type 2 for
                        // HTML and 1 for plain text; older ones send a plain Body string.
                        if (!cntx.isOldBodyVersion()) {
                            AppDataItem bodyItem = new AppDataItem();
                            appData.setDataItem(bodyItem);
                            bodyItem.key = "Body";
                            bodyItem.codePage = new AirSyncBaseCodePage();
                            bodyItem.data = new ApplicationData();
                            bodyItem.data.setCodePage(bodyItem.codePage);

                            bodyItem.data.set("Type", item.is_html ? String.valueOf(2) : String.valueOf(1));
                            bodyItem.data.set("Data", description);
                        } else {
                            appData.set("Body", description);
                        }
                        appData.set("Subject", item.title);
                        if (is_folder_note) {
                            appData.set("MessageClass", "IPM.StickyNote");
                            if (cntx.isNotesVersion() && item.dtstamp != null) {
                                appData.set("LastModifiedDate", getEASDate(item.dtstamp, false, true));
                            }
                        } else {
                            appData.set("Importance", item.task != null ? String.valueOf(item.task.importance) : "1");
                        }
                        // An empty Categories element is still sent when the protocol is not old;
                        // old protocols get it only when the item has tags.
                        if (item.tags.size() > 0 || !cntx.isOldVersion()) {
                            AppDataItem categories = new AppDataItem();
                            appData.setDataItem(categories);
                            categories.key = "Categories";
                            categories.codePage = appData.getCodePage();
                            categories.data = new ApplicationData();
                            categories.data.setCodePage(categories.codePage);
                            for (int j = 0; j < item.tags.size(); j ++) {
                                categories.data.set("Category", item.tags.get(j));
                            }
                        }

                        // Tasks without task data are sent as not complete, with no reminder and
                        // sensitivity 0.
                        if (!is_folder_note) {
                            if (item.task == null) {
                                appData.set("Complete", "0");
                                appData.set("ReminderSet", "0");
                                appData.set("Sensitivity", "0");
                            } else {
                                if (item.task.start != null) {
                                    Date date = item.task.start;
                                    appData.set("UtcStartDate", getEASDate(date, false));
                                    appData.set("StartDate", getEASDate(date, true));
                                }
                                if (item.task.due != null) {
                                    Date date = item.task.due;
                                    appData.set("UtcDueDate", getEASDate(date, false));
                                    appData.set("DueDate", getEASDate(date, true));
                                }
                                if (item.task.recurrence != null) {
                                    AppDataItem recurrence = new AppDataItem();
                                    appData.setDataItem(recurrence);
                                    recurrence.key = "Recurrence";
                                    recurrence.codePage = appData.getCodePage();
                                    recurrence.data = new ApplicationData();
                                    recurrence.data.setCodePage(recurrence.codePage);

                                    recurrence.data.set("RecurrenceRegenerate", item.task.recurrence.regenerate ? "1" : "0");
                                    recurrence.data.set("RecurrenceDeadOccur", item.task.recurrence.deadOccur ? "1" : "0");
                                    recurrence.data.set("RecurrenceType", String.valueOf(item.task.recurrence.type));
                                    // A recurrence without a start date gets today with time
                                    // cleared; the value is also written back into the item.
                                    if (item.task.recurrence.start == null) {
                                        item.task.recurrence.start = Tools.clearTime(new Date());
                                    }
                                    recurrence.data.set("RecurrenceStart", getEASDate(item.task.recurrence.start, true));
                                    if (item.task.recurrence.until != null) {
                                        recurrence.data.set("RecurrenceUntil", getEASDate(item.task.recurrence.until, true));
                                    }
                                    // RecurrenceOccurrences is sent only when there is no end
                                    // date; zero-valued fields are left out.
                                    if (item.task.recurrence.until == null && item.task.recurrence.occurrences > 0) {
                                        recurrence.data.set("RecurrenceOccurrences", String.valueOf(item.task.recurrence.occurrences));
                                    }
                                    if (item.task.recurrence.interval > 0) {
                                        recurrence.data.set("RecurrenceInterval", String.valueOf(item.task.recurrence.interval));
                                    }
                                    if (item.task.recurrence.dayOfMonth > 0) {
                                        recurrence.data.set("RecurrenceDayOfMonth", String.valueOf(item.task.recurrence.dayOfMonth));
                                    }
                                    if (item.task.recurrence.dayOfWeek > 0) {
                                        recurrence.data.set("RecurrenceDayOfWeek", String.valueOf(item.task.recurrence.dayOfWeek));
                                    }
                                    if (item.task.recurrence.weekOfMonth > 0) {
                                        recurrence.data.set("RecurrenceWeekOfMonth", String.valueOf(item.task.recurrence.weekOfMonth));
                                    }
                                    if (item.task.recurrence.monthOfYear > 0) {
                                        recurrence.data.set("RecurrenceMonthOfYear", String.valueOf(item.task.recurrence.monthOfYear));
                                    }
                                }
                                appData.set("Complete", item.task.completed ? "1" : "0");
                                // A completed task loses its reminder before ReminderSet is
                                // written, so completed tasks always go out with ReminderSet 0.
                                if (item.task.completed) {
                                    item.task.setReminder(null);
                                }
                                if (item.task.completed) {
                                    appData.set("DateCompleted", getEASDate(Tools.clearDateTime(item.task.date_completed != null ? item.task.date_completed : new Date(), task_complete_date), false));
                                }
                                appData.set("Sensitivity", String.valueOf(item.task.sensitivity));
                                appData.set("ReminderSet", item.task.getReminder() != null ? String.valueOf(1) : String.valueOf(0));
                                if (item.task.getReminder() != null) {
                                    appData.set("ReminderTime", getEASDate(item.task.getReminder(), false));
                                }
                            }
                        }
						// Items with attendees are queued for invitation mail after the item sync.
						if (item.attendees != null && item.attendees.length() > 0) {
							sendItems.add(item);
						}
					}
				}
			}

			List<Folder> processFolderList = getSyncFolders(cntx);
			// Walks backwards so removals do not shift the remaining indexes. Folders without a
			// local folder or not marked for sync are dropped, and in a fetch pass so is every
			// folder with no fetched item.
			for (int i = processFolderList.size() - 1; i >= 0; i --) {
				Folder calendarFolder = processFolderList.get(i);
				if (calendarFolder == null) {
					continue;
				}
				AccountObject account = getFolderCalendar(cntx, calendarFolder);
				if (account == null || (!isSyncFolder(cntx, calendarFolder) || (fetch && fetchItems.get(account.id) == null))) {
					processFolderList.remove(i);
				}
			}
			// With no folder left, all local data for the account is wiped and this sync stops.
			if (processFolderList.size() == 0) {
				LogClass.d(getClass(), "No folders found, issuing slow sync");
				deleteCalendarData(cntx, "No Folders");
				break;
			}

			boolean done = false;
			List<Folder> folderList = new ArrayList<Folder>();
			int folder_limit = windowSize;
			// FOLDER_LIMIT caps folders per request, defaulting to windowSize; 0 sends all folders
			// in one request. Example with limit 10 and 25 folders: batches of 10, 10 and 5, each
			// carrying the still-pending commands.
			String folder_limit_str = cntx.getAttribute("FOLDER_LIMIT");
			if (folder_limit_str != null) {
				folder_limit = Integer.valueOf(folder_limit_str);
			}
			while (!done) {
				if (folder_limit != 0) {
					if (processFolderList.size() == 0) {
						done = true;
						break;
					}
					folderList.clear();
					for (int i = 0; i < folder_limit; i ++) {
						folderList.add(processFolderList.get(0));
						processFolderList.remove(0);
						if (processFolderList.size() == 0) {
							done = true;
							break;
						}
					}
				} else {
					done = true;
					folderList = processFolderList;
				}
				ItemSyncResponse syncItems = controller.getItems(folderList, commands);
				// On an auth or IO error, wipe, folder resync or delete-all, a remote wipe or
				// failed folder processing ends the sync; otherwise the same batch is requested
				// once more.
				if (handleStatsResult(cntx, controller)) {
					if (controller.getActionStatus() == ActiveSyncController.STATUS_REMOTE_WIPE || !processFolders(controller, cntx)) {
						return;
	                }
					syncItems = controller.getItems(folderList, commands);
				}
			
				do {
					cntx.setLastSyncStatusCode(controller.getLastStatus());
					// Only sync status "1" is processed; any other value stops both the batch loop
					// and the outer window loop.
					if (controller.getLastStatus().equals("1")) {
						processCommands(cntx, syncItems.getCommands());
						for (int i = 0; i < syncItems.getResponses().size(); i++) {
							String clientId = "";
							try {
								ActiveSyncApplicationData command = syncItems.getResponses().get(i);
								String status = command.getStatus();
								// Successful Add responses store the server id and clear the dirty
								// flag and error count; other successful responses are settled
								// through the processed-command loop below.
								if (status == null || status.equals("1")) {
									ItemObject item;
									switch (command.getCommandType()) {
									case Add:
										item = clientCommands.get(command.getClientId());
										if (item != null) {
											ContentValues contentValues = new ContentValues();
											contentValues.put("sync_id", command.getServerId());
											contentValues.put("dirty", "0");
											contentValues.put("sync_errors", 0);
											Uri update_uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item.id));
											mContentResolver.update(update_uri, contentValues, null, null);
											LogClass.d(getClass(), "Dirty added " + item.title + " id:" + command.getServerId() + "," + item.id);
										}
										continue;
									default:
										continue;
									}
								}
								// Failed responses are handled only for Adds, since only they are
								// in clientCommands; the item is marked as an error and its count
								// raised. Status "6" also clears dirty so the item is not sent
								// again.
								clientId = command.getClientId();
								ItemObject item = clientCommands.get(clientId);
								if (item == null) {
									continue;
								}
		
								item._isSyncError = true;
								item.sync_errors ++;
								CommandType commandType = command.getCommandType();
								if (commandType.equals(CommandType.Add)) {
									ContentValues contentValues = new ContentValues();
									contentValues.put("sync_id", command.getServerId());
									contentValues.put("sync_errors", item.sync_errors);
									if (status.equals("6")) {
										contentValues.put("dirty", "0");
									}
									Uri uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item.id));
									mContentResolver.update(uri, contentValues, null, null);
									LogClass.d(getClass(), "Dirty error add " + item.title + " id:" + command.getServerId() + "," + item.id);
								}
							} catch (Exception ex) {
								LogClass.d(getClass(), null, ex);
							}
						}
						// Settles every command the server processed: items with fewer than
						// MAX_ITEM_SYNC_ERRORS errors keep their new count and stay dirty;
						// otherwise Change and Delete items are deleted or marked clean. A fifth
						// failure therefore falls to the else branch and stops retrying.
						List<AirSyncCommand> proccessedCommands = syncItems.getProcessedCommands();
						ContentValues contentValues;
						for (int i = 0; i < proccessedCommands.size(); i++) {
							AirSyncCommand data = proccessedCommands.get(i);
							ItemObject item = (ItemObject) data.getTag();
							commands.remove(data);
							if (item._isSyncError && item.sync_errors < MAX_ITEM_SYNC_ERRORS) {
								contentValues = new ContentValues();
								contentValues.put("sync_errors", item.sync_errors);
								Uri uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item.id));
								mContentResolver.update(uri, contentValues, null, null);
								LogClass.d(getClass(), "Dirty error " + item.title + " id:" + item.syncId + "," + item.id + "," + item.sync_errors);
							} else {
								if (!data.getCommandType().equals(CommandType.Fetch) && !data.getCommandType().equals(CommandType.Add)) {
									if (item._isDeleted) {
										Uri uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item.id));
										mContentResolver.delete(uri, null, null);
										LogClass.d(getClass(), "Dirty deleted " + item.title + " id:" + item.syncId + "," + item.id);
									} else {
										contentValues = new ContentValues();
										contentValues.put("dirty", 0);
										contentValues.put("sync_errors", 0);
										Uri uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ITEMS_URI, mContext, mAccount.name), Long.valueOf(item.id));
										mContentResolver.update(uri, contentValues, null, null);
										LogClass.d(getClass(), "Dirty updated " + item.title + " id:" + item.syncId + "," + item.id);
									}
								}
							}
						}
						// The context and last error are saved after each successful response, so
						// sync keys reached so far persist even if a later batch fails.
						setConnectionResult(cntx);
						if (saveContext != null) {
							saveContext.check(isConnectionError());
						}
						
						// Runs the fetch pass once, straight after the normal pass that stored new
						// mail items.
						if (this.fetchItems && !fetch) {
							processItems(controller, cntx, true);
							this.fetchItems = false;
						}

						// Collections the server reports as having more data are requested again
						// without commands, until no more remain.
						ArrayList<String> pathesForFetching = syncItems.getMore();
						if (pathesForFetching.size() > 0) {
							List<Folder> fitems = new ArrayList<Folder>();
							for (int i = 0; i < syncItems.getMore().size(); i++) {
								Folder folder = cntx.getFolder(pathesForFetching.get(i));
								if (folder != null) {
									fitems.add(folder);
								}
							}
							syncItems = controller.getItems(fitems, null);
						}
						else {
							syncItems = null;
						}
					}
					else {
						done = true;
						more = false;
						syncItems = null;
					}
				}
				while (syncItems != null);
			}

			if (!more) {
				break;
			}
		} while (more);
	}
	
	/**
	 * Falls back to DEFAULT_NOTES when the folder is null or its type cannot be resolved.
	 */
	public static FolderType getCalendarFolderType(AccountObject folder) {
		try {
			return getTypeFolderType(folder.sync2);
		} catch (Exception ex) {
			return FolderType.DEFAULT_NOTES;
		}
	}
	
	/**
	 * The stored type is a 1-based index into FolderType values: "1" gives the first constant,
	 * while "0", a value beyond the range or a non-number throws internally and gives
	 * DEFAULT_NOTES.
	 */
	public static FolderType getTypeFolderType(String folderType) {
		FolderType item;
		try {
			item = FolderType.values()[Integer.parseInt(folderType) - 1];
		} catch (Exception ex) {
			item = FolderType.DEFAULT_NOTES;
		}
		return item;
	}
	
	/**
	 * Deletes all items of the local folder linked to a server collection; resolves the client
	 * through the context, so the context must have had setClient called (getContext does this).
	 */
	public static void deleteFolderItems(ActiveSyncContext cntx, String folderId) {
		try {
			ActiveSyncClient client = cntx.getClient();
			AccountObject calendar = client.getCollectionCalendar(cntx, folderId);
			if (calendar != null) {
                AccountHolder ah = new AccountHolder();
                ah.id = Long.valueOf(calendar.id);
                ah.name = client.mAccount.name;
                ItemContentProviderMapper.deleteAccountData(cntx.getContext(), ah, cntx.getContext().getContentResolver());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adding creates a local folder marked hidden but synced. Removing deletes the local folder,
	 * sets the folder's sync key to "0" and saves the context at once.
	 */
	public void setSyncFolder(ActiveSyncContext cntx, Folder folder, boolean add) {
		if (add) {
			try {
				AccountHolder ah = new AccountHolder();
				ah.account_name = mAccount.name;
				ah.name = folder.getDisplayName();
				ah.color = Tools.randomColor();
				ah.sync1 = folder.getServerId();
				ah.sync2 = String.valueOf(folder.getType().getId());
				ah.sync3 = folder.getParentId();
				ah.sync = true;
				ah.hide = true;
				long id = ItemContentProviderMapper.addAccount(mContext, ah, mContext.getContentResolver());
				LogClass.d(getClass(), "Folder added " + ah.name + " id:" + folder.getServerId() + "," + id);
			} catch (Exception ex) {
				LogClass.d(getClass(), null, ex);
			}
		} else {
			AccountObject calendarFolder = getFolderCalendar(cntx, folder);
			if (calendarFolder != null) {
				deleteCalendar(calendarFolder);
				cntx.getSyncKeys().put(folder.getServerId(), "0");
				accb.data_context = Serializer.getString(cntx);
				AccountManager am = AccountManager.get(mContext);
				accb.saveContext(am, mAccount);
			}
		}
	}
	
	/**
	 * Full local wipe: clears the context's sync keys and folders, exports the database first,
	 * deletes all account data, re-adds the account's auth entry and deletes the calendar
	 * integration, then empties the folder map.
	 */
	private void deleteCalendarData(ActiveSyncContext cntx, String reason) {
		if (cntx != null) {
			cntx.getSyncKeys().clear();
			cntx.getFolders().clear();
		}
		LogClass.d(getClass(), "All Folders Deleted: " + reason);
		if (mContext != null && mAccount != null && mContentResolver != null) {
			BackupAgent.exportDB(null, mContext);
			LogClass.d(getClass(), "Deleting account data");
			ItemContentProviderMapper.deleteAccountCompletely(mContext, mAccount.name, mContentResolver);
			ItemContentProviderMapper.addAuth(mContext, mAccount.name, accb.getBundle());
			CalendarIntegration.deleteCalendar(mContext, true);
		}
		if (folders != null) {
			folders.clear();
		}
	}
	
	/**
	 * Applies a server rename or move to the local folder linked to the same server id; does
	 * nothing when there is none.
	 */
	private void renameFolder(ActiveSyncContext cntx, Folder folder) {
		AccountObject fold = getCollectionCalendar(cntx, folder.getServerId());
		if (fold != null) {
			fold.name = folder.getDisplayName();
			AccountHolder ah = fold.getAccountHolder();
			ah.sync1 = folder.getServerId();
			ah.sync2 = String.valueOf(folder.getType().getId());
			ah.sync3 = folder.getParentId();
			ItemContentProviderMapper.updateAccount(mContext, ah, ah, mContentResolver);
			LogClass.d(getClass(), "Folder Renamed " + fold.name + " id:" + folder.getServerId() + "," + fold.id);
		}
	}
	
	/**
	 * Creates a local folder for a server folder and adds it to the folders map. A default folder
	 * whose name starts with "[" gets a display name without its first and last character, e.g.
	 * "[Notes]" becomes "Notes".
	 */
	public void addFolder(Folder folder) {
		try {
			AccountHolder ah = new AccountHolder();
			ah.account_name = mAccount.name;
			ah.name = folder.getDisplayName();
            if (isDefaultFolder(folder) && ah.name.indexOf("[") == 0) {
                ah.displayName = ah.name.substring(1, ah.name.length() - 1);
            }
			ah.color = Tools.randomColor();
			ah.sync1 = folder.getServerId();
			ah.sync2 = String.valueOf(folder.getType().getId());
			ah.sync3 = folder.getParentId();
			long id = ItemContentProviderMapper.addAccount(mContext, ah, mContentResolver);
            AccountObject ao = ah.getAccountObject();
            ao.id = String.valueOf(id);
            folders.put(ao.id, ao);
			LogClass.d(getClass(), "Folder added " + ao.name + " id:" + folder.getServerId() + "," + id);
		} catch (Exception ex) {
			LogClass.d(getClass(), null, ex);
		}
	}
	
	/**
	 * A folder syncs when it has a local folder that is visible or marked for sync; email folders
	 * are also excluded on old protocol versions.
	 */
	public boolean isSyncFolder(ActiveSyncContext cntx, Folder folder) {
		AccountObject account = getFolderCalendar(cntx, folder);
		boolean isEmail = folder.getType().getFolderClass().equals("Email");
		return account != null && (!account.hide || account.sync) && (!isEmail || !cntx.isOldVersion());
	}
	
	/**
	 * Only default folders that pass isSyncFolder are watched by Ping.
	 */
	public ArrayList<Folder> getPushFolders(ActiveSyncContext cntx) throws Exception {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		folders.addAll(getSyncFolders(cntx));
		for (int i = folders.size() - 1; i >= 0; i--) {
			Folder folder = folders.get(i);
			if (!isSyncFolder(cntx, folder)) {
				folders.remove(folder);
			} else if (!isDefaultFolder(folder.getType())) {
                folders.remove(folder);
            }
		}
		return folders;
	}

	public void push_cancel() {
        if (ping != null) {
        	ping.cancel();
        }
	}

	/**
	 * Holds a Ping open while container.signal is false. It returns at once when sync_period is
	 * zero or more, so push runs only for negative periods. Status "1" pings again, "2" or "7"
	 * requests a full sync and stops, "5" takes the server's heartbeat and retries, and anything
	 * else stops.
	 */
	public void push(PushContainer container) throws Exception {
		accb = container.accb;
        if (Integer.valueOf("" + accb.sync_period) >= 0) {
            return;
        }

        int heartbeat = 480;
		
	    while (!container.signal) {
			// isTest keeps getContext from resetting or wiping data here; a context needing a
			// reset comes back as is or null, and a null or folderless one ends the loop.
			ActiveSyncContext cntx = getContext(true);
			
			if (cntx == null || !cntx.hasFolders()) {
				break;
			}
		    ping = new PingHandler();
		    ArrayList<Folder> folders = getPushFolders(cntx);
		    if (folders.size() == 0) {
		    	break;
		    }
	    	Ping result = ping.processAction(cntx, heartbeat, folders);
        	if (result == null) {
        		break;
        	}
        	String st = result.getStatus();
        	if (st == null) {
        		st = "";
        	}
        	if (st.equals("1")) {
           		continue;
        	}
        	if (st.equals("2") || st.equals("7")) {
				ContentResolver.requestSync(mAccount, mContext.getString(R.string.ACCOUNT_AUTHORITY_NOTES), new Bundle());
                break;
        	}
        	if (!st.equals("5")) {
        		break;
        	}
            heartbeat = result.getHeartbeatInterval();
	    }
        ping = null;
	}

	/**
	 * After the controller pushes local folder adds, updates and deletes, rebuilds each folder's
	 * entry in the context from the local data, records new server ids, and clears the dirty flag,
	 * or deletes the local folder for deletions. Returns false if the controller call fails or
	 * anything throws.
	 */
	private boolean folderActionsSync(ActiveSyncContext cntx, ActiveSyncController controller, ArrayList<AccountObject> folderAccounts) {
		try {
			if (controller.folderActionsSync(folderAccounts)) {
				for (int i = 0; i < folderAccounts.size(); i++) {
					AccountObject account = folderAccounts.get(i);
					Folder folder = cntx.getFolder(account.sync1);
					if (folder != null) {
						cntx.getFolders().remove(folder);
					}
					if (account.action == AccountObject.ACTION_DELETE) {
						deleteCalendar(account);
					} else {
						ContentValues contentValues = new ContentValues();
						contentValues.put("dirty", 0);
						if (account.action == AccountObject.ACTION_ADD) {
							contentValues.put("sync1", account.sync1);
                            AccountObject fold = folders.get(account.id);
                            if (fold != null) {
                                fold.sync1 = account.sync1;
                            }
						}
						if (account.sync1 != null) {
			                Folder f = new Folder();
			                f.setDisplayName(account.name);
			                f.setType(getCalendarFolderType(account));
			                f.setServerId(account.sync1);
                            f.setParentId(account.sync3);
			                cntx.getFolders().add(f);
						}
						Uri uri = ContentUris.withAppendedId(ItemContentProviderMapper.buildProviderUri(ItemContentProvider.ACCOUNTS_URI, mContext, mAccount.name), Long.valueOf(account.id));
						mContentResolver.update(uri, contentValues, null, null);
						LogClass.d(getClass(), "Folder " + (account.action == AccountObject.ACTION_UPDATE ? "updated" : "added") + " " + account.name + " id:" + account.sync1 + "," + account.id);
					}
				}
				return true;
			}
		} catch (Exception e) {
			LogClass.d(getClass(), null, e);		
		}
		return false;
	}
	
	/**
	 * Runs FolderSync and merges the result into the context. Added folders are stored locally
	 * only for note and task types (notes only on a notes-capable version); changed folders
	 * replace their old entries and are renamed locally; removed ones are deleted locally and from
	 * the context. The context is saved when anything changed.
	 */
	private FolderSyncResponse folderSync(ActiveSyncContext cntx, ActiveSyncController controller) {
		FolderSyncResponse folderSyncResponse = null;
		try {
			folderSyncResponse = controller.folderSync();
			if (folderSyncResponse != null && mAccount != null) {
				boolean commit = false;
				List<Folder> folders = cntx.getFolders();
				List<Folder> added = folderSyncResponse.getAdded();
				for (int i = 0; i < added.size(); i++) {
					Folder folder = added.get(i);
					folders.add(folder);

					if (isFolderType(folder.getType(), accb) && (!isFolderNote(folder.getType()) || cntx.isNotesVersion())) {
						addFolder(folder);
						commit = true;
					}
				}

				List<Folder> changed = folderSyncResponse.getChanged();
				for (int i = 0; i < changed.size(); i++) {					
					Folder folder = changed.get(i);
					Folder existingFolder = cntx.getFolder(folder.getServerId());
					if (existingFolder != null) {
						folders.remove(existingFolder);
					}
					folders.add(folder);

					renameFolder(cntx, folder);
					commit = true;
				}
				List<Folder> removed = folderSyncResponse.getRemoved();
				for (int i = 0; i < removed.size(); i++) {
					
					Folder rmFolder = removed.get(i);
					AccountObject fold = getCollectionCalendar(cntx, rmFolder.getServerId());
					if (fold != null) {
						deleteCalendar(fold);
						this.folders.remove(fold.id);
					}
					Folder folder = cntx.getFolder(rmFolder.getServerId());
					if (folder != null) {
						cntx.getFolders().remove(folder);
					}
					commit = true;
				}
				if (commit && saveContext != null) {
					saveContext.saveDataContext();
				}
			}
		} catch (Exception e) {
			LogClass.d(getClass(), null, e);			
		}
		return folderSyncResponse;
	}

	/**
	 * Returns true when the last response needed handling the caller must react to: auth or IO
	 * errors are counted; a remote wipe deletes all local data, turns off automatic sync and
	 * removes the account; a folder-sync status or redirect refreshes folders; delete-all wipes
	 * local data.
	 */
	private boolean handleStatsResult(ActiveSyncContext cntx, ActiveSyncController controller) {
	    if (cntx.getLastStatusCode() == ActiveSyncController.HTTP_BAD_AUTH) {
	        syncResult.stats.numAuthExceptions ++;
	        return true;
	    }
	    if (cntx.getLastStatusCode() == -1) {
	        syncResult.stats.numIoExceptions ++;
	        return true;
	    }
        if (controller.getActionStatus() == ActiveSyncController.STATUS_REMOTE_WIPE) {//remote wipe required - delete data
    		deleteCalendarData(cntx, "Remote Wipe");
        	AccountManager accountManager =AccountManager.get(mContext);
        	Account acc = Tools.getAccount(mContext, mAccount.name);
			ContentResolver.setSyncAutomatically(acc, mContext.getString(R.string.ACCOUNT_AUTHORITY_NOTES), false);
			accountManager.removeAccount(acc, null, null);
    		return true;
        }
        if (controller.getActionStatus() == ActiveSyncController.STATUS_FOLDERSYNC || cntx.getLastStatusCode() == ActiveSyncController.HTTP_REDIRECT_REQUIRED) {
            folderSync(cntx, controller);
            if (controller.getActionStatus() == ActiveSyncController.STATUS_DELETE_ALL) {
                deleteCalendarData(cntx, "Status Delete All");
            }
    		return true;
        }
        if (controller.getActionStatus() == ActiveSyncController.STATUS_DELETE_ALL) {
    		deleteCalendarData(cntx, "Status Delete All");
    		return true;
        }
		return false;
	}

	/**
	 * Prepares folders before item sync: links the inbox as the to-do folder when enabled and not
	 * yet linked, collects dirty local folders, refreshes the hierarchy when needed and pushes
	 * local folder changes. Returns false when item sync must not continue.
	 */
	private boolean processFolders(ActiveSyncController controller, ActiveSyncContext cntx) throws Exception {
		ArrayList<AccountObject> folderAccounts = new ArrayList<AccountObject>();
		
		if (cntx.hasFolders()) {
			if (accb != null && accb.getTodo()) {
				try {
					List<Folder> folders = cntx.getFolders(FolderType.DEFAULT_INBOX);
					if (folders.size() > 0) {
						Folder folder = folders.get(0);
						if (getFolderCalendar(cntx, folder) == null) {
					        TodoList todoList = new TodoList(mContext, cntx, mAccount, accb, this);
					        todoList.setTodoFolder(folder, true);
						}
					}
				} catch (Exception e) {					
				}
			}
			AccountListFilter accountListFilter = new AccountListFilter();
			accountListFilter.deleted = true;
			accountListFilter.hidden = true;
			accountListFilter.keep_name = true;
			accountListFilter.addFilter("dirty", "1");
			accountListFilter.addFilter("account_name", mAccount.name);
			IndexedHashMap<String, AccountObject> accounts = Tools.getAccountList(mContext, accountListFilter);
			if (accounts.size() > 0) {
				Iterator<AccountObject> iter = accounts.values().iterator();
				while (iter.hasNext()) {
					AccountObject account = iter.next();
					// Only folders with a pending action and a known type that are neither default
					// nor mail folders are sent; each is placed under the first default notes or
					// tasks folder, or "0" when there is none.
					if (account.action == AccountObject.ACTION_NONE || account.sync2 == null) {
						continue;
					}
					FolderType type = ActiveSyncClient.getCalendarFolderType(account);
					if (isDefaultFolder(type) || isMailFolder(type)) {
						continue;
					}
					String action_str = account.action == AccountObject.ACTION_DELETE ? "Delete" : (account.action == AccountObject.ACTION_UPDATE ? "Update" : "Add");
					List<Folder> folders = cntx.getFolders(isFolderNote(type) ? FolderType.DEFAULT_NOTES : FolderType.DEFAULT_TASKS);
					account.sync3 = folders.size() > 0 ? folders.get(0).getServerId() : "0";
					LogClass.d(getClass(), "Folder Dirty " + action_str + " " + account.name + " id:" + account.sync1 + "," + account.id);
					folderAccounts.add(account);
				}
			}
		}

		// The hierarchy is refreshed when the context has no folders, when local folder changes
		// are pending, or when the context asks for a folder sync.
		boolean refresh = !cntx.hasFolders() || (folderAccounts.size() > 0) || (cntx.isFolderSync());
		if (refresh) {
		    folderSync(cntx, controller);
	        if (handleStatsResult(cntx, controller)) {
            	return false;
            }
    		if (!cntx.hasFolders()) {
    			return false;
    		}
		}
    	
		if (folderAccounts.size() > 0) {
			folderActionsSync(cntx, controller, folderAccounts);
	        if (saveContext != null) {
		        saveContext.saveDataContext();
	        }
		}
		return true;
	}
	
    /**
     * Sends each queued item as a MIME invitation: fills an asset template (with or without the
     * iCalendar part per `_share_attachment`), normalises line endings to CRLF and submits it
     * through SendMail. A failed send is logged and the next item is tried.
     */
    private void processSendItems(ActiveSyncController controller, ActiveSyncContext cntx) {
    	try {
	        for (int i = 0; i < sendItems.size(); i ++) {
	        	ItemObject item = sendItems.get(i);
	        	String icalendar = VersitClass.setObject(mContext, item);
	        	boolean share_attachment = settings.getBoolean("_share_attachment", false);
	        	String template = null;
	        	try {
		        	InputStream inputStream = mContext.getAssets().open(share_attachment ? "invite.eml" : "invite-noical.eml");
		        	template = StringClass.readerToString(new BufferedReader(new InputStreamReader(inputStream)));
	        	} catch (Exception e) {
				}
	        	String eml = template.replace("%date%", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(new Date()))
	        	.replace("%from%", Tools.encodeMimeHeader(mAccount.name) + " <" + Tools.formatEmail(cntx.getUser()) + ">")
	        	.replace("%to%", item.attendees)
	        	.replace("%subject%", Tools.encodeMimeHeader(item.title))
	        	.replace("%messageid%", UUID.randomUUID().toString())
	        	.replace("%body_plain%", item.getPlain())
	        	.replace("%body_html%", item.getHtml())
	        	.replace("%icalendar%", icalendar);
	        	try {
					ComposeMail composeMail = new ComposeMail();
	                composeMail.setCommand("SendMail");
	                composeMail.setCommandCode(1);
	                composeMail.setClientId(item.uid);
	                composeMail.setMime(eml.replace("\r","").replace("\n", "\r\n"));
	                ComposeMailHandler composeMailHandler = new ComposeMailHandler();
	                composeMailHandler.processAction(cntx, composeMail);
				} catch (Exception e) {
					LogClass.d(getClass(), null, e);
				}
	        }
	        if (saveContext != null) {
	        	saveContext.saveDataContext();
	        }
    	} catch (Exception e) {
            LogClass.d(getClass(), null, e);
		}
    }
	
	/**
	 * Fixed order: folders must be in place before items sync, and sendItems is filled only during
	 * processItems.
	 */
	@Override
	protected void processInternal() {
	    try {
	    	ActiveSyncController controller = new ActiveSyncController(cntx);
	    
	        if (processFolders(controller, cntx)) {
	        	processItems(controller, cntx, false);
	        	if (sendItems.size() > 0) {
	        		processSendItems(controller, cntx);
	        	}
	        }
	    }
	    catch (Exception e) {
	        LogClass.d(getClass(), null, e);
	    }
	}

	@Override
	protected void loadData() throws Exception {
		// Builds the session context and the SaveContext that persists it; processInternal and
		// saveData both use the two fields set here.
		cntx = getContext(false);
        saveContext = new SaveContext(mAM, mAccount, cntx);
        LogClass.d(getClass(), "ActiveSync version: " + cntx.getAttribute("ACTIVESYNC_PROTOCOL_VERSION") + ", DeviceId: " + cntx.getAttribute("DEVICE_ID"));
	}

	@Override
	protected void saveData(boolean has_errors) throws Exception {
		saveContext.save(has_errors);
	}
	
	@Override
	public void process(AccountManager am, Account acc) throws Exception {
        // Keeps the account manager and account for SaveContext and the other methods before the
        // base class runs the sync.
        mAM = am;
        mAccount = acc;
		super.process(am, acc);
	}
	
	/**
	 * Writes the serialized context back to the account; save also records the last error state
	 * and status reason, and check does the same as save.
	 */
	class SaveContext {
		public SaveContext(AccountManager am, Account acc, ActiveSyncContext cntx) {
			this.am = am;
			this.acc = acc;
			this.cntx = cntx;
		}
		private static final int TIME = 20;
		AccountManager am;
		Account acc;
		ActiveSyncContext cntx;
		public void saveDataContext() {
            accb.data_context = Serializer.getString(cntx);
            accb.saveContext(am, acc);
		}
		public void save(boolean error) {
			saveDataContext();
			saveLastError(am, acc, error, connectionResult.lastStatusReason);
		}
		public void check(boolean error) {
			save(error);
		}
	}
	
	@SuppressWarnings("unused")
	private void saveContext() {
	}
}
