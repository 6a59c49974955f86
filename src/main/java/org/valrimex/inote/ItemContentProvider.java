/*
 * Serves accounts, items, an auth table, an account–item join and search suggestions from one
 * SQLite database opened in onCreate. Each call matches its URI with the static UriMatcher.
 * getUriIdTable turns the match into a table name and fills an identity projection map, and
 * getSelection adds an _id filter for single-row URIs. Reads go through a strict
 * SQLiteQueryBuilder. Writes that are not flagged as coming from the sync adapter mark rows dirty,
 * and deletes without that flag become soft deletes through update. Writes notify the resolver,
 * and query cursors are registered on their URI so they see those notifications.
 */
package org.valrimex.inote;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide access to the items database
 *
 */
public class ItemContentProvider extends ContentProvider {
    /**
     * Shared by every call: onCreate opens the database once, and query, insert, update and delete
     * all use it without closing it.
     */
    private ItemDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public static final Uri AUTH_URI = Uri.parse("content://org.valrimex.inote/auth");
    public static final Uri ACCOUNTS_URI = Uri.parse("content://org.valrimex.inote/accounts");
    public static final Uri ITEMS_URI = Uri.parse("content://org.valrimex.inote/items");
    public static final Uri JOIN_URI = Uri.parse("content://org.valrimex.inote/join");

    public static final String PROVIDER_NAME = "org.valrimex.inote";

    /**
     * Match codes for the UriMatcher; they only need to be distinct, since getUriIdTable and query
     * switch on them.
     */
    static final int P_ACCOUNTS = 1;
    static final int P_ITEMS = 2;
    static final int P_ITEM = 3;
    static final int P_ACCOUNT = 4;
    static final int P_JOIN = 5;
    static final int P_SEARCH = 6;
    static final int P_AUTH = 7;

    /**
     * Query parameter name; getBooleanQueryParameter reads any value except "false" or "0" as
     * true.
     */
    public static final String IS_SYNC_ADAPTER = "is_sync_adapter";

    static final UriMatcher uriMatcher;

    static{
        // "#" matches only a numeric segment and "*" matches any text. URIs that match nothing
        // give NO_MATCH, which lands in the default branches and is handled like the join.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "accounts", P_ACCOUNTS);
        uriMatcher.addURI(PROVIDER_NAME, "accounts/#", P_ACCOUNT);
        uriMatcher.addURI(PROVIDER_NAME, "items", P_ITEMS);
        uriMatcher.addURI(PROVIDER_NAME, "items/#", P_ITEM);
        uriMatcher.addURI(PROVIDER_NAME, "join", P_JOIN);
        uriMatcher.addURI(PROVIDER_NAME, "search_suggest_query/*", P_SEARCH);
        uriMatcher.addURI(PROVIDER_NAME, "auth", P_AUTH);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new ItemDatabaseHelper(context);
        /**
         * Create a write able database which will trigger its
         * creation if it doesn't already exist.
         */
        database = dbHelper.getWritableDatabase();
        // Returns false only when the helper hands back null.
        return (database == null)?false:true;
    }

    private static int getUriId(Uri uri) {
        return uriMatcher.match(uri);
    }
    
    /**
     * Returns null for join, search and unmatched URIs, which tells callers to use multi-table
     * handling or no table.
     */
    private static String getUriTable(Uri uri, Map projectionMap) {
        return getUriIdTable(getUriId(uri), projectionMap);
    }
    
    /**
     * Used as a second return value, so that getSelection can hand back the rewritten argument
     * array along with the selection string.
     */
    private class SelectionContext {
        public String[] mSelectionArgs;
    }
    
    /**
     * For items/# and accounts/# this ANDs "_id=?" onto the caller's selection, and the args in
     * context become the caller's args followed by the last path segment. For example, items/5
     * with "dirty=?" and {"1"} gives "dirty=? AND _id=?" and args {"1", "5"}. Other URIs come back
     * unchanged with the caller's args.
     */
    private String getSelection(Uri uri, String selection, String[] selectionArgs, SelectionContext context) {
        if (context != null) {
            // Set before the switch so that URIs without an id still return the caller's args.
            context.mSelectionArgs = selectionArgs;
        }
        switch (uriMatcher.match(uri)) {
        case P_ITEM:
        case P_ACCOUNT:
            if (selection == null) {
                selection = "";
            } else {
                selection += " AND ";
            }
            selection += "_id=?";
            if (context != null) {
                // A null argument array counts as empty, so items/5 with no args gives {"5"}.
                String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                context.mSelectionArgs = Arrays.copyOf(args, args.length + 1);
                context.mSelectionArgs[args.length] = uri.getLastPathSegment();
            }
            break;
        default:
        }
        return selection;
    }
    

