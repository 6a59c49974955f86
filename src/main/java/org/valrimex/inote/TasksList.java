/*
 * Builds the list of active tasks that aren't completed, grouped and sorted by due date, for
 * callers such as the DashClock extension. The result stays in the list field for them to read.
 */
package org.valrimex.inote;

import android.content.Context;
import android.content.SharedPreferences;

import org.valrimex.library.LocaleHelper;

public class TasksList {
	SharedPreferences settings;
	Context mContext;
	SortClass sortClass;
	ItemListHolder list;

	public TasksList(Context _context, SharedPreferences _settings) {
		mContext = _context;
		settings = _settings;
		sortClass = new SortClass();
	}

	/**
	 * Returns true when at least one active task was found. Group and view are set after
	 * loadSettings so that saved preferences cannot override them.
	 */
	public boolean getDuePriorityList() {
		// Setup sort class (get settings) and set the task grouping and view
		sortClass.loadSettings(settings);
		sortClass.task_group = SortClass.GROUP_MODE_DUE;
		sortClass.task_view = SortClass.VIEWS_ACTIVE;
		
		LocaleHelper.processLanguage(mContext, null, settings);

		// Get settings
		boolean taskOverdueEnd = settings.getBoolean("_tasks_overdue_end", false);
		boolean taskNoDueFirst = settings.getBoolean("_no_due_first", false);
		boolean taskCategoryBottom = settings.getBoolean("_no_category_top", false);

		// Calculate due tasks
		ItemListFilter filter = new ItemListFilter();
		filter.tag = null;
		filter.searchContent = false;
		filter.searchCollator = false;
		filter.view = sortClass.task_view;
		filter.is_where = true;

		filter.addFilter("(is_task", "1");
		filter.addFilter("task_completed", "0");
		// The closing bracket groups the is_task and task_completed conditions opened by
		// "(is_task".
		filter.sfilter= filter.sfilter + ")";
		ItemTagsClass tags = new ItemTagsClass(mContext, "views", true);
		list = Tools.getItemList(mContext, settings, filter, "", null, false, null, tags);

		// Sort list by due date etc.
		sortClass.sortItems(mContext, null, list, null, false, true, taskCategoryBottom, taskOverdueEnd, taskNoDueFirst, 0, false, false);

		return (list.mList.size() > 0);
	}
}
