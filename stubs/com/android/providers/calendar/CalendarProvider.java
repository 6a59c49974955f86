// Stand-in for the device's calendar provider (authority com.android.calendar), which the test host (Robolectric)
// does not offer and no registry serves. A host set-up registers it, e.g.
// Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY). It keeps calendars and events
// in an in-memory SQLite database and answers the calendars, events and instances URIs the app uses, with the
// provider's sync-adapter rule: writes without caller_is_syncadapter=true mark events dirty, and their deletes only
// flag the event deleted; a sync adapter's deletes remove the rows. Written from the app's calls.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, sync_events INTEGER, visible INTEGER DEFAULT 1, cal_sync1 TEXT, cal_sync2 TEXT,"
                + " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, _sync_id TEXT,"
                + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, eventTimezone TEXT, availability INTEGER,"
                + " organizer TEXT, rrule TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    private static String table(int match) {
        return match == CALENDARS || match == CALENDAR_ID ? "Calendars" : "Events";
    }

    /** The caller's selection, narrowed to the row id of a .../# URI. */
    private static String where(Uri uri, int match, String selection) {
        if (match != CALENDAR_ID && match != EVENT_ID) return selection;
        return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, int match, String[] args) {
        if (match != CALENDAR_ID && match != EVENT_ID) return args;
        List<String> all = new ArrayList<>();
        all.add(String.valueOf(ContentUris.parseId(uri)));
        if (args != null) all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = match(uri);
        if (match == INSTANCES) {
            // One instance per event, from dtstart to dtend, for the events that overlap the range.
            List<String> segments = uri.getPathSegments();
            List<String> all = new ArrayList<>(Arrays.asList(segments.get(3), segments.get(2)));
            if (args != null) all.addAll(Arrays.asList(args));
            return db.query("(SELECT *, _id AS event_id, dtstart AS \"begin\", dtend AS \"end\" FROM Events WHERE deleted=0)",
                    projection, "dtstart<? AND dtend>?" + (selection == null ? "" : " AND (" + selection + ")"),
                    all.toArray(new String[0]), null, null, sortOrder);
        }
        return db.query(table(match), projection, where(uri, match, selection), whereArgs(uri, match, args),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match == EVENTS && !isSyncAdapter(uri)) row.put("dirty", 1);
        long id = db.insertOrThrow(table(match), null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(match == EVENTS ? CalendarContract.Events.CONTENT_URI
                : CalendarContract.Calendars.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if ((match == EVENTS || match == EVENT_ID) && !isSyncAdapter(uri)) row.put("dirty", 1);
        int count = db.update(table(match), row, where(uri, match, selection), whereArgs(uri, match, args));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int match = match(uri);
        int count;
        if ((match == EVENTS || match == EVENT_ID) && !isSyncAdapter(uri)) {
            // Kept for the sync adapter to see, until it deletes the row itself.
            ContentValues row = new ContentValues();
            row.put("deleted", 1);
            row.put("dirty", 1);
            count = db.update("Events", row, where(uri, match, selection), whereArgs(uri, match, args));
        } else {
            count = db.delete(table(match), where(uri, match, selection), whereArgs(uri, match, args));
            // A calendar takes its events with it.
            db.execSQL("DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)");
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
