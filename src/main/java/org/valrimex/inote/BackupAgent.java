/*
 * Backs up and restores the app's preferences and an account-settings file, both through the
 * Android backup service and through a user-chosen file, and copies the note database in and out.
 * Before either kind of backup, each account's color, display name, hide and sync flags are
 * serialized into the "accounts" file in the files directory. After either kind of restore, that
 * file is read back, matched to current accounts by account and folder name, and only differing
 * accounts are updated. Database export copies the database and its journal, shm and wal side
 * files to the download folder; import overwrites the database and deletes those side files.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;
import org.valrimex.library.StringClass;
import org.valrimex.library.SystemClass;

public class BackupAgent extends BackupAgentHelper {

    // A file to store the account details needed for the backup.
    static final String ACCOUNTS = "accounts";
    /**
     * getBackupFile appends this suffix to every name it builds.
     */
    static final String CUSTOM_BACKUP_SUFFIX = ".Backup.dat";

    /**
     * Shared-preference names carried by both backup paths. They are also the keys of a custom
     * backup, and getCustomBackupItemFile restores only keys found here or in fileList, so
     * dropping a name stops existing backups from restoring it.
     */
    static final String[] prefList = {"org.valrimex.inote_preferences", "apprater", "tags", "views", "whatsnew"};
    /**
     * The accounts file must be listed so the file helper carries what backupAccountData writes.
     */
    static final String[] fileList = {ACCOUNTS};

    /**
     * The helper keys "prefs" and "files" prefix the helpers' entities in the backup data and
     * route them back on restore, so renaming them leaves existing backups unmatched.
     */
    @Override
    public void onCreate() {

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, prefList);
        addHelper("prefs", helper);

        FileBackupHelper filehelper = new FileBackupHelper(this, fileList);
        addHelper("files", filehelper);
    }

    public static String getAutoBackupDir(Context context) {
        return (context.getFilesDir().getAbsolutePath());
    }

    /**
     * Prefers the fixed-name file in the files directory and otherwise returns the same name under
     * the SD card path without checking that it exists.
     */
    public static File getAutoBackupFile(Context context) {
        File file = new File(BackupAgent.getBackupFile(context, BackupAgent.getAutoBackupDir(context)));
        if (file.exists())
            return (file);

        return (new File(BackupAgent.getBackupFile(context, SystemClass.getSDCardPath())));
    }

    /**
     * Builds folder + "/" + package name + suffix, e.g. dir "/data/x" gives
     * "/data/x/<package>.Backup.dat". With a null dir the download folder is used and
     * "-yyyyMMddHHmm" is inserted, so each backup made that way gets its own name down to the
     * minute.
     */
    public static String getBackupFile(Context context, String dir) {
        String folder = dir;
        if (folder == null)
            folder = SystemClass.getSDCardDownloadPath();

        // Without an explicit folder the file name gets a timestamp
        return (folder + "/" + context.getPackageName() +
                (dir == null ? "-" + DateFormat.format("yyyyMMddHHmm", new Date()).toString() : "") +
                BackupAgent.CUSTOM_BACKUP_SUFFIX);
    }

    /**
     * The helpers restore the preferences and the accounts file first; only then is that freshly
     * restored file applied to the account rows, so reversing the order would apply stale
     * settings.
     */
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {

        super.onRestore(data, appVersionCode, newState);

        BackupAgent.restoreAccountData(getApplicationContext());
    }

    /**
     * The accounts file is written before the helpers run so the file helper backs up current
     * account settings; any exception silently drops this backup pass.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {

        try {
            BackupAgent.backupAccountData(getApplicationContext());
            super.onBackup(oldState, data, newState);
        } catch (Exception e) {
        }
    }

    /**
     * Backup and restore must build the same key, e.g. account "work" with folder "Notes" gives
     * "work/Notes", so settings match folders across devices.
     */
    private static String getAccountKey(AccountObject account) {
        return account.accountName + "/" + account.name;
    }

    /**
     * Gathers every account through the same filter restoreAccountData uses, copies color, display
     * name, hide and sync into a map keyed by getAccountKey, serializes it and writes it to the
     * accounts file. Errors are only logged.
     */
    private static void backupAccountData(Context context) {
        try {
            HashMap<String,BackupAccountItem> accountBackup = new HashMap<String,BackupAccountItem>();
            AccountListFilter filter = new AccountListFilter();
            filter.keep_name = true;
            filter.hidden = true; // hidden folders too, or their hide flag is never kept
            Collection<AccountObject> backupList = Tools.getAccountList(context, filter).values();
            for (AccountObject account : backupList) {
                BackupAccountItem backupItem = new BackupAccountItem();
                backupItem.account = account.accountName;
                backupItem.folder = account.name;
                backupItem.displayName = account.displayName;
                backupItem.color = account.color;
                backupItem.hide = account.hide;
                backupItem.sync = account.sync;
                accountBackup.put(getAccountKey(account), backupItem);
            }
            StringClass.stringToFile(Serializer.getString(accountBackup), context.getFilesDir() + "/" + BackupAgent.ACCOUNTS);
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void restoreAccountData(Context context) {
        try {
            // A null deserialized map means nothing to apply.
            HashMap<String,BackupAccountItem> accountBackup = (HashMap<String,BackupAccountItem>) Serializer.setString(StringClass.fileToString(context.getFilesDir() + "/" + BackupAgent.ACCOUNTS));
            if (accountBackup != null) {
                AccountListFilter filter = new AccountListFilter();
                filter.keep_name = true;
                filter.hidden = true;
                Collection<AccountObject> accountList = Tools.getAccountList(context, filter).values();
                for (AccountObject account : accountList) {
                    BackupAccountItem backupItem = accountBackup.get(getAccountKey(account));
                    if (backupItem != null) {
                        // An account is rewritten only when color, hide, sync or a non-null
                        // display name differs. Once any field differs, all four backed-up values
                        // are written, including a null display name.
                        boolean changed = (backupItem.color != account.color);
                        if ((backupItem.displayName != null) && !backupItem.displayName.equals(account.displayName))
                            changed = true;
                        if (backupItem.hide != account.hide)
                            changed = true;
                        if (backupItem.sync != account.sync)
                            changed = true;
                        if (changed) {
                            AccountHolder aHolder = account.getAccountHolder();
                            aHolder.color = backupItem.color;
                            aHolder.displayName = backupItem.displayName;
                            aHolder.hide = backupItem.hide;
                            aHolder.sync = backupItem.sync;
                            // The same holder is passed as both the old and the new account.
                            ItemContentProviderMapper.updateAccount(context, aHolder, aHolder, context.getContentResolver());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
        }
    }

    /**
     * Refreshes the accounts file first so the backup holds current account settings, then stores
     * each preference file and each listed file as its path plus full text, keyed by its name. The
     * serialized result goes to getBackupFile(defaultLocation); the path is returned, or null on
     * any failure.
     */
    public static String customBackup(Context caller, String defaultLocation) {
        try {
            BackupAgent.backupAccountData(caller);
            CustomBackup backup = new CustomBackup();
            for (int i = 0; i < prefList.length; i++) {
                CustomBackupItem item = new CustomBackupItem();
                item.file = PreferenceWrapper.getSharedPreferencesFileName(caller, prefList[i]);
                item.value = StringClass.fileToString(item.file);
                backup.items.put(prefList[i], item);
            }
            for (int i = 0; i < fileList.length; i++) {
                CustomBackupItem item = new CustomBackupItem();
                item.file = caller.getFilesDir() + "/" + fileList[i];
                item.value = StringClass.fileToString(item.file);
                backup.items.put(fileList[i], item);
            }
            String serialized = Serializer.getString(backup);
            String filename = BackupAgent.getBackupFile(caller, defaultLocation);
            // A failed write is turned into an exception so the caller gets null, not a path to a
            // missing file.
            if (!StringClass.stringToFile(serialized, filename))
                throw new Exception("Could not write to file " + filename);
            return (filename);
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
            return (null);
        }
    }

    /**
     * Reads the whole URI into a string and deserializes it as a CustomBackup. Each target path is
     * recomputed from the key on this device, so the stored item.file is ignored and backups from
     * another install location still restore; unknown keys and null items are skipped. Returns
     * false if deserialization yields null or any step throws.
     */
    public static boolean customRestore(Context caller, Uri uri) {
        CustomBackup backup = null;
        try {
            InputStream input = caller.getContentResolver().openInputStream(uri);
            String content = SystemClass.copyInputToString(input);
            backup = (CustomBackup) Serializer.setString(content);
            if (backup != null) {
                for (String key : backup.items.keySet()) {
                    CustomBackupItem item = backup.items.get(key);
                    String file = BackupAgent.getCustomBackupItemFile(caller, key);
                    if ((item != null) && (file != null))
                        StringClass.stringToFile(item.value, file);
                }
                // Preferences already open keep their old values in memory until reloaded from the restored files.
                for (String pref : prefList)
                    PreferenceWrapper.getSharedPreferences(caller, pref, Context.MODE_MULTI_PROCESS);
                // Applies the just-restored accounts file to the account rows.
                BackupAgent.restoreAccountData(caller);
                return (true);
            }
            return (false);
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
            return (false);
        }
    }

    /**
     * Maps a backup key to its path on this device, or null for a key in neither list.
     */
    private static String getCustomBackupItemFile(Context context, String key) {
        for (String pref : prefList) {
            if (pref.equals(key))
                return (PreferenceWrapper.getSharedPreferencesFileName(context, pref));
        }
        for (String name : fileList) {
            if (name.equals(key))
                return (context.getFilesDir() + "/" + name);
        }
        return (null);
    }

    public static String requestBackup(Activity caller, Context context, String defaultLocation) {
        return(BackupAgent.customBackup(context, defaultLocation));
    }

    /**
     * onRestored runs only after a successful restore.
     */
    public static boolean requestRestore(Activity caller, Runnable onRestored, Uri uri) {
        if (BackupAgent.customRestore(caller, uri)) {
            if (onRestored != null)
                onRestored.run();
            return(true);
        }
        return(false);
    }

    /**
     * Copies the database and its -journal, -shm and -wal files to the download folder as
     * "<package>-yyyyMMddHHmm.db", each side file under the same name plus its suffix. Returns the
     * destination path, or null on failure.
     */
    public static String exportDB(Activity caller, Context context) {
        try {
            String destinationFolder = SystemClass.getSDCardDownloadPath();
            String fromDbLocation = context.getFilesDir().getParent() + "/databases/" + ItemDatabaseHelper.DATABASE_NAME;
            String toDbLocation = destinationFolder + "/" + context.getPackageName() + "-" + DateFormat.format("yyyyMMddHHmm", new Date()).toString() + ".db";

            // Creates the download folder first so the copies have somewhere to go.
            new File(toDbLocation).getParentFile().mkdirs();
            SystemClass.copyFile(new File(fromDbLocation), new File(toDbLocation));
            SystemClass.copyFile(new File(fromDbLocation + "-journal"), new File(toDbLocation + "-journal"));
            SystemClass.copyFile(new File(fromDbLocation + "-shm"), new File(toDbLocation + "-shm"));
            SystemClass.copyFile(new File(fromDbLocation + "-wal"), new File(toDbLocation + "-wal"));

            return (toDbLocation);
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
        }
        return (null);
    }

    /**
     * Overwrites the database file in place with the URI's content, then deletes the old journal,
     * shm and wal files, since SQLite would otherwise try to apply the previous database's logs to
     * the new file. Returns false on any exception.
     */
    public static boolean importDB(Activity caller, Context context, Uri uri) {
        try {
            String dbLocation = context.getFilesDir().getParent() + "/databases/" + ItemDatabaseHelper.DATABASE_NAME;

            InputStream input = context.getContentResolver().openInputStream(uri);
            FileOutputStream output = new FileOutputStream(dbLocation);

            SystemClass.copyInputOutput(input, output);
            SystemClass.deleteFile(dbLocation + "-journal");
            SystemClass.deleteFile(dbLocation + "-shm");
            SystemClass.deleteFile(dbLocation + "-wal");

            return (true);
        } catch (Exception e) {
            LogClass.d(BackupAgent.class, null, e);
        }
        return (false);
    }
}
