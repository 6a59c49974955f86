package org.valrimex.inote;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.valrimex.library.HtmlTools;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/** A note or task item */
class ItemObject {
    public static final String EXTRA_EMAIL="EMAIL";

    // place holder for unset items
    public static final String BLANKITEM_ID="[!BlankItem!]";
    // extra field separator
    public static final String NOTE_EXTRA_DELIMITER="\n\n<!-- org.valrimex.inote/EXTRA_ATTRIBUTE -->\n";

    // Flags that signify the flag status
    public static final int FLAGGED_NONE=0;
    public static final int FLAGGED_FETCH=10;

    // normal item fields
    String id;
    String title;
    Date dtstamp;
    /**
     * created and dtstamp start as the same Date instance, so mutating one changes the other until
     * either is reassigned.
     */
    Date created=dtstamp=new Date();
    String description;
    String preview;
    boolean is_html;
    TaskProperties task;
    ArrayList<String> tags=new ArrayList<>();
    String uid;
    String attendees;
    String calendar_id;
    int sync_errors;
    int flagged;
    float sort;
    String etag;
    ItemExtras extras;

    // field that indicates that this item has been deleted and not yet synced
    boolean _isDeleted=false;
    // Is this a checklist item
    boolean _isCheckList;
    // Field that indicates that this is a calendar, not a task item
    transient boolean _is_calendar;
    // Field that indicates that the calendar item is a native android event
    transient boolean _is_calendar_rrule;
    // This object is truncated
    boolean _truncated=false;
    // This object has syncError
    boolean _isSyncError=false;
    // This item is a sync hash object
    transient boolean _is_sync_hash;
    // This object is an sms item
    boolean _isSms=false;
    transient int _group_index;
    Object _group_mode_value;
    transient boolean _no_dirty;
    // Is this just a snooze notification
    transient boolean _snooze_only;

    String syncId;

    /**
     * Unlike the plain constructor, id, title and description are "" rather than null, so
     * isItemEdit is false and string use is null-free.
     */
    public static ItemObject getInstance() {
        ItemObject io=new ItemObject();
        io.id="";
        io.description="";
        io.title="";
        return io;
    }

    /**
     * Set a tag for this item
     *
     * @param v tag
     */
    public void setTag(String v) {
        // Replaces all tags with just v; a null v leaves the existing tags untouched.
        if (v==null)
            return;
        tags=new ArrayList<>();
        addTag(v);
    }

    /**
     * Add a tag
     *
     * @param v tag
     */
    public void addTag(String v) {
        if (v==null)
            return;
        // Recreates the list if tags was set to null. Duplicates are not filtered.
        if (tags==null)
            tags=new ArrayList<>();
        tags.add(v);
    }

    /**
     * Resort tags
     */
    public void sortTags() {
        ItemTagsClass.sortTags(tags);
    }

    /**
     * Get the uuid for this object, but generate a new one if one isn't present
     *
     * @return UUID string
     */
    public String getUid() {
        // Assigned once, so later calls return the same UUID.
        if (uid==null)
            uid=UUID.randomUUID().toString();
        return uid;
    }

    public String getDescription() {
        return (description==null) ? "" : description;
    }

    /**
     * Is this an item in the database
     *
     * @return yes or no
     */
    public boolean isItemEdit() {
        // Empty id counts as not stored here, while isItemId accepts an empty id but rejects
        // calendar items.
        return (id!=null) && (id.length()>0);
    }

    /**
     * Is this item an item in the database (not a calendar object)
     *
     * @return yes or no
     */
    public boolean isItemId() {
        return (id!=null) && (!_is_calendar);
    }

    /**
     * Is this an item flag
     *
     * @return yes or no
     */
    public boolean isFlag() {
        return (extras != null) && (extras.flag_reason != null);
    }

    /**
     * Return the description as plain text
     * @return plain description
     */
    public String getPlain() {
        if (is_html) {
            return (description!=null) ? HtmlTools.fromHtmlToString(description) : "";
        }
        // Returns null for a non-HTML item with a null description, unlike getDescription.
        return description;
    }

    /**
     * Return the description as html string
     * @return html description
     */
    public String getHtml() {
        if (is_html) {
            // Returns null for an HTML item with a null description.
            return description;
        } else {
            return (description!=null) ? HtmlTools.stringToHTMLString(description) : "";
        }
    }

    /**
     * Build the preview string of an item
     *
     * @param compress_spaces compress spaces in checklists
     * @param item item to update
     */
    public static void getPreview(boolean compress_spaces, ItemObject item) {
        // get preview string
        if (item.description==null)
            return;
        // A null description leaves any existing preview untouched. Checklists are reduced to
        // their own preview text before the 128 limit is applied.
        String t=item.description;
        if (CheckList.isCheckList(t,item.is_html)) {
            CheckList cl=new CheckList(item.description,item.is_html,compress_spaces);
            t=cl.getPreview(item.is_html);
        }
        item.preview=HtmlTools.getPreviewString(t,item.is_html,128);
        // Runs of U+FFFC and U+00A0 are removed outright, not turned into spaces, so words joined
        // by a non-breaking space merge.
        item.preview=item.preview.replaceAll("[\uFFFC"+"\u00A0"+"]+","").trim();
    }


