/*
 * Base for one sync pass of an account. `process` lets only one pass run at a time through a
 * static flag, asks `isSyncAllowed`, then calls the subclass steps `loadData`, `processInternal`
 * and `setConnectionResult` in that order. It decides whether the pass failed from exception
 * counters in `syncResult` that grew during the pass, or from the status code in
 * `connectionResult`. On success it updates and notifies the service. In both cases it calls
 * `saveData` and records last-sync or error details in the account's user data. `loadFolders` and
 * `getItems` read stored folders and items for subclasses to sync.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.text.format.DateFormat;

import java.util.Date;

import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;

public abstract class SyncClient {
	
	/**
	 * Shared by all instances; `process` sets it on entry and clears it in its finally block, so a
	 * call made while a pass is running returns at once.
	 */
	private static boolean IS_SYNCING = false;

	protected AccountBundleClass accb;

	/**
	 * Filled by subclasses in `setConnectionResult`; `isConnectionError` reads
	 * `lastSyncStatusCode` and `saveLastError` reads `lastStatusReason`.
	 */
	protected ActiveSyncConnectionResult connectionResult = new ActiveSyncConnectionResult();
	protected Account mAccount;
	protected Context mContext;
	protected ContentResolver mContentResolver;
	protected SyncResult syncResult;
	public boolean changes_from_server = false;
	/**
	 * Stays null until `loadFolders` runs with a non-null account.
	 */
	protected IndexedHashMap<String, AccountObject> folders;
	protected SharedPreferences settings;
	
	public SyncClient(Context context, Account account, ContentResolver contentResolver, SyncResult syncResult, AccountBundleClass accb){
		mContext = context;
		mAccount = account;
		mContentResolver = contentResolver;
		this.accb = accb;
		this.syncResult = syncResult;
        settings = PreferenceWrapper.getDefaultSharedPreferences(mContext);
	}
	
	protected abstract void setConnectionResult();
	
	protected abstract void loadData() throws Exception;
	protected abstract void processInternal();
	/**
	 * Does nothing by default; `process` calls it after every pass that got past `isSyncAllowed`,
	 * passing the error flag.
	 */
	protected void saveData(boolean has_errors) throws Exception {};
	
	/**
	 * Includes hidden folders and keeps their names; with no account, `folders` keeps its previous
	 * value.
	 */
	public void loadFolders() {
		if (mAccount != null) {
			AccountListFilter filter = new AccountListFilter();
			filter.hidden = true;
			filter.keep_name = true;
			filter.addFilter("account_name", mAccount.name);
	
			folders = Tools.getAccountList(mContext, filter);
		}
	}
	
	protected boolean isConnectionError() {
		// Any code other than "1", including null, counts as an error.
		return !"1".equals(connectionResult.lastSyncStatusCode);
	}
	
	public ActiveSyncConnectionResult getConnectionResult(){
		return connectionResult;
	}

	/**
	 * Given folder ids narrow the query, null means all folders, and deleted items are always
	 * excluded. With `ignoreLimit` no flag condition is added; otherwise only fetch-flagged items,
	 * or dirty ones too when `isSkipSynced` is false.
	 */
	protected ItemListHolder getItems(String[] cals, boolean isSkipSynced, boolean ignoreLimit) {
		ItemListFilter filter = new ItemListFilter();
		if (cals != null)
			filter.cals = cals;
		else
			filter.all_cals = true;
		
		filter.no_deleted = true;
		filter.is_where = true;
		
		if (ignoreLimit)
			filter.ignore_limit = true;
		else
		{
			// Only flagged items, plus dirty ones unless synced items are skipped
			filter.addFilter("(flagged", String.valueOf(ItemObject.FLAGGED_FETCH));
			if (!isSkipSynced) {
				filter.sfilter += " OR dirty=?";
				filter.args.add("1");
			}
			// Closes the parenthesis opened by the "(flagged" key so the OR stays grouped against
			// the other conditions.
			filter.sfilter += ")";
		}

		ItemTagsClass tags = new ItemTagsClass(null);
		return Tools.getItemList(mContext, settings, filter, "", null, !ignoreLimit, tags, null);
	}

	/**
	 * Removes the folder's stored data under this account's name, then resyncs calendar
	 * integration; any exception is only logged.
	 */
	public void deleteCalendar(AccountObject acc) {
		try {
			AccountHolder folder = new AccountHolder();
			folder.id = Long.valueOf(acc.id);
			folder.name = mAccount.name;
			
			ItemContentProviderMapper.deleteAccount(mContext, folder, mContentResolver);
	
			LogClass.d(this.getClass(), "Folder Deleted " + acc.name + " id:" + acc.sync1 + "," + acc.id);
			CalendarIntegration.syncAll(mContext);
		} catch (Exception e) {
			LogClass.d(this.getClass(), null, e);
		}
	}
	
	public static boolean isFolderId (AccountObject acc) {
		return acc.sync1 != null && acc.sync1.length() > 0;
	}

	public void saveLastError (AccountManager am, Account account, boolean has_connection_error, String errorMsg) {
		if (!has_connection_error) {
			// Success stamps `last_synced` with the current time in `FULL_TIME_FORMAT`.
			am.setUserData(account, "last_synced", DateFormat.format(Tools.FULL_TIME_FORMAT, new Date(Tools.getTodayTime())).toString());
		}
		if (has_connection_error) {
			String prev_err = am.getUserData(account, "error_count");
			am.setUserData(account, "last_error", connectionResult.lastStatusReason);
			// Counts consecutive failures: a stored "2" becomes "3", and an absent count starts at
			// "1"; success clears both values.
			am.setUserData(account, "error_count", prev_err != null ? String.valueOf(Integer.valueOf(prev_err)+1) : "1");
		} else {
			am.setUserData(account, "last_error", null);
			am.setUserData(account, "error_count", null);
		}
	}
	
	public void process(AccountManager am, Account account) throws Exception {
 		long syncAuthErrorsOld;
		long syncIoErrorsOld;

		if (IS_SYNCING) {
			LogClass.d(SyncAdapterService.class, "Already syncing");
			return;
		} else {
			IS_SYNCING = true;
		}
		try {
	 		// Taken before the pass so only exceptions added by this pass count, e.g.
	 		// `numIoExceptions` of 1 before and 2 after marks an error.
	 		syncAuthErrorsOld = syncResult.stats.numAuthExceptions;
	 		syncIoErrorsOld = syncResult.stats.numIoExceptions; 

			// Returns without saving anything; the finally block still clears the flag.
			if (!isSyncAllowed(am))
				return;
	
			loadData();

			processInternal();
			
			// Must run after `processInternal` so `isConnectionError` sees this pass's status.
			setConnectionResult();
			
			boolean has_connection_error = syncResult.stats.numAuthExceptions > syncAuthErrorsOld || syncResult.stats.numIoExceptions > syncIoErrorsOld;
			
			has_connection_error |= isConnectionError();
			
			// A failure in the service update or notify is logged and does not stop the saves
			// below.
			if (!has_connection_error)
				try {
					ServiceClass.updateService(mContext, true);
					
					ServiceClass.notifyService(mContext, mAccount.name);
				} catch (Exception e) {
					LogClass.d(ActiveSyncClient.class, null, e);
				}
	
			saveData (has_connection_error);
			
			saveLastError(am, account, has_connection_error, connectionResult.lastStatusReason);
		} finally {
			IS_SYNCING = false;
		}
	}
	
	protected boolean isSyncAllowed(AccountManager am) {
		return true;
	}


}
