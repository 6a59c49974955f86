/*
 * Creates and migrates the SQLite schema for notes. onCreate builds the auth, accounts and items
 * tables with all current columns and their indices. onUpgrade walks a switch from the stored
 * version up to DATABASE_VERSION. onOpen enables foreign keys on every open. The upgrade steps
 * also use the kept Context for preferences and notification channels, and each step catches its
 * own errors so the remaining steps still run.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

/** Helper that creates and upgrades the notes database */
public class ItemDatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "notes.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
	 * needs a matching case below.
	 */
	public static final int DATABASE_VERSION = 21;
	/**
	 * Needed by the upgrade steps at 15 and 16, which act on notification channels and preferences
	 * instead of the database.
	 */
	private Context mContext;
	
	public ItemDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext=context;
	}
	
	private void createIndices(SQLiteDatabase db,String col[],String table){
		for (int i=0;i<col.length;i++)
			try{
				// The name is the table, the word Index, then i and the text 1; for items and i=0
				// that gives itemsIndex01. A failure, such as an index that already exists, is
				// printed and the loop goes on.
				db.execSQL("CREATE INDEX "+table+"Index"+i+1+" ON "+table+"("+col[i]+")");
			} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the full current schema here, so onUpgrade never runs for them; items
		// is created after accounts, which its account_id refers to.
		db.execSQL(SQL_CREATE_AUTH);
		db.execSQL(SQL_CREATE_ACCOUNTS);
		createIndices(db,DBAccount.INDICES,"accounts");
		db.execSQL(SQL_CREATE_ITEMS);
		createIndices(db,DBItem.INDICES,"items");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// SQLite keeps foreign keys off per connection, so this runs on each open; without it,
		// deleting an account would not cascade to its items.
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No case has a break until case 20, so every step from oldVersion onward runs in turn.
		// Versions with no case, such as 14, 17, or 21 and up, go to default and change nothing.
		switch (oldVersion) {
		case 1:
			// Both ALTERs share one try, so if the first fails, for example because the column
			// exists, the second is skipped.
			try {
				db.execSQL("ALTER TABLE accounts ADD hide INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE accounts ADD display_name TEXT");
			} catch (Exception e) {e.printStackTrace();};
		case 2:
			try {
				db.execSQL("ALTER TABLE accounts ADD sync INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE items ADD flagged INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 3:
			try {
				// Repeats the version 2 columns; if they already exist the ALTER fails and is
				// caught, and the chain continues.
				db.execSQL("ALTER TABLE accounts ADD sync INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE items ADD flagged INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 4:
			try {
				db.execSQL("ALTER TABLE items ADD is_html INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 5:
			try {
				db.execSQL("ALTER TABLE items ADD preview TEXT");
			} catch (Exception e) {e.printStackTrace();};
		case 6:
			try {
				db.execSQL("ALTER TABLE items ADD sync_errors INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 7:
			try {
				db.execSQL("ALTER TABLE items ADD uid TEXT");
				db.execSQL("ALTER TABLE items ADD attendees TEXT");
			} catch (Exception e) {e.printStackTrace();};
		case 8:
			try {				
				db.execSQL("ALTER TABLE items ADD created INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 9:
			try {				
				db.execSQL("ALTER TABLE accounts ADD sync3 TEXT");
			} catch (Exception e) {e.printStackTrace();};
		case 10:
			try {				
				db.execSQL("ALTER TABLE items ADD extras TEXT");
			} catch (Exception e) {e.printStackTrace();};
		case 11:
			try {				
				db.execSQL("ALTER TABLE items ADD task_sreminder INTEGER DEFAULT 0");
			} catch (Exception e) {e.printStackTrace();};
		case 12:
			try {
				db.execSQL(SQL_CREATE_AUTH);
			} catch (Exception e) {e.printStackTrace();};
		case 13:
			createIndices(db,DBItem.INDICES,"items");
			createIndices(db,DBAccount.INDICES,"accounts");
			
		case 15:
			ServiceJobClass.deleteChannels(mContext);
			
		case 16:

			// Converts the string _skin_mode into the boolean _dark_mode, where any value other
			// than 0 gives true. _filter_toolbar is written back with its current value, or true
			// when unset, so it becomes stored.
			SharedPreferences prefs=PreferenceWrapper.getDefaultSharedPreferences(mContext);
			int mode=StringClass.stringToInt(prefs.getString("_skin_mode", "0"));
			boolean filterToolbar=prefs.getBoolean("_filter_toolbar", true);
			
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("_dark_mode", mode!=0);
			editor.putBoolean("_filter_toolbar", filterToolbar);
			PreferenceWrapper.apply(editor);		
			
		case 18:
			try {				
				db.execSQL("ALTER TABLE accounts ADD etag TEXT");
				db.execSQL("ALTER TABLE items ADD etag TEXT");
			} catch (Exception e) {e.printStackTrace();};

		case 19:			
			try {
				db.execSQL("ALTER TABLE items ADD sort REAL");
				// Shares the try with the column add, so the index is skipped if that ALTER fails.
				db.execSQL("CREATE INDEX sort_index ON items(sort)");
			} catch (Exception e) {e.printStackTrace();};

		case 20:
			// see that all items have some initial sort order
			try {
				// Gives each existing row a sort value equal to its _id (row 7 gets 7.0), which
				// keeps the current order.
				db.execSQL("UPDATE items SET sort=_id");
			} catch (Exception e) {e.printStackTrace();};
			break;

		default:
			return;
		}

	}
	
	/**
	 * Overriding stops the base class from throwing on downgrade. oldVersion is then above 21, so
	 * onUpgrade reaches default and leaves the schema unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// db downgrades allowed
		onUpgrade(db, oldVersion, newVersion);
	}

	private static final String SQL_CREATE_AUTH =
			"CREATE TABLE auth (" +
					"_id"               + " INTEGER PRIMARY KEY," +
					"account_name"      + " TEXT NOT NULL," +
					"data"              + " TEXT )"
					;

	private static final String SQL_CREATE_ACCOUNTS =
			"CREATE TABLE accounts (" +
					"_id"               + " INTEGER PRIMARY KEY," +
					"dirty"             + " INTEGER DEFAULT 0," +
					"deleted"           + " INTEGER DEFAULT 0," +
					"account_name"      + " TEXT NOT NULL," +
					"name"              + " TEXT NOT NULL," +
					"color"             + " INTEGER DEFAULT 0," +
					"sync1"             + " TEXT,"		+
					"sync2"             + " TEXT,"		+
					"sync3"             + " TEXT,"		+
					"etag"              + " TEXT,"		+
					"hide"              + " INTEGER DEFAULT 0," +
					"sync"              + " INTEGER DEFAULT 0,"	+
					"display_name"      + " TEXT"      +
					" )"
					;

	private static final String SQL_CREATE_ITEMS =
			"CREATE TABLE items (" +
					"_id"               + " INTEGER PRIMARY KEY," +
					"account_id"        + " INTEGER REFERENCES accounts(_id) ON DELETE CASCADE," +
					"sync_id"           + " TEXT," +
					"sync_errors"       + " INTEGER DEFAULT 0," +
					"deleted"           + " INTEGER DEFAULT 0," +
					"dirty"             + " INTEGER DEFAULT 0," +
					"title"             + " TEXT,"		+
					"description"       + " TEXT,"	+
					"preview"           + " TEXT,"	+
					"is_html"           + " INTEGER DEFAULT 0," +
					"timestamp"         + " INTEGER DEFAULT 0," +
					"created"           + " INTEGER DEFAULT 0," +
					"flagged"           + " INTEGER DEFAULT 0," +
					"extras"            + " TEXT,"	+
					"tags"              + " TEXT,"	+
					"etag"              + " TEXT,"+
					"uid"               + " TEXT,"+
					"sort"              + " REAL,"+
					"attendees"         + " TEXT," +
					"is_task"           + " INTEGER DEFAULT 0," +
					"task_start"        + " INTEGER DEFAULT 0," +
					"task_due"          + " INTEGER DEFAULT 0," +
					"task_tz"           + " INTEGER DEFAULT 0," +
					"task_reminder"     + " INTEGER DEFAULT 0," +
					"task_sreminder"    + " INTEGER DEFAULT 0," +
					"task_importance"   + " INTEGER DEFAULT 0," +
					"task_sensitivity"  + " INTEGER DEFAULT 0," +
					"task_completed"    + " INTEGER DEFAULT 0," +
					"task_recurrence"   + " TEXT)"
					;
}
