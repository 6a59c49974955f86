/*
 * Supplies the rows of a home-screen list widget. onDataSetChanged reads the per-widget and global
 * preferences and builds a filter for either one account folder or a tag. It loads the matching
 * items, then either sorts them with category headers or expands a single checklist item into one
 * row per checklist line. getViewAt turns each row into RemoteViews, picking a layout by skin
 * style and row kind, coloring overdue or notified titles, and attaching fill-in intents for
 * opening a row and toggling its checkbox. onCreate must run before onDataSetChanged, and
 * getViewAt reads the fields that onDataSetChanged fills.
 */
package org.valrimex.inote;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Binder;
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

public class WidgetListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
	/**
	 * Kept for every later refresh; onCreate and onDataSetChanged both need it to read preferences
	 * and resources.
	 */
	private Context mContext;
	/**
	 * Stays null until the first onDataSetChanged, so getCount, getViewAt and getItemId catch the
	 * resulting exception rather than test for null.
	 */
	private ItemListHolder holder = null;
	/**
	 * Selects which widget instance's own preference set is read.
	 */
	private int mAppWidgetId;
	private SharedPreferences settings;
	private SharedPreferences global_settings;
	/**
	 * Created once and handed to getItemOwnerInfo for every row, so it lives across refreshes.
	 */
	private AccountCache folder_cache = new AccountCache();
	private ItemTagsClass tags;
	private boolean dark_mode = false;
	private boolean tasks_overdue_end = false;
	private boolean tasks_no_due_first = false;
	private boolean no_category_top = false;
	private boolean item_tags_color = true;
	private SortClass sortClass;
	private boolean hide_checked = true;
	private boolean red_overdue = true;
	private boolean overdue_today = true;
	private int font_title_size = 0;
	private int font_preview_size = 0;
	private String due_mode = "0";
	private boolean highlight_notified = true;
	private boolean is_checklist = false;
	private boolean tasks_display_due = true;
	/**
	 * Midnight at the start of the current day, reset on each refresh; getViewAt compares due
	 * dates against it to decide what is overdue.
	 */
	private Date today;
	private IndexedHashMap<String,AccountObject> calhash;
	private int skin_style = 0;

	public WidgetListRemoteViewsFactory(Context ctx, Intent intent)
	{
        mContext = ctx;
	    // If the launching intent carries no widget id, INVALID_APPWIDGET_ID is used and the
	    // preferences lookup is made with that value.
	    mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	@Override
	public void onCreate()
	{
        settings = WidgetService.getPreferences(mContext, mAppWidgetId);
        global_settings = PreferenceWrapper.getDefaultSharedPreferences(mContext);
        sortClass = new SortClass();
        
		DebugClass.init(mContext, DebugClass.LOG_THREAD_ID);
	}

	@Override
	public void onDataSetChanged()
	{
		// Query content providers with this app's own identity instead of the calling process's
		final long identityToken = Binder.clearCallingIdentity();
		try
		{
			final Calendar calendar = Calendar.getInstance();
			Tools.clearTime(calendar);
			today = calendar.getTime();
			
			// Sort settings must be loaded before task_view, note_view and sortItems are used
			// below.
			sortClass.loadSettings(settings);
			LocaleHelper.processLanguage(mContext, null, global_settings);
			
			LogClass.isDebugLog = global_settings.getBoolean("_debug", false);
			
			// Each lookup passes the field's current value as the default, so a missing key keeps
			// the previous value, or the initializer's value on the first refresh.
			tasks_overdue_end = global_settings.getBoolean("_tasks_overdue_end", this.tasks_overdue_end);
			tasks_no_due_first = global_settings.getBoolean("_tasks_no_due_first", this.tasks_no_due_first);
			no_category_top= global_settings.getBoolean("_no_category_top", this.no_category_top);

			item_tags_color = global_settings.getBoolean("_item_tags_color", this.item_tags_color);
			red_overdue = global_settings.getBoolean("_red_overdue", this.red_overdue);
			overdue_today = global_settings.getBoolean("_overdue_today", this.overdue_today);
			due_mode = global_settings.getString("_due_mode", due_mode);
			highlight_notified = global_settings.getBoolean("_highlight_notified", highlight_notified);
			
			hide_checked = settings.getBoolean("_hide_checked", hide_checked);
			
			dark_mode = ThemeClass.isSettingsDarkMode(mContext, settings);
			// A size of 0 means getViewAt leaves the layout's own text size alone, since only
			// sizes greater than 0 are applied.
			font_preview_size = StringClass.stringToInt(settings.getString("_preview_font_size", "0"));
			font_title_size = StringClass.stringToInt(settings.getString("_title_font_size", "0"));
			String folder = settings.getString("_folder", null);
			String item = settings.getString("_item", null);
			boolean is_task = true;
			// A stored _item id switches the widget into checklist mode, showing the lines of that
			// one item instead of a folder.
			is_checklist = (item != null);
			skin_style = StringClass.stringToInt(settings.getString("_skin_style", "0"));
			boolean hide_label = settings.getBoolean("_hide_label", false);
			tasks_display_due = settings.getBoolean("_tasks_display_due", false);

			ItemListFilter itemListFilter = new ItemListFilter();
			itemListFilter.tag = null;
			itemListFilter.searchContent = false;
			itemListFilter.searchCollator = false;

			tags = new ItemTagsClass(mContext);
			boolean tags_sort = global_settings.getBoolean("_tags_sort", false);
			tags.load(tags_sort);
			
			calhash = Tools.getAccountList(mContext, null);
			
			AccountObject ao = calhash.get(folder);
			// A folder that names a known account filters to that single account, and is_task is
			// cleared if it is not a task account. Any other value, for example a folder of "work"
			// that is not an account key, is applied as a tag filter instead.
			if (ao != null && folder != null && folder.length() > 0)
			{
				itemListFilter.cals = new String[1];
				itemListFilter.cals[0] = folder;
				if (!ActiveSyncClient.isTaskAccount(ao))
					is_task = false;
			}
			else
			{
				itemListFilter.tag = folder;
			}

			// Filter and load the list with the view of the matching kind, task or note.
			itemListFilter.view = (is_task ? sortClass.task_view : sortClass.note_view);
			itemListFilter._is_task = is_task;

			holder = Tools.getItemList(mContext, global_settings, itemListFilter, "", item, is_checklist, tags, new ItemTagsClass(mContext, "views", true));
			
			// Only folder lists are sorted into categories; a checklist keeps its lines in their
			// stored order.
			if (!is_checklist)
				sortClass.sortItems(mContext, calhash, holder, tags, !hide_label, is_task, no_category_top, tasks_overdue_end, tasks_no_due_first, Integer.valueOf(due_mode), false, overdue_today);
			else
				processCheckList();
		}
		finally
		{
			// Runs even if loading throws, so the binder thread never keeps this app's identity.
			Binder.restoreCallingIdentity(identityToken);
		}
	}
	
	/**
	 * Replaces the loaded list with one row per line of the first loaded item's checklist,
	 * dropping checked lines when hide_checked is set. Each row copies the parent's ids, so a tap
	 * resolves to the parent item, and group lines get a null id so isCategory renders them as
	 * headers. An empty load gives an empty list.
	 */
	private void processCheckList()
	{
		ArrayList<ItemObject> old = holder.mList;
		holder.mList = new ArrayList<>();
		if (old.size() >= 1)
		{
			ItemObject parent = old.get(0);

			CheckList chk = new CheckList(parent.description, parent.is_html, hide_checked);

			for (int i = 0; i < chk.list.size(); i++)
			{
				CheckObject c = chk.list.get(i);
				ItemObject itemObject = new ItemObject();
				itemObject.calendar_id = parent.calendar_id;
				itemObject.id = parent.id;
				itemObject.tags = parent.tags;
				itemObject.syncId = parent.syncId;
				itemObject.etag = parent.etag;
				if (c.getGroup())
					itemObject.id = null;
				itemObject.title = c.getTitle();
				itemObject.task = new TaskProperties();
				itemObject.task.completed = c.getChecked();
				holder.mList.add(itemObject);
			}
		}
	}

	/**
	 * A null id marks a header row, whether sortItems inserted it or it is a checklist group line.
	 */
	public boolean isCategory(ItemObject item)
	{
		return (item.id == null);
	}
	
	@Override
	public void onDestroy() { }

	@Override
	public int getCount()
	{
		try
		{
			// Throws while holder is still null before the first load, which gives 0 rows.
			return holder.mList.size();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		ItemObject item;
		try
		{
			// An out-of-range position or an unloaded holder yields null for that row.
			item = holder.mList.get(position);
		}
		catch (Exception e)
		{
			return null;
		}
        
		int layout = 0;
		
		if (isCategory(item))
		{
			// Headers have only two layouts, so any non-normal skin, tiny included, uses the
			// compact header.
			layout = (skin_style == WidgetProvider.SKIN_STYLE_NORMAL ? R.layout.widget_header_item : R.layout.widget_header_item_compact);
		}
		else
		{
			if (skin_style == WidgetProvider.SKIN_STYLE_NORMAL)
				layout = R.layout.widget_item;
			else if (skin_style == WidgetProvider.SKIN_STYLE_COMPACT)
				layout = R.layout.widget_item_compact;
			else if (skin_style == WidgetProvider.SKIN_STYLE_TINY)
				layout = R.layout.widget_item_tiny;
			else
				layout = R.layout.widget_item;
		}

		RemoteViews rv = new RemoteViews(mContext.getPackageName(), layout);

		if (font_title_size > 0 && !isCategory(item))
			rv.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, font_title_size);
		
		int color_text = 0;
		int color_preview_text = 0;
		if (!dark_mode)
		{
			color_text = mContext.getResources().getColor(R.color.widget_text_color_light);
			color_preview_text = mContext.getResources().getColor(R.color.widget_preview_text_color_light);
		}
		else
		{
			color_text = mContext.getResources().getColor(R.color.widget_text_color_dark);
			color_preview_text = mContext.getResources().getColor(R.color.widget_preview_text_color_dark);
		}

		int title_color = color_text;
		
		// Due dates are compared with midnight today, so a task due yesterday at 23:00 turns red
		// but one due at 09:00 today does not; completed tasks keep the normal color.
		if (red_overdue && !item._is_calendar && item.task != null && item.task.due != null && today != null)
		{
			if (!item.task.completed && (item.task.due.before(today)))
			{
				title_color = mContext.getResources().getColor(R.color.red);
			}
		}

		// Applied after the overdue check, so a past reminder turns the title red even when the
		// task is not overdue.
		if (highlight_notified && !item._is_calendar && item.task != null && item.task.getReminder(true) != null && item.task.getReminder(true).before(new Date()))
		{
			title_color = mContext.getResources().getColor(R.color.red);
		}

		rv.setTextColor(R.id.title, title_color);
		
		boolean task_done = (item.task != null && item.task.completed);
		boolean task_important = false;
		// setPaintFlags replaces every paint flag, so anti-aliasing is always included or the
		// title would render without it.
		int title_decoration = Paint.ANTI_ALIAS_FLAG;
		if (task_done)
		{
			title_decoration |= Paint.STRIKE_THRU_TEXT_FLAG;
		}
		
		rv.setInt(R.id.title, "setPaintFlags", title_decoration);

		// Only the normal skin shows previews; the preview copies the title's strike-through so
		// done tasks look crossed out throughout.
		if (skin_style == WidgetProvider.SKIN_STYLE_NORMAL)
		{
			if (item.preview != null && item.preview.length() > 0)
			{
				rv.setViewVisibility(R.id.preview, View.VISIBLE);
				rv.setTextViewText(R.id.preview, item.preview);
				rv.setInt(R.id.preview, "setPaintFlags", title_decoration);

				rv.setTextColor(R.id.preview, color_preview_text);
				
				if (font_preview_size > 0)
					rv.setTextViewTextSize(R.id.preview, TypedValue.COMPLEX_UNIT_SP, font_preview_size);
			}
			else
				rv.setViewVisibility(R.id.preview, View.GONE);
		}
		
		// Header rows get no click intents. Each fill-in intent is merged by the launcher into the
		// widget's template pending intent. Checklist rows also send their position because they
		// all share the parent's id.
		if (isCategory(item) == false)
		{
			Bundle extras = new Bundle();
			extras.putString(WidgetProvider.EXTRA_ITEM, Tools.getObjectId(item));
			extras.putBoolean(WidgetProvider.EXTRA_IS_CALENDAR, item._is_calendar);
			if (is_checklist)
				extras.putInt(WidgetProvider.EXTRA_POSITION, position);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.item, fillInIntent);

			Tools.ItemOwnerInfo oi = Tools.getItemOwnerInfo(mContext, calhash, tags, folder_cache, item, item_tags_color);
			if (oi != null)
			{
				rv.setInt(R.id.marker, "setBackgroundColor", oi.color);
			}

			// Bold titles are used only for incomplete high-importance tasks; task_important is
			// applied to the title span at the end.
			if (item.task != null && !item.task.completed && item.task.importance == TaskProperties.IMPORTANCE_HIGH)
				task_important = true;

			// The checkbox appears only for tasks and never on the tiny skin.
			if (item.task != null && this.skin_style != WidgetProvider.SKIN_STYLE_TINY)
			{
				rv.setViewVisibility(R.id.checked, View.VISIBLE);
				if (!dark_mode)
					rv.setImageViewResource(R.id.checked, (item.task.completed ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light));
				else
					rv.setImageViewResource(R.id.checked, (item.task.completed ? R.drawable.btn_check_on_holo_dark : R.drawable.btn_check_off_holo_dark));

				Bundle check_extras = new Bundle();
				check_extras.putString(WidgetProvider.EXTRA_ITEM, Tools.getObjectId(item));
				// Marks the tap as a checkbox toggle rather than a plain row open, since both
				// intents carry the same item id.
				check_extras.putString(WidgetProvider.EXTRA_CHECKED, "1");
				check_extras.putBoolean(WidgetProvider.EXTRA_IS_CALENDAR, item._is_calendar);
				if (is_checklist)
					check_extras.putInt(WidgetProvider.EXTRA_POSITION, position);
				Intent check_fillInIntent = new Intent();
				check_fillInIntent.putExtras(check_extras);
				rv.setOnClickFillInIntent(R.id.checked, check_fillInIntent);
			}
			else
				rv.setViewVisibility(R.id.checked, View.GONE);
			
			if (this.skin_style == WidgetProvider.SKIN_STYLE_NORMAL)
			{
				if (item.task != null)
				{
					// Normal-importance and completed tasks show no priority icon.
					boolean visible = item.task.importance != TaskProperties.IMPORTANCE_NORMAL && !item.task.completed;
					rv.setViewVisibility(R.id.task_priority, (visible ? View.VISIBLE : View.GONE));
					if (!item.task.completed)
					{
						if (item.task.importance == TaskProperties.IMPORTANCE_LOW)
						{
							rv.setImageViewResource(R.id.task_priority, R.drawable.menu_ic_navigation_arrow_back);
						}
						else if (item.task.importance == TaskProperties.IMPORTANCE_HIGH)
						{
							rv.setImageViewResource(R.id.task_priority, R.drawable.menu_ic_info_outline);
						}
					}
				}
				else
				{
					rv.setViewVisibility(R.id.task_priority, View.GONE);
				}

				boolean reminder = (item.task != null && item.task.getReminder() != null && !item.task.completed);

				// Calendar items still show the reminder text but never the alarm icon.
				rv.setViewVisibility(R.id.task_alarm, (reminder && !item._is_calendar ? View.VISIBLE : View.GONE));
				
				rv.setViewVisibility(R.id.reminder, (reminder ? View.VISIBLE : View.GONE));
				if (reminder)
				{
					rv.setTextColor(R.id.reminder, color_preview_text);

					rv.setTextViewText(R.id.reminder, Tools.formatDateTime(item.task.getReminder(), false, true, true, false, mContext));
				}

				String text = null;
				if (tasks_display_due && item.task != null && item.task.due != null)
					text = Tools.taskDateToDate(item.task.due, mContext);
				
				// With the due setting on, the field stays visible even when a task has no due
				// date, showing a null, empty text.
				rv.setViewVisibility(R.id.task_due, (tasks_display_due ? View.VISIBLE : View.GONE));
				if (tasks_display_due)
				{
					rv.setTextColor(R.id.task_due, color_preview_text);

					rv.setTextViewText(R.id.task_due, text);
				}

				rv.setViewVisibility(R.id.task_repeat, (item.task != null && item.task.recurrence != null ? View.VISIBLE : View.GONE));
			}
		}

		// Empty or missing titles fall back to the localized no-title string so the row never
		// renders blank.
		String title = (item.title == null || item.title.length() == 0 ? mContext.getResources().getString(R.string.no_title) : item.title);
		SpannableString spanString = new SpannableString(title);
		if (task_important)
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
		rv.setTextViewText(R.id.title, spanString);

		return rv;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// Returning null lets the host show its default loading row.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must be at least the number of distinct layouts getViewAt can return, five here.
		return 6;
	}

	@Override
	public long getItemId(int position)
	{
		try
		{
			// Header rows have null ids and any id that is not numeric fails to parse, so both
			// return -1.
			return (Long.valueOf(holder.mList.get(position).id));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Override
	public boolean hasStableIds()
	{
		// Checklist lines share their item's id and header rows all give -1.
		return false;
	}
}
