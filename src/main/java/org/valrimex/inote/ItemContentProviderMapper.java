/*
 * Translates between the app's account, auth and item objects and the rows of its content
 * provider, building ContentValues for writes and turning cursor rows back into objects for reads.
 * Account and auth writes go through buildProviderUri, which marks them as sync-adapter calls for
 * one account name; the plain item insert, update and delete calls use the bare items URI. Readers
 * first resolve column indexes once with a helper object and then map each row with it. Deleting
 * accounts or their items also triggers CalendarIntegration.syncAll, which can run several times
 * in one delete chain.
 */
package org.valrimex.inote;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;

import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;

public class ItemContentProviderMapper {

	/**
	 * Adds the account name and an is_sync_adapter=true flag as query parameters, so the provider
	 * sees the call as a sync-adapter write for that account.
	 */
	public static Uri buildProviderUri(Uri u, Context context, String account_name)
	{
		return u.buildUpon()
				.appendQueryParameter("account_name", account_name)
				.appendQueryParameter("is_sync_adapter", "true")
				.build();
	}

	/**
	 * Copies every account column from the holder; the update flag does not change which keys are
	 * written, so inserts and updates store the same set.
	 */
	private static ContentValues buildAccountContentValues(Context context, AccountHolder account, boolean update)
	{
		ContentValues values = new ContentValues();
		values.put("account_name", account.account_name);
		values.put("name", account.name);
		values.put("color", account.color);
		values.put("sync1", account.sync1);
		values.put("sync2", account.sync2);
		values.put("sync3", account.sync3);
		values.put("etag", account.etag);
		values.put("hide", account.hide);
		values.put("sync", account.sync);
		values.put("display_name", account.displayName);
		return values;
	}

