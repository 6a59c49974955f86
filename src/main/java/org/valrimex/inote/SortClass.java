/*
 * Holds the sort, group and filter settings for the task and note lists, stores them in
 * SharedPreferences, opens the dialogs that change them, and regroups a list of items into headed
 * sections. initFilter picks task or note mode and the current filter index, then restores any
 * settings remembered for that filter. Each dialog writes straight into the public fields, copies
 * them into the current filter's entry in fspecifics, and saves everything. sortItems later reads
 * the same fields to decide the grouping and passes this object to SortComparator to order the
 * items inside each group.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;


public class SortClass implements Serializable {
	/**
	 * Per-filter record of one group mode and four sort levels. It is stored in fspecifics under
	 * the key from getFilterSpecificsKey, and the whole map is serialized into one preference
	 * string.
	 */
	class FilterSpecifics implements Serializable
	{
		static final long serialVersionUID = -3556866036107350672L;
		public int group_by;
		/**
		 * Four entries, one per sort level (SORT_COUNT). Records saved with three entries are
		 * widened to four by getSpecifics.
		 */
		public int sort_mode[] = new int[] {SORT_MODE_TITLE, SORT_MODE_DUE, SORT_MODE_PRIORITY, SORT_MODE_CATEGORY};
	}
	/**
	 * Callback set when the custom-views screen is launched from selectFilterMode;
	 * onActivityResult runs it once and clears it.
	 */
	private Runnable lastRunnable;
	/**
	 * Indexes of the built-in filters. getFilterTypeValue maps each one to a SQL condition, and
	 * getFilterValue shows the label at the same position in the filter list.
	 */
	public final static int VIEWS_ALL = 0;
    public final static int VIEWS_IN_PROGRESS = 1;
    public final static int VIEWS_ACTIVE = 2;
    public final static int VIEWS_OVERDUE = 3;
    public final static int VIEWS_COMPLETED = 4;
    public final static int VIEWS_TOMORROW = 5;
    public final static int VIEWS_WEEK = 6;
    public final static int VIEWS_MONTH = 7;
    /**
     * Equals VIEWS_MONTH (7), so there are eight built-in filters (0..7). That is why custom views
     * start at index 8 elsewhere.
     */
    public final static int VIEWS_LAST = VIEWS_MONTH;
    
    /**
     * Indexes into R.array.group_due_list. In bucket mode sortItems also uses them as positions in
     * catList, which works only because the buckets are added in this index order.
     */
    public final static int DUE_TYPE_OVERDUE = 0;
	public final static int DUE_TYPE_TODAY = 1;
	public final static int DUE_TYPE_TOMORROW = 2;		
	public final static int DUE_TYPE_THIS_WEEK = 3;
	public final static int DUE_TYPE_NEXT_WEEK = 4;
	public final static int DUE_TYPE_THIS_MONTH = 5;
	public final static int DUE_TYPE_NEXT_MONTH = 6;
	public final static int DUE_TYPE_LATER = 7;
	public final static int DUE_TYPE_NODATE = 8;
	public final static int DUE_TYPE_COMPLETED = 9;
    public final static int DUE_TYPE_NEXT_YEAR = 10;
    
    /**
     * Note sort levels, highest priority first. The magnitude is a SORT_MODE_* value and a 1-based
     * position in R.array.sort_mode_task. The sign is the direction: a negative value is shown
     * with the ascending arrow and a positive one with the descending arrow.
     */
    public int mSortMode[] = new int [] {SORT_MODE_TITLE, SORT_MODE_TIME, SORT_MODE_DUE, SORT_MODE_CATEGORY};
    /**
     * Task sort levels, encoded the same way as mSortMode.
     */
    public int mSortModeTask[] = new int [] {SORT_MODE_DUE, SORT_MODE_PRIORITY, SORT_MODE_TITLE, SORT_MODE_TIME};
    /**
     * When false, setFilterSpecifics, getFilterSpecifics and swapFilter return without doing
     * anything, so all filters share the same settings. It is read by loadSettings.
     */
    public boolean remember_filter_specifics = false;
    public int task_view = VIEWS_IN_PROGRESS;
	public int note_view = VIEWS_ALL;
	public int task_group = GROUP_MODE_DUE;
	public int note_group = GROUP_MODE_CATEGORY;
	/**
	 * Current filter index: 0..7 for the built-in filters, 8 and above for custom views, and -1 if
	 * initFilter finds no match. It is also the checked row in selectFilterMode.
	 */
	public int last_filter = 0;
	/**
	 * Set by initFilter. It selects task or note fields when copying to or from fspecifics, and
	 * the "T"/"N" key prefix.
	 */
	public boolean isTaskView;
	private Tag tag_view;
	private boolean is_tag_view = false;
	/**
	 * When false and a tag is given, the chosen filter is stored on the tag rather than in
	 * task_view/note_view.
	 */
	boolean view_field_and = true;
	public final static int SORT_MODE_TITLE = 1;
	public final static int SORT_MODE_START = 3;
	public final static int SORT_MODE_DUE = 2;
	public final static int SORT_MODE_CREATED = 5;
	public final static int SORT_MODE_PRIORITY = 4;
	public final static int SORT_MODE_TIME = 6;
	public final static int SORT_MODE_REMINDER = 7;
	public final static int SORT_MODE_CATEGORY = 8;
    public final static int SORT_MODE_COMPLETED = 9;
    public final static int SORT_MODE_DATE_COMPLETED = 10;
    public final static int SORT_MODE_RECURRENCE = 11;
    public final static int SORT_MODE_PRIVACY = 12;
    public final static int SORT_MODE_MANUAL = 13;
    public final static int GROUP_MODE_DUE = 0;
	public final static int GROUP_MODE_CATEGORY = 1;
	public final static int GROUP_MODE_START = 6;
	public final static int GROUP_MODE_REMINDER = 8;
	public final static int GROUP_MODE_CREATED = 9;
	public final static int GROUP_MODE_WEEK = 5;
	public final static int GROUP_MODE_PRIORITY = 2;
    public final static int GROUP_MODE_FOLDER = 4;
    public final static int GROUP_MODE_LIST = 3;
    public final static int GROUP_MODE_ASSIGNEE = 7;
    
    /**
     * Number of sort levels held in mSortMode, mSortModeTask and FilterSpecifics.sort_mode.
     */
    public final static int SORT_COUNT = 4;
    /**
     * Request code that onActivityResult matches to run lastRunnable.
     */
    public static int SORT_VIEWS_ACTIVITY_RESULT = 699;
    /**
     * Base conditions that getFilterTypeValue extends with " AND ..." clauses.
     */
    public static String SQL_TASK_WHERE = "is_task=1";
    public static String SQL_NOTE_TASK_WHERE = "is_task=0 OR is_task=1";
    
    /**
     * Keys are "T" or "N" followed by the filter index, for example "T3".
     */
    HashMap<String, FilterSpecifics> fspecifics = new HashMap<String, FilterSpecifics>();
    /**
     * Each read falls back to the field's current value, so a missing key leaves that field
     * unchanged.
     */
    public void loadSettings(SharedPreferences preferences) {
    	// If a stored value has a different type, getInt or getBoolean throws. The catch then
    	// stops the rest of this block, and fields already read keep their new values.
    	try {
    		remember_filter_specifics = preferences.getBoolean("_remember_filter_specifics", remember_filter_specifics);
        	task_view = preferences.getInt("_task_views", task_view);
    		note_view = preferences.getInt("_note_views", note_view);
    		mSortMode[0] = preferences.getInt("_sort_mode", mSortMode[0]);
    		mSortMode[1] = preferences.getInt("_sort_mode_1", mSortMode[1]);
    		mSortMode[2] = preferences.getInt("_sort_mode_2", mSortMode[2]);
    		mSortMode[3] = preferences.getInt("_sort_mode_3", mSortMode[3]);
    		mSortModeTask[0] = preferences.getInt("_sort_mode_task", mSortModeTask[0]);
    		mSortModeTask[1] = preferences.getInt("_sort_mode_task_1", mSortModeTask[1]);
    		mSortModeTask[2] = preferences.getInt("_sort_mode_task_2", mSortModeTask[2]);
    		mSortModeTask[3] = preferences.getInt("_sort_mode_task_3", mSortModeTask[3]);
    		task_group = preferences.getInt("_group_mode_task", task_group);
    		note_group = preferences.getInt("_group_mode_note", note_group);
    	} catch (Exception e) {
    		
    	}
    	// The serialized per-filter map is restored separately. A null string or a null result
    	// from the Serializer keeps the map already in memory.
    	String spec = preferences.getString("_fspecifics",null);
		if (spec != null) {
			HashMap<String, FilterSpecifics> specs = (HashMap<String, FilterSpecifics>)Serializer.setString(spec);
			if (specs != null)
				fspecifics = specs;
		}
    	// Read outside the try, so a failure above does not skip it.
    	view_field_and = preferences.getBoolean("_view_field_and", view_field_and);
    	
    }

    /**
     * Writes the sort, group and view fields and the whole fspecifics map in one editor.
     * remember_filter_specifics and view_field_and are not written here.
     */
    public void saveSettings(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("_sort_mode", mSortMode[0]);
		editor.putInt("_sort_mode_1", mSortMode[1]);
		editor.putInt("_sort_mode_2", mSortMode[2]);
		editor.putInt("_sort_mode_3", mSortMode[3]);
		editor.putInt("_sort_mode_task", mSortModeTask[0]);
		editor.putInt("_sort_mode_task_1", mSortModeTask[1]);
		editor.putInt("_sort_mode_task_2", mSortModeTask[2]);
		editor.putInt("_sort_mode_task_3", mSortModeTask[3]);
    	editor.putInt("_task_views", task_view);
    	editor.putInt("_note_views", note_view);
    	editor.putInt("_group_mode_task", task_group);
    	editor.putInt("_group_mode_note", note_group);
    	
    	// The full map is serialized each time, so in-memory changes from setFilterSpecifics or
    	// swapFilter persist only when this runs.
    	String spec = Serializer.getString(this.fspecifics);
    	editor.putString("_fspecifics", spec);
		PreferenceWrapper.apply(editor);
	}

	/**
	 * Passing -1 asks for all four levels joined by commas.
	 */
	public String getSortValue(Context c, SharedPreferences p, boolean is_task)
	{
		return this.getSortValue(c, p, is_task,-1);
	}
	/**
	 * Finds the current group code, as a string, in the value array and returns the label at the
	 * same position. Example: task_group 2 matches "2" at position k, and the label at position k
	 * is returned. An unmatched code falls back to position 0, and a missing label gives "".
	 */
	public String getGroupValue(Context c, SharedPreferences p, boolean is_task) {
		int resource = is_task ? R.array.group_mode_task_list: R.array.group_mode_note_list;
		int resource_value = is_task ? R.array.group_mode_task_value: R.array.group_mode_note_value;
		String val = String.valueOf(is_task ? task_group : note_group);
		String sgroup_value = "";
		int group_index = 0;
		String[] array = c.getResources().getStringArray(resource);
		String[] array_value = c.getResources().getStringArray(resource_value);
		for(int i=0; i < array_value.length; i++) {
			if (array_value[i].equals(val)) {
				group_index = i;
				break;
			}
		}
		try {
			sgroup_value = array[group_index];
		} catch (Exception e) {
		}
		return sgroup_value;
	}
	/**
	 * Builds "label arrow" text for the sort levels. With only_1 = -1 it covers levels 0..3 with
	 * ", " between entries. With only_1 = 2 the loop runs only i = 2 and adds no comma. Labels
	 * always come from R.array.sort_mode_task, for notes as well as tasks.
	 */
	public String getSortValue(Context c, SharedPreferences p, boolean is_task, int only_1)
	{
    	String sort_value = "";
    	String[] array = c.getResources().getStringArray(R.array.sort_mode_task);
    	int sortlen = SORT_COUNT;
    	// Setting the end to only_1 + 1 makes the loop cover exactly one level.
    	if (only_1 != -1) sortlen = only_1 + 1;
    	for(int i = only_1 == -1 ? 0: only_1; i < sortlen; i++) {
			int sort_mode = !is_task ? mSortMode[i] : mSortModeTask[i];
			Boolean is_asc = sort_mode < 0;
			// Example: a stored -2 gives label position 1 with the ascending arrow. A stored 0
			// gives position -1, which throws and is skipped by the catch.
			int sort_mode_index = Math.abs(sort_mode) - 1;
			try {
				sort_value += array[sort_mode_index] + " " + (is_asc ? c.getString(R.string.sort_asc_arrow) : c.getString(R.string.sort_desc_arrow)) + (i + 1 < sortlen ? ", ": "");
			} catch (Exception e) {
				
			}
		}
    	
    	return sort_value;
	}
	
	/**
	 * Shows the group labels with the current one checked. Picking a row parses its value string
	 * into task_group or note_group, then copies the settings into the current filter's record,
	 * saves, closes the dialog and runs r.
	 */
	public void selectGroupBy(Activity parent, final SharedPreferences preferences, final boolean is_task, final Runnable r) {
		int resource = is_task ? R.array.group_mode_task_list: R.array.group_mode_note_list;
		final int resource_value = is_task ? R.array.group_mode_task_value: R.array.group_mode_note_value;
		String val = String.valueOf(is_task ? task_group : note_group);
		int group_index = 0;
		String[] array = parent.getResources().getStringArray(resource);
		final String[] array_value = parent.getResources().getStringArray(resource_value);
		for(int i=0; i < array_value.length; i++) {
			if (array_value[i].equals(val)) {
				group_index = i;
				break;
			}
		}
		AlertDialog.Builder build = new AlertDialog.Builder(parent);
		build.setTitle(R.string.group_mode_title);
		build.setSingleChoiceItems(array, group_index, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String val = array_value[which];
				if (is_task)
					task_group = Integer.valueOf(val);
				else
					note_group = Integer.valueOf(val);
				// Must come before saveSettings, because saveSettings serializes fspecifics.
				// Reversing them would leave the filter's record unsaved until the next save.
				setFilterSpecifics(preferences);
				saveSettings(preferences);
				dialog.dismiss();
				if (r != null) r.run();
			}
		});
		
		build .create().show();
	}
	/**
	 * The filter label uses last_filter, so initFilter or updateFilter must have set it first.
	 */
	public void updateSelectViews(TextView group, TextView sort, TextView filter, Activity context, SharedPreferences settings, boolean is_task, ItemTagsClass customView) {
		group.setText(getGroupValue(context,settings, is_task));
		sort.setText(getSortValue(context,settings,is_task));
		filter.setText(getFilterValue(context, last_filter, customView));
	}
	private void setTypeFilter(boolean task, int value) {
		if (task) {
			task_view = value;
		} else
			note_view = value;
		
		last_filter = value;
	}
	
	/**
	 * Example: task view with last_filter 3 gives "T3"; note view with filter 0 gives "N0".
	 */
	private String getFilterSpecificsKey() {
		return (this.isTaskView ? "T" : "N") + last_filter; 
	}
	
	/**
	 * Exchanges the remembered settings of two filter positions, using task ("T") keys only. It
	 * first reloads from preferences so the exchange starts from the stored state, and saves
	 * afterwards.
	 */
	public void swapFilter(SharedPreferences preferences, int first, int second) {
		this.loadSettings(preferences);
		if (!this.remember_filter_specifics) return;
		
		int old_last_filter = this.last_filter;	
		boolean oldtaskview = this.isTaskView;
		// When the default filters are hidden, positions count from the first custom view.
		// Example: first 0 and second 1 become keys "T8" and "T9".
		int offset = preferences.getBoolean("_hide_default_filters", false) ? 8: 0;
		this.isTaskView = true;
		this.last_filter = first + offset;
		String key1 = this.getFilterSpecificsKey();
		this.last_filter = second + offset;
		String key2 = this.getFilterSpecificsKey();
		// last_filter and isTaskView were changed only so getFilterSpecificsKey could be reused.
		// They are restored here before any other use.
		this.last_filter = old_last_filter;
		this.isTaskView = oldtaskview;
		// A missing record comes back as null and is stored under the other key. Later reads then
		// treat that position as having no remembered settings.
		FilterSpecifics specs = this.getSpecifics(key1);
		FilterSpecifics tmp = this.getSpecifics(key2);
		this.fspecifics.put(key2, specs);
		this.fspecifics.put(key1, tmp);
		this.saveSettings(preferences);
	}

	/**
	 * Returns the record for a key, or null if there is none. A three-level sort array is widened
	 * in place to four by adding SORT_MODE_CATEGORY, so the next save persists the widened form.
	 */
	private FilterSpecifics getSpecifics(String key) {
		FilterSpecifics ret = fspecifics.get(key);
		if (ret != null)
			if (ret.sort_mode.length == 3) {
				ret.sort_mode = new int[]{ret.sort_mode[0],ret.sort_mode[1],ret.sort_mode[2],SORT_MODE_CATEGORY};
			}
		return ret;
	}
	
    /**
     * Copies the current group mode and four sort levels into the record for the current filter,
     * creating the record if needed. This changes only the map; the caller must call saveSettings
     * to persist it.
     */
    public void setFilterSpecifics(SharedPreferences preferences) {
		if (!this.remember_filter_specifics) return;
		String key = this.getFilterSpecificsKey();
		FilterSpecifics ret = this.getSpecifics(key);
		if (ret == null) {
			fspecifics.put(key, ret = new FilterSpecifics());
		}
		
		ret.group_by = isTaskView ? task_group : note_group;
		ret.sort_mode[0] = isTaskView ? mSortModeTask[0] : mSortMode[0];
		ret.sort_mode[1] = isTaskView ? mSortModeTask[1] : mSortMode[1];
		ret.sort_mode[2] = isTaskView ? mSortModeTask[2]: mSortMode[2];
		ret.sort_mode[3] = isTaskView ? mSortModeTask[3]: mSortMode[3];
	}
	
	/**
	 * Reverse of setFilterSpecifics: loads the current filter's remembered group and sort levels
	 * into the live task or note fields. With no record the live fields stay as they are.
	 */
	public void getFilterSpecifics(SharedPreferences preferences)
	{
		if (!this.remember_filter_specifics) return;
		String key = this.getFilterSpecificsKey();
		FilterSpecifics ret = this.getSpecifics(key);
		if (ret == null) return;
		if (this.isTaskView) {
			task_group = ret.group_by;
			mSortModeTask[0] = ret.sort_mode[0];
			mSortModeTask[1] = ret.sort_mode[1];
			mSortModeTask[2] = ret.sort_mode[2];
			mSortModeTask[3] = ret.sort_mode[3];
		} else {
			note_group = ret.group_by;
			mSortMode[0] = ret.sort_mode[0];
			mSortMode[1] = ret.sort_mode[1];
			mSortMode[2] = ret.sort_mode[2];
			mSortMode[3] = ret.sort_mode[3];
		}
	}
	
	/**
	 * Must run before the dialogs and updateFilter, because it sets isTaskView and last_filter,
	 * which the fspecifics key and the filter label depend on.
	 */
	public void initFilter(Activity context, SharedPreferences preferences, boolean is_task, boolean plus, ItemTagsClass customViews, Tag tag) {
		this.tag_view = tag;
		this.isTaskView = is_task;
		is_tag_view = tag != null;
		last_filter = is_task ? task_view : note_view;
		// In tag mode the filter index is found by matching the tag's stored SQL against every
		// filter string. plus starts the search at the custom views, and no match gives -1.
		if (is_tag_view && !view_field_and) {
			last_filter = getFilterTypeIndex(context,customViews,tag.filter, is_task, plus);	
		}
		// Replaces the live group and sort fields with the chosen filter's remembered settings,
		// when that feature is on.
		this.getFilterSpecifics(preferences);
		
	}
	/**
	 * In tag mode the chosen filter's SQL is written onto the tag and the tag collection is saved,
	 * only when the choice differs. Otherwise the index goes to task_view or note_view.
	 */
	public void updateFilter(int which, SharedPreferences preferences, ItemTagsClass tagclass, ItemTagsClass customViews) {
		if (is_tag_view && !view_field_and) {
			if (last_filter != which) {
				tag_view.filter = this.getFilterTypeValue(which, this.isTaskView, customViews);
				tagclass.save();
				last_filter = which;
			}
		} else
			this.setTypeFilter(this.isTaskView, which);
		
		// Switching filters loads that filter's remembered group and sort settings before saving.
		this.getFilterSpecifics(null);
		this.saveSettings(preferences);
	}
	
	/**
	 * With on_click_id 0 it shows a dialog with group, sort and filter rows. A nonzero id instead
	 * clicks the matching row at once, opening that sub-dialog, and returns without showing the
	 * views dialog.
	 */
	public void selectViews(final Activity context, final SharedPreferences preferences, final boolean is_task, boolean plus, final ItemTagsClass tagclass, final ItemTagsClass customViews, final Runnable r, Tag tag, final int on_click_id)
	{
		this.initFilter(context, preferences, is_task, plus, customViews,tag);
		final View v =  context.getLayoutInflater().inflate(R.layout.views_dialog, null, false);
		final TextView group = (TextView) v.findViewById(R.id.group);
		final TextView sort = (TextView) v.findViewById(R.id.sort);
		final TextView filter = (TextView) v.findViewById(R.id.filter);
		// Passed to every sub-dialog as its completion callback. It refreshes the row labels and
		// then runs the caller's r.
		final Runnable general_runnable = new Runnable() {
			public void run() {
				// Only the combined dialog has visible rows to refresh.
				if (on_click_id == 0)
				updateSelectViews(group, sort, filter, context, preferences, is_task, customViews);
				if (r != null) r.run();
				
			}
		};
		
		
		
		group.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectGroupBy(context, preferences, is_task, general_runnable);
			}
		});
		sort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSortMode(context, preferences, is_task, general_runnable);
			}
		});
		filter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFilterMode(context, preferences, is_task, tagclass, customViews, general_runnable);
			}
		});
		// An id matching none of the cases opens nothing but still returns, so no dialog appears.
		if (on_click_id != 0) {
			switch(on_click_id) {
			case R.id.groupby:
				group.performClick(); break;
			case R.id.sort:
				sort.performClick(); break;
			case R.id.filter:
				filter.performClick(); break;
			
			}
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.views));
		// OK only closes the dialog; each sub-dialog has already saved its own change.
		builder.setPositiveButton(context.getString(R.string.ok),new DialogInterface.OnClickListener() {
			

			public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		builder.setView(v);
		AlertDialog dialog = builder .create();
		// Labels are filled before showing so the rows start with the current values.
		updateSelectViews(group, sort, filter, context, preferences, is_task, customViews);
		dialog.show();

	}
	
	/**
	 * Shows one row per sort level; tapping a row opens selectSortModeItem, which edits the live
	 * arrays at once. OK copies them into the filter's record and saves. Cancel reloads every
	 * setting from preferences, discarding the unsaved level changes.
	 */
	public void selectSortMode(final Activity context, final SharedPreferences preferences, final boolean is_task, final Runnable r)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.sort));
		final View v =  context.getLayoutInflater().inflate(R.layout.sort_dialog, null, false);
		builder.setView(v);

		builder.setPositiveButton(context.getString(R.string.ok),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				setFilterSpecifics(preferences);
				saveSettings(preferences);
				if (r != null)
				r.run();
			}
		});
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				loadSettings(preferences);
			}
		});
		
		// Binds one row to a sort level. It stores itself as the view's tag so the shared click
		// listener can find the level index and refresh that row's text.
		class SortTagObject {
			TextView view;
			int index;
			
			public SortTagObject(View v, int i, int id, View.OnClickListener clistener) {
				index = i;
				view = (TextView) v.findViewById(id);
				view.setTag(this);
				view.setOnClickListener(clistener);
				this.updateText();
			}
			
			public void updateText() {
				view.setText(getSortValue(context, preferences, is_task,index));
			}
		}
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				final SortTagObject sortTag = (SortTagObject) v.getTag();
				selectSortModeItem(context, preferences, is_task, sortTag.index, new Runnable() {
					public void run() {
						sortTag.updateText();
					}
				});
			}
		};
		
		// Rows sort_1..sort_4 map to levels 0..3.
		new SortTagObject(v, 0, R.id.sort_1, clickListener);
		new SortTagObject(v, 1, R.id.sort_2, clickListener);
		new SortTagObject(v, 2, R.id.sort_3, clickListener);
		new SortTagObject(v, 3, R.id.sort_4, clickListener);
		AlertDialog dialog = builder .create();
		
		dialog.show();
	}
	
	/**
	 * Lists every sort mode and marks the level's current mode with its direction arrow. Picking
	 * the current mode flips its sign; picking another stores it positive. Example: level holds 2
	 * and row 1 is tapped, so 2 becomes -2 (ascending arrow); tapping row 1 again makes it 2
	 * again; tapping row 0 stores 1. r is run without a null check, so callers must pass one.
	 */
	public void selectSortModeItem(Context context, final SharedPreferences preferences, final boolean is_task, final int index, final Runnable r)
	{
		String[] array = context.getResources().getStringArray(R.array.sort_mode_task);
		int sort_mode = !is_task ? mSortMode[index] : mSortModeTask[index];
		int sort_mode_index = Math.abs(sort_mode) - 1; //sort modes are 1 based, the array is 0 based
		// Only the current mode's label carries an arrow, so the user can see which direction
		// another tap will flip.
		CharSequence sequences[] = new CharSequence[array.length];
		for(int i = 0; i < array.length; i++) {
			sequences[i] = array[i] + (i == sort_mode_index ? " " + context.getString(sort_mode < 0 ? R.string.sort_asc_arrow: R.string.sort_desc_arrow) : "");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.sort);
		builder.setSingleChoiceItems(sequences, sort_mode_index, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				if (!is_task) {
				if (mSortMode[index] == which + 1)
					mSortMode[index] = mSortMode[index] * -1;
				else
					mSortMode[index] = which + 1;
				} else {
					if (mSortModeTask[index] == which + 1)
						mSortModeTask[index] = mSortModeTask[index] * -1; 
					else
						mSortModeTask[index] = which + 1;
				}
				// Runs before dismiss, so the calling row shows the new value as the dialog
				// closes.
				r.run();
				dialog.dismiss();
				
			}
		});
		
		builder .create().show();
	}
	
	/**
	 * Turns a filter index into a SQL condition. The %today%, %tomorrow%, %week% and %month%
	 * tokens are left in the string as placeholders. Indexes 8 and above look up custom view which
	 * - 8 in itc.hash; for example 10 reads entry 2. Such an entry is used only if it is a view;
	 * anything else returns "".
	 */
	public static String getFilterTypeValue(int which, boolean is_task, ItemTagsClass itc) {
		switch(which) {
			case VIEWS_IN_PROGRESS: return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND task_completed=0";
			// These cases share one body that dispatches on which again. VIEWS_LAST is
			// VIEWS_MONTH, and VIEWS_ACTIVE reaches the final else: not completed, started by
			// today and with a reminder by tomorrow.
			case VIEWS_ACTIVE: 
			case VIEWS_OVERDUE:
			case VIEWS_LAST:
			case VIEWS_TOMORROW:
			case VIEWS_WEEK:
				if (which == VIEWS_OVERDUE) {
					return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND (task_completed=0 AND task_due>0 AND task_due<=%today%)";
				}
				else if (which == VIEWS_TOMORROW) {
					return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND (task_completed=0 AND task_due>0 AND task_due=%tomorrow%)";
				}
				else if (which == VIEWS_WEEK) {
					return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND (task_completed=0 AND task_due>0 AND task_due<=%week%)";
				} 
				else if (which == VIEWS_MONTH) {
					return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND (task_completed=0 AND task_due>0 AND task_due<=%month%)";
				} 
				else return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND (task_completed=0 AND task_start<=%today% AND task_reminder<=%tomorrow%)";
				
			case VIEWS_COMPLETED: return (is_task ? SQL_TASK_WHERE : SQL_NOTE_TASK_WHERE) + " AND task_completed>0";
			// For notes this condition has no task or completion clause, so both notes and tasks
			// match.
			case VIEWS_ALL: return is_task ? SQL_TASK_WHERE: "is_task IS NOT NULL";
			default:
				// custom views follow the 8 built-in ones
				if (itc != null) {
					try {
						// An exception from the lookup is caught and ends in the "" return below.
						Tag tag = itc.hash.get(which - 8);
						if (tag != null && tag.isView())
							return tag.filter;
					} catch (Exception e) {
					}
				}
				return "";
		}
	
	}
	

	
	/**
	 * Linear search from 0 (or 8 with plus) up to and including 7 plus the number of custom
	 * entries. Example: three custom entries give i up to 10. The first match wins, so duplicate
	 * conditions resolve to the lower index. No match returns -1.
	 */
	public int getFilterTypeIndex(Context c, ItemTagsClass itc, String filter, boolean is_task, boolean plus) {
		int len = VIEWS_LAST;
		if (itc != null) len += itc.hash.size();
		for(int i = plus ? 8: 0; i <= len; i++) {
			String type_value = getFilterTypeValue(i, is_task, itc);
			if (type_value.equals(filter))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Built-in labels first (unless plus), then the key of every entry in itc.hash in iteration
	 * order. A position here matches the filter index when the built-in array has eight labels.
	 */
	public List<String> getFilterList(Context c, ItemTagsClass itc, boolean plus) {
		List<String> views = new ArrayList<String>();

		if (!plus) {
			String[] filter_list = c.getResources().getStringArray(R.array.task_views_list);
			Collections.addAll(views, filter_list);
		}
		if (itc != null) for(Tag tag: itc.hash.values()) {
			views.add(tag.key);
		}
		
		return views;
	}
	
	/**
	 * Returns the label at position which, or "" when which is out of range, including -1.
	 */
	public String getFilterValue(Context c, int which, ItemTagsClass itc)
	{
		String r = "";
		List<String> views = this.getFilterList(c, itc, false);
		if (which < views.size() && which >= 0) {
			r = views.get(which);
		}
		
		return r;
	}
	
	public String getFilterValue(Context c, boolean is_task, ItemTagsClass itc)
	{
		return this.getFilterValue(c, is_task ? task_view : note_view, itc);
	}
	
	
	/**
	 * Runs the pending callback once for the matching request code, whatever the result code, then
	 * clears it so a later result does not repeat it.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SORT_VIEWS_ACTIVITY_RESULT) {
			if (lastRunnable != null) lastRunnable.run();
			lastRunnable = null;
		}
	}
	
	/**
	 * Lists built-in and custom filters with last_filter checked. Picking one calls updateFilter,
	 * then r, then closes. The positive button opens the tag screen in views mode.
	 */
	public void selectFilterMode(final Activity context, final SharedPreferences preferences, final boolean is_task, final ItemTagsClass tagclass, final ItemTagsClass itc, final Runnable r)
	{
		List<String> views =getFilterList(context, itc, false);
		String[] fill = new String[views.size()];
		views.toArray(fill);
		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(R.string.filter).setPositiveButton(R.string.custom_views, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
			
				// On return this runs r, reloads the custom views and reopens this dialog, so
				// newly added views appear in the list.
				lastRunnable = new Runnable() {
					
					public void run() {
						r.run();
						itc.load(false);
						selectFilterMode(context, preferences, is_task, tagclass, itc, r);
					}
				};
				Intent intent = new Intent(context, TagsActivity.class);
				intent.putExtra("tag_views", true);
				context.startActivityForResult(intent, SORT_VIEWS_ACTIVITY_RESULT);
			}
		}).setSingleChoiceItems(fill, last_filter, new DialogInterface.OnClickListener() {
			
			// updateFilter saves before r runs, so r sees the new filter and its restored
			// settings.
			public void onClick(DialogInterface dialog, int which) {
				updateFilter(which, preferences, tagclass, itc);
				
				if (r != null) r.run();
				dialog.dismiss();
			}
		});
		
		b .create().show();
		
	}
	
	/**
	 * Rebuilds holder.mList as header rows followed by each group's items, sorted with
	 * SortComparator, and returns the number of items placed. Headers are not counted, and an item
	 * placed in several groups is counted each time. Any exception before the final assignment
	 * leaves holder.mList unchanged; the outer catch returns 0.
	 */
	public int sortItems(Context c,IndexedHashMap<String, AccountObject> accounts, ItemListHolder holder, ItemTagsClass itc, boolean add_header, boolean is_task, boolean last_first, boolean overdue_last, boolean nodate_first, int filtering_mode, boolean all_filter, boolean preserve_group_index)
	{
		try {
		// Date buckets are measured from midnight today. With the offsets below, tomorrow is +1
		// day, after_tomorrow +2, next_week +7 and two_weeks +14. nextmonth is the 1st of next
		// month, twomonth the 1st of the month after, and later is twomonth plus 5 days.
		int group = is_task ? task_group : note_group;
		int total = 0;
		boolean hasOverdue = false;
		ArrayList<ItemObject> insertList = new ArrayList<ItemObject>();
		
		class Category {
			String title;
			Object value;
			ArrayList<ItemObject> list = new ArrayList<ItemObject>();
		}
		Date farFutureDate = null;
		ArrayList<Category> catList = new ArrayList<Category>();
		ArrayList<Date> catDates = new ArrayList<Date>();
		HashMap<String,Category> hashmap = new HashMap<String,Category>();
		
		Category cat = null;
		
		SharedPreferences prefs = PreferenceWrapper.getDefaultSharedPreferences(c);
		String week_format = c.getResources().getString(R.string.week_date_format);
		String date_format = c.getResources().getString(R.string.dateformat_date);
		Object[] arr;
		
		Calendar cal;int week_start;
		
			cal = Calendar.getInstance();
			Tools.clearTime(cal);
			// The preference holds 0..6, while Calendar counts days 1..7, hence the +1 below.
			// Example: 1 becomes Calendar.MONDAY (2).
			week_start = prefs.getInt("_week_start", -1);
			if (week_start != -1) { // from settings
			cal.setFirstDayOfWeek(week_start + 1); //Calendar get 1 to 7, so add one
			}
		
		
		Date today = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, -1); //overdue
		Date overdue = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 2); //tomorrow
		Date tomorrow = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 1); //after tomorrow
		Date after_tomorrow = cal.getTime();
		cal.setTime(today);
		cal.add(Calendar.DAY_OF_MONTH, 7);
		Date next_week = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		Date two_weeks = cal.getTime();
		cal.setTime(today);
		cal.add(Calendar.YEAR, 1);
		Date nextyear = cal.getTime();
		cal.setTime(today);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, 1);
		Date nextmonth = cal.getTime();
		cal.add(Calendar.MONTH, 1);
		Date twomonth = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 5);
		Date later = cal.getTime();
		Calendar week_cal = Calendar.getInstance();
		
		// only category grouping keeps the caller's choice; the date groups decide it while grouping
		if (group != GROUP_MODE_CATEGORY && group != GROUP_MODE_LIST) last_first = false;
		
		// due_groups stays null for non-date modes. It is only read in date modes, for the no-date
		// key.
		String[] due_groups = null;
		Boolean dueGroupsReversed = false;
		// In mode 0, or with all_filter, the due group labels are set up front. Mode 0 adds them
		// as fixed buckets whose values are their DUE_TYPE indexes. Mode 1 gives each bucket an
		// anchor date, registers it in catDates and hashmap, and leaves out the overdue, no-date
		// and completed buckets.
		if (group == GROUP_MODE_DUE || group == GROUP_MODE_REMINDER || group == GROUP_MODE_START || group == GROUP_MODE_CREATED) {
			due_groups = c.getResources().getStringArray(R.array.group_due_list);
			dueGroupsReversed = group == GROUP_MODE_CREATED ? true : false;
			if (filtering_mode == 0 || all_filter) //for views
			for(int i = 0; i < due_groups.length; i++) {
				Category newCategory = new Category();
				newCategory.title = due_groups[i];
				newCategory.value = i;
				if (filtering_mode == 1) {
					Date value = null;
					Calendar tmp_cal = Calendar.getInstance();
					tmp_cal.setTime(today);
					switch(i) {
					case DUE_TYPE_TOMORROW: value = tomorrow; break; 
					case DUE_TYPE_TODAY: value = today; break;
					case DUE_TYPE_THIS_WEEK: value = after_tomorrow; break;
					case DUE_TYPE_NEXT_WEEK: value = next_week; break;
					case DUE_TYPE_THIS_MONTH: value = two_weeks; break;
					case DUE_TYPE_NEXT_MONTH: value = nextmonth; break;
					case DUE_TYPE_LATER: value = later; break;
					case DUE_TYPE_NEXT_YEAR: value = nextyear; break;
					case DUE_TYPE_OVERDUE: 
					case DUE_TYPE_NODATE: 
					// continue skips catList.add, so these buckets are absent in mode 1.
					case DUE_TYPE_COMPLETED: continue; // these groups are left out
					default: }
					newCategory.value = value;
					catDates.add(value);
					hashmap.put(due_groups[i],newCategory);
				}
				catList.add(newCategory);
			}
		} 
		else if (group == GROUP_MODE_FOLDER) {
			// show the account name only when the folders come from different accounts
			boolean multipleAccounts = false;
			// Compares each account name with the previous one; the first difference marks the
			// folders as coming from several accounts.
			String prevAccountName = null;
			for(AccountObject acc: accounts.values()) {
				if (prevAccountName != null && !prevAccountName.equals(acc.accountName)) {
					multipleAccounts = true;
					break;
				}
				prevAccountName = acc.accountName;
			}
			for(AccountObject acc: accounts.values()) {
				Category f = new Category();
				f.title = acc.name + (multipleAccounts ? (" (" + acc.accountName + ")"): "");
				f.value = acc.id;
				catList.add(f);
				hashmap.put(acc.id, f);
			}
			// Catch-all folder under key "0" for items whose calendar_id matches no account.
			Category f = new Category();
			f.title = c.getResources().getString(R.string.todo);
			f.value = "0";
			catList.add(f);
			hashmap.put("0", f);
		}
		else if (group == GROUP_MODE_CATEGORY || group == GROUP_MODE_LIST)
		{
			// One group per entry that is a tag, keyed by its key; other entries in itc.hash are
			// skipped.
			for(Tag tag: itc.hash.values()){
				if (!tag.isTag()) continue;
				Category f = new Category();
				f.title = tag.key;
				f.value = tag.key;
				catList.add(f);
				hashmap.put(tag.key, f);
			}
		
			// The no-category group is always last and is kept out of hashmap; the category case
			// below finds it by position.
			Category f = new Category();
			f.title = c.getResources().getString(R.string.no_category);
			catList.add(f);
		}
		else if (group == GROUP_MODE_PRIORITY)
		{
			// Groups follow the label order, and switchTaskPriority gives the importance each
			// position holds.
			String[] array_importance = c.getResources().getStringArray(R.array.task_importance_list);
			for(int i = 0; i < array_importance.length; i++) {
				Category f = new Category();
				f.title = array_importance[i];
				f.value = switchTaskPriority(i);
				catList.add(f);
			}
		}
	
		for (int i = 0; i < holder.mList.size(); i++) { 
			ItemObject item = holder.mList.get(i);
			
			switch(group) {
			
			case GROUP_MODE_DUE:
			case GROUP_MODE_REMINDER:
			case GROUP_MODE_START:
			case GROUP_MODE_CREATED:
								
					// Created date for creation grouping; otherwise due, start or reminder from
					// the task. Items without a task keep a null date.
					Date date = null;
					if (group == GROUP_MODE_CREATED) {
						date = item.created;
					} else if (item.task != null) {
						if (group == GROUP_MODE_DUE) {
							date = item.task.due;
						}
						else if (group == GROUP_MODE_START)
						date = item.task.start;
						else date = item.task.getReminder();
					}
					
					// Bucket mode: each item lands in the fixed group whose index equals its
					// DUE_TYPE. Checks run in order and the first matching bound wins.
					if (filtering_mode == 0 && group != GROUP_MODE_CREATED) {
					int category = DUE_TYPE_NODATE;
					
						if (item.task == null) {
							last_first = nodate_first;
							category = DUE_TYPE_NODATE;
						}
						else {
							if (item.task.completed) category = DUE_TYPE_COMPLETED;
							else if (date != null) {
								// With preserve_group_index a past date skips the overdue bucket
								// and lands in today, since it is also before tomorrow. Example:
								// an item due 3 days ago goes to today, and a date 9 days ahead is
								// past +7 but before +14, so it goes to next week.
								if (date.before(today) && !preserve_group_index) {
									hasOverdue = overdue_last;
									category = DUE_TYPE_OVERDUE;
								}
								else if (date.before(tomorrow)) category = DUE_TYPE_TODAY;
								else if (date.before(after_tomorrow)) category = DUE_TYPE_TOMORROW;
								else if (date.before(next_week)) category = DUE_TYPE_THIS_WEEK;
								else if (date.before(two_weeks)) category = DUE_TYPE_NEXT_WEEK;
								else if (date.before(nextmonth)) category = DUE_TYPE_THIS_MONTH;
								else if (date.before(twomonth)) category = DUE_TYPE_NEXT_MONTH;
								else category = DUE_TYPE_LATER;
							} else {
								last_first = nodate_first;
								category = DUE_TYPE_NODATE;
							}
						}
						
						// Works because in bucket mode the fixed groups were added in DUE_TYPE
						// index order.
						catList.get(category).list.add(item);
						
					} else {
					// Date-key mode: one group per formatted date, created on first use and kept
					// in date order.
					String key;
					if (date == null) {
						if (farFutureDate == null) {
						Calendar mCal = Calendar.getInstance();
						Tools.clearTime(mCal);
						// Month 12 rolls over to January of the next year under Calendar's default
						// leniency. The date lies far beyond any real one, so the no-date group
						// sorts after every dated group.
						mCal.set(3000,12,1);
						farFutureDate = mCal.getTime();
						}
						key = due_groups[DUE_TYPE_NODATE];
						last_first = nodate_first;
						date = farFutureDate;
					} else key = Tools.formatDateTime(date, false, false, false, true,c);
					
					cat = hashmap.get(key);
					
					if (cat == null) {
						cat = new Category();
						cat.title = key;
						cat.value = date;
						
							// Binary search over catDates finds where this date belongs; catList
							// and catDates get the insert at the same index to stay aligned.
							int index = Collections.binarySearch(catDates, date, new Comparator<Date>() {

								@Override
								public int compare(Date a, Date b) {
									return a.compareTo(b);
								}
								
							});
							// A missing key gives -(insertion point) - 1. Example: -3 becomes
							// insertion point 2.
							if (index < 0) index = index * -1 - 1;
							catList.add(index, cat);
							catDates.add(index, date);
							hashmap.put(key, cat);
					}
					
						cat.list.add(item);
					}
				
				break;
			
			case GROUP_MODE_PRIORITY:
			{
				// Items without a task go in the normal importance group.
				int position = switchTaskPriority(TaskProperties.IMPORTANCE_NORMAL);
				if (item.task != null)
					position = switchTaskPriority(item.task.importance);
				catList.get(position).list.add(item);
				
				break;
			}
			
			case GROUP_MODE_CATEGORY:
			{
				// Items without tags go to the trailing no-category group.
				int index = catList.size() - 1; //last one is no category
				if (item.tags == null || item.tags.size() == 0) {
					catList.get(index).list.add(item);
				}
				else for(int z = 0; z < item.tags.size(); z++) {
					// An item goes into every matching tag group. Tags with no group are ignored,
					// so such an item may appear in no group.
					cat = hashmap.get(item.tags.get(z));
					if (cat != null)
					cat.list.add(item);
					
				}
				
				break;
			}
			case GROUP_MODE_WEEK:
			{
				    
				// Grouped by completion date when the task has one, otherwise by its dtstamp.
				if (item.task != null && item.task.date_completed != null) {
					week_cal.setTime(item.task.date_completed);
				} else week_cal.setTime(item.dtstamp);
					
				
					Tools.clearTime(week_cal);
					if (week_start != -1)
					week_cal.setFirstDayOfWeek(week_start + 1);
					// Moves to the first day of that week, so all items of one week share the same
					// key.
					week_cal.set(Calendar.DAY_OF_WEEK, week_cal.getFirstDayOfWeek());
					String start, end;
					start = DateFormat.format(date_format, week_cal.getTime()).toString();
					cal = week_cal;
					
					Date key_date = cal.getTime();
					cal.add(Calendar.DAY_OF_MONTH, 7);
					// The start plus 7 days, minus one second, lands on the last day of the same
					// week; end shows that day.
					cal.add(Calendar.SECOND,-1); 
					end = DateFormat.format(date_format, cal.getTime()).toString();
					arr = new Object[] {week_cal.get(Calendar.WEEK_OF_YEAR), start, end};
					
					String key = String.format(week_format, arr);
						
						Category f = hashmap.get(key);
						
						if (f == null) {
							f = new Category();
							f.title = key;
							
							// The reversed comparator keeps catDates in descending order, so newer
							// weeks come first.
							int index = Collections.binarySearch(catDates, key_date, new Comparator<Date>() {
								public int compare(Date a, Date b) {
									return a.compareTo(b) * -1;
								}

							});
							if (index < 0) index = index * -1 - 1;
							catList.add(index, f);
							catDates.add(index, key_date);
							hashmap.put(key, f);
						}
						
						f.list.add(item);
					
				
				
				break;
			}
			case GROUP_MODE_ASSIGNEE:
				// The no-assignee group is created on the first item and stays at position 0.
				if (catList.size() == 0) {
					Category cw = new Category();
					cw.title = c.getResources().getString(R.string.no_assignee);
					catList.add(cw);
				}
				
				
				
				if (item.attendees == null || item.attendees.length() == 0) {
					catList.get(0).list.add(item);
				} else {
					// Each comma-separated name, trimmed, gets its own group in first-seen order,
					// and the item is added to each of them.
					String[] arrayAssignee = item.attendees.split(",");
					
					
					for(int z = 0; z < arrayAssignee.length; z++) {
						if (arrayAssignee[z].length() == 0) continue;
						String assignee = arrayAssignee[z].trim();
						Category cw = hashmap.get(assignee);
						if (cw == null) {
							cw  = new Category();
							cw.title = assignee;
							catList.add(cw);
							
							hashmap.put(assignee, cw);
							
							
						}
						cw.list.add(item);
					}
					
				}
				
				
				
				break;
			case GROUP_MODE_LIST:
			{
				// Every item goes into the first group built above: the first tag group, or the
				// no-category group when there are no tags.
				catList.get(0).list.add(item);
			
				break;
			}
			case GROUP_MODE_FOLDER:
			{
				// Unknown calendar ids fall back to the "0" folder.
				cat = hashmap.get(item.calendar_id);
				if(cat == null) cat = hashmap.get("0");
				if (cat != null)
				cat.list.add(item);
				break;
			}
			}
		}
		
		// Overdue items with overdue_last move the first group to the end. last_first (set from
		// nodate_first when an undated item was seen in date modes) moves the last group to the
		// front. In bucket mode for due, start and reminder, the second-to-last group is moved
		// instead of the last.
		if (hasOverdue || last_first) {
			if (catList.size() > 1) {
			Category dueItem = catList.get(0);
			Category last = catList.get(catList.size() - 1);
			// Due, start and reminder are the only groups laid out in fixed due buckets in this
			// mode.
			if ((group == GROUP_MODE_DUE ||  group == GROUP_MODE_START || group == GROUP_MODE_REMINDER) && filtering_mode == 0) {
				last = catList.get(catList.size() - 2); //completed is after no date
			}
			if (hasOverdue) {
			catList.remove(dueItem);
			catList.add(dueItem);
			}
			if (last_first) {
				catList.remove(last);
				catList.add(0, last);
				
			}
			}
		}
		// Creation grouping is listed in reverse, after any moves above.
		if (dueGroupsReversed) {
			Collections.reverse(catList);
		}
		int headerIndex = 0;
		try {
		for(int index = 0; index < catList.size(); index++) {
			Category cate = catList.get(index);
			// Empty groups are dropped unless all_filter, which keeps every group and its header.
			if (cate.list.size() <= 0 && !all_filter) continue;
			if (add_header)
			{
				
				ItemObject it = new ItemObject();
				it.title = cate.title;
				// Counts only emitted headers, so the indexes stay consecutive even when empty
				// groups are skipped.
				it._group_index = headerIndex++;
				if (all_filter)
				it._group_mode_value = cate.value;
				insertList.add(it);
			}
			// A failure while sorting leaves that group in insertion order instead of aborting the
			// rebuild.
			try {
				Collections.sort(cate.list, new SortComparator(is_task, this));
			} catch (Exception e) { }
			for(int z = 0; z < cate.list.size(); z++) {
				ItemObject ig = cate.list.get(z);
				insertList.add(ig);
			}
			total += cate.list.size();	
		}
		} catch (Exception e) {
			// Returns the partial count without replacing holder.mList.
			return total;
		}
		
		holder.mList = insertList;
		return total;
	}
	catch(Exception e)
	{
	}
	return 0;
	}

	/**
	 * Swaps positions 0 and 2 and leaves others unchanged, so applying it twice returns the input.
	 * Example: 2 gives 0, and 1 stays 1.
	 */
	public static int switchTaskPriority(int index) {
		if (index == 2) index = 0;
		else if (index == 0) index = 2;
		return index;
	}
    
}
