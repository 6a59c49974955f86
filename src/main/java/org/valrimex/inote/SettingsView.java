/*
 * Settings screen that serves four modes picked from the launching intent: the main app settings,
 * a home-screen widget configuration, a launcher shortcut builder (add or edit), and a plug-in
 * configuration when isTasker is set. onCreate picks the preference XML and the SharedPreferences
 * store, postProcess wires click handlers that open pickers and write chosen values straight to
 * that store, and updatePrefSummary reacts to later changes through the change listener registered
 * in onResume. Folder, item and label choices stay in fields until finishActivity, which runs on
 * back or home, persists them or packs them into the result intent, then finishes.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.jaredrummler.android.colorpicker.ColorPreference;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.valrimex.library.ActionBarPreferenceActivity;
import org.valrimex.library.DebugClass;
import org.valrimex.library.FeedbackClass;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.ShortcutClass;
import org.valrimex.library.StringClass;
import org.valrimex.library.SystemClass;
import org.valrimex.library.WhatsNewDialog;
import org.wordpress.passcodelock.PasscodePreferencesActivity;

import wei.mark.standout.StandOutWindow;

/**
 * Also serves as the colour picker listener: both colour preferences open a ColorPickerDialog with
 * a fixed dialog id, and onColorSelected routes the picked colour back by that id.
 */