    /**
     * The database is written first. If a later step throws, false is returned although the row is
     * already updated.
     */
    public static boolean updateItem(Context context,ItemObject item) {
        try {
            ItemContentProviderMapper.updateItemEntry(context,item);
            // Set an alarm for the item if the user wants it
            SharedPreferences prefs=PreferenceWrapper.getDefaultSharedPreferences(context);
            boolean ignore_past=prefs.getBoolean("_ignore_past",false);
            boolean notifications=prefs.getBoolean("_reminder_notification",true);
            boolean integrate_with_calendar=prefs.getBoolean("_integrate_with_calendar",true);
            if (notifications) {
                ServiceJobClass.rescheduleItem(context,item,ignore_past);
            }
            if (integrate_with_calendar) {
                CalendarIntegration.syncItem(context,item, CalendarIntegration.ActionType.EDIT);
            }
        } catch (Exception e) {
            LogClass.d(ItemObject.class,null,e);
            return false;
        }
        return true;
    }

    /**
     * No due date, calendar integration allowed, and a toast shown.
     */
    public static String createNewItem(Context context,String calendar_id,String title,String description) {
        return createNewItem(context, calendar_id, title, description, 0, false, false);
    }

    /**
     * Create a new note
     *
     * @param calendar_id calendar id to create item in
     * @param title title of object
     * @param description string
     * @param due time if this is a task
     * @param nic no integration with calendar
     * @param quiet don't give any feedback
     * @return note id string or null on error
     */
    public static String createNewItem(Context context,String calendar_id,String title,String description,long due,boolean nic,boolean quiet) {

        // Nothing is stored for an empty title. This also guarantees charAt(0) below has a
        // character.
        if ((title==null) || (title.length()==0))
            return null;

        // get default account
        SharedPreferences prefs=PreferenceWrapper.getDefaultSharedPreferences(context);

        // get calendar where to save tasks
        String cal=(calendar_id==null) ? prefs.getString("_folder",null) : calendar_id;

        // get all accounts
        IndexedHashMap<String,AccountObject> folders=Tools.getAccountList(context,null);

        ItemObject item=ItemObject.getInstance();

        // Get the global task preferences
        String _default_due=prefs.getString("_default_due","0");
        String _default_start=prefs.getString("_default_start","0");
        int _default_reminder_time=prefs.getInt("_default_reminder_time",480);
        int _default_sensitivity=prefs.getInt("_default_visibility",0);
        boolean ignore_past=prefs.getBoolean("_ignore_past",false);
        boolean notifications=prefs.getBoolean("_reminder_notification",true);
        boolean integrate_with_calendar=prefs.getBoolean("_integrate_with_calendar",true);
        AccountObject tfolder=null;

        // A numeric cal is taken as an account id. Otherwise tag-specific settings may choose
        // calendar_id and adjust the task defaults.
        if (Tools.isNumeric(cal)) {
            tfolder=folders.get(cal);
        } else {
            item.task=TaskProperties.instance(_default_due, _default_start, prefs.getBoolean("_tasks_due_reminder",false), _default_reminder_time, _default_sensitivity);

            // there are tag specific saving information available for this item
            ItemTagsClass itemTags=new ItemTagsClass(context);
            itemTags.load(false);
            itemTags.setItemTagParams(cal, item, folders);

            if (item.calendar_id!=null) {
                tfolder=folders.get(item.calendar_id);
            }
            // Task properties are dropped when the tag-chosen folder is not a task account.
            if ((tfolder!=null) && !Tools.isTaskAccount(tfolder)) {
                item.task=null;
            }
        }

        // Falls back to the default tasks folder. If there is none, null is returned and nothing
        // is written.
        if (tfolder==null)
            tfolder=Tools.getAccountObjectByAttr(folders, FolderType.DEFAULT_TASKS, "%default_tasks%");
        if (tfolder==null) {
            return null;
        }

        item.calendar_id=tfolder.id;
        item.title=title;
        item.description=description;

        // set task properties
        if (Tools.isTaskAccount(tfolder)) {
            if (item.task==null)
                item.task=TaskProperties.instance(_default_due, _default_start, prefs.getBoolean("_tasks_due_reminder",false), _default_reminder_time, _default_sensitivity);
            // A due of 0 keeps the default due; otherwise the value passes through Tools.clearTime
            // first.
            if (due!=0) {
                Calendar c=Calendar.getInstance();
                c.setTimeInMillis(due);
                Tools.clearTime(c);
                item.task.due=c.getTime();
            }

			VoiceRobotClass.process(context, item);
        }

        // Force upper case
        StringBuilder caps=new StringBuilder(item.title);
        caps.setCharAt(0,Character.toUpperCase(caps.charAt(0)));
        item.title=caps.toString();
        if (prefs.getBoolean("_title_camel_uppercase",false))
            item.title=Tools.convertWordsToUppercase(item.title);
        // The insert must come before the rescheduling and calendar sync, which receive the item
        // with its new id.
        item.id=new Long(ItemContentProviderMapper.addItemEntry(context,ItemContentProviderMapper.noteToContentValues(item,false))).toString();

        // Set up an alarm for pending notifications
        if (notifications) {
            ServiceJobClass.rescheduleItem(context, item, ignore_past);
        }

        // add to calendar
        if (integrate_with_calendar && !nic) {
            CalendarIntegration.syncItem(context,item, CalendarIntegration.ActionType.ADD);
        }

        if (!quiet) {
            Toast.makeText(context, String.format(context.getResources().getString(R.string.note_created),item.title), Toast.LENGTH_SHORT).show();
        }

        // Widgets are refreshed even when quiet is set.
        WidgetProvider.updateAllWidgets(context);
        return item.id;
    }
}
