/*
 * Names of the auth table, which holds a data value per account name.
 */
package org.valrimex.inote;

class DBAuth {
    public static final String TABLE_NAME = "auth";

    public static final String _ID = "_id";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String DATA = "data";

    public static final String _ALL = "*";
    public static final String[] _ALL_COLUMNS = { _ALL, _ID, ACCOUNT_NAME, DATA };
}