	/**
	 * Replaces any stored auth row for this account name with a fresh one, so repeated calls keep
	 * a single row per name; the result is always true.
	 */
	public static boolean addAuth(Context context, String account_name, Bundle accb)
	{
		ContentResolver resolver = context.getContentResolver();
		// A null cursor from a failed query counts as not found, so the insert below still runs.
		Cursor c = getProviderCursor(context, new String[]{"*"}, "account_name=?", new String[] { account_name }, null, ItemContentProvider.AUTH_URI);
		boolean found = false;
		try {
			if(c != null)
			{
				if(c.moveToFirst())
					found = true;
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		if(found)
			removeAuth(context, account_name, resolver);
		ContentValues values = new ContentValues();
		values.put("account_name", account_name);
		// The bundle is stored as a string and read back in getAuth through
		// ParcelableUtil.setString.
		values.put("data", ParcelableUtil.getString(accb));
		resolver.insert(buildProviderUri(ItemContentProvider.AUTH_URI, context, account_name), values);
		return true;
	}
	
	public static ArrayList<AuthObject> getAuth(Context context)
	{
		ArrayList<AuthObject> list = new ArrayList<AuthObject>();
		Cursor c = getProviderCursor(context, new String[]{"*"}, null, null, null, ItemContentProvider.AUTH_URI);
		try
		{
			boolean cursorHasEntries = (c != null && c.moveToFirst());
			while(cursorHasEntries)
			{
				AuthObject ao = new AuthObject();
				ao.id = c.getLong(c.getColumnIndex("_id"));
				ao.accountName = c.getString(c.getColumnIndex("account_name"));
				// If the stored string cannot be turned back into a parcel, an empty parcel is
				// used so the row is still added to the list.
				Parcel parcel = ParcelableUtil.setString(c.getString(c.getColumnIndex("data")));
				if(parcel == null) parcel = Parcel.obtain();
				// Rewinds to the start so readBundle reads from the first byte of the data.
				parcel.setDataPosition(0);
				ao.accb = new AccountBundleClass();
				ao.accb.loadAccount(parcel.readBundle());
				list.add(ao);
				cursorHasEntries = c.moveToNext();
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		return list;
	}
	
	/**
	 * Returns true only when at least one row was deleted; a provider exception is logged and
	 * reported as false rather than thrown.
	 */
	public static boolean removeAuth(Context context, String account_name, ContentResolver resolver)
	{
		int rows = 0;
		try {
			rows = resolver.delete(buildProviderUri(ItemContentProvider.AUTH_URI, context, account_name),
					"account_name=?",
					 new String[] {
							account_name
						}
			);
		} catch(Exception ex) {
			LogClass.d(ItemContentProviderMapper.class, null, ex);
			return false;
		}
		
		if (rows > 0)
			return true;
		else
			return false;
	}

	
	/**
	 * Treats an account as already stored when a row matches its sync1, account_name and name
	 * together; the return value is that row's id or the id of the newly inserted row.
	 */
	public static long addAccount(Context context, AccountHolder account, ContentResolver resolver)
	{
		if (account == null)
			throw new java.lang.IllegalArgumentException();

		Cursor c = getProviderCursor(context, new String[] { "*" }, "sync1=? AND account_name=? AND name=?", new String[] { account.sync1, account.account_name, account.name }, null, ItemContentProvider.ACCOUNTS_URI);
		
		try {
			if(c != null)
			{
				if(c.moveToFirst())
				{
					// The stored sync fields and etag overwrite those on the holder, so the update
					// below keeps the provider's sync state while taking the other fields from the
					// caller.
					account.id = c.getLong(c.getColumnIndex("_id"));
					account.sync1 = c.getString(c.getColumnIndex("sync1"));
					account.sync2 = c.getString(c.getColumnIndex("sync2"));
					account.sync3 = c.getString(c.getColumnIndex("sync3"));
					account.etag = c.getString(c.getColumnIndex("etag"));
					updateAccount(context, account, account, resolver);
					return account.id;
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		ContentValues values = buildAccountContentValues(context, account, false);
		Uri uri = resolver.insert(buildProviderUri(ItemContentProvider.ACCOUNTS_URI, context, account.name), values);
		// The new row id is parsed from the last path segment of the URI returned by insert.
		return Long.parseLong(uri.getLastPathSegment());
	}
	
	//If deleting the account fails, remove its items first and try again
	public static boolean deleteAccount(Context context, AccountHolder account, ContentResolver resolver)
	{
		if (account == null)
			throw new IllegalArgumentException();

		// Appending the id makes the delete target one account row, so no selection is needed.
		Uri uri = ContentUris.withAppendedId(buildProviderUri(ItemContentProvider.ACCOUNTS_URI, context, account.name), account.id);

		int rows = 0;

		try {
			rows = resolver.delete(uri, null, null);
			if (rows > 0)
				return true;
			else
				return false;
		}
		catch (Exception ex) {
			// The retry runs only when the first delete threw; removing the account's items first
			// is meant to let the second attempt go through.
			try
			{
				deleteAccountData(context, account, resolver);
				
				rows = resolver.delete(uri, null, null);
				if (rows > 0)
					return true;
				else
					return false;
			}
			catch (Exception ex2)
			{
				LogClass.d(ItemContentProviderMapper.class, null, ex2);
				return false;
			}
		}
		finally
		{
			// Runs on every exit path, including the early returns and the logged failure.
			CalendarIntegration.syncAll(context);
		}
	}
	
	/**
	 * Deletes every item whose account_id equals the holder's id; true means at least one item row
	 * was removed.
	 */
	public static boolean deleteAccountData(Context context, AccountHolder account, ContentResolver resolver)
	{
		if (account == null)
			throw new IllegalArgumentException();

		Uri uri = buildProviderUri(ItemContentProvider.ITEMS_URI, context, account.name);

		boolean results = (resolver.delete(uri, "account_id=?", new String[] { String.valueOf(account.id) }) > 0);
		CalendarIntegration.syncAll(context);
		
		return results;
	}

	/**
	 * Same as the holder version but takes the name and the account id as strings, for callers
	 * that read them straight from a cursor.
	 */
	public static boolean deleteAccountData(Context context, String name, String account_id, ContentResolver resolver)
	{
		if (name == null)
			throw new IllegalArgumentException();

		Uri uri = buildProviderUri(ItemContentProvider.ITEMS_URI, context, name);

		boolean results = (resolver.delete(uri, "account_id=?", new String[] { account_id }) > 0);
		CalendarIntegration.syncAll(context);
		
		return results;
	}
	
	/**
	 * Removes the items of every account row stored under this account name, leaving the account
	 * rows themselves in place.
	 */
	public static boolean deleteAccountNameData(Context context, String account_name, ContentResolver resolver)
	{
		if (account_name == null)
			throw new IllegalArgumentException();

		boolean ret = false;
		Cursor c = getProviderCursor(context, new String[]{"*"}, "account_name=?", new String[]{account_name}, null, ItemContentProvider.ACCOUNTS_URI);
		try
		{
			boolean cursorHasEntries = (c != null && c.moveToFirst());
			if(cursorHasEntries)
			{
				// Column indexes are resolved once before the loop and reused for each row.
				DatabaseAccountHelper accountHelper = getDatabaseAccountHelper(c);
				while(cursorHasEntries)
				{
					// Each call runs syncAll, so this happens once per account row. The result
					// reflects only the last row. The id is read directly, as DatabaseToAccount
					// gives null for a row without a name.
					ret = deleteAccountData(context, account_name, c.getString(accountHelper.idColumn), resolver);
					cursorHasEntries = c.moveToNext();
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		return ret;
	}
	
	/**
	 * Removes the auth row, then the items of each matching account, then the account rows, so
	 * nothing is left under that name; the auth result is ignored and only the final account
	 * delete decides the return value.
	 */
	public static boolean deleteAccountCompletely(Context context, String account_name, ContentResolver resolver)
	{
		if (account_name == null)
			throw new IllegalArgumentException();

		Uri uri = buildProviderUri(ItemContentProvider.ACCOUNTS_URI, context, account_name);

		try
		{
			removeAuth(context, account_name, resolver);

			try
			{
				deleteAccountNameData(context, account_name, resolver);
				
				// True only when at least one account row was removed; item removal alone does not
				// count.
				return (resolver.delete(uri, "account_name=?", new String[] {account_name} ) > 0);
			}
			catch (Exception ex2)
			{
				LogClass.d(ItemContentProviderMapper.class, null, ex2);
				return false;
			}
		}
		finally
		{
			// Runs even when the inner block returned false after logging.
			CalendarIntegration.syncAll(context);
		}
	}
	
	/**
	 * The row is addressed by the old holder's id and name, so an update can change the name
	 * stored in the row.
	 */
	public static void updateAccount(Context context, AccountHolder old, AccountHolder account, ContentResolver resolver)
	{
		ContentValues values = buildAccountContentValues(context, account, true);
		resolver.update(ContentUris.withAppendedId(buildProviderUri(ItemContentProvider.ACCOUNTS_URI, context, old.name), old.id), values, null, null);
	}
	
	/**
	 * getColumnIndex gives -1 for any column the cursor lacks, so the helper should come from a
	 * cursor that projects all account columns.
	 */
	public static DatabaseAccountHelper getDatabaseAccountHelper(Cursor c)
	{
		DatabaseAccountHelper dah = new DatabaseAccountHelper();

		dah.idColumn = c.getColumnIndex("_id");
		dah.colorColumn = c.getColumnIndex("color");
		dah.nameColumn = c.getColumnIndex("name");
		dah.accountNameColumn = c.getColumnIndex("account_name");
		dah.sync1Column = c.getColumnIndex("sync1");
		dah.sync2Column = c.getColumnIndex("sync2");
		dah.sync3Column = c.getColumnIndex("sync3");
		dah.etagColumn = c.getColumnIndex("etag");
		dah.dirtyColumn = c.getColumnIndex("dirty");
		dah.deletedColumn = c.getColumnIndex("deleted");
		dah.hideColumn = c.getColumnIndex("hide");
		dah.syncColumn = c.getColumnIndex("sync");
		dah.displayNameColumn = c.getColumnIndex("display_name");
		
		return dah;
	}
	
	/**
	 * Returns null when the row has no name, even though the other fields were already read.
	 */
	public static AccountObject DatabaseToAccount(Cursor c, DatabaseAccountHelper dah)
	{
		AccountObject ao = new AccountObject();

		ao.id = c.getString(dah.idColumn);
		ao.name = c.getString(dah.nameColumn);
		ao.accountName = c.getString(dah.accountNameColumn);
		ao.sync1 = c.getString(dah.sync1Column);
		ao.sync2 = c.getString(dah.sync2Column);
		ao.sync3 = c.getString(dah.sync3Column);
		ao.etag = c.getString(dah.etagColumn);
		ao.hide = "1".equals(c.getString(dah.hideColumn));
		ao.sync = "1".equals(c.getString(dah.syncColumn));
		ao.displayName = c.getString(dah.displayNameColumn);

		if(ao.name == null)
			return null;

		try {
			// A missing or non-numeric color leaves the object's default color untouched.
			ao.color = Integer.valueOf(c.getString(dah.colorColumn));
		} catch(Exception ex) { }
		
		ao.action = AccountObject.ACTION_NONE;
		
		String s = c.getString(dah.dirtyColumn);
		
		// Pending sync work is shown by dirty=1: with a stored sync1 the row counts as an update,
		// without one as an add, and deleted=1 overrides both to delete. A clean row stays
		// ACTION_NONE even if deleted is 1.
		if(s != null && s.equals("1"))
		{
			if(ao.sync1 != null)
			{
				ao.action = AccountObject.ACTION_UPDATE;
			}
			else 
				ao.action = AccountObject.ACTION_ADD;

			s = c.getString(dah.deletedColumn);
			if(s != null && s.equals("1"))
			{
				ao.action = AccountObject.ACTION_DELETE;
			}
			
		}

		return ao;
	}

	/**
	 * Resolves item column indexes once per cursor; calendarColumn points at the account_id
	 * column.
	 */
	public static DatabaseItemHelper getDatabaseItemHelper(Cursor c)
	{
		DatabaseItemHelper dih = new DatabaseItemHelper();
		dih.idColumn = c.getColumnIndex("_id");
		dih.syncIdColumn = c.getColumnIndex("sync_id");
		dih.syncErrorsColumn = c.getColumnIndex("sync_errors");
		dih.calendarColumn = c.getColumnIndex("account_id");
		dih.deletedColumn = c.getColumnIndex("deleted");
		dih.titleColumn = c.getColumnIndex("title");
		dih.isHtmlColumn = c.getColumnIndex("is_html");
		dih.descColumn = c.getColumnIndex("description");
		dih.previewColumn = c.getColumnIndex("preview");
		dih.tagsColumn = c.getColumnIndex("tags");
		dih.timestampColumn = c.getColumnIndex("timestamp");
		dih.createdColumn = c.getColumnIndex("created");
		dih.flaggedColumn = c.getColumnIndex("flagged");
		dih.extrasColumn = c.getColumnIndex("extras");
		dih.uidColumn = c.getColumnIndex("uid");
		dih.etagColumn = c.getColumnIndex("etag");
		dih.attendeesColumn = c.getColumnIndex("attendees");
		dih.sortColumn = c.getColumnIndex("sort");
		
		dih.isTaskColumn = c.getColumnIndex("is_task");
		dih.taskStartColumn = c.getColumnIndex("task_start");
		dih.taskDueColumn = c.getColumnIndex("task_due");
		dih.taskTZColumn = c.getColumnIndex("task_tz");
		dih.taskReminderColumn = c.getColumnIndex("task_reminder");
		dih.taskSReminderColumn = c.getColumnIndex("task_sreminder");
		dih.taskImportanceColumn = c.getColumnIndex("task_importance");
		dih.taskSensitivityColumn = c.getColumnIndex("task_sensitivity");
		dih.taskCompletedColumn = c.getColumnIndex("task_completed");
		dih.taskRecurrenceColumn = c.getColumnIndex("task_recurrence");
		
		return dih;
	}
	
	/**
	 * Zero stands for no date in the task columns, and setDateLong turns zero back into null, so a
	 * null date round-trips as null; a date exactly at the epoch also reads back as null.
	 */
	private static long getDateLong(Date d)
	{
		if(d != null)
			return d.getTime();

		return 0;
	}
	
	private static Date setDateLong(long l)
	{
		if(l == 0)
			return null;

		return new Date(l);
	}
	
	/**
	 * Maps one item row to an ItemObject; the task block is filled only when is_task is positive,
	 * otherwise task stays null.
	 */
	public static ItemObject DatabaseToItem(Cursor c, DatabaseItemHelper idh, ItemTagsClass itc)
	{
		ItemObject o = new ItemObject();
		o.id = c.getString(idh.idColumn);
		o.syncId = c.getString(idh.syncIdColumn);
		o.sync_errors = c.getInt(idh.syncErrorsColumn);
		o.calendar_id = c.getString(idh.calendarColumn);
		String deleted = c.getString(idh.deletedColumn);
		o._isDeleted = (deleted != null && deleted.equals("1"));
		o.title = c.getString(idh.titleColumn);
		// A failure reading the description is logged and the description is left unset, so a bad
		// row still produces an item.
		try { o.description = c.getString(idh.descColumn); } catch (Exception ex) { LogClass.d(ItemContentProviderMapper.class, null, ex); }
		o.preview = c.getString(idh.previewColumn);
		o.is_html = c.getInt(idh.isHtmlColumn) > 0;
		// Timestamps are always wrapped in a Date, so a stored 0 gives the epoch rather than null.
		o.dtstamp = new Date(c.getLong(idh.timestampColumn));
		o.created = new Date(c.getLong(idh.createdColumn));
		ItemTagsClass.setObjectTags(o, c.getString(idh.tagsColumn), itc);
		o.flagged = c.getInt(idh.flaggedColumn);
		o.extras = (ItemExtras) Serializer.setString(c.getString(idh.extrasColumn));
		o.uid = c.getString(idh.uidColumn);
		o.etag = c.getString(idh.etagColumn);
		o.attendees = c.getString(idh.attendeesColumn);
		o.sort = c.getFloat(idh.sortColumn);
		if(c.getInt(idh.isTaskColumn) > 0) 
		{
			o.task = new TaskProperties();
			// The stored offset is applied to both start and due through getTZDate;
			// noteToContentValues stores it from due, or from start when due is null.
			Integer tz = c.getInt(idh.taskTZColumn);
			o.task.start = o.task.getTZDate(tz, setDateLong(c.getLong(idh.taskStartColumn)));
			o.task.due = o.task.getTZDate(tz, setDateLong(c.getLong(idh.taskDueColumn)));
			o.task.setReminder(setDateLong(c.getLong(idh.taskReminderColumn)), setDateLong(c.getLong(idh.taskSReminderColumn)));
			o.task.importance = c.getInt(idh.taskImportanceColumn);
			o.task.sensitivity = c.getInt(idh.taskSensitivityColumn);
			o.task.date_completed = setDateLong(c.getLong(idh.taskCompletedColumn));
			// Completion is derived from the completed date, matching noteToContentValues, which
			// stores 0 when the task is not completed.
			o.task.completed = o.task.date_completed != null;
			o.task.recurrence = (Recurrence) Serializer.setString(c.getString(idh.taskRecurrenceColumn));
		}
		
		return o;
	}
	
	/**
	 * Shortcut that also refreshes the timestamp to the current time.
	 */
	public static ContentValues noteToContentValues(ItemObject note)
	{
		return noteToContentValues(note, true);
	}

	/**
	 * Builds the item row and also changes the note itself: it may set the preview and, for tasks,
	 * may clear or adjust the recurrence.
	 */
	public static ContentValues noteToContentValues(ItemObject note, boolean updateTimeStamp)
	{
		ContentValues values = new ContentValues();
		
		values.put("account_id", note.calendar_id);
		values.put("title", note.title);
		values.put("description", note.description);
		// Runs before note.preview is read, so whatever it sets on the note is what gets stored.
		ItemObject.getPreview(true, note);
		values.put("preview", note.preview);
		values.put("is_html", note.is_html);
		values.put("tags", ItemTagsClass.getObjectTags(note));
		// With updateTimeStamp false, the note's own dtstamp is kept, which lets a write keep its
		// stored time.
		values.put("timestamp", (updateTimeStamp ? new Date() : note.dtstamp).getTime());
		values.put("created", note.created.getTime());
		// Written as 0 first and raised to 1 below when a task is present, so plain notes always
		// carry is_task=0.
		values.put("is_task", 0);
		values.put("flagged", note.flagged);
		values.put("extras", note.extras == null ? null : Serializer.getString(note.extras));
		values.put("uid", note.uid);
		values.put("etag", note.etag);
		values.put("attendees", note.attendees);
		values.put("sort", note.sort);

		// Passed through to the provider only when set; updateItemEntry sets it before re-adding a
		// recurring task.
		if(note._no_dirty)
			values.put("_no_dirty", true);

		if(note.task != null) 
		{
			values.put("is_task", 1);
			values.put("task_start", getDateLong(note.task.start));
			values.put("task_due", getDateLong(note.task.due));
			values.put("task_tz", note.task.getTZ(note.task.due != null ? note.task.due : note.task.start));
			values.put("task_reminder", getDateLong(note.task.getReminder()));
			values.put("task_sreminder", getDateLong(note.task.getSnoozedReminder()));
			values.put("task_importance", note.task.importance);
			values.put("task_sensitivity", note.task.sensitivity);
			values.put("task_completed", note.task.completed ? getDateLong(note.task.date_completed) : 0);
			
			// A recurrence is dropped when the task has no due date, so the recurrence branch
			// below can rely on due being non-null.
			if(note.task.due == null)
			{
				if(note.task.recurrence != null)
					note.task.recurrence = null;
			}
			
			if(note.task.recurrence != null)
			{
				if(note.task.completed)
				{
					note.task.recurrence.deadOccur = true;
				}
				
				// A missing recurrence start defaults to today with the time cleared, or to the
				// due date when that is earlier. For example, a task due two days ago gets the due
				// date as start, while one due next week starts today.
				if(note.task.recurrence.start == null)
				{
					note.task.recurrence.start = Tools.clearTime(new Date());
					if(note.task.due.before(note.task.recurrence.start))
						note.task.recurrence.start = note.task.due;
				}
			}
			
			values.put("task_recurrence", (note.task.recurrence != null ? Serializer.getString(note.task.recurrence) : null));
		}
		
		return values;
	}
	
	/**
	 * Returns null when the query throws, after logging it; every caller has to check for null and
	 * close the cursor it gets.
	 */
	public static Cursor getProviderCursor(Context context, String[] columns, String where, String[] params, String sortOrder, Uri notesUri)
	{
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					notesUri,
					columns,
					where,
					params, sortOrder);
		}
		catch(Exception ex)
		{
			LogClass.d(Tools.class, null, ex);
		}
		return c;
	}
	
	/**
	 * Deletes the whole item database file by name and then resyncs calendars; any error is logged
	 * and swallowed.
	 */
	public static void deleteSystemDatabase(Context context)
	{
		try {
			context.deleteDatabase(ItemDatabaseHelper.DATABASE_NAME);
			CalendarIntegration.syncAll(context);
		} catch (Exception ex) {
			LogClass.d(Tools.class, null, ex);
		}
	}
	
	/**
	 * A task that recurs is re-created on update instead of updated in place, unless the change is
	 * only a snooze.
	 */
	public static boolean isRecreateTask(ItemObject note)
	{
		return (note.task != null && note.task.recurrence != null) && !note._snooze_only;
	}
	
	public static int updateItemEntry(Context context, ItemObject note)
	{
		// Plain items and snoozed recurring tasks are updated in place through the items URI.
		if(!isRecreateTask(note))
		{
			ContentValues values = ItemContentProviderMapper.noteToContentValues(note);
			return updateItemEntry(context, Long.valueOf(note.id), values);
		}
		else
		{
			// Scheduled reminder jobs for the old id are cleared only when the
			// _reminder_notification preference is on, which it is by default.
			if(PreferenceWrapper.getDefaultSharedPreferences(context).getBoolean("_reminder_notification", true))
				ServiceJobClass.clearItem(context, note.id);
			
			deleteItemEntry(context, note);
			CalendarIntegration.syncItem(context, note, CalendarIntegration.ActionType.DELETE);
			note._no_dirty = true;
			// Re-adding gives the note a new row id, written back into note.id, so callers holding
			// the old id must reread it; the method reports 1 as if one row was updated.
			note.id = String.valueOf(addItemEntry(context, note));
			return 1;
		}
	}

	/**
	 * Uses the bare items URI, without the account and sync-adapter query parameters that
	 * buildProviderUri adds.
	 */
	public static int updateItemEntry(Context context, long id, ContentValues values)
	{
		Uri uri = ContentUris.withAppendedId(ItemContentProvider.ITEMS_URI, id);
		return context.getContentResolver().update(uri, values, null, null);
	}
	
	public static long addItemEntry(Context context, ItemObject note)
	{
		return addItemEntry(context, ItemContentProviderMapper.noteToContentValues(note));
	}
	
	/**
	 * The new row id is parsed from the last path segment of the URI returned by insert.
	 */
	public static long addItemEntry(Context context, ContentValues values)
	{
		Uri uri = context.getContentResolver().insert(ItemContentProvider.ITEMS_URI, values);
		return Long.valueOf(uri.getLastPathSegment());
	}
	
	public static int deleteItemEntry(Context context, ItemObject note)
	{
		return deleteItemEntry(context, Long.valueOf(note.id));
	}
	
	/**
	 * Deletes the single row addressed by id on the bare items URI and returns the provider's
	 * count of deleted rows.
	 */
	public static int deleteItemEntry(Context context, long id)
	{
		Uri uri = ContentUris.withAppendedId(ItemContentProvider.ITEMS_URI, id);
		return context.getContentResolver().delete(uri, null, null);
	}
}