public class SettingsView extends ActionBarPreferenceActivity implements OnSharedPreferenceChangeListener, ColorPickerDialogListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: ringtone
     * picker, database import file, backup restore file.
     */
    public static final int RING_SELECT = 1;
    public static final int IMPORTDB_REQUEST_CODE = 2;
    public static final int IMPORT_BACKUP_REQUEST_CODE = 3;
    private Preference audioPref;
    /**
     * Only set from the intent action when it is still false, so a value already true on entry to
     * onCreate is kept; the edit, add and plug-in variants all hang off this flag.
     */
    protected boolean isShortcutConfigure;
    protected boolean isWidgetConfigure;
    /**
     * Store read and written by the handlers; for widget configuration it is swapped to the
     * per-widget file, while global_settings keeps the default store for app-wide reads such as
     * item lookup and the notification service switch.
     */
    private SharedPreferences settings;
    private SharedPreferences global_settings;
    private ColorPreference reminderLedColor;
    /**
     * Packed ARGB colour; the default 0xff0000ff masks to 0x0000FF and shows as "#0000FF" in the
     * summary.
     */
    int ledColor = 0xff0000ff;
    private Preference note_views;
    private Preference task_views;
    private Preference licensePurchase;
    private Preference languagePref;
    private Preference folderList;
    private SwitchPreference integrateCalendar;
    private CheckBoxPreference integrateCalendarNodue;
    private ListPreference integrateCalendarMode;
    private ColorPreference integrateCalendarColor;
    public static final String SHORTCUT_EXTRA_DEFAULT = "shortcut_folder_default";
    public static final String SHORTCUT_EXTRA_CREATE = "shortcut_create";
    /**
     * Both flags are never set in this class; they only select which shortcut XML is loaded in
     * onCreate and which result finishActivity builds.
     */
    protected boolean isShortcutEdit = false;
    protected boolean isTasker = false;
    private Preference nfolderList;
    private Preference bfolderList;
    private Preference cfolderList;
    private Preference addCategory;
    /**
     * Tag key chosen for new items, or null when the empty first entry is picked; mirrors the
     * "_add_category" preference.
     */
    private String add_category_id;
    private Preference itemList;
    private Preference defaultReminder;
    private Preference defaultVisibility;
    private EditTextPreference licenseKey;
    private Preference licenseRef;
    private Preference licenseStatus;
    private Preference favoriteCalendars;
    private EditTextPreference itemLabel;
    private Preference batteryOptimize;
    private Preference transparency;
    private SortClass sortClass;

    /**
     * Current folder selections held until saved: a numeric value is treated as an account or
     * calendar id looked up in the account list, anything else as a tag key. nfolder, bfolder and
     * cfolder are the notification, badge and calendar-integration folders.
     */
    private String folder_id;
    private String item_id;
    private String nfolder_id;
    private String bfolder_id;
    private String cfolder_id;
    /**
     * False until the end of the first onResume; updatePrefSummary only runs its side effects
     * (sync, services, licence checks) once this is true, so the summary pass in postProcess does
     * not trigger them.
     */
    private boolean loaded = false;
    /**
     * Last licence key seen in updatePrefSummary, so a purchase check runs only when the stored
     * text actually changes.
     */
    private String licenseKeyCache;
    private int appWidgetId;
    /**
     * Indexes of the current choice in the reminder-time and week-start dialogs, kept so each
     * dialog reopens with the last pick checked.
     */
    private int reminder_index;
    private int week_start_index;
    private Preference week_start;
    /**
     * Drawable id picked in the icon dialog; -1 means none picked, and the shortcut builders then
     * fall back to R.drawable.icon.
     */
    private int default_shortuct_icon = -1;
    /**
     * Menu resource inflated in onCreateOptionsMenu; stays 0 (no menu) except on the main settings
     * screen.
     */
    private int menu_settings = 0;
    /**
     * Set once by the restore callback so finish runs once and onDestroy knows to relaunch the
     * app.
     */
    private boolean restore_finish = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Skin and language are applied from the default store before super.onCreate, since the
        // theme has to be in place before the activity's views are created.
        settings = PreferenceWrapper.getDefaultSharedPreferences(this);
        global_settings = settings;
        ThemeClass.processSkin(this, null, settings);
        LocaleHelper.processLanguage(this, null, settings);

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        String action = null;
        if (intent != null)
            action = intent.getAction();
        // The action decides the mode: CREATE_SHORTCUT from a launcher, APPWIDGET_CONFIGURE from
        // the widget host, and anything else, including a null intent, gives the main settings.
        if (!isShortcutConfigure)
            isShortcutConfigure =  action != null && action.equals("android.intent.action.CREATE_SHORTCUT");
        isWidgetConfigure =  action != null && action.equals("android.appwidget.action.APPWIDGET_CONFIGURE");
        sortClass = new SortClass();
        if (isShortcutConfigure) {
            // Shortcut defaults come from extras; for the plug-in variant a folder in the host's
            // saved bundle replaces the extra, so reopening an existing configuration shows its
            // folder.
            folder_id = intent.getStringExtra(SHORTCUT_EXTRA_DEFAULT);
            item_id = intent.getStringExtra("server_id");
            if (isTasker) {
                addPreferencesFromResource(R.xml.tasker_settings);
                final Bundle bundle = getIntent().getBundleExtra(
                        "com.twofortyfouram.locale.intent.extra.BUNDLE");
                if (bundle != null) {
                    folder_id = bundle.getString(SHORTCUT_EXTRA_DEFAULT);
                }
            } else if (isShortcutEdit) {
                addPreferencesFromResource(R.xml.shortcut_edit);
            } else {
                addPreferencesFromResource(R.xml.shortcut_add);
            }
        } else if (isWidgetConfigure) {	
            // The per-widget name is passed to setSharedPreferencesName ahead of
            // addPreferencesFromResource, and settings is reopened on the same file, so folder and
            // item are read from this widget's own store; without a widget id the INVALID id still
            // names a file.
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            setSharedPreferencesName(WidgetService.getPreferencesName(appWidgetId));
            settings = PreferenceWrapper.getSharedPreferences(this, WidgetService.getPreferencesName(appWidgetId), Activity.MODE_PRIVATE);
            folder_id = settings.getString("_folder", null);
            item_id = settings.getString("_item", null);
            addPreferencesFromResource(R.xml.widget_preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences);
            // Only the main screen loads the notification, badge and calendar folders, because
            // only setFolders on that path writes them back.
            folder_id = settings.getString("_folder", null);
            nfolder_id = settings.getString("_notification_service_folder", null);
            bfolder_id = settings.getString("_badge_folder", null);
            cfolder_id = settings.getString("_integrate_calendar_folder", null);
            menu_settings = R.menu.settings_menu;
        }
    }

    @Override
    public void postProcess() {
        // Get the custom preference
        Preference iconPref = findPreference("_icon");
        if (iconPref != null) {
            iconPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Four launcher icon variants; the list rows carry empty text and show
                            // each icon as a left compound drawable, so row position maps directly
                            // to icon_resource.
                            final int[] icon_resource = {R.drawable.icon, R.drawable.icon_green, R.drawable.icon_brown, R.drawable.icon_red};
                            String[] myList = {"", "", "", ""};
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsView.this, android.R.layout.select_dialog_item, android.R.id.text1, myList) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                    textView.setCompoundDrawablesWithIntrinsicBounds( icon_resource[position], 0, 0, 0);
                                    // Converts 8dp to pixels rounded to nearest: at density 2.0, 8
                                    // * 2.0 + 0.5 = 16.5, truncated to 16 px; at 1.5 it gives 12.
                                    int dp8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                                    view.setPadding(dp8, dp8, dp8, dp8);
                                    return view;
                                }
                            };
                            View listLayout = getLayoutInflater().inflate(R.layout.simple_listview, null, false);
                            ListView listView = (ListView) listLayout.findViewById(R.id.listview);
                            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            listView.setAdapter(adapter);

                            // default selection
                            int selected = -1;
                            // Pre-checks the row whose drawable equals the remembered choice; with
                            // -1 no row matches and nothing is checked.
                            for(int icn = 0; icn < icon_resource.length; icn++) {
                                if (icon_resource[icn] == default_shortuct_icon) {
                                    selected = icn;
                                    break;
                                }
                            }
                            if (selected != -1)
                                listView.setItemChecked(selected, true);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.shortcut_icon)
                                    .setView(listLayout);
                            final AlertDialog dialog = builder.create();
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            dialog.show();

                            // A tap only records the drawable id; it is used later by
                            // finishActivity when the shortcut result is built, and cancelling the
                            // dialog leaves the previous choice.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent,
                                                         View view,
                                                         int position,
                                                         long id)
                                {
                                    dialog.cancel();
                                    default_shortuct_icon = icon_resource[position];
                                }
                            });

                            return true;
                        }
                    }
            );
        }

        // Runs against settings, which on the widget screen is the widget's own store.
        ThemeClass.updateDefaultThemeDarkMode(settings, this);

        Preference preference = findPreference("_swipe_quick_category");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            setSwipeQuickCategory();
                            return true;
                        }
                    }
            );
        }

        transparency = findPreference("_transparency");
        if (transparency != null) {
            transparency.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Alpha value from 0 to 255, default 255. It is written only in the
                            // cancel listener, which fires when the dialog is dismissed by back or
                            // an outside touch, since the dialog has no buttons.
                            int val = settings.getInt("_transparency", 255);

                            final SeekBar seekbar = new SeekBar(SettingsView.this);
                            seekbar.setMax(255);
                            seekbar.setProgress(val);
                            AlertDialog.Builder transBuilder = new AlertDialog.Builder(SettingsView.this);
                            transBuilder.setView(seekbar);
                            transBuilder.setTitle(getString(R.string.transparency_title));
                            transBuilder.setOnCancelListener(
                                    new OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            Editor editor = settings.edit();
                                            editor.putInt("_transparency", seekbar.getProgress());
                                            PreferenceWrapper.apply(editor);
                                            dialog.dismiss();
                                        }
                                    });
                            transBuilder.show();
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_categories_manage");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            final Intent i = new Intent(SettingsView.this, TagsActivity.class);
                            i.putExtra("categories_only", true);
                            startActivity(i);
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_accounts_manage");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            final Intent i = new Intent(SettingsView.this, AccountsActivity.class);
                            startActivity(i);
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_app_backup");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // requestBackup returns the written file name or null on failure, and
                            // the toast reports whichever case occurred.
                            final String filename = BackupAgent.requestBackup(SettingsView.this, SettingsView.this, null);
                            if (filename != null)
                                Toast.makeText(SettingsView.this, String.format(getResources().getString(R.string.app_backup_done), filename), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(SettingsView.this, getResources().getString(R.string.could_not_save_backup), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_app_restore");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            String[] mimetypes = {"text/plain", "application/octetstream", "application/octet-stream","*/*"};
                            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickIntent.setType("file/*");
                            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                            startActivityForResult(pickIntent, IMPORT_BACKUP_REQUEST_CODE);
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_export_db");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // exportDB returns null on failure; in that case no toast is shown.
                            final String filename = BackupAgent.exportDB(SettingsView.this, SettingsView.this);
                            if (filename != null)
                                Toast.makeText(SettingsView.this, String.format(getResources().getString(R.string.export_db_done), filename), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
            );
        }

        preference = findPreference("_import_db");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // Same picker as the restore entry; the chosen file is handled in
                            // onActivityResult under IMPORTDB_REQUEST_CODE, which imports and then
                            // relaunches the app.
                            String[] mimetypes = {"text/plain", "application/octetstream", "application/octet-stream","*/*"};
                            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickIntent.setType("file/*");
                            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                            startActivityForResult(pickIntent, IMPORTDB_REQUEST_CODE);
                            return true;
                        }
                    }
            );
        }

        Preference debugPref = findPreference("_debug");
        if (debugPref != null) {    
            // The XML summary is used as a format string and the log file path fills its
            // placeholder.
            debugPref.setSummary(String.format(debugPref.getSummary().toString(), DebugClass.getLogFile(this)));
        }

        week_start = findPreference("_week_start");
        if (week_start != null) {
            final ArrayList<CharSequence> lentries = new ArrayList<>();
            // The stored value is shifted by one to index the list, whose first row is the
            // default: stored -1 (also the fallback) gives index 0, stored 0 gives index 1, stored
            // 1 gives index 2.
            week_start_index = settings.getInt("_week_start", -1) + 1;

            lentries.add(getResources().getString(R.string.week_start_default));
            lentries.add(CustomRecurrenceDialog.getDayName(6, false));
            lentries.add(CustomRecurrenceDialog.getDayName(0, false));

            week_start.setSummary(lentries.get(week_start_index));

            week_start.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.week_start)
                                    .setSingleChoiceItems(lentries.toArray(new CharSequence[lentries.size()]), week_start_index,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    week_start_index = position;
                                                    week_start.setSummary(lentries.get(position));
                                                    Editor editor = settings.edit();
                                                    // Reverses the shift on save: picking position 2
                                                    // stores 1, and picking the default row stores -1.
                                                    editor.putInt("_week_start", position - 1);
                                                    PreferenceWrapper.apply(editor);

                                                    dialog.dismiss();
                                                }
                                            })
                                    .create().show();

                            return true;
                        }
                    }
            );
        }

        defaultVisibility = findPreference("_default_visibility");
        if (defaultVisibility != null) {
            // The stored int is used directly as an index into task_visibility_list, both for the
            // summary and for the checked row.
            int visibility = settings.getInt("_default_visibility", 0);
            final String[] visibilities = getResources().getStringArray(R.array.task_visibility_list);
            defaultVisibility.setSummary(visibilities[visibility]);
            defaultVisibility.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.task_visibility)
                                    .setSingleChoiceItems(visibilities, settings.getInt("_default_visibility", 0),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    defaultVisibility.setSummary(visibilities[position]);
                                                    Editor editor = settings.edit();
                                                    editor.putInt("_default_visibility", position);
                                                    PreferenceWrapper.apply(editor);

                                                    dialog.dismiss();
                                                }
                                            })
                                    .create().show();
                            return true;
                        }
                    }
            );
        }

        defaultReminder = findPreference("_default_reminder_time");
        if (defaultReminder != null) {
            int reminder_time = settings.getInt("_default_reminder_time", 480);

            final ArrayList<CharSequence> lentries = new ArrayList<>();
            final ArrayList<String> lvalues = new ArrayList<>();

            DateFormat df = android.text.format.DateFormat.getTimeFormat(this);

            Calendar cal = Calendar.getInstance();
            Tools.clearTime(cal);
            int pos = 0;
            int index = 0;
            // One entry every 30 minutes over the day
            for (int minutes = 0; minutes < (24 * 60); minutes += 30) {
                // There are 48 entries, 0 to 1410, and entry k holds k * 30, so 480 lands at
                // index 16.
                lvalues.add(String.valueOf(minutes));
                lentries.add(df.format(cal.getTime()));
                if (reminder_time == minutes)
                    pos = index;
                cal.add(Calendar.MINUTE, 30);
                index++;
            }

            // A stored time that is not a multiple of 30, say 495, matches no entry, so pos stays
            // 0 and the midnight row is shown and checked.
            reminder_index = pos;
            defaultReminder.setSummary(lentries.get(reminder_index));
            defaultReminder.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.default_reminder_title)
                                    .setSingleChoiceItems(lentries.toArray(new CharSequence[lentries.size()]), reminder_index,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    reminder_index = position;
                                                    defaultReminder.setSummary(lentries.get(position));
                                                    Editor editor = settings.edit();
                                                    // The minute count is parsed back from the string
                                                    // list so the stored value is the row's minutes, for
                                                    // example position 16 stores 480.
                                                    editor.putInt("_default_reminder_time", StringClass.stringToInt(lvalues.get(position)));
                                                    PreferenceWrapper.apply(editor);

                                                    dialog.dismiss();
                                                }
                                            })
                                    .create().show();
                            return true;
                        }
                    }
            );
        }

        // Tags are loaded once here and shared by the category dialog and every folder picker
        // below.
        ItemTagsClass itc = new ItemTagsClass(this);
        itc.load(true);

        addCategory = findPreference("_add_category");
        if (addCategory != null) {
            add_category_id = settings.getString("_add_category", null);
            if (add_category_id != null)
                addCategory.setSummary(add_category_id);

            addCategory.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // Row 0 is an empty entry meaning no category, so tag i sits at row i
                            // + 1; a tag at hash index 2 matching the stored key is pre-checked as
                            // row 3, and no match leaves row 0 checked.
                            final ArrayList<String> lvalues = new ArrayList<>();
                            lvalues.add("");
                            int i = 0;
                            int pos = 0;
                            while (i < itc.hash.size()) {
                                Tag tag = itc.hash.get(i);
                                lvalues.add(tag.key);
                                if (tag.key.equals(add_category_id))
                                    pos = i + 1;
                                i++;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.tag)
                                    .setSingleChoiceItems(lvalues.toArray(new CharSequence[lvalues.size()]), pos,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    Editor editor = settings.edit();
                                                    add_category_id = lvalues.get(position);
                                                    // Picking the empty row turns into null, and
                                                    // putString with a null value removes the key, so no
                                                    // category remains stored.
                                                    if (add_category_id.equals(""))
                                                        add_category_id = null;
                                                    if (add_category_id != null)
                                                        addCategory.setSummary(add_category_id);
                                                    else
                                                        addCategory.setSummary(getResources().getString(R.string.select_tag));
                                                    editor.putString("_add_category", add_category_id);
                                                    PreferenceWrapper.apply(editor);
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                            return true;
                        }
                    }
            );
        }

        languagePref = findPreference("_language");
        if (languagePref != null) {
            languagePref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // LanguageInfo supplies parallel display names and stored values plus
                            // the current position, so the same position indexes both lists.
                            final ThemeClass.LanguageInfo linfo = ThemeClass.getLanguageInfo(SettingsView.this, settings);

                            new AlertDialog.Builder(SettingsView.this)
                                    .setSingleChoiceItems(linfo.lentries.toArray(new CharSequence[linfo.lentries.size()]), linfo.position,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    Editor editor = settings.edit();
                                                    editor.putString("_language", linfo.lvalues.get(position));
                                                    PreferenceWrapper.apply(editor);

                                                    languagePref.setSummary(linfo.lentries.get(position));
                                                    dialog.dismiss();

                                                    // Reapplies the locale immediately with the activity
                                                    // passed in, after the new value has been written.
                                                    LocaleHelper.processLanguage(SettingsView.this, SettingsView.this, settings);
                                                }
                                            })
                                    .create().show();
                            return true;
                        }
                    }
            );
        }

        batteryOptimize = findPreference("_battery_optimize");
        if (batteryOptimize != null) {
            // The handler is only attached when checkBatteryOptimized reports the app is still
            // optimized; otherwise, including when the check throws, the entry is removed from
            // "_reminders_screen".
            if (checkBatteryOptimized()) {
                batteryOptimize.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                Intent myIntent = new Intent( android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName() ) );
                                startActivity(myIntent);
                                return true;
                            }
                        }
                );
            } else {
                final PreferenceScreen pref = (PreferenceScreen)findPreference("_reminders_screen");
                pref.removePreference(batteryOptimize);
            }
        }

        folderList = findPreference("_folder");
        String folder_label = null;
        if (folderList != null) {
            // Label rules: an id found in the account list shows its folder name, a non-numeric id
            // is a tag key and shows as is, and a numeric id not found shows empty. With an empty
            // account list the summary is left as in the XML.
            final IndexedHashMap<String, AccountObject> calhash = Tools.getAccountList(this, null, true);
            if (calhash.size() > 0) {
                AccountObject cal = calhash.get(folder_id);
                if (cal != null) {
                    folder_label = Tools.getFolderName(cal);
                } else if (!Tools.isNumeric(folder_id)) {
                    folder_label = folder_id;
                } else {
                    folder_label = "";
                }
                folderList.setSummary(folder_label);
            }
            folderList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            DrawerList.selectFolder(SettingsView.this, R.string.folder, calhash, itc,
                                    new DrawerList.OnSelectFolder() {
                                        @Override
                                        public void onSelectItem(DrawerItem item) {
                                            // A drawer item with a tag stores the tag key;
                                            // otherwise the calendar id is stored and the label
                                            // uses that account's name, or empty when the id is
                                            // empty. The label is pushed into the "_label" field
                                            // when present so a shortcut or widget gets a default
                                            // title.
                                            String folder = null;
                                            if (item.tag != null) {
                                                folder_id = item.tag;
                                                folder = item.tag;
                                            } else {
                                                folder_id = item.calendar_id;
                                                if (folder_id != null && folder_id.length() > 0) {
                                                    AccountObject cal = calhash.get(folder_id);
                                                    folder = cal.name;
                                                } else {
                                                    folder = "";
                                                }
                                            }
                                            folderList.setSummary(item.title);
                                            if (itemLabel != null)
                                                itemLabel.setText(folder);
                                        }
                                    });
                            return true;
                        }
                    }
            );
        }

        itemList = findPreference("_item");
        if (itemList != null) {
            // item_id comes from the shortcut extra or the widget store; the summary and the label
            // fallback use the item's title when it is still found.
            if (item_id != null) {
                final ItemObject item = Tools.getItemObject(this, global_settings, item_id);
                if (item != null) {
                    folder_label = item.title;
                    itemList.setSummary(folder_label);
                }
            }
            itemList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            final ArrayList<String> lvalues = new ArrayList<>();
                            final ArrayList<String> lentries = new ArrayList<>();
                            ItemListFilter filter = new ItemListFilter();
                            filter.searchContent = false;
                            filter.view = SortClass.VIEWS_ALL;
                            filter.tag = null;
                            // Narrows the item list to the chosen folder: a numeric id goes into
                            // filter.cals as a calendar, anything else into filter.tag; with no
                            // folder all items are listed.
                            if (folder_id != null && folder_id.length() > 0) {
                                if (Tools.isNumeric(folder_id))
                                    filter.cals = new String[] {folder_id};
                                else
                                    filter.tag = folder_id;
                            }
                            int i = 0;
                            String search = "";
                            // The widget list starts with a "none" row mapped to a null id and is
                            // restricted by the search pattern passed to getItemList.
                            if (isWidgetConfigure) {
                                lentries.add(getResources().getString(R.string.none));
                                lvalues.add(null);
                                search = "%[!CheckList!]";
                            }

                            ItemListHolder ilh = Tools.getItemList(SettingsView.this, global_settings, filter, search, null, false, itc, null);
                            int pos = -1;
                            while (i < ilh.mList.size()) {
                                ItemObject item = ilh.mList.get(i);
                                String item_id = Tools.getObjectId(item);
                                if (SettingsView.this.item_id != null && SettingsView.this.item_id.equals(item_id))
                                    pos = i;
                                lentries.add(item.title);
                                lvalues.add(item_id);
                                i++;
                            }
                            // Shifts the match past the "none" row; with no match pos goes from -1
                            // to 0, so "none" is pre-checked. Outside the widget -1 stays and no
                            // row is checked.
                            if (isWidgetConfigure)
                                pos++;

                            new AlertDialog.Builder(SettingsView.this)
                                    .setTitle(R.string.list)
                                    .setSingleChoiceItems(lentries.toArray(new CharSequence[lentries.size()]), pos,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int position) {
                                                    // Only the field changes here; the widget path saves
                                                    // it in finishActivity, and the shortcut path puts
                                                    // it in the shortcut intent as "server_id".
                                                    item_id = lvalues.get(position);
                                                    if (itemLabel != null)
                                                        itemLabel.setText(lentries.get(position));
                                                    itemList.setSummary(lentries.get(position));
                                                    dialog.dismiss();
                                                }
                                            })
                                    .create().show();
                            return true;
                        }
                    }
            );
        }

        nfolderList = findPreference("_notification_service_folder");
        if (nfolderList != null) {
            final IndexedHashMap<String, AccountObject> calhash = Tools.getAccountList(this, null, true);
            if (calhash.size() > 0) {
                AccountObject cal = calhash.get(nfolder_id);
                String nfolder_label;
                // Same label rules as the main folder: known account gives its folder name,
                // numeric but unknown gives empty, otherwise the tag key itself.
                if (cal != null)
                    nfolder_label = Tools.getFolderName(cal);
                else
                if (Tools.isNumeric(nfolder_id))
                    nfolder_label = "";
                else
                    nfolder_label = nfolder_id;
                nfolderList.setSummary(nfolder_label);
            }
            nfolderList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            DrawerList.selectFolder(SettingsView.this, R.string.folder, calhash, itc,
                                    new DrawerList.OnSelectFolder() {
                                        @Override
                                        public void onSelectItem(DrawerItem item) {
                                            if (item.tag != null)
                                                nfolder_id = item.tag;
                                            else
                                                nfolder_id = item.calendar_id;
                                            nfolderList.setSummary(item.title);
                                            // All four folder ids are persisted at once so the
                                            // notification service, which reads its folder from
                                            // settings, sees the new choice; a running service is
                                            // then restarted.
                                            setFolders();

                                            if (global_settings.getBoolean("_notification_service", false)) {
                                                NotificationService.updateService(SettingsView.this, true, true);
                                            }
                                        }
                                    }, true);
                            return true;
                        }
                    }
            );
        }
        
        bfolderList = findPreference("_badge_folder");
        if (bfolderList != null) {
            final IndexedHashMap<String, AccountObject> calhash = Tools.getAccountList(this, null, true);
            if (calhash.size() > 0) {
                AccountObject cal = calhash.get(bfolder_id);
                String bfolder_label;
                if (cal != null)
                    bfolder_label = Tools.getFolderName(cal);
                else
                if (Tools.isNumeric(bfolder_id))
                    bfolder_label = "";
                else
                    bfolder_label = bfolder_id;
                bfolderList.setSummary(bfolder_label);
            }
            bfolderList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            DrawerList.selectFolder(SettingsView.this, R.string.folder, calhash, itc,
                                    new DrawerList.OnSelectFolder() {
                                        @Override
                                        public void onSelectItem(DrawerItem item) {
                                            // The badge and calendar folder picks only update
                                            // fields and summaries; they reach the store when
                                            // setFolders runs from finishActivity on the main
                                            // screen.
                                            if (item.tag != null)
                                                bfolder_id = item.tag;
                                            else
                                                bfolder_id = item.calendar_id;
                                            bfolderList.setSummary(item.title);
                                        }
                                    }, true);
                            return true;
                        }
                    }
            );
        }

        cfolderList = findPreference("_integrate_calendar_folder");
        if (cfolderList != null) {
            final IndexedHashMap<String, AccountObject> calhash = Tools.getAccountList(this, null, true);
            if (calhash.size() > 0) {
                AccountObject cal = calhash.get(cfolder_id);
                String cfolder_label;
                if (cal != null) {
                    cfolder_label = Tools.getFolderName(cal);
                } else if (!Tools.isNumeric(cfolder_id)) {
                    cfolder_label = cfolder_id;
                } else {
                    cfolder_label = "";
                }
                cfolderList.setSummary(cfolder_label);
            }
            cfolderList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            DrawerList.selectFolder(SettingsView.this, R.string.folder, calhash, itc,
                                    new DrawerList.OnSelectFolder() {
                                        @Override
                                        public void onSelectItem(DrawerItem item) {
                                            if (item.tag != null)
                                                cfolder_id = item.tag;
                                            else
                                                cfolder_id = item.calendar_id;
                                            cfolderList.setSummary(item.title);
                                        }
                                    }, true);
                            return true;
                        }
                    }
            );
        }

        favoriteCalendars= findPreference("_favorite_calendars");
        if (favoriteCalendars != null) {
            favoriteCalendars.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            final ArrayList<String> mylist = new ArrayList<>();
                            // Stored as a comma-delimited string; on save a leading comma is
                            // written and every entry is followed by one, so ["a", "b"] becomes
                            // ",a,b,". The list is edited by selectCalendars and the runnable
                            // writes it back.
                            String[] list = settings.getString("_favorite_calendars", "").split(",");
                            for(String s : list)
                                mylist.add(s);
                            CalendarIntegration.selectCalendars(SettingsView.this, mylist, new Runnable() {
                                @Override
                                public void run() {
                                    String newlist = ",";
                                    for(String s : mylist)
                                        newlist += s + ",";
                                    Editor editor = settings.edit();
                                    editor.putString("_favorite_calendars", newlist);
                                    PreferenceWrapper.apply(editor);
                                }
                            });
                            return true;
                        }
                    }
            );
        }

        itemLabel = (EditTextPreference) findPreference("_label");
        if (itemLabel != null) {
            // Prefills the label with the last folder or item title computed above, which may
            // still be null.
            itemLabel.setText(folder_label);
        }

        integrateCalendar = (SwitchPreference) this.findPreference("_integrate_with_calendar");
        integrateCalendarNodue = (CheckBoxPreference) this.findPreference("_integrate_calendar_nodue");
        integrateCalendarMode = (ListPreference) this.findPreference("_integrate_calendar_mode");
        integrateCalendarColor = (ColorPreference) this.findPreference("_integrate_calendar_color");
        if (integrateCalendarColor != null) {
            // Shows the colour currently read from the calendar integration rather than a value
            // held by the preference itself.
            integrateCalendarColor.saveValue(CalendarIntegration.getCalendarColor(this));
            integrateCalendarColor.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                // Dialog id 0 routes the result to the calendar branch of
                                // onColorSelected; any failure, including a LinkageError from the
                                // picker library, is swallowed and the click still counts as
                                // handled.
                                ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder()
                                        .setColor(CalendarIntegration.getCalendarColor(SettingsView.this));
                                builder.setDialogId(0);
                                builder.show(SettingsView.this);
                            } catch(LinkageError | Exception ignored) {
                            }

                            return true;
                        }
                    });
        }

        task_views = this.findPreference("_task_views");
        if (task_views != null){
            task_views.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // The boolean picks tasks (true) or notes (false); the runnable
                            // refreshes both view summaries through updateInfo after the selection
                            // is applied.
                            sortClass.selectViews(SettingsView.this, settings, true, false, null,
                                    new ItemTagsClass(SettingsView.this, "views", true),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            updateInfo();
                                        }
                                    }, null, 0);
                            return true;
                        }
                    }
            );
        }

        note_views = this.findPreference("_note_views");
        if (note_views != null) {
            note_views.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            sortClass.selectViews(SettingsView.this, settings, false, false, null,
                                    new ItemTagsClass(SettingsView.this, "views", true),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            updateInfo();
                                        }
                                    }, null, 0);
                            return true;
                        }
                    }
            );
        }

        audioPref = this.findPreference("audioItem");
        if (audioPref != null) {
            audioPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            try {
                                // The current sound is preselected in the ringtone picker; with
                                // nothing stored the existing URI extra is null. The picked URI
                                // comes back in onActivityResult under RING_SELECT.
                                String defaultValue = settings.getString("audio_notification", null);
                                Uri defNotificationUri = null;
                                if (defaultValue != null)
                                    defNotificationUri = Uri.parse(defaultValue);
                                Intent notificationIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                                notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defNotificationUri);
                                startActivityForResult(notificationIntent, RING_SELECT);
                            } catch(Exception ignored) { }
                            return true;
                        }
                    }
            );
        }

        reminderLedColor = (ColorPreference) this.findPreference("_reminder_led_color");
        if (reminderLedColor != null) {
            // Summary shows the RGB part only as six hex digits, dropping alpha.
            ledColor = settings.getInt("_reminder_led_color", 0xff0000ff);
            reminderLedColor.setSummary(String.format("#%06X", (0xFFFFFF & ledColor)));
            reminderLedColor.saveValue(ledColor);

            reminderLedColor.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder()
                                        .setColor(ledColor);
                                // Dialog id 1 sends the picked colour to the LED branch of
                                // onColorSelected, which stores it.
                                builder.setDialogId(1);
                                builder.show(SettingsView.this);
                            } catch(LinkageError | Exception ignored) {
                            }

                            return true;
                        }
                    }
            );
        }

        Preference aboutPref = this.findPreference("aboutItem");
        if (aboutPref != null) {
            aboutPref.setTitle(Tools.getAppNameVersion(this, " "));
            aboutPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            // Five clicks on about toggle the development mode
                            aboutClickCounter++;
                            if (aboutClickCounter >= 5) {
                                aboutClickCounter = 0;
                                // Flips the stored flag each fifth click; the reset-database entry
                                // below checks it only when the screen is built.
                                boolean dev_enabled = ! settings.getBoolean("_devel_mode", false);
                                final Editor editor = settings.edit();
                                editor.putBoolean("_devel_mode", dev_enabled);
                                PreferenceWrapper.apply(editor);
                                Toast.makeText(SettingsView.this, String.format(getResources().getString(R.string.devel_mode), Boolean.toString(dev_enabled)), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
            );
        }
        
        preference = findPreference("whatsNew");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            final WhatsNewDialog wnd = new WhatsNewDialog(SettingsView.this);
                            wnd.forceShow(16);
                            return true;
                        }
                    });
        }

        preference = findPreference("_passcode");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(SettingsView.this, PasscodePreferencesActivity.class);
                            startActivity(intent);
                            return true;
                        }
                    }
            );
        }

        preference = this.findPreference("sendFeedback");
        if (preference != null) {
            preference.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            // Licence status and account are appended to the feedback text only
                            // while a license object exists, which is between onStart and onStop.
                            FeedbackClass.sendFeedback(SettingsView.this, findPreference("aboutItem").getTitle().toString(), "", license != null ? "Licensed: " + license.isLicensed() + "\nGoogle Account: " + license.get_license_account() : "");
                            return true;
                        }
                    }
            );
        }

        this.licenseKey = (EditTextPreference) this.findPreference("license_key");
        this.licenseRef = (Preference) this.findPreference("license_reference");
        this.licenseStatus = (Preference) this.findPreference("license_status");
        this.licensePurchase = (Preference) this.findPreference("license_purchase");
        // Reference and status handlers are attached only when the purchase entry exists, so these
        // preferences are assumed to come together.
        if (licensePurchase != null) {
            licensePurchase.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            license.purchase();
                            return true;
                        }
                    }
            );
            this.licenseRef.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            ClipboardManager clipBoard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("label", licenseRef.getSummary());
                            clipBoard.setPrimaryClip(clipData);
                            Toast.makeText(SettingsView.this, getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
            );
            this.licenseStatus.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            licenseStatusTapCounter++;
                            // With LICENSE_TAP_CONSUME at 10, the tenth tap warns and starts
                            // billing, the eleventh consumes the purchase, resets the counter and
                            // refreshes the licence summaries.
                            if (licenseStatusTapCounter == LICENSE_TAP_CONSUME) {
                                Toast.makeText(SettingsView.this, "License will be consumed with the next tap. Do not tap again!", Toast.LENGTH_SHORT).show();
                                license.initBilling();
                            }
                            if (licenseStatusTapCounter > LICENSE_TAP_CONSUME) {
                                license.consume();
                                licenseStatusTapCounter = 0;
                                updateInfo();
                            }
                            return true;
                        }
                    }
            );
        }

        Preference faq = this.findPreference("faq");
        if (faq != null) {
            faq.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://vendor.example/applications/notes-with-activesync.html#faq"));
                                startActivity(intent);
                            } catch (Exception ignored) { }
                            return true;
                        }
                    }
            );
        }

        Preference privacy = this.findPreference("privacy_policy");
        if (privacy != null) {
            privacy.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://vendor.example/privacy/privacypolicy.htm"));
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    }
            );
        }

        final PreferenceCategory debug_category = (PreferenceCategory) findPreference("_debug_category");
        if (debug_category != null) {
            Preference reset_database = findPreference("_reset_database");
            reset_database.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference arg0) {
                            ItemContentProviderMapper.deleteSystemDatabase(SettingsView.this);
                            return true;
                        }
                    }
            );
            // The reset entry is attached first and then removed unless development mode is on, so
            // it only appears for that mode.
            if (!settings.getBoolean("_devel_mode", false))
                debug_category.removePreference(reset_database);
        }

        // Walks every preference once to set its summary; loaded is still false here in the normal
        // order, so no side effects run.
        for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
            initSummary(getPreferenceScreen().getPreference(i));
    }

    /**
     * True means the app is not exempt from battery optimization; an exception gives false, which
     * hides the entry.
     */
    private boolean checkBatteryOptimized() {
        try {
            return !((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
        } catch(Exception ignored) {
        }
        return false;
    }

    /**
     * Same list layout as the add-category picker, with row 0 empty and tag i at row i + 1, but
     * here the empty row is stored as the empty string rather than removed.
     */
    private void setSwipeQuickCategory() {
        ItemTagsClass itc = new ItemTagsClass(this);
        itc.load(true);

        String val = settings.getString("_swipe_quick_category", null);
        final ArrayList<String> lvalues = new ArrayList<>();
        lvalues.add("");
        int i = 0;
        int pos = 0;
        while (i < itc.hash.size()) {
            Tag tag = itc.hash.get(i);
            lvalues.add(tag.key);
            if (tag.key.equals(val))
                pos = i + 1;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.tag)
                .setSingleChoiceItems(lvalues.toArray(new CharSequence[lvalues.size()]), pos,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                String val = lvalues.get(position);
                                Editor editor = settings.edit();
                                editor.putString("_swipe_quick_category", val);
                                PreferenceWrapper.apply(editor);
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the chosen language applies from the moment the activity gets
        // its context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // The sort view result is forwarded without returning, so updateInfo at the end still
        // refreshes the summaries.
        if (requestCode == SortClass.SORT_VIEWS_ACTIVITY_RESULT)
            sortClass.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == RING_SELECT) {
            // A null picked URI, which the picker gives for silent, removes the stored sound
            // through setAudio.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null)
                setAudio(uri.toString());
            else
                setAudio(null);
        }
        if (resultCode == RESULT_OK && requestCode == IMPORTDB_REQUEST_CODE) {
            // After an import the app's launch activity is started with CLEAR_TOP, and the method
            // returns before updateInfo since the screen is being replaced.
            BackupAgent.importDB(this, this, data.getData());

            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            return;
        }
        if (resultCode == RESULT_OK && requestCode == IMPORT_BACKUP_REQUEST_CODE) {
            // The runnable finishes once, guarded by restore_finish, and onDestroy then relaunches
            // the app; the toast shows only when requestRestore returns true.
            if (BackupAgent.requestRestore(this, new Runnable() {
                @Override
                public void run() {
                    if (!restore_finish) {
                        restore_finish = true;
                        finish();
                    }
                }
            }, data.getData())) {
                Toast.makeText(this, String.format(getResources().getString(R.string.app_restore_done), data.getData().toString()), Toast.LENGTH_LONG).show();
            }
            return;
        }
        updateInfo();
    }

    private void copyDatabaseToSDCard() {
        String path = getFilesDir().getParent() + "/databases/notes.db";
        String path2 = SystemClass.getSDCardPath() + "/" + getPackageName() + ".Database.db";
        try {
            SystemClass.copyFile(new File(path), new File(path2));
        } catch (Exception ex) {
            LogClass.d(this.getClass(), "", ex);
        }
    }

    protected void onPause()
    {
        super.onPause();

        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        // Leaving the screen restarts the notification service if it is enabled, so any folder or
        // option changes take effect.
        if (global_settings.getBoolean("_notification_service", false)) {
            NotificationService.updateService(this, true, true);
        }
    }

    public void onStart()
    {
        super.onStart();

        // A license object exists only while started and only on screens with the licence key
        // field; the callback reloads its state, refreshes summaries and rebuilds the menu so the
        // purchase item follows the trial state.
        if (this.licenseKey != null) {
            license = new LicenseClass();
            license.init(this, this, global_settings, new LicenseClass.OnLicenseStatus() {
                @Override
                public void onStatus(LicenseClass license) {
                    license.load();
                    updateInfo();
                    invalidateOptionsMenu();
                }
            });
            license.check_purchase();
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        ThemeClass.skinOnDestroy(this);

        // Set by the restore callback; relaunching in a new task after the restore so the app
        // comes back with the restored data. Failures are ignored.
        if (restore_finish) {
            try {
                final Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mStartActivity);
            } catch(Exception ignored) {
            }
        }
    }

    public void onStop() {
        super.onStop();
        if (license != null) {
            license.done();
            license = null;
        }
    }

    protected void onResume()
    {
        super.onResume();

        // Sort settings are reloaded before the listener is registered and updateInfo runs,
        // because the view summaries are read through sortClass.
        sortClass.loadSettings(settings);

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        updateInfo();

        // Set last so changes made from now on run their side effects in updatePrefSummary.
        loaded = true;
    }

    private void initSummary(Preference p)
    {
        // Categories and nested screens are walked recursively; only leaf preferences get a
        // summary.
        if (p instanceof PreferenceCategory)
        {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for(int i = 0; i < pCat.getPreferenceCount(); i++)
                initSummary(pCat.getPreference(i));
        } else
        if (p instanceof PreferenceScreen)
        {
            PreferenceScreen pCat = (PreferenceScreen) p;
            for(int i = 0; i < pCat.getPreferenceCount(); i++)
                initSummary(pCat.getPreference(i));
        }
        else
        {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p)
    {
        try {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                // A list shows its selected entry text; a null entry gives an empty summary.
                p.setSummary(listPref.getEntry());
                // Changing the calendar mode while integration is on deletes the synced calendar
                // and syncs everything again in the new mode.
                if (p.getKey().equalsIgnoreCase("_integrate_calendar_mode")) {
                    if (loaded && integrateCalendar.isChecked()) {
                        CalendarIntegration.deleteCalendar(this, true);
                        CalendarIntegration.syncAll(this);
                        updateInfo();
                    }
                }
                if (p.getKey().equalsIgnoreCase(ThemeClass.THEME_MODE) && !isWidgetConfigure) {
                    // When processSkin reports true the rest of this method is skipped, because
                    // the screen is being rebuilt for the new skin; widget screens never restyle
                    // the activity.
                    if (ThemeClass.processSkin(this, this, settings))
                        return;
                }
            }
            if (p instanceof SwitchPreference) {
                SwitchPreference switchPref = (SwitchPreference) p;
                // Turning integration on syncs all items; turning it off deletes the calendar.
                // updateInfo then enables or disables the dependent mode, colour and no-due
                // options.
                if (p.getKey().equalsIgnoreCase("_integrate_with_calendar")) {
                    if (loaded) {
                        if (switchPref.isChecked()) {
                            CalendarIntegration.syncAll(this);
                        } else {
                            CalendarIntegration.deleteCalendar(this, true);
                        }
                        updateInfo();
                    }
                }
                if (p.getKey().equalsIgnoreCase("_notification_service")) {
                    if (loaded) {
                        // important to save it here. Notification service will read it from settings
                        Editor editor = settings.edit();
                        editor.putString("_notification_service_folder", nfolder_id);
                        PreferenceWrapper.apply(editor);
                        NotificationService.updateService(this, switchPref.isChecked(), false);
                    }
                }
                if (p.getKey().equalsIgnoreCase("_reminder_notification")) {
                    if (loaded) {
                        if (switchPref.isChecked()) {
                            // When the reminder notification has been selected, schedule a job so that reminders can be scheduled again
                            Intent intent = new Intent(this, ServiceJobClass.class);
                            intent.setAction("org.valrimex.inote.ACTION_RESCHEDULE");
                            intent.putExtra("ignore_past", false);
                            ServiceJobClass.enqueueWork(this, intent);
                        } else {
                            // Clear all notifications
                            ServiceJobClass.clearAllNotifications(this);
                        }
                    }
                }
            }
            // Clearing the badge option removes the current badge; the floating icon option
            // redraws the window and starts or stops its service to match.
            if (p instanceof CheckBoxPreference) {
                CheckBoxPreference checkboxPref = (CheckBoxPreference) p;
                if (p.getKey().equalsIgnoreCase("_badge_icon")) {
                    if (loaded && !checkboxPref.isChecked()) {
                        BadgeClass.setBadge(this, null);
                    }
                }
                if (p.getKey().equalsIgnoreCase("_floating_icon")) {
                    if (loaded) {
                        StandOutWindow.requestDraw(SettingsView.this);
                        FloatingIcon.updateService(this, checkboxPref.isChecked());
                    }
                }
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                String val = editTextPref.getText();
                boolean special_case = false;
                // A null or empty text marks the special case, in which several keys fall back to
                // a fixed summary instead of an empty one.
                if (val == null || val.length() == 0)
                    special_case = true;
                if (p.getKey().equalsIgnoreCase("pass_field")) {
                    // The password summary shows one asterisk per character, so "abc" shows as
                    // "***", and an empty value shows nothing.
                    if (special_case)
                        p.setSummary("");
                    else
                        p.setSummary(StringClass.leftPad("", val.length(), "*"));
                } else if (p.getKey().equalsIgnoreCase("_label") && special_case) {
                    p.setSummary(getResources().getString(R.string.label_desc));
                } else if (p.getKey().equalsIgnoreCase("_integrate_location")) {
                    p.setSummary(getResources().getString(R.string.integrate_location_summary));
                } else if (p.getKey().equalsIgnoreCase("_eas_device_type") && special_case) {
                    p.setSummary(getResources().getString(R.string.eas_device_type));
                } else if (p.getKey().equalsIgnoreCase("_check_list_separators") && special_case) {
                    p.setSummary(getResources().getString(R.string.check_list_separators_summary));
                } else if (p.getKey().equalsIgnoreCase("_html_body")) {
                    // summary is left unchanged
                } else if (p.getKey().equalsIgnoreCase("license_key")) {
                    // A changed key is cached and triggers a purchase check; this uses license,
                    // which exists only while the activity is started, and any exception is caught
                    // below.
                    if (loaded && val != null) {
                        if (!val.equals(licenseKeyCache)) {
                            licenseKeyCache = val;
                            license.check_purchase();
                            updateInfo();
                        }
                    }
                 } else
                    p.setSummary(val);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // A key with no preference on this screen gives null, which matches no instanceof branch,
        // so nothing happens.
        Preference p = findPreference(key);
        updatePrefSummary(p);
    }

    /**
     * Writes the four folder fields together; a null id removes its key.
     */
    private void setFolders() {
        Editor editor = settings.edit();
        editor.putString("_folder", folder_id);
        editor.putString("_notification_service_folder", nfolder_id);
        editor.putString("_badge_folder", bfolder_id);
        editor.putString("_integrate_calendar_folder", cfolder_id);
        PreferenceWrapper.apply(editor);
    }

    private void finishActivity() {
        // The result depends on the mode, and each branch only sets a result when its required
        // value is present, so backing out with nothing chosen finishes without RESULT_OK.
        if (isShortcutConfigure) {
            if (isTasker) {
                // The plug-in result carries the folder plus one string for each field of a new
                // item; when the host can replace variables at fire time those keys are marked for
                // replacement.
                if (folder_id != null && folder_id.length() > 0) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString(SHORTCUT_EXTRA_DEFAULT, folder_id);
                    bundle.putString("org.valrimex.inote.TITLE", getString(R.string.tasker_var_title));
                    bundle.putString("org.valrimex.inote.DESCRIPTION", getString(R.string.tasker_var_desc));
                    bundle.putString("org.valrimex.inote.CATEGORY", getString(R.string.tasker_var_category));
                    bundle.putString("org.valrimex.inote.START", getString(R.string.tasker_var_start));
                    bundle.putString("org.valrimex.inote.DUE", getString(R.string.tasker_var_due));
                    bundle.putString("org.valrimex.inote.REMINDER", getString(R.string.tasker_var_reminder));
                    bundle.putString("org.valrimex.inote.PRIORITY", getString(R.string.tasker_var_priority));
                    bundle.putString("org.valrimex.inote.VISIBILITY", getString(R.string.tasker_var_visibility));
                    intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                    intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", "Data");
                    if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(this)) {
                        TaskerPlugin.Setting.setVariableReplaceKeys(bundle, new String[] {
                                "org.valrimex.inote.TITLE",
                                "org.valrimex.inote.DESCRIPTION",
                                "org.valrimex.inote.CATEGORY",
                                "org.valrimex.inote.START",
                                "org.valrimex.inote.DUE",
                                "org.valrimex.inote.REMINDER",
                                "org.valrimex.inote.PRIORITY",
                                "org.valrimex.inote.VISIBILITY",
                        });
                    }
                    setResult(RESULT_OK, intent);
                }
            } else {
                if (isShortcutEdit) {
                    // Editing needs a non-empty label. With the SHORTCUT_EXTRA_CREATE extra the
                    // shortcut is created through ShortcutClass; otherwise the launcher receives
                    // the legacy shortcut extras as the result.
                    String label = settings.getString("_label", "");
                    if (label.length() > 0) {
                        Intent shortcutIntent = new Intent("org.valrimex.inote.SHORTCUT");
                        shortcutIntent.putExtra("folder_id", folder_id);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (item_id != null)
                            shortcutIntent.putExtra("server_id", item_id);

                        if (getIntent().getStringExtra(SHORTCUT_EXTRA_CREATE) != null) {
                            ShortcutClass.createShortcut(this, label, shortcutIntent, default_shortuct_icon != -1 ? default_shortuct_icon : R.drawable.icon);
                        } else {
                            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, default_shortuct_icon != -1 ? default_shortuct_icon : R.drawable.icon);
                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                            setResult(RESULT_OK, intent);
                        }
                    }
                } else {
                    if (folder_id != null && folder_id.length() > 0) {
                        Intent shortcutIntent;
                        Intent.ShortcutIconResource iconResource;
                        // Any "_add_mode" other than the default "0" builds a voice shortcut with
                        // the voice icon; "0" builds a quick-add shortcut. A picked icon replaces
                        // either default, and an empty label falls back to the voice shortcut
                        // title.
                        if (!"0".equals(settings.getString("_add_mode", "0"))) {
                            shortcutIntent = new Intent("org.valrimex.inote.SHORTCUT_VOICE");
                            iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.voice_icon);
                            shortcutIntent.putExtra("quick_voice", "1");
                        } else {
                            shortcutIntent = new Intent("org.valrimex.inote.SHORTCUT");
                            iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
                            shortcutIntent.putExtra("quick_add", "1");
                            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        shortcutIntent.putExtra("folder_id", folder_id);
                        if (default_shortuct_icon != -1)
                            iconResource = Intent.ShortcutIconResource.fromContext(this, default_shortuct_icon);
                        String label = settings.getString("_label", null);

                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label == null || label.length() <= 0 ? getResources().getString(R.string.shortcut_voice_title) : label);
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                        setResult(RESULT_OK, intent);
                    }
                }
            }
        }

        if (!isShortcutConfigure) {
            // The widget gets its folder and item in its own store, the host gets RESULT_OK with
            // the widget id, and the broadcast asks WidgetProvider to redraw with the new
            // settings.
            if (isWidgetConfigure) {	
                final Editor editor = settings.edit();
                editor.putString("_folder", folder_id);
                editor.putString("_item", item_id);
                PreferenceWrapper.apply(editor);
                final Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);

                final Intent intent = new Intent(this, WidgetProvider.class);
                intent.setAction("UPDATE_ACTION");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                sendBroadcast(intent);
            } else {
                setFolders();
            }
        }
        // Every path finishes, whether or not a result was set.
        finish();
    }

    private void updateInfo() {
        if (audioPref != null) {
            String label = null;
            String defaultValue = settings.getString("audio_notification", null);
            // The summary uses the ringtone title when the stored URI resolves; otherwise, or on
            // any failure, it shows the default summary text.
            if (defaultValue != null) {
                try {
                    Uri defNotificationUri = Uri.parse(defaultValue);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, defNotificationUri);
                    if (ringtone != null)
                        label = ringtone.getTitle(this);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (label != null)
                audioPref.setSummary(label);
            else
                audioPref.setSummary(R.string.audio_notification_summary);
        }
        if (note_views != null) {
            ItemTagsClass itc = new ItemTagsClass(this, "views", true);
            // Each summary joins grouping, sorting and filtering values with commas, tasks with
            // true and notes with false.
            task_views.setSummary(sortClass.getGroupValue(this, settings, true) + ", " + sortClass.getSortValue(this, settings, true) + ", "  + sortClass.getFilterValue(this, true, itc));
            note_views.setSummary(sortClass.getGroupValue(this, settings, false) + ", " + sortClass.getSortValue(this, settings, false) + ", " + sortClass.getFilterValue(this, false, itc));
        }
        if (languagePref != null) {
            ThemeClass.LanguageInfo linfo = ThemeClass.getLanguageInfo(this, settings);
            languagePref.setSummary(linfo.lentries.get(linfo.position));
        }
        // Licence fields are refreshed only while a license object exists; once licensed, purchase
        // and key entry are disabled.
        if (licenseKey != null && license != null) {
            licenseStatus.setSummary(license.isLicensed() ? getString(R.string.licensed) : String.format(getString(R.string.trial_days), license.getTrialDays()));
            licensePurchase.setEnabled(!license.isLicensed());
            licenseRef.setSummary(license.get_license_reference());
            licenseKey.setEnabled(!license.isLicensed());
            licenseKey.setSummary(license.getLicenseKey());
        }
        if (integrateCalendar != null) {
            // Mode, colour and no-due options follow the integration switch so they can only be
            // changed while it is on.
            boolean on = integrateCalendar.isChecked();
            integrateCalendarMode.setEnabled(on);
            integrateCalendarColor.setEnabled(on);
            integrateCalendarNodue.setEnabled(on);
        }
    }
    
    /**
     * A null value removes the key, so the summary falls back to the default text in updateInfo.
     */
    private void setAudio(String audio) {
        Editor editor = settings.edit();
        if (audio != null)
            editor.putString("audio_notification", audio);
        else
            editor.remove("audio_notification");
        PreferenceWrapper.apply(editor);
        updateInfo();
    }
    
    private int aboutClickCounter = 0;
    private int licenseStatusTapCounter = 0;
    /**
     * Tap count on the licence status entry at which the consume warning appears; one more tap
     * consumes.
     */
    private static final int LICENSE_TAP_CONSUME = 10;
    private LicenseClass license;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key builds the result and finishes here, and is taken, so onBackPressed does
        // not build it again when the key comes up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The result is built and saved before the default back handling finishes the activity.
        finishActivity();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (menu_settings != 0)
            getMenuInflater().inflate(menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.purchase);
        // The purchase item shows only while a license object exists and reports a trial.
        if (item != null)
            item.setVisible(license != null && license.isTrial());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            // The home button goes through finishActivity so the same saving and result rules
            // apply as for back.
            case android.R.id.home:
                finishActivity();
                break;
            case R.id.purchase:
                if (license != null && license.isTrial())
                    license.purchase();
                break;
        }
        return true;
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Ids match those given to the two builders in postProcess: 0 is the calendar colour, 1
        // the reminder LED.
        switch (dialogId) {
            case 0:
                CalendarIntegration.setCalendarColor(this, color);
                // Reads the colour back from the calendar integration so the preference shows what
                // was actually stored.
                integrateCalendarColor.saveValue(CalendarIntegration.getCalendarColor(this));
                break;
            case 1:
                ledColor = color;
                Editor editor = settings.edit();
                editor.putInt("_reminder_led_color", ledColor);
                PreferenceWrapper.apply(editor);
                // Same "#%06X" formatting as in postProcess, e.g. 0xff00ff00 shows as "#00FF00".
                reminderLedColor.setSummary(String.format("#%06X", (0xFFFFFF & ledColor)));
                reminderLedColor.saveValue(ledColor);
                break;
       }
    }
}
