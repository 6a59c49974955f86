/*
 * Gathers the Calendar provider content URIs and the column names used when reading and writing
 * calendars and events, so other code shares one set of strings. The URIs come straight from
 * CalendarContract, and the names are the provider's column names.
 */
package org.valrimex.inote;

import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarSDK {

    /**
     * Account type for calendars kept only on the device and never synced with a server.
     */
    public static String CALENDAR_ACCOUNT_TYPE_LOCAL = "LOCAL";
    public static Uri CALENDARS_URI = CalendarContract.Calendars.CONTENT_URI;
    public static Uri EXTENDEDPROPERTIES_URI = CalendarContract.ExtendedProperties.CONTENT_URI;
    public static Uri EVENTS_URI = CalendarContract.Events.CONTENT_URI;

    public static String CALENDAR_ID = "_id";
    public static String CALENDAR_COLOR = "calendar_color";
    public static String CALENDAR_DISPLAY_NAME = "calendar_displayName";
    public static String CALENDAR_DELETED = "deleted";
    public static String CALENDAR_DIRTY = "dirty";
    public static String CALENDAR_ACCOUNT_NAME = "account_name";
    public static String CALENDAR_ACCOUNT_TYPE = "account_type";
    /**
     * A URI query parameter, not a column; marking a request as coming from a sync adapter lets it
     * write sync-only columns.
     */
    public static String CALENDAR_IS_SYNC_ADAPTER = "caller_is_syncadapter";
    public static String CALENDAR_NAME = "name";
    public static String CALENDAR_ACCESS_LEVEL = "calendar_access_level";
    public static String CALENDAR_OWNER_ACCOUNT = "ownerAccount";
    public static String CALENDAR_SYNC_EVENTS = "sync_events";
    public static String CALENDAR_VISIBLE = "visible";
    /**
     * Free-use columns the provider reserves for sync adapters.
     */
    public static String CALENDAR_SYNC1 = "cal_sync1";
    public static String CALENDAR_SYNC2 = "cal_sync2";
    /**
     * The provider's owner access level, the highest value of the calendar_access_level column.
     */
    public static int CALENDAR_ACCESS_OWNER = 700;
    public static String EVENT_ID = "_id";
    public static String EVENT_SYNC_ID = "_sync_id";
    public static String EVENT_SYNC_ACCOUNT_TYPE = "account_type";
    public static String EVENT_TITLE = "title";
    public static String EVENT_LOCATION = "eventLocation";
    public static String EVENT_DESCRIPTION = "description";
    public static String EVENT_CALENDAR_ID = "calendar_id";
    public static String EVENT_DELETED = "deleted";
    public static String EVENT_DIRTY = "dirty";
    public static String EVENT_DTSTART = "dtstart";
    public static String EVENT_DTEND = "dtend";
    public static String EVENT_ALLDAY = "allDay";
    public static String EVENT_HASALARM = "hasAlarm";
    public static String EVENT_TIMEZONE = "eventTimezone";
    public static String EVENT_AVAILABILITY = "availability";
    public static String EVENT_ORGANIZER = "organizer";
}