    /**
     * Maps each column to itself so strict mode accepts it. A null map means the caller only wants
     * the table name; in the join, a column name found in both tables just overwrites an identical
     * entry.
     */
    private static void convertStringArrayToMap(final String[] names, Map projectionMap) {
        if (projectionMap != null) {
            for (String column : names) {
                projectionMap.put(column, column);
            }
        }
    }
    
    /**
     * Fills projectionMap as a side effect and returns the table name; for P_JOIN, P_SEARCH and
     * unmatched ids it returns null while still registering both account and item columns.
     */
    private static String getUriIdTable(int id, Map projectionMap) {
        String table = null;
        switch (id) {
        case P_ACCOUNTS:
            convertStringArrayToMap(DBAccount._ALL_COLUMNS, projectionMap); 
            table = "accounts";
            break;
        case P_ACCOUNT:
            convertStringArrayToMap(DBAccount._ALL_COLUMNS, projectionMap); 
            table = "accounts";
            break;
        case P_ITEMS:
            convertStringArrayToMap(DBItem._ALL_COLUMNS, projectionMap); 
            table = "items";
            break;
        case P_ITEM:
            convertStringArrayToMap(DBItem._ALL_COLUMNS, projectionMap); 
            table = "items";
            break;
        case P_JOIN:
            convertStringArrayToMap(DBAccount._ALL_COLUMNS, projectionMap); 
            convertStringArrayToMap(DBItem._ALL_COLUMNS, projectionMap); 
            break;
        case P_SEARCH:
            convertStringArrayToMap(DBAccount._ALL_COLUMNS, projectionMap);
            convertStringArrayToMap(DBItem._ALL_COLUMNS, projectionMap);
            break;
        case P_AUTH:
            convertStringArrayToMap(DBAuth._ALL_COLUMNS, projectionMap); 
            table = "auth";
            break;
        default:
            convertStringArrayToMap(DBAccount._ALL_COLUMNS, projectionMap); 
            convertStringArrayToMap(DBItem._ALL_COLUMNS, projectionMap); 
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        
        // Filled by getUriTable below; the search branch adds its aliased columns to it before the
        // builder uses it.
        HashMap<String, String> projectionMap = new HashMap<String, String>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Strict mode: requested columns missing from the projection map
        // make the query fail instead of being passed through.
        qb.setStrict(true);

        // A non-null table means a plain single-table query, including the single-row forms that
        // get the _id filter.
        String table = getUriTable(uri, projectionMap);
        
        if (table != null) {
            SelectionContext context = new SelectionContext();
            selection = getSelection(uri, selection, selectionArgs, context);
            selectionArgs = context.mSelectionArgs;
            qb.setTables(table);
        } else {
            switch (getUriId(uri)) {
                // This select is used by search dialogs
            case P_SEARCH:
                qb.setTables("items");
                String query = uri.getLastPathSegment();
                // Escape LIKE wildcards so the text is matched literally
                if (query != null) {
                    query = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                }
                // Example: a search for "50%" becomes "50\%" and is bound as "%50\%%", which
                // matches titles or descriptions containing the literal text 50%.
                selectionArgs = new String[] { "%" + query + "%", "%" + query + "%"} ;
                // The suggestion adapter needs _id; strict mode needs every column in the map.
                projection = new String[] {
                        "_id",
                        "title AS suggest_text_1",
                        "_id AS suggest_intent_data_id",
                        "preview AS suggest_text_2"
                };
                convertStringArrayToMap(projection, projectionMap);
                // The same pattern is bound twice, once for title and once for description. ESCAPE
                // '\' makes the escaping above take effect. Rows marked deleted (kept for sync) are
                // left out, as the list leaves them out.
                qb.appendWhere("deleted=0 AND (title" +
                                " LIKE ? " + "ESCAPE '\\' COLLATE NOCASE" +
                                " OR " +
                                "description" + " LIKE ? " + "ESCAPE '\\' COLLATE NOCASE)");
                break;

            case P_JOIN:
            default:
                // The join branch ignores the caller's projection and always returns item columns,
                // restricted to items whose account_id matches an account row.
                qb.setTables("items,accounts");
                projection = new String[] {"items.*"};
                // The builder ANDs this appended condition with the caller's selection, so both
                // filters apply.
                qb.appendWhere("accounts._id=items.account_id");
                break;
            }
        }

        qb.setProjectionMap (projectionMap);
        Cursor c = qb.query(database, projection, selection, selectionArgs,
                        null, null, sortOrder);
        // Lets a notifyChange on this URI, such as the ones sent by insert, update and delete,
        // refresh the returned cursor.
        c.setNotificationUri(getContext().getContentResolver(),uri);
        return c;
    }

    /**
     * Opens its own helper and database instead of using the provider's, and closes both in the
     * finally block, so it can be called with any Context. It does not call getSelection, so for
     * items/# or accounts/# only the caller's selection applies. It returns 0 when no row comes
     * back.
     */
    public static int getQueryCount(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        ItemDatabaseHelper dbHelper;
        SQLiteDatabase database;
        dbHelper = new ItemDatabaseHelper(context);
        database = dbHelper.getReadableDatabase();
        int ret = 0;
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setStrict(true);
            String table = getUriTable(uri, null);
            if (table != null) {
                qb.setTables(table);
            } else {
                qb.setTables("items,accounts");
                qb.appendWhere("accounts._id=items.account_id");
            }
            Map<String, String> projectionMap = new HashMap<String, String>();
            // Strict mode would reject count(*) unless it is in the projection map.
            projectionMap.put("count(*)", "count(*)");
            qb.setProjectionMap (projectionMap);
            Cursor c = qb.query(database, new String[] {"count(*)"}, selection, selectionArgs,
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        ret = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            database.close();
            dbHelper.close();
        }
        return ret;
    }

    private boolean getBooleanQueryParameter(Uri uri, String param, boolean def) {
        String value = uri.getQueryParameter(param);
        if (value == null) {
            return def;
        } else {
            // Case is ignored: "False" and "0" give false, while "yes" and an empty value give
            // true.
            value = value.toLowerCase();
            return !"false".equals(value) && !"0".equals(value);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The marker is stripped so it is not written as a column; in insert it has no other
        // effect, and dirty is set purely from the sync flag.
        if (values.get("_no_dirty") != null) {
            values.remove("_no_dirty");
        }
        // Records not written by the sync adapter are marked dirty
        if (!getBooleanQueryParameter(uri, IS_SYNC_ADAPTER, false)) {
            values.put("dirty", "1");
        }
        // New items always go after the current largest sort value, and any sort value the caller
        // supplies is discarded; for example, a largest value of 4.5 gives the new item 5.5.
        if (getUriId(uri) == P_ITEMS) {
            // add sort value when a new item is added
            values.remove("sort");
            Cursor c = database.rawQuery("SELECT MAX(sort) FROM items", null);
            float max = 1;
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        max = 1 + c.getFloat(0);
                    }
                } finally {
                    c.close();
                }
            }
            values.put("sort", max);
        }
        long rowID = database.insert(
                getUriTable(uri, null), "", values);

