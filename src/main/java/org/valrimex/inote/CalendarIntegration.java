/*
 * Mirrors open tasks that have a due date into all-day events in local calendars that this code
 * creates in the Android calendar provider, and reads user edits of those events back into the
 * tasks. Its calendars carry the CALENDAR_SYNC1 marker in the CalendarSDK.CALENDAR_SYNC1 column,
 * and every lookup finds them by that marker; in multiple mode, CalendarSDK.CALENDAR_SYNC2 also
 * holds the item's account id. Each instance takes its settings from preferences when it is built.
 * syncAll clears the marked events and re-adds the current task list on a background thread, and
 * syncItem pushes one item. syncFromCalendar applies dirty events back to items and then clears
 * their dirty flag. Other helpers list the device calendars for a chooser dialog and read events
 * from favourite calendars into an item list.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.valrimex.library.HtmlTools;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/**
 * Settings are read once in the constructor, so a long-lived instance does not see later
 * preference changes; the static entry points build a fresh instance for each call.
 */
public class CalendarIntegration {

    /**
     * Marker written into the CalendarSDK.CALENDAR_SYNC1 column of each calendar created here.
     * Every lookup compares against it in SQL-escaped form, so calendars from other sources never
     * match.
     */
    public static final String CALENDAR_SYNC1 = "TASKS_NOTES_CALENDAR_INTEGRATION";

    /**
     * When false, getCalendarDate moves a date that lies before today forward to today.
     */
    private boolean nodue = false;
    /**
     * When true and the task has a start date, the event begins on the start date instead of the
     * due date.
     */
    private boolean start = false;
    /**
     * Template for the event location. Placeholders such as %tags% or %priority% are only replaced
     * when the text contains a '%'.
     */
    private String location = null;

    private SharedPreferences settings;
    private Context context;
    /**
     * MODE_ONE uses the first marked calendar for every item. MODE_MULTIPLE keeps one calendar per
     * item.calendar_id, found through CalendarSDK.CALENDAR_SYNC2.
     */
    private int mode;

    public static final int MODE_ONE = 0;
    public static final int MODE_MULTIPLE = 1;

    /**
     * Per-instance cache from item.calendar_id to its calendar row. In MODE_ONE, different keys
     * can end up cached to the same calendar.
     */
    private HashMap<String, CalendarContainer> ids = new HashMap<>();

    /**
     * These initial values are the defaults passed to the preference reads in the constructor.
     */
    private boolean calendar_integration = true;
    private String calendar_folder = null;
    private boolean reminder_notification = true;
    private boolean ignore_past = false;

    public enum ActionType {
        ADD,
        EDIT,
        DELETE
    }

    /**
     * Provider row id of a calendar plus its account name. The name is used as the account
     * parameter of buildCalUri and also fills the location placeholders.
     */
    class CalendarContainer
    {
        long id;
        String name;
    }

    public CalendarIntegration(Context context)
    {
        settings = PreferenceWrapper.getDefaultSharedPreferences(context);
        this.context = context;
        // The mode is stored as a string preference. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException out of the constructor.
        mode = Integer.valueOf(settings.getString("_integrate_calendar_mode", String.valueOf(MODE_ONE)));
        nodue = settings.getBoolean("_integrate_calendar_nodue", nodue);
        start = settings.getBoolean("_integrate_calendar_start", start);
        calendar_folder = settings.getString("_integrate_calendar_folder", calendar_folder);
        // If no template is stored, the default comes from the integrate_location_default
        // resource.
        location = settings.getString("_integrate_location", context.getResources().getString(R.string.integrate_location_default));
        calendar_integration = settings.getBoolean("_integrate_with_calendar", calendar_integration);
        reminder_notification = settings.getBoolean("_reminder_notification", reminder_notification);
        ignore_past = settings.getBoolean("_ignore_past", ignore_past);
    }

    /**
     * Pushes one item to the calendar when integration is on. ADD is only carried out when the
     * item passes the same filter as syncAll; EDIT and DELETE go straight through.
     */
    public static void syncItem(Context context, ItemObject item, ActionType action)
    {
        CalendarIntegration ci = new CalendarIntegration(context);
        if (!ci.calendar_integration) return;

        if (action == ActionType.ADD) {
            // Passing the item id narrows the filtered list to this item, so its size is 1 if the
            // item is an open task with a due date in the configured folder, and 0 otherwise.
            ItemListHolder itemlist = CalendarIntegration.getItemList(ci, context, item.id);

            // Only adding if there is only one item
            if (itemlist.mList.size() != 1) return;
        }

        ci.syncItemInternal(context, item, action);
    }

    /**
     * Reverses the shift made by getCalendarDate by subtracting the local offset at that instant.
     * For example, at UTC+2 an event start of 1,000,000,000 ms becomes 992,800,000 ms.
     */
    public long setCalendarDate(long date)
    {
        return date - TimeZone.getDefault().getOffset(date);
    }

    /**
     * Turns a task date into an event start by adding the local UTC offset, so that local
     * wall-clock time reads the same in the UTC timezone written for the event. With nodue false,
     * a date before today is replaced by today after the same shift.
     */
    public long getCalendarDate(Date date)
    {
        long current = date.getTime();
        long changeTime = current + TimeZone.getDefault().getOffset(current);
        Calendar calendar = Calendar.getInstance();
        // The comparison below uses the raw date against the time left in this calendar by
        // Tools.clearTime.
        Tools.clearTime(calendar);

        if (!nodue) {

            Date currentDate = calendar.getTime();

            // Date is before today
            if (date.before(currentDate)) {
                changeTime = currentDate.getTime() + TimeZone.getDefault().getOffset(currentDate.getTime());
            }
        }

        return changeTime;
    }

