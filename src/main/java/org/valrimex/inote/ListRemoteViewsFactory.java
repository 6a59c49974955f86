/*
 * Supplies the rows of a home-screen collection widget from the app's notes and tasks.
 * onDataSetChanged reads global and per-widget preferences into fields and loads an item list for
 * the configured folder or tag. It then either sorts that list or, when a single item is
 * configured, replaces it with one row per checklist line. getViewAt, getCount and getItemId all
 * read holder.mList and those fields, so they reflect the latest refresh. onCreate must run before
 * onDataSetChanged because it sets settings and sortClass.
 */
package org.valrimex.inote;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.DebugClass;
import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context mContext;
    /**
     * Read from the creating intent, or INVALID_APPWIDGET_ID if the extra is absent; it selects
     * which widget's preference file onCreate loads.
     */
    private int mAppWidgetId;
    private SharedPreferences global_settings;
    private SharedPreferences settings;
	/**
	 * Stays null until the first onDataSetChanged; getViewAt, getCount and getItemId catch the
	 * resulting exception and return null, 0 and -1.
	 */
	private ItemListHolder holder = null;
	private SortClass sortClass;
	private IndexedHashMap<String, AccountObject> calhash;
	private ItemTagsClass tags;
	/**
	 * Created once and kept across refreshes, then handed to getItemOwnerInfo for every row.
	 */
	private AccountCache folder_cache = new AccountCache();
	/**
	 * These initial values serve as defaults only on the first refresh, because onDataSetChanged
	 * passes each field's current value as the fallback when reading its preference.
	 */
	private boolean dark_mode = false;
	private boolean tasks_overdue_end = false;
	private boolean tasks_no_due_first = false;
	private boolean no_category_top = false;
	private boolean item_tags_color = true;
	private boolean hide_checked = true;
	private boolean red_overdue = true;
	private boolean overdue_today = true;
	private int font_title_size = 0;
	private int font_preview_size = 0;
	private String due_mode = "0";
	private boolean highlight_notified = true;
	private boolean is_checklist = false;
	private boolean tasks_display_due = true;
	private int skin_style = 0;
	/**
	 * Midnight of the current day, recomputed on each refresh; getViewAt checks for null before
	 * using it in the overdue test.
	 */
	private Date today;
	
	public ListRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
    public void onCreate() {
		settings = WidgetService.getPreferences(mContext, mAppWidgetId);
		global_settings = PreferenceWrapper.getDefaultSharedPreferences(mContext);
		sortClass = new SortClass();
		DebugClass.init(mContext, DebugClass.LOG_THREAD_ID);
	}

	@Override
    public void onDataSetChanged() {
		// The reads run under this process's own identity rather than the widget host's, and the
		// finally block restores the caller's identity even if loading throws.
		final long identityToken = Binder.clearCallingIdentity();
        try {
    		// Times are cleared so a task due today does not count as overdue, since getViewAt
    		// only marks due dates strictly before this midnight.
    		Calendar calendar = Calendar.getInstance();
    		Tools.clearTime(calendar);
    		today = calendar.getTime();
    		sortClass.loadSettings(settings);
    		LocaleHelper.processLanguage(mContext, null, global_settings);
        	LogClass.isDebugLog = global_settings.getBoolean("_debug", false);
        	tasks_overdue_end = global_settings.getBoolean("_tasks_overdue_end", tasks_overdue_end);
        	tasks_no_due_first = global_settings.getBoolean("_tasks_no_due_first", tasks_no_due_first);
        	no_category_top = global_settings.getBoolean("_no_category_top", no_category_top);
        	item_tags_color = global_settings.getBoolean("_item_tags_color", item_tags_color);
        	red_overdue = global_settings.getBoolean("_red_overdue", red_overdue);
        	overdue_today = global_settings.getBoolean("_overdue_today", overdue_today);
        	due_mode = global_settings.getString("_due_mode", due_mode);
        	highlight_notified = global_settings.getBoolean("_highlight_notified", highlight_notified);
        	hide_checked = settings.getBoolean("_hide_checked", hide_checked);
        	dark_mode = ThemeClass.isSettingsDarkMode(mContext, settings);
        	// A missing font size parses from "0", and getViewAt only applies sizes above zero, so
        	// the layout's own size is kept.
        	font_preview_size = StringClass.stringToInt(settings.getString("_preview_font_size", "0"));
        	font_title_size = StringClass.stringToInt(settings.getString("_title_font_size", "0"));
        	String folder = settings.getString("_folder", null);
        	String item = settings.getString("_item", null);
        	// A configured item switches the widget into checklist mode for that one item.
        	is_checklist = item != null;
        	skin_style = StringClass.stringToInt(settings.getString("_skin_style", "0"));
    		boolean no_foldername = settings.getBoolean("_hide_label", false);
        	tasks_display_due = settings.getBoolean("_tasks_display_due", false);
    		
    		ItemListFilter filter = new ItemListFilter();
    		filter.tag = null;
    		filter.searchContent = false;
    		filter.searchCollator = false;
    		tags = new ItemTagsClass(mContext);
    		tags.load(global_settings.getBoolean("_tags_sort", false));
    		boolean isTask = true;
    		calhash = Tools.getAccountList(mContext, null);
    		AccountObject account = calhash.get(folder);
    		// When no folder is set, or it names no known account, the folder string is used as
    		// the tag filter and the list stays in task mode.
    		if (account == null || folder == null || folder.length() <= 0) {
    			filter.tag = folder;
    		} else {
    			// A known account restricts the list to that account, and the account type decides
    			// between the task and note views.
    			filter.cals = new String[] { folder };
    			isTask = ActiveSyncClient.isTaskAccount(account);
    		}
    		filter.view = isTask ? sortClass.task_view : sortClass.note_view;
    		filter._is_task = isTask;
    		holder = Tools.getItemList(mContext, global_settings, filter, "", item, is_checklist, tags, new ItemTagsClass(mContext, "views", true));
    		if (!is_checklist) {
    	    	// due_mode must hold an integer string, because Integer.valueOf throws on anything
    	    	// else.
    	    	sortClass.sortItems(mContext, calhash, holder, tags, !no_foldername, isTask, no_category_top, tasks_overdue_end, tasks_no_due_first, Integer.valueOf(due_mode), false, overdue_today);
    		} else {
    			processCheckList();
    		}
        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }
	}

	@Override
    public void onDestroy() {
	}
	
	
	/**
	 * Parses the first loaded item's description into checklist lines and emits one row per line.
	 * Each row copies the parent's ids so clicks act on the parent item, while group lines get a
	 * null id so getViewAt renders them as headers. Example: a group line followed by two entries
	 * gives three rows, a header with id null and two rows sharing the parent's id.
	 */
	private void processCheckList() {
		ArrayList<ItemObject> list = holder.mList;
    	// The list is replaced before the size check, so an empty load leaves an empty list
    	// instead of keeping raw items.
    	holder.mList = new ArrayList<ItemObject>();
    	if (list.size() < 1) {
    		return;
    	}
    	ItemObject parent = list.get(0);
    	CheckList checklist = new CheckList(parent.description, parent.is_html, hide_checked);
    	for (int i=0; i < checklist.list.size(); i++) {
    		CheckObject check = checklist.list.get(i);
    		ItemObject item = new ItemObject();
    		item.calendar_id = parent.calendar_id;
    		item.id = parent.id;
    		item.tags = parent.tags;
    		item.syncId = parent.syncId;
    		item.etag = parent.etag;
    		if (check.getGroup()) {
    			item.id = null;
    		} 
    		item.title = check.getTitle();
    		item.task = new TaskProperties();
    		item.task.completed = check.getChecked();
    		holder.mList.add(item);
    	}
	}

	/**
	 * A null id marks a header row, such as a checklist group line; these rows get no click
	 * intent, marker or icons.
	 */
	public boolean isCategory(ItemObject item) {
		return item.id == null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		ItemObject item = null;
		// A position past the end, or a list that was never loaded, gives a null row instead of an
		// exception.
		try {
			item = holder.mList.get(position);
        } catch (final Exception e) {
            return null;
        }
		int layoutid = R.layout.widget_item;
		boolean is_category = isCategory(item);
		if (is_category) {
			// The tiny skin has no header layout of its own and shares the compact one.
			layoutid = skin_style == WidgetProvider.SKIN_STYLE_NORMAL ? R.layout.widget_header_item : R.layout.widget_header_item_compact;
		} else {
			// The normal skin and any unlisted style keep widget_item.
			switch(skin_style) {
			case WidgetProvider.SKIN_STYLE_COMPACT:
				layoutid = R.layout.widget_item_compact;
				break;
			case WidgetProvider.SKIN_STYLE_TINY:
				layoutid = R.layout.widget_item_tiny;
				break;
			}
		}
		RemoteViews views = new RemoteViews(mContext.getPackageName(), layoutid);
        // setTextViewTextSize needs API 16, and header rows always keep their layout's title size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && font_title_size > 0 && !isCategory(item)) {
    		views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, font_title_size);
        }
		int color = 0;
		int color_preview = 0;
		if (!dark_mode) {
			color = mContext.getResources().getColor(R.color.widget_text_color_light);
			color_preview = mContext.getResources().getColor(R.color.widget_preview_text_color_light);
		} else {
			color = mContext.getResources().getColor(R.color.widget_text_color_dark);
			color_preview = mContext.getResources().getColor(R.color.widget_preview_text_color_dark);
		}
		// Overdue means an open task whose due date is before today's midnight. Example: due
		// yesterday turns red, while due today at 00:00 is not before midnight and stays normal.
		if (red_overdue && item._is_calendar == false && item.task != null && item.task.due != null && today != null) {
			if (!item.task.completed && item.task.due.before(today)) {
				color = mContext.getResources().getColor(R.color.red);
			}
		}
		// A reminder time already in the past also turns the title red, whether or not the task is
		// overdue.
		if (highlight_notified && item._is_calendar == false && item.task != null && item.task.getReminder(true) != null) {
			if (item.task.getReminder(true).before(new Date())) {
				color = mContext.getResources().getColor(R.color.red);
			}
		}
		views.setTextColor(R.id.title, color);
    	// setPaintFlags replaces every flag, so anti-aliasing is set again together with the
    	// strike-through used for completed tasks.
    	int paintFlags = item.task != null && item.task.completed ? Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG : Paint.ANTI_ALIAS_FLAG;
		views.setInt(R.id.title, "setPaintFlags", paintFlags);
		// Only the normal skin has a preview view; the compact and tiny layouts skip this block.
		if (skin_style == WidgetProvider.SKIN_STYLE_NORMAL) {
			boolean hasPreview = item.preview != null && item.preview.length() > 0;
			if (hasPreview) {
				views.setViewVisibility(R.id.preview, View.VISIBLE);
				views.setTextViewText(R.id.preview, item.preview);
				views.setInt(R.id.preview, "setPaintFlags", paintFlags);
				views.setTextColor(R.id.preview, color_preview);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && font_preview_size > 0) {
		    		views.setTextViewTextSize(R.id.preview, TypedValue.COMPLEX_UNIT_SP, font_preview_size);
		        }
			} else {
				views.setViewVisibility(R.id.preview, View.GONE);
			}
		}

		boolean bold = false;
        if (!isCategory(item)) {
        	Bundle bundle = new Bundle();
            // These extras are merged into the collection's pending intent template when the row
            // is tapped.
            bundle.putString(WidgetProvider.EXTRA_ITEM, Tools.getObjectId(item));
            bundle.putBoolean(WidgetProvider.EXTRA_IS_CALENDAR, item._is_calendar);
    		if (is_checklist) {
    			// In checklist mode every row carries the same item id, so the position tells
    			// which line was tapped.
    			bundle.putInt(WidgetProvider.EXTRA_POSITION, position);
    		}
            Intent intent = new Intent();
            intent.putExtras(bundle);
            views.setOnClickFillInIntent(R.id.item, intent);
            Tools.ItemOwnerInfo itemOwnerInfo = Tools.getItemOwnerInfo(mContext, calhash, tags, folder_cache, item, item_tags_color);
    		// With no owner info, the marker keeps the color from the layout.
    		if (itemOwnerInfo != null) {
    			views.setInt(R.id.marker, "setBackgroundColor", itemOwnerInfo.color);
    		}
			if (item.task != null && !item.task.completed && item.task.importance == TaskProperties.IMPORTANCE_HIGH) {
				bold = true;
			}
        	// Tasks get a checkbox except in the tiny skin; its intent adds EXTRA_CHECKED "1" so a
        	// tap on the box can be told apart from a tap on the row.
        	if (item.task != null && skin_style != WidgetProvider.SKIN_STYLE_TINY) {
        		if (dark_mode) {
        			views.setImageViewResource(R.id.checked, item.task.completed ? R.drawable.btn_check_on_holo_dark : R.drawable.btn_check_off_holo_dark);
        		}
        		else {
        			views.setImageViewResource(R.id.checked, item.task.completed ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light);
        		}
        		views.setViewVisibility(R.id.checked, View.VISIBLE);
                Bundle checkBundle = new Bundle();
                checkBundle.putString(WidgetProvider.EXTRA_ITEM, Tools.getObjectId(item));
                checkBundle.putString(WidgetProvider.EXTRA_CHECKED, "1");
                checkBundle.putBoolean(WidgetProvider.EXTRA_IS_CALENDAR, item._is_calendar);
        		if (is_checklist) {
        			checkBundle.putInt(WidgetProvider.EXTRA_POSITION, position);
        		}
                Intent checkIntent = new Intent();
                checkIntent.putExtras(checkBundle);
                views.setOnClickFillInIntent(R.id.checked, checkIntent);
        	} else {
            	views.setViewVisibility(R.id.checked, View.GONE);
        	}
        	if (skin_style == WidgetProvider.SKIN_STYLE_NORMAL) {
            	if (item.task != null) {
    	        	// The priority icon shows only for open tasks with low or high importance, as
    	        	// a back arrow for low and an info outline for high.
    	        	views.setViewVisibility(R.id.task_priority, item.task.importance != TaskProperties.IMPORTANCE_NORMAL && !item.task.completed ? View.VISIBLE : View.GONE);
    	        	if (!item.task.completed) {
    	        		if (item.task.importance == TaskProperties.IMPORTANCE_LOW) {
    	        			views.setImageViewResource(R.id.task_priority, R.drawable.menu_ic_navigation_arrow_back);
    	        		} else if (item.task.importance == TaskProperties.IMPORTANCE_HIGH) {
    	        			views.setImageViewResource(R.id.task_priority, R.drawable.menu_ic_info_outline);
    	        		}
    	        	}
            	} else {
    	        	views.setViewVisibility(R.id.task_priority, View.GONE);
            	}
            	// The reminder text shows for any open task with a reminder, but the alarm icon
            	// stays hidden for calendar items.
            	boolean hasReminder = item.task != null && item.task.getReminder() != null && !item.task.completed;
            	views.setViewVisibility(R.id.task_alarm, !hasReminder || item._is_calendar ? View.GONE : View.VISIBLE);
            	views.setViewVisibility(R.id.reminder, !hasReminder ? View.GONE : View.VISIBLE);
            	if (hasReminder) {
                	views.setTextColor(R.id.reminder, color_preview);
                	views.setTextViewText(R.id.reminder, Tools.formatDateTime(item.task.getReminder(), false, true, true, false, mContext));
            	}
            	boolean hasDue = tasks_display_due && item.task != null && item.task.due != null;
            	String due = hasDue ? Tools.taskDateToDate(item.task.due, mContext) : null;
            	// The due field is visible whenever due display is on, even for items without a
            	// due date, and is then given null text.
            	views.setViewVisibility(R.id.task_due, tasks_display_due ? View.VISIBLE : View.GONE);
            	if (tasks_display_due) {
                	views.setTextColor(R.id.task_due, color_preview);
            		views.setTextViewText(R.id.task_due, due);
            	}
            	views.setViewVisibility(R.id.task_repeat, item.task != null && item.task.recurrence != null ? View.VISIBLE : View.GONE);
        	}
        }
        // A null or empty title falls back to the no_title string resource.
        String title = item.title != null && item.title.length() != 0 ? item.title : mContext.getResources().getString(R.string.no_title);
		SpannableString spannableString = new SpannableString(title);
		if (bold) {
			spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannableString.length(), 0);
		}
		views.setTextViewText(R.id.title, spannableString);
        return views;
	}

	@Override
	public int getCount() {
		try {
			// Returns 0 while holder is still null, before the first refresh.
			return holder.mList.size();
		} catch (final Exception e) {
			return 0;
		}
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading row.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// This must be at least the number of distinct layouts getViewAt can return, which is
		// five.
		return 6;
	}

	@Override
	public long getItemId(int position) {
		try {
			// Header rows have a null id and checklist lines share their parent's id; a null or
			// non-numeric id makes the parse throw, giving -1.
			return Long.valueOf(holder.mList.get(position).id);
		} catch (final Exception e) {
			return -1L;
		}
	}

	@Override
	public boolean hasStableIds() {
		// Checklist lines share their item's id and header rows all give -1.
		return false;
	}
}
