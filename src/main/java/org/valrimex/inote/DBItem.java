/*
 * Defines the name of the items table and the string names of its columns as constants, so queries
 * and other code share one spelling. The stock columns carry identity, sync and bookkeeping state,
 * and the item columns carry note text, tags and task fields. INDICES picks out a subset of these
 * names. _ALL_COLUMNS gathers every column name together with the wildcard, the table-qualified
 * forms and _NO_DIRTY.
 */
package org.valrimex.inote;

class DBItem
{
    public static final String TABLE_NAME = "items";
    public static final String _ID = "_id";
    /**
     * Belongs to neither column group below and is referenced here only from _ALL_COLUMNS.
     */
    public static final String _NO_DIRTY = "_no_dirty";

    /**
     * The SQL wildcard for every column; _ALL_COLUMNS uses it both bare and prefixed with the
     * table name.
     */
    public static final String _ALL = "*";

    // stock columns
    public static final String UID              = "uid";
    public static final String DELETED          = "deleted";
    public static final String DIRTY            = "dirty";
    public static final String ETAG             = "etag";
    public static final String ACCOUNT_ID       = "account_id";
    public static final String SYNC_ID          = "sync_id";
    public static final String SYNC_ERRORS      = "sync_errors";
    public static final String TIMESTAMP        = "timestamp";
    public static final String CREATED          = "created";
    public static final String FLAGGED          = "flagged";

    // item columns
    public static final String TITLE            = "title";
    public static final String DESCRIPTION      = "description";
    public static final String PREVIEW          = "preview";
    public static final String IS_HTML          = "is_html";
    public static final String TAGS             = "tags";
    public static final String ATTENDEES        = "attendees";

    public static final String TASK_START       = "task_start";
    public static final String TASK_DUE         = "task_due";
    public static final String TASK_TZ          = "task_tz";
    /**
     * The stored column name is task_sreminder, which is shorter than the constant's name, so
     * search for that string when tracing this column in SQL.
     */
    public static final String TASK_SNOOZED_REMINDER = "task_sreminder";

    public static final String TASK_COMPLETED   = "task_completed";
    public static final String TASK_RECURRENCE  = "task_recurrence";
    public static final String TASK_REMINDER    = "task_reminder";
    public static final String TASK_IMPORTANCE  = "task_importance";
    public static final String TASK_SENSITIVITY = "task_sensitivity";
    public static final String IS_TASK          = "is_task";

    // keep track of the sort position
    public static final String SORT             = "sort";

    public static final String EXTRAS           = "extras";


    /**
     * Nine unqualified column names, mixing stock columns, item columns and SORT.
     */
    public static final String [] INDICES =
    {
        DELETED, DIRTY, ACCOUNT_ID, SYNC_ID,
        TITLE, IS_TASK, TASK_COMPLETED, FLAGGED, SORT
    };

    /**
     * Holds the bare wildcard, four table-qualified names, _NO_DIRTY, _ID and then every column
     * constant above exactly once in unqualified form. FLAGGED, DELETED and ACCOUNT_ID therefore
     * appear in both spellings, and the wildcard appears twice.
     */
    public static final String [] _ALL_COLUMNS =
    {
        _ALL,
        TABLE_NAME + "." + FLAGGED,
        TABLE_NAME + "." + DELETED,
        TABLE_NAME + "." + _ALL,
        TABLE_NAME + "." + ACCOUNT_ID,
        _NO_DIRTY,
        _ID,
        DELETED,
        DIRTY,
        ACCOUNT_ID   ,
        SYNC_ERRORS  ,
        SYNC_ID      ,
        TITLE        ,
        DESCRIPTION  ,
        PREVIEW      ,
        IS_HTML      ,
        IS_TASK      ,
        TIMESTAMP    ,
        CREATED      ,
        TAGS         ,
        ETAG         ,
        UID          ,
        ATTENDEES    ,
        TASK_START   ,
        TASK_DUE     ,
        TASK_TZ      ,
        TASK_REMINDER,
        TASK_SNOOZED_REMINDER,
        TASK_IMPORTANCE,
        TASK_SENSITIVITY,
        TASK_COMPLETED,
        TASK_RECURRENCE,
        FLAGGED      ,
        EXTRAS      ,
        SORT
    };

}