        if (rowID>0)
        {
            // For example, inserting into items with row id 7 returns and notifies items/7.
            Uri _uri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        throw new SQLException("Fail to add a new record into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        Object nodirty = values.get("_no_dirty");
        // The _no_dirty marker counts as present whenever the key exists, whatever its value, and
        // then dirty is left untouched.
        boolean modified = nodirty == null;
        if (!modified) {
            values.remove("_no_dirty");
        }
        // Records not written by the sync adapter are marked dirty, except when _no_dirty is set in values
        if (!getBooleanQueryParameter(uri, IS_SYNC_ADAPTER, false)) {
            if (modified)
                values.put("dirty", "1");
        }
        SelectionContext context = new SelectionContext();
        // Uses the caller's original args; for single-row URIs the id is appended as the final
        // argument.
        selection = getSelection(uri, selection, selectionArgs, context);
        selectionArgs = context.mSelectionArgs;
        try {
            // An exception here is printed and swallowed: count stays 0 and the notification below
            // is still sent.
            count = database.update(
                    getUriTable(uri, null), values,
                    selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the sync adapter removes rows. Other callers set deleted to 1, so the row stays in
        // the table and search leaves it out.
        if (getBooleanQueryParameter(uri, IS_SYNC_ADAPTER, false)) {
            SelectionContext context = new SelectionContext();
            selection = getSelection(uri, selection, selectionArgs, context);
            selectionArgs = context.mSelectionArgs;
            int count = database.delete(
                    getUriTable(uri, null), selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("deleted", "1");
            // The update call adds dirty=1 because cv has no _no_dirty, and it applies the _id
            // filter itself, so the selection is passed through unchanged here.
            return update(uri, cv, selection, selectionArgs);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

}
