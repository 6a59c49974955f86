/*
 * Runs account synchronisation inside Android's sync framework. onBind hands out the binder of one
 * lazily created AbstractThreadedSyncAdapter, whose onPerformSync delegates to the static
 * performSync. performSync loads debug flags and the account bundle, then creates the default
 * notes and tasks folders for local accounts. It stops if the licence has expired, and otherwise
 * runs a Google or ActiveSync client. Outcomes are written to AccountManager user data and
 * announced through the sync started, finished and error broadcasts.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import org.valrimex.library.DebugClass;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderType;

public class SyncAdapterService extends Service {

	/**
	 * Broadcast actions sent by performSync; the finished and error intents are limited to this
	 * package.
	 */
	public static final String ACTION_INTENT_SYNC_FINISHED = "org.valrimex.inote.action.sync_finished";
	public static final String ACTION_INTENT_SYNC_ERROR = "org.valrimex.inote.action.sync_error";
	public static final String ACTION_INTENT_SYNC_STARTED = "org.valrimex.inote.action.sync_started";
	/**
	 * Set from the _sync_adapter_internal preference on each sync. When true, a sync with a
	 * non-null authority returns before contacting any server.
	 */
	public static boolean USE_INTERNAL_SYNC_DEBUG = false;


	/**
	 * Keys for per-account AccountManager user data; the error count is set to 100 when the trial
	 * has expired.
	 */
	public static final String ADAPTER_ERROR_COUNT = "error_count";
	public static final String ADAPTER_LAST_SYNCED = "last_synced";
	public static final String ADAPTER_LAST_ERROR = "last_error";

	/**
	 * User-data key holding the id returned by ItemContentProviderMapper.addAccount for the
	 * default folder.
	 */
	public static final String ADAPTER_FOLDER_ID = "calendar_id";

	/**
	 * Shared by all bindings, so the framework talks to one adapter instance.
	 */
	private static SyncAdapterImpl sSyncAdapter = null;


	/**
	 * Registers one folder for the account. With a bundle, the first server folder of folder_type
	 * supplies the name and server id; without one, default_name or the account name is used and
	 * sync1 stays null. sync2 records the folder type id. The new row id is saved under
	 * ADAPTER_FOLDER_ID, so a second call overwrites the first call's id. Failures are only
	 * logged.
	 */
	public static void createData(
		Context ctx,
		Account account,
		AccountManager am,
		AccountBundleClass bundle,
		FolderType folder_type,
		String default_name)
	{
		try {
			LogClass.d(SyncAdapterService.class,"Creating default folder");
			Folder folder = null;
			try {
				if (bundle != null) {
					// The stored sync context is deserialized from its string form; an empty
					// folder list makes get(0) throw, which skips creating the folder.
					ActiveSyncContext sync_context = 
						(ActiveSyncContext)Serializer.setString(bundle.data_context);
					folder = sync_context.getFolders(folder_type).get(0);
				}
				AccountHolder ah = new AccountHolder();
				ah.account_name = account.name;
				ah.name = folder == null ? (default_name == null ? account.name : default_name ) : folder.getDisplayName();
				ah.color = Tools.randomColor();
				ah.sync1 = folder == null ? null : folder.getServerId();
				ah.sync2 = String.valueOf(folder_type.getId());
				long calendar_id = ItemContentProviderMapper.addAccount(ctx,ah,ctx.getContentResolver());
				LogClass.d(SyncAdapterService.class,"Default folder id "+calendar_id);
				am.setUserData(account,ADAPTER_FOLDER_ID,String.valueOf(calendar_id));
			} catch (Exception e) {
				LogClass.d(SyncAdapterService.class,null,e);
			}
		} catch (Exception e) {
			LogClass.d(SyncAdapterService.class,null,e);
		} catch (NoClassDefFoundError ncdfe) {
			LogClass.d(SyncAdapterService.class,null,ncdfe);
		}
	}

	/**
	 * Local and Google accounts report success without network access. Other accounts run an
	 * ActiveSync connection check with no account or resolver; if that throws, the default result
	 * object is returned.
	 */
	public static ActiveSyncConnectionResult checkConnection(Context ctx,AccountBundleClass bundle) {
		ActiveSyncConnectionResult ret = new ActiveSyncConnectionResult();		
		if (AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(bundle.type)) {
			ret.result = true;
			return ret;
		}
		if (bundle.isGoogle()) {
			ret.result = true;
			return ret;
		}
		try {
			ActiveSyncClient client = new ActiveSyncClient(ctx,null,null,new SyncResult(),bundle);
			ret = client.checkConnection();
		} catch (Exception e) {
			LogClass.d(SyncAdapterService.class,null,e);
		}
		return ret;
	}

	public static void performSync(Context ctx,Account account,Bundle extras,String authority,ContentProviderClient provider,SyncResult result)
	throws OperationCanceledException {
		DebugClass.init(ctx,DebugClass.LOG_THREAD_ID);
		SharedPreferences sp = 
			PreferenceWrapper.getSharedPreferences(ctx,Context.MODE_MULTI_PROCESS);
		// Debug and logging switches are re-read from shared preferences on each sync, opened in
		// multi-process mode so changes made in another process are seen.
		LogClass.isDebugLog = 
			sp.getBoolean("_debug",false);
		HttpWbxmlUtils.DEBUG = LogClass.isDebugLog; 
		HttpWbxmlUtils.DEBUG_WBXML = 
			sp.getBoolean("_wbxml_log",false);
		USE_INTERNAL_SYNC_DEBUG =
			sp.getBoolean("_sync_adapter_internal",false);
		try {

			AccountManager am = AccountManager.get(ctx);
			// When the conversion yields null, an empty string is logged instead; the value is
			// used only in the start log message.
			String last_synced = Tools.stringTimeToDate(am.getUserData(account,ADAPTER_LAST_SYNCED),ctx);
			if (last_synced == null) {
				last_synced = "";
			}
			AccountBundleClass bundle = new AccountBundleClass();
			bundle.loadAccount(am,account);
			bundle.loadContext(am,account);
			boolean local = AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(bundle.type);
			LogClass.d(SyncAdapterService.class,
				"performSync start (Version: "+Tools.getAppNameVersion(ctx,null) +
					", Account: " +account.name + 
					(local ? ", Local" : ", Last sync: "+last_synced) + ")");
			if (local) {
				// local accounts only get their default folders created
				AccountListFilter flt = new AccountListFilter();
				flt.addFilter("account_name",account.name);
				// Folders are created only when no account list entry exists for this account
				// name, so repeated syncs do not add duplicates.
				if (Tools.getAccountList(ctx,flt).size() == 0) {
					try {
						createData(ctx,account,am,null,FolderType.DEFAULT_NOTES,
							ctx.getResources().getString(R.string.notes_label));
						createData(ctx,account,am,null,FolderType.DEFAULT_TASKS,
							ctx.getResources().getString(R.string.tasks_label));	
					} catch (Exception e) {
						LogClass.d(SyncAdapterService.class,null,e);
					}
				}
				return;
			}
			LicenseClass lc = new LicenseClass();
			lc.init(null,ctx,sp,null);
			// An expired licence marks the account with an error message and count and broadcasts
			// an error instead of syncing.
			if (lc.isExpired()) {
				LogClass.d(SyncAdapterService.class,"performSync trial expired");
				am.setUserData(account,ADAPTER_LAST_ERROR,ctx.getResources().getString(R.string.trial_expired));
				am.setUserData(account,ADAPTER_ERROR_COUNT,"100");
				ctx.sendBroadcast(new Intent(ACTION_INTENT_SYNC_ERROR).setPackage(ctx.getPackageName()));
				return;
			}
			if (USE_INTERNAL_SYNC_DEBUG && authority != null) {
				LogClass.d(SyncAdapterService.class,"Internal SyncAdapter debug");
				return;
			}
			ctx.sendBroadcast(new Intent(ACTION_INTENT_SYNC_STARTED));
			ContentResolver resolver = ctx.getContentResolver();
			// Counters are snapshotted because result may already hold counts. Only growth during
			// this run marks an error; an exception the client throws counts as an I/O error.
			long old_num_auth_exceptions = result.stats.numAuthExceptions;
			long old_num_io_exceptions = result.stats.numIoExceptions;
			boolean changes_from_sync = false;
			try {
				if (bundle.isGoogle()) {
					GoogleSyncClient client = new GoogleSyncClient(ctx,account,resolver,result,bundle);				
					client.process(am,account);
					changes_from_sync = client.changes_from_server;
				} else {
					ActiveSyncClient client = new ActiveSyncClient(ctx,account,resolver,result,bundle);				
					client.process(am,account);
					changes_from_sync = client.changes_from_server;
				}
			} catch (Exception e) {
				LogClass.d(SyncAdapterService.class,null,e);
				result.stats.numIoExceptions++;
			}
			boolean error_sync = false;
			if (result.stats.numAuthExceptions > old_num_auth_exceptions ||
				(result.stats.numIoExceptions > old_num_io_exceptions) ) 
			{
				error_sync = true;
			}

			Intent intent = new Intent(error_sync ?
				ACTION_INTENT_SYNC_ERROR : ACTION_INTENT_SYNC_FINISHED).setPackage(ctx.getPackageName());			
			if (error_sync) {
				// Asks the framework to wait 60 seconds before the next sync after a failed run.
				result.delayUntil = 60L;
			} else if (changes_from_sync) {
				// Widgets are refreshed only when the server sent changes and the run had no
				// error.
				WidgetProvider.updateAllWidgets(ctx);
			}
			ctx.sendBroadcast(intent);
		}
		catch (Exception e) {
			LogClass.d(SyncAdapterService.class,null,e);
		}
		finally {
			LogClass.d(SyncAdapterService.class,"performSync end");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}

	private SyncAdapterImpl getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new SyncAdapterImpl(this);
		}
		return sSyncAdapter;
	}

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			// Passing true lets the framework auto-initialize this adapter.
			super(context,true);
			mContext = context;
		}

		@Override
			public void onPerformSync(Account account,Bundle extras,String authority,ContentProviderClient provider,SyncResult syncResult) {
				try {
					// Exceptions, including OperationCanceledException, are logged and swallowed
					// so the sync thread ends normally.
					SyncAdapterService.performSync(mContext,account,extras,authority,provider,syncResult);
				} catch (Exception e) {
					LogClass.d(this.getClass(),null,e);
				}
			}

		@Override
			public void onSyncCanceled() {
				// Keeps the base behaviour, which interrupts the sync thread, and only adds a log
				// entry.
				super.onSyncCanceled();
				LogClass.d(this.getClass(),"onSyncCanceled");
			}

	}
}
