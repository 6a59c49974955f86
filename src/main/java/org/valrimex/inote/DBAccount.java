/*
 * Names of the local accounts table and its columns, shared by the code that builds and queries
 * it.
 */
package org.valrimex.inote;

class DBAccount {
    public static final String TABLE_NAME = "accounts";

    public static final String _ID = "_id";
    public static final String DIRTY = "dirty";
    public static final String DELETED = "deleted";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String NAME = "name";
    public static final String COLOR = "color";
    public static final String SYNC1 = "sync1";
    public static final String SYNC2 = "sync2";
    public static final String SYNC3 = "sync3";
    public static final String ETAG = "etag";
    public static final String HIDE = "hide";
    public static final String SYNC = "sync";
    public static final String DISPLAY_NAME = "display_name";

    public static final String _ALL = "*";
    /**
     * Besides each bare column name, holds the "*" wildcard and the table-qualified
     * "accounts._id".
     */
    public static final String[] _ALL_COLUMNS = { TABLE_NAME+"."+_ID, _ALL, _ID, DIRTY, DELETED, ACCOUNT_NAME, NAME, COLOR, SYNC1, SYNC2, SYNC3, ETAG, HIDE, SYNC, DISPLAY_NAME };

    /**
     * Columns that get an index, here only account_name.
     */
    public static final String[] INDICES = { ACCOUNT_NAME };
}
