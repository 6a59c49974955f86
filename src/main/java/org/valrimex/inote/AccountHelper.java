/*
 * Registers, updates and removes the app's accounts with the Android AccountManager and sync
 * framework. createAccount builds an Account of the app's account type and hands it to addAccount,
 * which stores the settings bundle, creates default notes and tasks folders for local accounts,
 * turns on automatic sync for the notes authority, schedules periodic sync and registers the
 * settings with ItemContentProviderMapper. updateAccount and setPeriodicSync reapply settings
 * after changes, and removeAccount turns off automatic sync before removing the account.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import org.valrimex.library.LogClass;
import org.valrimex.library.StringClass;
import org.valrimex.sync.activesync.model.FolderType;

public class AccountHelper {
	static boolean addAccount(Account account, Context context, AccountBundleClass bundle) {
		try {
			Bundle b=bundle.getBundle();
			AccountManager accountManager=AccountManager.get(context);
			// When addAccountExplicitly returns false, for instance because an account with that
			// name and type exists, none of the setup below runs.
			if(accountManager.addAccountExplicitly(account, bundle.password, b)) {
				if(AccountBundleClass.ACCOUNT_TYPE_LOCAL.equals(bundle.type)) {
					//add default folder for the local account 
					try {
						Resources rs=context.getResources();
						// A failure creating either default folder is only logged; the sync setup
						// below still runs.
						SyncAdapterService.createData(context,account,accountManager,null,FolderType.DEFAULT_NOTES,rs.getString(R.string.notes_label));
						SyncAdapterService.createData(context,account,accountManager,null,FolderType.DEFAULT_TASKS,rs.getString(R.string.tasks_label));
					} catch(Exception e) {
						LogClass.d(AccountHelper.class, null, e);
					}
				}
				String authority=context.getString(R.string.ACCOUNT_AUTHORITY_NOTES);
		        ContentResolver.setIsSyncable(account, authority, 1);
				ContentResolver.setSyncAutomatically(account, authority, true);
				// sync_period is in minutes, made positive by abs, and the framework expects
				// seconds: 15 becomes 900. A value of 0 schedules no periodic sync.
				int minutes=Math.abs(StringClass.stringToInt(bundle.sync_period));
				if(minutes!=0) {
					ContentResolver.addPeriodicSync(account, authority, new Bundle(), minutes*60);
				}
				ItemContentProviderMapper.addAuth(context, account.name, b);
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			LogClass.d(AccountHelper.class, null, e);
			return false;
		}
	}
	
	static boolean updateAccount(Account account, Context context, AccountBundleClass bundle) {
		// Rebuilds the settings bundle and returns addAuth's result; the AccountManager user data
		// is not written here.
		Bundle b=new Bundle();
		bundle.saveAccount(b);
		return ItemContentProviderMapper.addAuth(context, account.name, b);
	}

    public static void setPeriodicSync(Context context,Account account,AccountBundleClass accountInfo)
    {
		try {
			// Same minutes-to-seconds conversion as addAccount; removal uses an empty extras
			// bundle, matching the one used when the sync was added. Any exception is ignored.
			int minutes=Math.abs(StringClass.stringToInt(accountInfo.sync_period));
			if(minutes!=0) {
		        ContentResolver.addPeriodicSync(
		        		account,
		        		context.getString(R.string.ACCOUNT_AUTHORITY_NOTES),
		        		new Bundle(), minutes*60);
			} else {
		        ContentResolver.removePeriodicSync(
		        		account,
		        		context.getString(R.string.ACCOUNT_AUTHORITY_NOTES),
		        		new Bundle());
			}
		} catch(Exception e) {
			
		}
    }

    static boolean removeAccount(Account account, Context context) {
		AccountManager accountManager=AccountManager.get(context);
	    ContentResolver.setSyncAutomatically(account,context.getString(R.string.ACCOUNT_AUTHORITY_NOTES),false);
		// AccountManager removes the account asynchronously with no callback, so the toast and the
		// true result do not depend on the outcome.
		accountManager.removeAccount(account, null, null);
		Toast.makeText(context, String.format(context.getText(R.string.edit_activity_message_deleted).toString(),account.name), Toast.LENGTH_SHORT).show();
		return true;
	}

	static boolean createAccount(String accountName, Context context,
			AccountBundleClass bundle) {
		Account account=new Account(accountName, context.getString(R.string.ACCOUNT_TYPE));
		return addAccount(account,context,bundle);
	}
}