    /**
     * Builds event values from the item and writes them to its calendar with update-then-insert,
     * or deletes the event that matches the item id. Items without an id or a task are ignored.
     */
    public void syncItemInternal(Context context, ItemObject item, ActionType action) {
        if (item.id == null || item.id.length() == 0 || item.task == null)
            return;

        // A task with no due date or that is completed should have no event. ADD stops here, while
        // EDIT turns into DELETE so that any earlier event is removed.
        if (item.task.due == null || item.task.completed) {
            if (action == ActionType.ADD) {
                return;
            }
            action = ActionType.DELETE;
        }

        // create=true may insert a new calendar, which also blocks for 2 s in syncSleep. A null
        // result means no calendar could be found or created.
        CalendarContainer calendarItem = getCalendar(item, true);
        if (calendarItem == null) return;

        ContentValues values = null;
        // Values are built only for ADD and EDIT. DELETE leaves them null, and the DELETE branch
        // below never reads them.
        if (action == ActionType.ADD || action == ActionType.EDIT) {
            values = new ContentValues();
            long calendarId = calendarItem.id;
            values.put(CalendarSDK.EVENT_CALENDAR_ID, calendarId);

            long dtstart = getCalendarDate(item.task.due);
            if (start && item.task.start != null)
                dtstart = getCalendarDate(item.task.start);

            // The end is one calendar day after the start, done with Calendar.add in the default
            // timezone, which gives a one-day all-day span.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dtstart);
            calendar.add(Calendar.DATE, 1);
            long dtend = calendar.getTimeInMillis();

            values.put(CalendarSDK.EVENT_DTSTART, dtstart);
            values.put(CalendarSDK.EVENT_DTEND, dtend);
            // HTML descriptions are written as plain text. syncFromCalendar compares against the
            // same plain-text form when it reads edits back.
            values.put(CalendarSDK.EVENT_DESCRIPTION, item.is_html ? HtmlTools.fromHtmlToString(item.description) : item.description);
            String myloc = location;
            // Example: with the template "%tags% %priority%", tags "work" and high importance, the
            // result is "work " followed by the high resource string. Normal or unknown importance
            // removes %priority%.
            if (location.contains("%")) {
                myloc = location.replace("%tags%", ItemTagsClass.getObjectTags(item));
                switch(item.task.importance)
                {
                    case TaskProperties.IMPORTANCE_LOW:
                        myloc = myloc.replace("%priority%", context.getResources().getString(R.string.low));
                        break;
                    case TaskProperties.IMPORTANCE_NORMAL:
                    default:
                        myloc = myloc.replace("%priority%", "");
                        break;
                    case TaskProperties.IMPORTANCE_HIGH:
                        myloc = myloc.replace("%priority%", context.getResources().getString(R.string.high));
                        break;
                }

                // All three placeholders become the calendar's account name.
                myloc = myloc.replace("%display_name%", calendarItem.name);
                myloc = myloc.replace("%folder%", calendarItem.name);
                myloc = myloc.replace("%name%",  calendarItem.name);
            }

            values.put(CalendarSDK.EVENT_LOCATION, myloc);
            values.put(CalendarSDK.EVENT_TITLE, item.title);
            // All-day, with no alarm, in UTC, and marked free. This matches the offset shift done
            // in getCalendarDate.
            values.put(CalendarSDK.EVENT_ALLDAY, 1);
            values.put(CalendarSDK.EVENT_HASALARM, 0);
            values.put(CalendarSDK.EVENT_TIMEZONE, "UTC");
            // Storing the item id as the event's sync id is what later updates, deletes and
            // syncFromCalendar use to find the event again.
            values.put(CalendarSDK.EVENT_SYNC_ID, item.id);
            values.put(CalendarSDK.EVENT_AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        }

        // The calendar id is concatenated into the SQL, while the item id is bound as an argument.
        String selection = CalendarSDK.EVENT_CALENDAR_ID + "=" + calendarItem.id + " AND " +
        CalendarSDK.EVENT_SYNC_ID + "=?";
        String[] selectionArgs = new String[] { item.id };

        // Writes go through the sync-adapter URI of this calendar's account.
        Uri uri = CalendarIntegration.buildCalUri(CalendarSDK.EVENTS_URI, calendarItem.name);

        try
        {
            switch(action)
            {
                case ADD:
                case EDIT:
                    LogClass.d(getClass(), "Update " + uri.toString() + " " + selection + " " + values.toString());
                    // Updating first means a repeated ADD does not create a duplicate. If no row
                    // matched (rc 0), an EDIT for an item that has no event yet inserts one.
                    int rc = context.getContentResolver().update(uri, values, selection, selectionArgs);
                    if (rc == 0)
                    {
                        LogClass.d(getClass(), "Insert " + uri.toString() + " " + selection + " " + values.toString());
                        context.getContentResolver().insert(uri, values);
                    }
                    break;

                case DELETE:
                    LogClass.d(getClass(), "Delete " + uri.toString() + " " + selection);
                    context.getContentResolver().delete(uri,
                    selection, selectionArgs);
                    break;
            }
        }
        catch(Exception e)
        {
            // Provider failures are only logged. The item is left without a matching event change.
            LogClass.d(getClass(), null, e);
        }
    }

    /**
     * Loads the open tasks with a due date that are mirrored to the calendar, optionally narrowed
     * to one item id. A numeric folder preference filters by calendar: "12" gives cals ["12"]. Any
     * other value filters by tag: "work" sets tag "work".
     */
    static public ItemListHolder getItemList(CalendarIntegration calendar, Context context, String itemid)
    {
        ItemListFilter filter = new ItemListFilter();

        if (calendar.calendar_folder != null)
        {
            if (!Tools.isNumeric(calendar.calendar_folder))
                filter.tag = calendar.calendar_folder;
            else
                filter.cals = new String[]{calendar.calendar_folder};
        }

        filter.is_where = true;
        filter.addFilter("is_task", "1");
        filter.addFilter("task_completed", "0");
        if (itemid != null)
            filter.addFilter("items._id", itemid);
        // The value of the task_due>? placeholder, "0", is appended to filter.args right after the
        // filter is added.
        filter.addFilter("task_due>?", null);
        filter.args.add("0");

        // Tags are loaded and passed along to the list query.
        ItemTagsClass tags = new ItemTagsClass(context);
        tags.load(false);
        return Tools.getItemList(context, calendar.settings, filter, "", null, true, tags, null);
    }

    /**
     * Blocks the calling thread for 2000 ms, and an interruption is swallowed. It is called after
     * a calendar is created and at the end of deleteCalendar.
     */
    static public void syncSleep()
    {
        try
        {
            Thread.sleep(2000);
        }
        catch(Exception e) { ; }
    }

    /**
     * synchronized only covers creating and submitting the job. Each call gets its own
     * single-thread executor, so the bodies of separate calls are not serialized by this lock.
     */
    synchronized static public void syncAll(Context context)
    {
        if (context == null) return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                CalendarIntegration calendar = new CalendarIntegration(context);
                if (!calendar.calendar_integration) return;

                LogClass.d(CalendarIntegration.class, "syncAll: " + calendar.calendar_folder);

                // First delete all records
                CalendarIntegration.deleteCalendar(context, false);

                ItemListHolder itemlist = CalendarIntegration.getItemList(calendar, context, null);

                for(int i = 0; i < itemlist.mList.size(); i++)
                {
                    ItemObject item = itemlist.mList.get(i);

                    // EDIT is used so that update-then-insert recreates each event that was just
                    // deleted.
                    calendar.syncItemInternal(context, item, CalendarIntegration.ActionType.EDIT);
                }
            }});
        // shutdown lets the submitted job finish and then releases the thread.
        executor.shutdown();
    }



    /**
     * Adds the sync-adapter flag together with this account name and the local account type as
     * query parameters, which the calendar provider checks when a caller writes as a sync adapter.
     */
    static private Uri buildCalUri(Uri uri, String accountName)
    {
        return uri.buildUpon()
        .appendQueryParameter(CalendarSDK.CALENDAR_IS_SYNC_ADAPTER, "true")
        .appendQueryParameter(CalendarSDK.CALENDAR_ACCOUNT_NAME, accountName)
        .appendQueryParameter(CalendarSDK.CALENDAR_ACCOUNT_TYPE,
        CalendarSDK.CALENDAR_ACCOUNT_TYPE_LOCAL)
        .build();
    }

    /**
     * Resolution order is the cache, then a provider query for a marked calendar (plus the account
     * id in MODE_MULTIPLE), then creation if allowed. Only the first matching row is used.
     */
    private CalendarContainer getCalendar(ItemObject item, boolean create)
    {
        CalendarContainer ret = null;

        ret = ids.get(item.calendar_id);
        if (ret != null)
            return ret;

        String selection_add = "";

        // In MODE_MULTIPLE, the item's calendar_id is appended to the WHERE clause as is.
        if (mode == MODE_MULTIPLE)
            selection_add = " AND " +  CalendarSDK.CALENDAR_SYNC2 + "=" + item.calendar_id;

        Cursor cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_ACCOUNT_NAME},
        CalendarSDK.CALENDAR_SYNC1 + "=" + DatabaseUtils.sqlEscapeString(CALENDAR_SYNC1) + selection_add,
        null, null, CalendarSDK.CALENDARS_URI);
        try {
            boolean cursorStatus = (cursor != null && cursor.moveToFirst());

            if (cursorStatus) {
                ret = new CalendarContainer();
                ret.id = cursor.getLong(cursor.getColumnIndex(CalendarSDK.CALENDAR_ID));
                ret.name = cursor.getString(cursor.getColumnIndex(CalendarSDK.CALENDAR_ACCOUNT_NAME));
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Creation defaults to the app name and a random colour. In MODE_MULTIPLE, the matching
        // account's name and colour are used if that account exists.
        if (ret == null && create)
        {
            int color = Tools.randomColor();

            String name = context.getResources().getString(R.string.app_name);

            if (mode == MODE_MULTIPLE) {
                AccountListFilter filter = new AccountListFilter();
                filter.addFilter("_id", item.calendar_id);
                IndexedHashMap<String, AccountObject> list = Tools.getAccountList(context, filter);
                if (list.size() > 0) {
                    AccountObject accountObject = list.get(0);
                    name = accountObject.name;
                    color = accountObject.color;
                }
            }

            Uri targetUri = CalendarIntegration.buildCalUri(
                            CalendarSDK.CALENDARS_URI, name);

            ContentValues values = new ContentValues();

            values.put(CalendarSDK.CALENDAR_ACCOUNT_NAME, name);
            values.put(CalendarSDK.CALENDAR_ACCOUNT_TYPE, CalendarSDK.CALENDAR_ACCOUNT_TYPE_LOCAL);
            values.put(CalendarSDK.CALENDAR_NAME, name);
            values.put(CalendarSDK.CALENDAR_DISPLAY_NAME, name);
            values.put(CalendarSDK.CALENDAR_ACCESS_LEVEL, CalendarSDK.CALENDAR_ACCESS_OWNER);
            values.put(CalendarSDK.CALENDAR_OWNER_ACCOUNT, name);
            values.put(CalendarSDK.CALENDAR_COLOR, color);
            values.put(CalendarSDK.CALENDAR_SYNC_EVENTS, 1);
            values.put(CalendarSDK.CALENDAR_VISIBLE, 1);
            // The marker and the account id written here are what the query above matches on later
            // calls.
            values.put(CalendarSDK.CALENDAR_SYNC1,  CALENDAR_SYNC1);
            values.put(CalendarSDK.CALENDAR_SYNC2,  item.calendar_id);

            try
            {
                // The new calendar's id is parsed from the last segment of the returned URI. A
                // null URI or any other exception is caught, and the result is set to null.
                Uri uri = context.getContentResolver().insert(targetUri, values);
                ret = new CalendarContainer();
                ret.id = Long.parseLong( uri.getLastPathSegment() );
                ret.name = name;

                LogClass.d(getClass(), "Auto create calendar " + targetUri.toString() + " " + values.toString() + " " + ret.id + " " + ret.name);

                CalendarIntegration.syncSleep();
            }
            catch(Exception e)
            {
                ret = null;
            }
        }
        // Only a successful result is cached, so a failed lookup is retried on the next call.
        if (ret != null)
            ids.put(item.calendar_id, ret);

        return ret;
    }

    /**
     * Deletes every event in each calendar carrying the marker. With decommission set, the calendar
     * rows are deleted as well. Always sleeps 2 s at the end, even when no calendar was found.
     */
    static public void deleteCalendar(Context context, boolean decommission)
    {
        CalendarIntegration calendar = new CalendarIntegration(context);
        ArrayList<Long> calendarIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Ids and names are gathered and the cursor is closed before any delete runs.
        Cursor cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_ACCOUNT_NAME},
        CalendarSDK.CALENDAR_SYNC1 + "=" + DatabaseUtils.sqlEscapeString(CALENDAR_SYNC1),
        null,  null, CalendarSDK.CALENDARS_URI);
        try {
            boolean cursorStatus = (cursor != null && cursor.moveToFirst());

            if (cursorStatus) {
                int columnIndex = cursor.getColumnIndex(CalendarSDK.CALENDAR_ID);
                int columnIndexName = cursor.getColumnIndex(CalendarSDK.CALENDAR_ACCOUNT_NAME);
                while (cursorStatus) {
                    calendarIds.add(Long.valueOf(cursor.getLong(columnIndex)));
                    names.add(cursor.getString(columnIndexName));
                    cursorStatus = cursor.moveToNext();
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        for(int i = 0; i < calendarIds.size(); i++)
        {
            // Deletes every event of this calendar, whether or not its sync id still matches an
            // item.
            String selection = CalendarSDK.EVENT_CALENDAR_ID  + "=" + calendarIds.get(i);
            Uri uri = CalendarIntegration.buildCalUri(CalendarSDK.EVENTS_URI, names.get(i));

            // A provider exception here is not caught and propagates to the caller.
            context.getContentResolver().delete(uri,
            selection, null);

            if (decommission)
            {
                // Deleting a calendar needs its row URI with the id appended, plus the
                // sync-adapter parameters of the same account.
                Uri uri2 = ContentUris.withAppendedId(CalendarIntegration.buildCalUri(CalendarSDK.CALENDARS_URI, names.get(i)), calendarIds.get(i));

                LogClass.d(CalendarIntegration.class, "deleteCalendar " + uri2.toString());

                context.getContentResolver().delete(uri2, null, null);
            }
        }

        CalendarIntegration.syncSleep();
    }

    /**
     * For each marked calendar, reads events flagged dirty and applies them to items. A live event
     * updates its item or creates a new one, and a deleted event completes its item. Afterwards
     * each processed event has its dirty flag cleared, and a newly created item id is stored as
     * the event's sync id.
     */
    public void syncFromCalendar()
    {
        ArrayList<Long> calendar_ids = new ArrayList<>();
        ArrayList<String> calendar_names = new ArrayList<>();

        Cursor cursor = null;

        try
        {
            cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_ACCOUNT_NAME},
                CalendarSDK.CALENDAR_SYNC1 + "=" + DatabaseUtils.sqlEscapeString(CALENDAR_SYNC1), null, null, CalendarSDK.CALENDARS_URI);
            boolean cursorStatus = (cursor != null && cursor.moveToFirst());

            if (cursorStatus) {
                int columnIndex = cursor.getColumnIndex(CalendarSDK.CALENDAR_ID);
                int columnIndexName = cursor.getColumnIndex(CalendarSDK.CALENDAR_ACCOUNT_NAME);
                while (cursorStatus) {
                    calendar_ids.add(Long.valueOf(cursor.getLong(columnIndex)));
                    calendar_names.add(cursor.getString(columnIndexName));
                    cursorStatus = cursor.moveToNext();
                }
            }
        }
        catch(Exception e)
        {
            LogClass.d(getClass(), null, e);
        }

        // The cursor is closed outside the try, so it is also released after a logged exception.
        if (cursor != null)
            cursor.close();

        for (int k = 0; k < calendar_names.size(); k++)
        {
            // event_ids and item_ids are kept in step, one entry per event read. item_ids holds
            // null unless a new item was created for that event.
            ArrayList<Long> event_ids = new ArrayList<>();
            ArrayList<String> item_ids = new ArrayList<>();

            Uri uri = CalendarIntegration.buildCalUri(CalendarSDK.EVENTS_URI, calendar_names.get(k));
            cursor = null;
            try {
                cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.EVENT_TITLE, CalendarSDK.EVENT_DELETED, CalendarSDK.EVENT_DESCRIPTION, CalendarSDK.EVENT_DTSTART, CalendarSDK.EVENT_ID, CalendarSDK.EVENT_SYNC_ID},
                CalendarSDK.EVENT_CALENDAR_ID + "=" + calendar_ids.get(k) + " AND " + CalendarSDK.EVENT_DIRTY + "=1",
                null, null, uri);
                boolean cursorStatus = (cursor != null && cursor.moveToFirst());

                if (cursorStatus)
                {
                    int columnTitle = cursor.getColumnIndex(CalendarSDK.EVENT_TITLE);
                    int columnDescription = cursor.getColumnIndex(CalendarSDK.EVENT_DESCRIPTION);
                    int columnDtstart = cursor.getColumnIndex(CalendarSDK.EVENT_DTSTART);
                    int columnSyncId = cursor.getColumnIndex(CalendarSDK.EVENT_SYNC_ID);
                    int columnDeleted = cursor.getColumnIndex(CalendarSDK.EVENT_DELETED);
                    int columnID = cursor.getColumnIndex(CalendarSDK.EVENT_ID);

                    while (cursorStatus)
                    {
                        event_ids.add(Long.valueOf(cursor.getLong(columnID)));
                        item_ids.add(null);

                        ItemObject item = null;
                        // The event's sync id links it to an item. An empty or unknown sync id
                        // leaves item null.
                        String itemId = cursor.getString(columnSyncId);
                        if (itemId != null && itemId.length() > 0)
                            item = Tools.getItemObject(context, settings, cursor.getString(columnSyncId));

                        // Only the string "1" counts as deleted, and a null value counts as not
                        // deleted.
                        String deleted = cursor.getString(columnDeleted);
                        if (deleted == null || !deleted.equals("1")) {
                            String title = cursor.getString(columnTitle);
                            String description = cursor.getString(columnDescription);
                            long dtstart = cursor.getLong(columnDtstart);

                            if (item == null)
                            {
                                // A new item goes to the account with the DEFAULT_TASKS attribute,
                                // falling back to USER_CREATED_TASKS_FOLDER. If neither exists,
                                // nothing is created, but the event's dirty flag is still cleared
                                // below.
                                IndexedHashMap<String, AccountObject> accounts = Tools.getAccountList(context, null);
                                AccountObject account = Tools.getAccountObjectByAttr(accounts, FolderType.DEFAULT_TASKS, null);
                                if (account == null)
                                    account = Tools.getAccountObjectByAttr(accounts, FolderType.USER_CREATED_TASKS_FOLDER, null);
                                if (account != null)
                                {
                                    // setCalendarDate undoes the offset added when the event was
                                    // written, before the value becomes the item date.
                                    String newItemId = ItemObject.createNewItem(context, account.id, title, description, setCalendarDate(dtstart), true, true);
                                    item_ids.set(item_ids.size() - 1, newItemId);
                                }
                            }
                            else
                            {
                                Tools.processTruncatedItem(context, settings, item);

                                if (title != null && !title.equals(item.title)) {
                                    item.title = title;
                                }
                                // The description is compared in the same plain-text form written
                                // by syncItemInternal. A changed description replaces the item's
                                // text and turns off is_html.
                                if (description != null && !description.equals(item.is_html ? HtmlTools.fromHtmlToString(item.description) : item.description))
                                {
                                    item.description = description;
                                    item.is_html = false;
                                }
                                // A start that differs from what getCalendarDate would write for
                                // the due date is shifted back through setCalendarDate and applied
                                // as the new due date.
                                if (dtstart != getCalendarDate(item.task.due)) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(setCalendarDate(dtstart));

                                    item.task.setDateShift(context, calendar.getTime(), TaskProperties.DATE_SHIFT_DUE, false);
                                }
                                // isRecreateTask is evaluated before updateItemEntry stores the
                                // item. When it returns true and integration is on, the item is
                                // pushed to the calendar again as EDIT.
                                boolean recreate = ItemContentProviderMapper.isRecreateTask(item);
                                ItemContentProviderMapper.updateItemEntry(context, item);
                                if (recreate && calendar_integration)
                                    syncItem(context, item, CalendarIntegration.ActionType.EDIT);
                                if (reminder_notification)
                                    ServiceJobClass.rescheduleItem(context, item, ignore_past);
                            }
                        } else {

                            // A deleted event marks its item completed. A deleted event with no
                            // item is only un-flagged below.
                            if (item != null)
                            {
                                item.task.setCompleted(context, true, item);
                                ItemContentProviderMapper.updateItemEntry(context, item);
                                if (reminder_notification)
                                    ServiceJobClass.rescheduleItem(context, item, ignore_past);
                            }
                        }

                        cursorStatus = cursor.moveToNext();
                    }
                }
            }
            catch(Exception e)
            {
                LogClass.d(getClass(), null, e);
            }

            if (cursor != null)
                cursor.close();

            // If reading stopped early on an exception, event_ids holds only the rows reached, so
            // the remaining dirty events are read again on the next run.
            try
            {
                int count;
                for (count = 0; count < event_ids.size(); count++) {

                    ContentValues values = new ContentValues();

                    values.put(CalendarSDK.EVENT_ID, event_ids.get(count));
                    values.put(CalendarSDK.EVENT_DIRTY, 0);

                    String item_id = item_ids.get(count);
                    if (item_id != null)
                        values.put(CalendarSDK.EVENT_SYNC_ID, item_id);

                    // The event is matched by both calendar id and event id, and the event id is
                    // bound as an argument.
                    String selection = CalendarSDK.EVENT_CALENDAR_ID + "=" + calendar_ids.get(k) + " AND " + CalendarSDK.EVENT_ID + "=?";

                    uri = CalendarIntegration.buildCalUri(CalendarSDK.EVENTS_URI, calendar_names.get(k));
                    context.getContentResolver().update(uri, values, selection, new String[] { String.valueOf(event_ids.get(count)) });
                }
            }
            catch(Exception e)
            {
                LogClass.d(getClass(), null, e);
            }
        }
    }

    /**
     * Runs a provider query and returns null on any exception instead of throwing (for example, a
     * SecurityException when calendar permission is missing). Callers test for null before
     * reading.
     */
    static public Cursor getCalendarCursor(Context context, String[] filter, String where, String[] whereArray, String order, Uri uri)
    {
        try
        {
            return context.getContentResolver().query(
                uri,
                filter, where, whereArray, order);
        }
        catch(Exception e)
        {
            LogClass.d(Tools.class, null, e);
        }

        return null;
    }

    /**
     * Returns the colour of the first marked calendar. Without one, each call returns a new random
     * colour.
     */
    static public int getCalendarColor(Context context)
    {
        int ret = Tools.randomColor();

        Cursor cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_COLOR},
                CalendarSDK.CALENDAR_SYNC1 + "=" + DatabaseUtils.sqlEscapeString(CalendarIntegration.CALENDAR_SYNC1), null, null, CalendarSDK.CALENDARS_URI);
        try {
            boolean cursorStatus = (cursor != null && cursor.moveToFirst());

            if (cursorStatus)
            {
                int colorIndex = cursor.getColumnIndex(CalendarSDK.CALENDAR_COLOR);
                if (cursorStatus)
                    ret = cursor.getInt(colorIndex);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Changes only the first marked calendar. The URI uses that calendar's account name.
     */
    static public void setCalendarColor(Context context, int newColor)
    {
        // -1 means no marked calendar was found, and in that case nothing is updated.
        long id = -1;
        String account = context.getResources().getString(R.string.app_name);
        Cursor cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_ACCOUNT_NAME},
                CalendarSDK.CALENDAR_SYNC1 + "=" + DatabaseUtils.sqlEscapeString(CalendarIntegration.CALENDAR_SYNC1), null, null, CalendarSDK.CALENDARS_URI);
        try {
            boolean cursorStatus = (cursor != null && cursor.moveToFirst());

            if (cursorStatus)
            {
                int columnIndex = cursor.getColumnIndex(CalendarSDK.CALENDAR_ID);
                if (cursorStatus) {
                    id = cursor.getLong(columnIndex);
                    account = cursor.getString(cursor.getColumnIndex(CalendarSDK.CALENDAR_ACCOUNT_NAME));
                }
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        if (id != -1)
        {
            Uri uri = CalendarIntegration.buildCalUri(CalendarSDK.CALENDARS_URI, account);
            uri = ContentUris.withAppendedId(uri, id);

            ContentValues values = new ContentValues();
            values.put(CalendarSDK.CALENDAR_COLOR, newColor);

            try
            {
                context.getContentResolver().update(uri, values, null, null);
            }
            catch(Exception e)
            {
                // Update failures are ignored.
                ;
            }
        }
    }

    /**
     * Deletes every calendar whose account type equals the ACCOUNT_TYPE resource, marked or not,
     * through sync-adapter URIs built with that account type. Everything runs in one try, so the
     * first failure skips the remaining deletes.
     */
    static public void deleteOldCalendarAccounts(Context context)
    {
        try
        {
            String ACCOUNT_TYPE = context.getResources().getString(R.string.ACCOUNT_TYPE);
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Long> ids = new ArrayList<>();

            Cursor cursor = CalendarIntegration.getCalendarCursor(context, new String[] {CalendarSDK.CALENDAR_ID, CalendarSDK.CALENDAR_ACCOUNT_NAME},
                                        CalendarSDK.CALENDAR_ACCOUNT_TYPE + "=" + DatabaseUtils.sqlEscapeString(ACCOUNT_TYPE), null, null, CalendarSDK.CALENDARS_URI);
            try
            {
                boolean cursorStatus = (cursor != null && cursor.moveToFirst());

                if (cursorStatus)
                {
                    int columnIndexName = cursor.getColumnIndex(CalendarSDK.CALENDAR_ACCOUNT_NAME);
                    int columnIndexId = cursor.getColumnIndex(CalendarSDK.CALENDAR_ID);
                    while (cursorStatus) {
                        names.add(cursor.getString(columnIndexName));
                        ids.add(cursor.getLong(columnIndexId));
                        cursorStatus = cursor.moveToNext();
                    }
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            for(int i = 0; i < names.size(); i++)
            {
                Uri uri = CalendarSDK.CALENDARS_URI.buildUpon()
                .appendQueryParameter(CalendarSDK.CALENDAR_IS_SYNC_ADAPTER, "true")
                .appendQueryParameter(CalendarSDK.CALENDAR_ACCOUNT_NAME, names.get(i))
                .appendQueryParameter(CalendarSDK.CALENDAR_ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();

                uri = ContentUris.withAppendedId(uri, ids.get(i));
                context.getContentResolver().delete(uri, null, null);
            }
        }catch(Exception e)
        {
            LogClass.d(Tools.class, null, e);
        }
    }

    /**
     * One row of the calendar chooser. id is the provider's _ID as a string, and it is matched
     * against the caller's selected list.
     */
    static class CalendarArrayItem
    {
        boolean checked;
        String id;
        String display;
        int color;
    };

    /**
     * Appends one entry per calendar on the device to mItems without clearing it, and checks the
     * ones whose id is in selected. Columns are read by their position in the projection. A null
     * cursor or a provider error is logged and leaves mItems as it is.
     */
    static public void getSelectedCalendars(Context context, ArrayList<String> selected, ArrayList<CalendarArrayItem> mItems)
    {
        try
        {
            String[] projection =
                {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                };

            Cursor calendarCursor = context.getContentResolver().
                query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);


            while (calendarCursor.moveToNext())
            {
                CalendarArrayItem item = new CalendarArrayItem();
                item.id = calendarCursor.getString(0);
                item.display = calendarCursor.getString(1);
                item.color = calendarCursor.getInt(2);
                if (selected.indexOf(item.id) != -1)
                    item.checked = true;

                mItems.add(item);
            }
            calendarCursor.close();
        }
        catch(Exception e)
        {
            LogClass.d(CalendarIntegration.class, "", e);
        }
    }

    /**
     * Rows come from mItems, and getCount overrides the superclass, whose own list stays empty.
     * The framework layout passed to super is not used because getView inflates its own.
     */
    private static class CalendarArrayAdapter<T> extends ArrayAdapter<T>
    {
        private ArrayList<CalendarArrayItem> mItems;
        private Activity mActivity;

        /**
         * One holder is created per inflated row view. index is rewritten on each bind so that the
         * listeners, which are attached only once, act on the current row.
         */
        class Holder
        {
            TextView text1;
            View color;
            CheckBox checkbox;
            int index;
        }

        public CalendarArrayAdapter(Context context, Activity activity, ArrayList<CalendarArrayItem> calendars)
        {
            super(context, android.R.layout.select_dialog_item);
            mActivity = activity;
            mItems = calendars;
        }

        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final Holder holder;

            if (convertView == null)
            {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.item_tags_checkbox, parent, false);

                holder = new Holder();
                holder.text1 = convertView.findViewById(android.R.id.text1);
                holder.color = convertView.findViewById(R.id.color);
                holder.checkbox = convertView.findViewById(R.id.check);
                // The listener reads holder.index when the event fires, so a recycled view writes
                // to the row it is currently showing.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            try
                            {
                                int index = holder.index;
                                CalendarArrayItem item = mItems.get(index);
                                if (item.checked != isChecked)
                                    item.checked = isChecked;
                            }
                            catch(Exception e)
                            {
                                ;
                            }
                        }});
                convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // Tapping anywhere on the row toggles the checkbox, which in turn
                            // fires the listener above.
                            holder.checkbox.setChecked( !holder.checkbox.isChecked() );
                        }});

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            // index is set before setChecked, so the change event that call may fire writes the
            // row's own value back to the same item.
            holder.index = position;
            CalendarArrayItem item = mItems.get(position);

            holder.text1.setText(item.display);
            holder.color.getBackground().setColorFilter(item.color, PorterDuff.Mode.SRC_ATOP);

            holder.checkbox.setChecked(item.checked);

            return convertView;
        }
    }

    /**
     * Shows a checklist of all device calendars. OK replaces the contents of selected with the
     * checked ids, runs onSelected and closes the dialog. Cancelling leaves selected unchanged,
     * because checkbox changes only touch mItems.
     */
    static public void selectCalendars(Activity activity, ArrayList<String> selected, Runnable onSelected)
    {
        ArrayList<CalendarArrayItem> mItems = new ArrayList<>();
        CalendarIntegration.getSelectedCalendars(activity, selected, mItems);

        CalendarArrayAdapter adapter = new CalendarArrayAdapter<String>(activity, activity, mItems);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setPositiveButton(activity.getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface alert, int id)
            {
                ;
            }})
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }})
        .create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.simple_listview, null, false);
        final ListView listView = view.findViewById(R.id.listview);

        // 8 dp converted to pixels and rounded. For example, density 2.0 gives 16.5, which
        // truncates to 16.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);

        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(view);
        dialog.setView(layout);
        listView.setAdapter(adapter);
        // The positive button only exists after show(). Setting its click listener afterwards
        // replaces the builder's listener and the automatic dismiss.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    selected.clear();
                    for(CalendarArrayItem item : mItems)
                    {
                        if (item.checked)
                        {
                            selected.add(item.id);
                        }
                    }
                    if (onSelected != null)
                        onSelected.run();
                    dialog.dismiss();
                }
            });
    }

    /**
     * Adds events from the favourite calendars to itemlist as calendar items, but only for the
     * filter's tag when that tag has calendar_integration set. The result is limited to a date
     * range chosen by that setting and optionally to a text query. Errors are logged and leave the
     * list partly filled.
     */
    static public void getCalendarItemList(Context context, SharedPreferences settings, ItemListHolder itemlist, ItemListFilter filter, String query, ItemTagsClass tags)
    {
        if (tags == null) return;
        Tag tag = tags.hash.get(filter.tag);
        if (tag == null || tag.calendar_integration == 0) return;

        String ids = settings.getString("_favorite_calendars", "");
        if (ids.length() <= 1) return;

        try
        {
            ArrayList<String> params = new ArrayList<>();
            String selection = "";
            // Builds an OR of bound calendar ids and skips empty parts. For example, "3,,7" gives
            // EVENT_CALENDAR_ID=? OR EVENT_CALENDAR_ID=? with params [3, 7].
            String[] calendarIds = ids.split(",");
            for(String id : calendarIds)
            {
                if (id.length() > 0)
                {
                    if (selection.length() > 0)
                        selection += " OR ";
                    selection +=  CalendarSDK.EVENT_CALENDAR_ID + "=?";
                    params.add(id);
                }
            }

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

            // Range length in days: setting 1→1, 2→2, 3→7, 4→31, and any other value keeps 1.
            int days = 1;
            switch(tag.calendar_integration)
            {
                case 1:
                    days = 1;
                    break;

                case 2:
                    days = 2;
                    break;

                case 3:
                    days = 7;
                    break;

                case 4:
                    days = 31;
                    break;

                default:
            }

            // benchmark keeps the current time for the end check below, while rangeBegin is read
            // after Tools.clearTime.
            Calendar now = Calendar.getInstance();
            long benchmark = now.getTimeInMillis();

            Tools.clearTime(now);
            long rangeBegin = now.getTimeInMillis();
            ContentUris.appendId(builder, rangeBegin);
            // The instances URI takes the begin and end times as path ids. For example, 7 days
            // ends at rangeBegin + 604,800,000 ms.
            ContentUris.appendId(builder, rangeBegin + (long) days * DateUtils.DAY_IN_MILLIS);

            if (query != null && query.length() > 0)
            {
                // The calendar condition is wrapped in parentheses and ANDed with a
                // case-insensitive substring match on title or description. The same %query%
                // pattern is bound twice.
                if (selection.length() > 0)
                    selection = "(" + selection + ") AND (";

                selection += "title LIKE ? ESCAPE '\\' COLLATE NOCASE OR description LIKE ? ESCAPE '\\' COLLATE NOCASE)";

                params.add("%"+ query +"%");
                params.add("%"+ query +"%");
            }
            Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[]
                {
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Instances.END
                },
                selection,
                params.toArray(new String[0]),
                null);

            int count = 0;
            try
            {
                boolean cursorStatus = (cursor != null && cursor.moveToFirst());

                while (cursorStatus)
                {
                    ItemObject item = new ItemObject();
                    item.task = new TaskProperties();
                    item.title = cursor.getString(0);
                    item.task.due = new Date(cursor.getLong(2));

                    item._is_calendar = true;
                    item.calendar_id = cursor.getString(3);
                    // item.id holds the provider event id, not a task id.
                    item.id = cursor.getString(4);
                    String eventLocation = cursor.getString(5);
                    String eventDescription = cursor.getString(1);
                    // The text is the location, a space, then the trimmed description, with null
                    // parts replaced by empty strings.
                    item.description = (eventLocation == null ? "" : eventLocation) + " " + (eventDescription == null ? "" : eventDescription.trim());

                    ItemObject.getPreview(false, item);

                    int all_day = cursor.getInt(6);
                    // Timed events get a reminder at their begin time, and all-day events get
                    // none.
                    if (all_day != 1)
                    {
                        item.task.setReminder(item.task.due);
                    }
                    String rrule = cursor.getString(7);
                    item._is_calendar_rrule = (rrule != null);

                    if (item._is_calendar_rrule)
                        item.task.recurrence = new Recurrence();

                    Date end = new Date(cursor.getLong(8));

                    // Skips instances that begin before rangeBegin, and timed instances that have
                    // already ended before benchmark. All-day instances are kept whatever their
                    // end time.
                    if (item.task.due.getTime() < rangeBegin ||
                        (all_day == 1 || benchmark <= end.getTime()) == false)
                    {
                        cursorStatus = cursor.moveToNext();
                        continue;
                    }

                    itemlist.mList.add(item);

                    count++;
                    // count goes up after each add, so the loop stops once 1001 items have been
                    // added.
                    if (count > 1000)
                        break;

                    cursorStatus = cursor.moveToNext();
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        catch(Exception e)
        {
            LogClass.d(CalendarIntegration.class, "", e);
        }
    }

    /**
     * Builds a view intent for the event URI with the given id appended as a path segment.
     */
    static public Intent getCalendarEditIntent(String eventId)
    {
        Intent editIntent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        builder.appendPath(eventId);
        editIntent.setData(builder.build());

        return editIntent;
    }

    /**
     * For a recurring event, inserts an exception that cancels the single occurrence at origBegin.
     * Otherwise, deletes the event by id through the plain events URI without sync-adapter
     * parameters. Any exception, including a non-numeric evtId, is logged.
     */
    static public void deleteCalendarInstance(Context context, String evtId, long origBegin, boolean isRecurring)
    {
        try
        {
            if (isRecurring)
            {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, origBegin);
                values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

                Uri.Builder builder = CalendarContract.Events.CONTENT_EXCEPTION_URI.buildUpon();
                ContentUris.appendId(builder, Long.valueOf(evtId));

                Uri uri = context.getContentResolver().insert(builder.build(), values);
                Integer.parseInt( uri.getLastPathSegment() );
            }
            else
            {
                String selection = CalendarSDK.EVENT_ID + "=?";
                context.getContentResolver().delete(CalendarSDK.EVENTS_URI, selection, new String[] { evtId });
            }
        }
        catch(Exception e)
        {
            LogClass.d(CalendarIntegration.class, "", e);
        }
    }

}
