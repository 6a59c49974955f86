/*
 * Seeds tasks in a tasks folder, starts the main list and changes grouping, sorting and filtering
 * through the views dialog, the menu and the drawer. After each step it asserts the group titles
 * or row order, and after a fresh start it checks that the choices were kept. task() stores an
 * item and then writes its importance and completion back. choose() and sortByTitle() click
 * through the most recent dialog, so each click must follow the one that opened that dialog.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.widget.ExpandableListView;

import com.android.providers.calendar.CalendarProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/** Sort, group and filter of the main list, through the views dialog of the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SortFilterTest {

	@Before
	public void calendar() {
		// Registers the calendar provider under CalendarContract.AUTHORITY before each test, so
		// that calls to that authority reach a provider.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	/**
	 * The due date is today at midnight plus dueInDays, e.g. 1 gives tomorrow 00:00; the item is
	 * read back by title, so titles must be unique within a test.
	 */
	static void task(String folder, String title, int dueInDays, int importance, boolean completed) {
		Calendar due = Calendar.getInstance();
		Tools.clearTime(due);
		due.add(Calendar.DAY_OF_MONTH, dueInDays);
		NoteListTest.item(folder, title, "", due);
		ItemObject item = NoteListTest.stored(title);
		item.task.importance = importance;
		item.task.completed = completed;
		// A completed task gets the current time as its completion date, while an open one gets
		// null.
		item.task.date_completed = completed ? new Date() : null;
		ItemContentProviderMapper.updateItemEntry(NoteListTest.ctx(), item);
	}

	static List<String> groups(NoteList a) {
		List<String> titles = new ArrayList<>();
		for (int g = 0; g < a.adapter.getGroupCount(); g++)
			titles.add(a.adapter.getGroup(g).title);
		return titles;
	}

	/**
	 * Always the most recently shown dialog, so helpers must call it right after the click that
	 * opens the dialog they need.
	 */
	static Dialog latest() {
		return ShadowAlertDialog.getLatestDialog();
	}

	/** Picks a line of the latest single-choice dialog. */
	static void choose(int index) {
		shadowOf((AlertDialog) latest()).clickOnItem(index);
		NoteListTest.idle();
	}

	/**
	 * Opens the sort dialog from the views dialog, opens the first sort key's list and picks entry
	 * 0, then presses the given button, which decides whether the choice is kept.
	 */
	static void sortByTitle(Dialog views, int button) {
		views.findViewById(R.id.sort).performClick();
		Dialog sort = latest();
		sort.findViewById(R.id.sort_1).performClick();
		choose(0); // Title
		((AlertDialog) sort).getButton(button).performClick();
		NoteListTest.idle();
	}

	@Test
	public void viewsDialogRegroupsResortsAndFiltersTheList() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		task(tasks, "Bravo", 0, 0, false);
		task(tasks, "Alpha", 1, 2, false);
		task(tasks, "Charlie", 0, 1, true);
		NoteList a = NoteListTest.start();
		// Completed Charlie is hidden at first, and Bravo, due today, comes before Alpha, due
		// tomorrow.
		assertEquals(Arrays.asList("Bravo", "Alpha"), NoteListTest.titles(a));

		shadowOf(a).clickMenuItem(R.id.menu_views);
		Dialog views = latest();
		views.findViewById(R.id.group).performClick();
		choose(3); // Priority
		// Alpha with importance 2 falls under High and Bravo with importance 0 under Low.
		assertEquals(Arrays.asList("High", "Low"), groups(a));
		assertEquals(Arrays.asList("Alpha", "Bravo"), NoteListTest.titles(a));

		// sorted by title after OK; cancel leaves the due date first, also at the next reload
		sortByTitle(views, DialogInterface.BUTTON_NEGATIVE);
		views.findViewById(R.id.group).performClick();
		choose(9); // None
		// With no grouping and the cancelled sort, the order falls back to the due date.
		assertEquals(Arrays.asList("Bravo", "Alpha"), NoteListTest.titles(a));
		sortByTitle(views, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha", "Bravo"), NoteListTest.titles(a));

		views.findViewById(R.id.filter).performClick();
		choose(SortClass.VIEWS_COMPLETED);
		assertEquals(Arrays.asList("Charlie"), NoteListTest.titles(a));
		assertEquals("Completed", ((android.widget.TextView) views.findViewById(R.id.filter)).getText().toString());

		// the choices are kept for the next start
		assertEquals(Arrays.asList("Charlie"), NoteListTest.titles(NoteListTest.start()));
	}

	@Test
	public void eachFilterKeepsItsOwnGroupingWhenSet() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		task(tasks, "Bravo", 0, 0, false);
		task(tasks, "Alpha", 1, 0, false);
		// With this preference on, each filter keeps its own grouping and sort, as the steps below
		// trace.
		PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()).edit().putBoolean("_remember_filter_specifics", true).commit();
		NoteList a = NoteListTest.start();
		shadowOf(a).clickMenuItem(R.id.groupby);
		choose(3); // Priority, for In progress
		shadowOf(a).clickMenuItem(R.id.filter);
		choose(SortClass.VIEWS_ALL);
		// All has had no grouping set yet and shows the Priority grouping, and both tasks have
		// importance 0, so only Low appears.
		assertEquals(Arrays.asList("Low"), groups(a));
		shadowOf(a).clickMenuItem(R.id.groupby);
		choose(0); // Due date, for All
		shadowOf(a).clickMenuItem(R.id.filter);
		choose(SortClass.VIEWS_IN_PROGRESS);
		// In progress still shows Priority even though Due date was chosen while All was active.
		assertEquals(Arrays.asList("Low"), groups(a));
		shadowOf(a).clickMenuItem(R.id.filter);
		choose(SortClass.VIEWS_ALL);
		// All now shows its own Due date grouping: Bravo today, Alpha tomorrow.
		assertEquals(Arrays.asList("Today", "Tomorrow"), groups(a));

		// a sort chosen for a filter is kept for it, also at the next start
		shadowOf(a).clickMenuItem(R.id.filter);
		choose(SortClass.VIEWS_IN_PROGRESS);
		assertEquals(Arrays.asList("Bravo", "Alpha"), NoteListTest.titles(a));
		shadowOf(a).clickMenuItem(R.id.menu_views);
		sortByTitle(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Alpha", "Bravo"), NoteListTest.titles(a));
		assertEquals(Arrays.asList("Alpha", "Bravo"), NoteListTest.titles(NoteListTest.start()));
	}

	/**
	 * Adds a tag with this name to the list stored under the given resource, sets its filter
	 * expression and parameters, makes it shown, and saves the list.
	 */
	static Tag view(String resource, String name, String filter, String params) {
		ItemTagsClass views = new ItemTagsClass(NoteListTest.ctx(), resource, true);
		Tag view = views.addTag(name);
		view.filter = filter;
		view.params = params;
		view.display = true;
		views.save();
		return view;
	}

	@Test
	public void customViewsFilterByTheirExpressionAndSetNewTasks() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		task(tasks, "Bravo", 0, 0, false);
		task(tasks, "Alpha", 1, 2, false);
		view(ItemTagsClass.RESOURCE_VIEWS, "Soon", "task_completed=0 AND task_due>=%tomorrow%", "");
		view(ItemTagsClass.RESOURCE_VIEWS, "Week", "task_due>=%week_start%", "");
		// The parameters are URL-encoded: the due date is tomorrow plus 86400000 ms (one day), and
		// the importance is 2.
		view(ItemTagsClass.RESOURCE_TAGS, "Later", "task_due>%tomorrow%", "task_due=%25tomorrow%25%2B86400000&task_importance=2");
		NoteList a = NoteListTest.start();

		// a custom view follows the eight built-in filters
		shadowOf(a).clickMenuItem(R.id.filter);
		// Index 8 is the first custom view, Soon: open tasks due from tomorrow leave only Alpha.
		choose(8);
		assertEquals(Arrays.asList("Alpha"), NoteListTest.titles(a));
		// the week starts on the locale's first day, also when that weekday comes after today's
		Locale locale = Locale.getDefault();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Makes tomorrow's weekday (e.g. "tue") the first day of the week, so the current week
		// began six days ago and both tasks are due after its start.
		Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + new SimpleDateFormat("EEE", Locale.US).format(tomorrow.getTime()).toLowerCase(Locale.US)));
		shadowOf(a).clickMenuItem(R.id.filter);
		choose(9);
		// The default locale is restored right after the view is applied, so no later code runs
		// under the changed week.
		Locale.setDefault(locale);
		assertEquals(Arrays.asList("Bravo", "Alpha"), NoteListTest.titles(a));

		// a view in the drawer: its expression filters, its parameters set a new task
		NoteListTest.clickDrawer(a, (ExpandableListView) a.findViewById(R.id.left_drawer), "Later");
		// Later needs a due date after tomorrow, and neither task has one.
		assertEquals(Arrays.asList(), NoteListTest.titles(a));
		shadowOf(a).clickMenuItem(R.id.menu_main_add);
		NoteListTest.type(a, R.id.title, "Charlie");
		a.onBackPressed();
		Calendar due = Calendar.getInstance();
		Tools.clearTime(due);
		// Today at midnight plus two days equals tomorrow plus 86400000 ms from the view's
		// parameters.
		due.add(Calendar.DAY_OF_MONTH, 2);
		ItemObject charlie = NoteListTest.stored("Charlie");
		assertEquals(due.getTime(), charlie.task.due);
		assertEquals(TaskProperties.IMPORTANCE_HIGH, charlie.task.importance);
		assertEquals(Arrays.asList("Charlie"), NoteListTest.titles(a));
	}
}
