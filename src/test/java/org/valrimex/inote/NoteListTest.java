/*
 * Drives the main list screen under Robolectric against a real database that the static helpers
 * fill through ItemContentProviderMapper. folder and item insert rows and return their ids as
 * strings, which is also the form calendar_id and intent extras use. start builds an activity
 * through setup() and then drains the main looper. stored reads items back through
 * Tools.getItemList. titles and row read the screen's adapter, turning titles into flat list
 * positions for clicks, swipes and drags. Each test seeds its data before starting the screen, and
 * calls start() again whenever it needs the list rebuilt from what was saved.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Editable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.providers.calendar.CalendarProvider;
import com.jensdriller.libs.undobar.UndoBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valrimex.library.CustomURLSpan;
import org.valrimex.library.LiSpan;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/** The main screen, run through NoteList with the real database behind ItemContentProvider. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	/** The device's calendar, which the calendar integration writes tasks with a due date to. */
	@Before
	public void calendar() {
		// Registers CalendarProvider under CalendarContract.AUTHORITY before every test, so that
		// calendar URIs resolve to a provider while the screen runs.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	/**
	 * The Robolectric application, used as the context by every helper here; Office365Test also
	 * reuses this, idle and stored.
	 */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates a folder under the "Local" account whose sync2 holds the FolderType id as a string,
	 * and returns the new id as a string. That string is compared with ItemObject.calendar_id and
	 * put into intent extras.
	 */
	static String folder(String name, FolderType type) {
		AccountHolder ah = new AccountHolder();
		ah.account_name = "Local";
		ah.name = name;
		ah.sync2 = String.valueOf(type.getId());
		return String.valueOf(ItemContentProviderMapper.addAccount(ctx(), ah, ctx().getContentResolver()));
	}

	/**
	 * A non-null due turns the item into a task with TaskProperties and that due instant; null
	 * leaves a plain note. Returns the new row id as a string, which
	 * intentsOpenAnItemShareTextOrStartVoice passes as server_id.
	 */
	static String item(String folder, String title, String text, Calendar due) {
		ItemObject item = ItemObject.getInstance();
		item.calendar_id = folder;
		item.title = title;
		item.description = text;
		if (due != null) {
			item.task = new TaskProperties();
			item.task.due = due.getTime();
		}
		return String.valueOf(ItemContentProviderMapper.addItemEntry(ctx(), item));
	}

	/** The stored item with this title, or null. */
	static ItemObject stored(String title) {
		// VIEWS_ALL keeps the lookup from being limited to one view. The first title match is
		// returned, so each test uses unique titles. A null item.title is harmless because the
		// comparison runs on the given title.
		ItemListFilter filter = new ItemListFilter();
		filter.view = SortClass.VIEWS_ALL;
		// The empty search string leaves the list unfiltered. Each call reads the database again,
		// so tests call stored after every change instead of keeping an old object.
		for (ItemObject item : Tools.getItemList(ctx(), PreferenceWrapper.getDefaultSharedPreferences(ctx()), filter, "", null, true, null, null).mList)
			if (title.equals(item.title))
				return item;
		return null;
	}

	/**
	 * setup() takes the activity through create, start and resume. idle() then runs whatever that
	 * queued on the main looper before the test goes on.
	 */
	static <T extends Activity> T start(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	static NoteList start() {
		// The launcher activity is returned typed as NoteList, so StarterActivity must extend it;
		// the return type only compiles if it does.
		return start(StarterActivity.class, null);
	}

	static void idle() {
		// Runs every task already due on the paused main looper without moving the clock. Tests
		// that need delayed work use idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> titles(NoteList a) {
		// Walks adapter.children group by group, so the result lists item titles in screen order
		// with group headers left out.
		List<String> titles = new ArrayList<>();
		for (ArrayList<ItemObject> group : a.adapter.children)
			for (ItemObject item : group)
				titles.add(item.title);
		return titles;
	}

	/** Flat list position of the row showing this item or group title. */
	static int row(NoteList a, String title) {
		// A group whose title matches returns its header row, checked before that group's
		// children. With header "Tomorrow" at flat position 3 and its first child at 4, row(group)
		// + 1 == row(item) proves the item sits first under that header. Groups with a null title
		// are skipped.
		for (int g = 0; g < a.adapter.getGroupCount(); g++) {
			if (a.adapter.getGroup(g).title != null && a.adapter.getGroup(g).title.equals(title))
				return a.listview.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
			for (int c = 0; c < a.adapter.getChildrenCount(g); c++)
				if (title.equals(a.adapter.getChild(g, c).title))
					return a.listview.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		}
		// A missing title fails the test here instead of yielding a position that would click the
		// wrong row.
		throw new AssertionError("no row " + title);
	}

	static View rowView(NoteList a, int position) {
		// getChildAt only counts rows that are laid out, so the flat position is shifted by the
		// first visible one. A row scrolled off screen gives null, which is why the due-group drag
		// test asks for a tall screen.
		return a.listview.getChildAt(position - a.listview.getFirstVisiblePosition());
	}

	/** A view of the editor pane (list rows use some of the same ids). */
	static TextView editorView(Activity a, int id) {
		// The search is scoped to editor_pane because ids such as R.id.title also occur in list
		// rows, and a plain findViewById could hit a row.
		return (TextView) a.findViewById(R.id.editor_pane).findViewById(id);
	}

	static void type(Activity a, int id, String text) {
		editorView(a, id).setText(text);
	}

	@Test
	public void newNoteIsSavedByBackAndListedAfterReload() {
		item(folder("Notes", FolderType.DEFAULT_NOTES), "Plan", "", null);
		NoteList a = start();
		shadowOf(a).clickMenuItem(R.id.menu_main_add);
		assertTrue(a.editing);
		type(a, R.id.title, "Shopping");
		type(a, R.id.note, "milk");
		a.onBackPressed();

		assertFalse(a.editing);
		assertTrue(stored("Shopping").getPlain().contains("milk"));
		assertTrue(titles(start()).contains("Shopping"));
		// in the manual order a new item comes after every existing one
		assertTrue(stored("Shopping").sort > stored("Plan").sort);
	}

	@Test
	public void backAsksBeforeSavingWhenSetAndDropsAnEmptyNewItem() {
		// With "_prompt_change" on, back raises a dialog; its negative button discards the edit,
		// so the stored description stays "old". In the second half, an added item left untouched
		// is dropped on back, so Plan remains the only title.
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		item(notes, "Plan", "old", null);
		PreferenceWrapper.getDefaultSharedPreferences(ctx()).edit().putBoolean("_prompt_change", true).commit();
		NoteList a = start();
		a.listview.performItemClick(null, row(a, "Plan"), 0);
		type(a, R.id.note, "new");
		a.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.editing);
		assertEquals("old", stored("Plan").getPlain());

		shadowOf(a).clickMenuItem(R.id.menu_main_add);
		a.onBackPressed();
		assertFalse(a.editing);
		assertEquals(Arrays.asList("Plan"), titles(a));
	}

	@Test
	public void newTaskGetsItsDueDateAndItsDueGroup() {
		folder("Notes", FolderType.DEFAULT_NOTES);
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		NoteList a = start(NewTask.class, null);
		EditorClass ec = a.details.editor;
		assertEquals(tasks, ec.mNote.calendar_id);
		type(a, R.id.title, "Call Bob");
		Calendar due = Calendar.getInstance();
		Tools.clearTime(due);
		due.add(Calendar.DAY_OF_MONTH, 1);
		ec.setDue(ec.task_due, ec.mNote.task, due.getTime());
		a.saveItem();

		assertTrue(a.isFinishing());
		assertEquals(due.getTime(), stored("Call Bob").task.due);
		NoteList list = start();
		// The header text is taken from the same resource array, indexed by DUE_TYPE_TOMORROW, so
		// the test does not depend on the wording or the locale.
		String tomorrow = list.getResources().getStringArray(R.array.group_due_list)[SortClass.DUE_TYPE_TOMORROW];
		assertEquals(row(list, tomorrow) + 1, row(list, "Call Bob"));
	}

	@Test
	public void checkingAChecklistItemIsSaved() {
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		item(notes, "Groceries", "Milk\nEggs\n[!CheckList!]", null);
		NoteList a = start();
		a.listview.performItemClick(null, row(a, "Groceries"), 0);
		idle();
		ListView checks = (ListView) a.findViewById(R.id.listview);
		assertEquals(View.VISIBLE, checks.getVisibility());
		((CheckBox) checks.getChildAt(0).findViewById(R.id.checkbox)).performClick();
		a.onBackPressed();

		String text = stored("Groceries").description;
		assertTrue(text, text.contains("[X] Milk") && !text.contains("[X] Eggs"));
	}

	@Test
	public void bulletsOverABackwardSelectionAndEnterInsideAnItem() {
		folder("Notes", FolderType.DEFAULT_NOTES);
		NoteList a = start();
		shadowOf(a).clickMenuItem(R.id.menu_main_add);
		EditText note = (EditText) editorView(a, R.id.note);
		note.setText("milkeggs");
		// Anchor 8 and cursor 0 make the selection start after its end, which the bullet button
		// has to normalise.
		note.setSelection(8, 0);
		a.findViewById(R.id.editor_pane).findViewById(R.id.bullet_button).performClick();
		// Index 4 falls between "milk" and "eggs", so the line break lands inside the one bulleted
		// item.
		note.getText().insert(4, "\n");

		Editable text = note.getText();
		List<String> items = new ArrayList<>();
		for (LiSpan item : text.getSpans(0, text.length(), LiSpan.class))
			items.add(text.subSequence(text.getSpanStart(item), text.getSpanEnd(item)).toString());
		// getSpans does not promise an order, so the covered texts are sorted before the
		// comparison.
		Collections.sort(items);
		assertEquals(Arrays.asList("eggs", "milk"), items);
	}

	@Test
	public void addressesInANoteOpenedFromTheListAreLinksThatOpen() {
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		item(notes, "Tram", "https://visitlisbon.example.org/tram or ann@example.org", null);
		NoteList a = start();
		a.listview.performItemClick(null, row(a, "Tram"), 0);
		idle();
		EditText note = (EditText) editorView(a, R.id.note);
		// Two spans: one for the web address and one for the e-mail address in the description.
		assertEquals(2, note.getText().getSpans(0, note.length(), CustomURLSpan.class).length);

		// the editor's context menu, opened at the top left: the cursor goes there, on the web address
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		note.createContextMenu(menu);
		assertEquals(a.getString(R.string.open_link), menu.getItem(0).getTitle());
		// Running the first context-menu action must start an ACTION_VIEW intent carrying the web
		// address, read from the activity's shadow as the next started activity.
		menu.performItemAction(menu.getItem(0), 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://visitlisbon.example.org/tram", view.getDataString());
	}

	@Test
	public void searchFiltersTheListAndSuggestsItems() {
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		item(notes, "Milk", "", null);
		item(notes, "Bread", "fresh milk", null);
		item(notes, "Butter", "", null);
		NoteList a = start();
		a.searchView.setQuery("milk", false);
		assertEquals(Arrays.asList("Bread", "Milk"), titles(a));

		Cursor c = a.getContentResolver().query(Uri.parse("content://org.valrimex.inote/search_suggest_query/milk"), null, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// getColumnIndexOrThrow throws when the column is absent. Search suggestion cursors need
		// an _id column.
		c.getColumnIndexOrThrow("_id");
		c.close();
		// a deleted item (its row is kept for sync) is no longer suggested
		a.deleteItem(stored("Bread"));
		c = a.getContentResolver().query(Uri.parse("content://org.valrimex.inote/search_suggest_query/milk"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();

		a.onBackPressed();
		// Two titles means three seeded items minus the deleted Bread. Back has therefore cleared
		// the search filter, which had shown only Milk by then.
		assertEquals(2, titles(a).size());
	}

	static void drag(NoteList a, int action, int position) {
		// DragEvent has no public constructor, so reflection builds one and sets its action and
		// coordinates. y is one pixel below the top of the target row, so the point falls inside
		// that row.
		DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
		ReflectionHelpers.setField(event, "mAction", action);
		View row = rowView(a, position);
		ReflectionHelpers.setField(event, "mX", 10f);
		ReflectionHelpers.setField(event, "mY", (float) row.getTop() + 1);
		// The listener is taken from View's internal mListenerInfo and called directly, bypassing
		// the framework's drag dispatch. The target position must be on screen, because rowView
		// returns null otherwise.
		View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(a.listview, "mListenerInfo"), "mOnDragListener");
		listener.onDrag(a.listview, event);
	}

	@Test
	public void dragOntoAFolderGroupMovesTheItem() {
		String home = folder("Home", FolderType.DEFAULT_NOTES);
		String work = folder("Work", FolderType.USER_CREATED_NOTES_FOLDER);
		item(home, "Report", "text", null);
		PreferenceWrapper.getDefaultSharedPreferences(ctx()).edit().putInt("_group_mode_task", SortClass.GROUP_MODE_FOLDER).commit();
		NoteList a = start();
		assertFalse(titles(a).isEmpty());

		// press and hold: a long press selects the row, holding on starts the drag
		View row = rowView(a, row(a, "Report"));
		// ACTION_DOWN with no ACTION_UP, five pixels into the row. The two seconds of idleFor
		// carry the clock well past the long-press timeout while the finger stays down.
		a.listview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.dragDrop.isDragMode());
		assertNull(a.selectMode);
		drag(a, DragEvent.ACTION_DROP, row(a, "Work"));
		// Position 0 only supplies a visible row for the coordinates; ACTION_DRAG_ENDED has to
		// leave drag mode whatever row it names.
		drag(a, DragEvent.ACTION_DRAG_ENDED, 0);

		assertFalse(a.dragDrop.isDragMode());
		assertEquals(work, stored("Report").calendar_id);
		assertEquals("text", stored("Report").getPlain());
		assertEquals(row(a, "Work") + 1, row(a, "Report"));
	}

	static void dragOnto(NoteList a, String item, String group) {
		// Repeats the press-hold-drop sequence of dragOntoAFolderGroupMovesTheItem without its
		// assertions, for tests that drag more than once.
		View row = rowView(a, row(a, item));
		a.listview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		drag(a, DragEvent.ACTION_DROP, row(a, group));
		drag(a, DragEvent.ACTION_DRAG_ENDED, 0);
	}

	@Test
	@Config(qualifiers = "h1000dp") // all due groups on the screen
	public void dragOntoADueGroupGivesTheItemADateInIt() {
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		Calendar day = Calendar.getInstance();
		Tools.clearTime(day);
		item(tasks, "Report", "", day);
		NoteList a = start();
		String[] groups = a.getResources().getStringArray(R.array.group_due_list);
		// late in a month the 1st of the next is still in "Next week"; the item must land in the group
		dragOnto(a, "Report", groups[SortClass.DUE_TYPE_NEXT_MONTH]);
		// A fresh start rebuilds the groups from the stored due date, so the check covers what was
		// saved, not just the adapter.
		a = start();
		assertEquals(row(a, groups[SortClass.DUE_TYPE_NEXT_MONTH]) + 1, row(a, "Report"));

		// grouped by date: "This month" starts two weeks from today
		PreferenceWrapper.getDefaultSharedPreferences(ctx()).edit().putString("_due_mode", "1").commit();
		a = start();
		dragOnto(a, "Report", groups[SortClass.DUE_TYPE_THIS_MONTH]);
		// day is still today's midnight from clearTime; on day 3 of a month, for instance, the
		// expected due becomes day 17 at 00:00.
		day.add(Calendar.DAY_OF_MONTH, 14);
		assertEquals(day.getTime(), stored("Report").task.due);
	}

	@Test
	public void swipeDeletesAfterTheUndoBarAndUndoKeepsTheItem() {
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		item(notes, "Old", "", null);
		NoteList a = start();
		UndoBar.Listener undo = ReflectionHelpers.getField(a.swipeList, "undoListener");

		// The swiped view is not needed here, so null is passed; only the flat position from row
		// matters.
		a.swipeList.performDismiss(null, row(a, "Old"));
		assertFalse(titles(a).contains("Old"));
		undo.onUndo(null);
		assertTrue(titles(a).contains("Old"));
		assertTrue(stored("Old") != null);

		a.swipeList.performDismiss(null, row(a, "Old"));
		undo.onHide();
		assertNull(stored("Old"));
		assertFalse(titles(a).contains("Old"));
	}

	@Test
	public void selectedTasksAreCompleted() {
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		item(tasks, "One", "", Calendar.getInstance());
		item(tasks, "Two", "", Calendar.getInstance());
		item(tasks, "Three", "", Calendar.getInstance());
		NoteList a = start();
		int one = row(a, "One");
		// The long-click listener is called directly with the row's on-screen view, because
		// Robolectric performs no real long press here.
		a.listview.getOnItemLongClickListener().onItemLongClick(a.listview, rowView(a, one), one, 0);
		a.listview.performItemClick(null, row(a, "Two"), 0);
		a.selectCallback.onActionItemClicked(a.selectMode, new RoboMenuItem(R.id.itemComplete));

		assertNull(a.selectMode);
		assertTrue(stored("One").task.completed && stored("Two").task.completed && !stored("Three").task.completed);
		assertEquals(Arrays.asList("Three"), titles(a));
	}

	@Test
	public void drawerBrowsesByFolderAndTag() {
		String home = folder("Home", FolderType.DEFAULT_NOTES);
		String work = folder("Work", FolderType.USER_CREATED_NOTES_FOLDER);
		item(home, "Garden", "", null);
		item(work, "Budget", "", null);
		ItemTagsClass tags = new ItemTagsClass(ctx());
		tags.addTag("Money").display = true;
		tags.save();
		ItemObject budget = stored("Budget");
		budget.tags.add("Money");
		// The tag is added to a stored copy and written back, so the list built by the next start
		// sees it.
		ItemContentProviderMapper.updateItemEntry(ctx(), budget);
		NoteList a = start();
		ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.left_drawer);

		clickDrawer(a, drawer, "Home");
		assertEquals(Arrays.asList("Garden"), titles(a));
		clickDrawer(a, drawer, "Money");
		assertEquals(Arrays.asList("Budget"), titles(a));
		assertEquals("Money", a.getTitle().toString());

		// a favourite's parameters fill a new item: its task folder and task priority
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		tags = new ItemTagsClass(ctx());
		tags.load(false);
		Tag urgent = tags.addTag("Urgent");
		urgent.display = true;
		// The params use name=value pairs joined by "&"; the assertions below expect them to fill
		// the new item's calendar_id and task importance.
		urgent.params = "folder=Tasks&task_importance=2";
		tags.save();
		// A new activity is started so the drawer is built again and lists the newly saved tag.
		a = start();
		clickDrawer(a, (ExpandableListView) a.findViewById(R.id.left_drawer), "Urgent");
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_main_add));
		ItemObject added = a.details.editor.getObject();
		assertEquals(tasks, added.calendar_id);
		assertEquals(2, added.task.importance);
	}

	static void clickDrawer(NoteList a, ExpandableListView drawer, String title) {
		// Only child entries are searched, so a drawer group header with the same title is never
		// clicked. A missing entry fails the test rather than clicking nothing.
		for (int g = 0; g < a.folderAdapter.getGroupCount(); g++)
			for (int c = 0; c < a.folderAdapter.getChildrenCount(g); c++)
				if (a.folderAdapter.getChildItem(g, c).title.equals(title)) {
					drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
		throw new AssertionError("no drawer entry " + title);
	}

	@Test
	public void intentsOpenAnItemShareTextOrStartVoice() {
		String home = folder("Home", FolderType.DEFAULT_NOTES);
		String work = folder("Work", FolderType.USER_CREATED_NOTES_FOLDER);
		String id = item(home, "Garden", "roses", null);

		// widget or notification: the item opens, and closing it closes the screen
		NoteList a = start(NoteListSingle.class, new Intent().putExtra("server_id", id));
		assertEquals("Garden", editorView(a, R.id.title).getText().toString());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// shared text becomes a new note in the given folder with the given tag
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Buy milk\nand eggs")
				.putExtra("folder_id", work).putExtra("add_category", "Home chores");
		a = start(NoteListSingle.class, send);
		a.onBackPressed();
		// Finding the item under "Buy milk" shows that the first line of the shared text became
		// the title.
		ItemObject shared = stored("Buy milk");
		assertEquals(work, shared.calendar_id);
		assertEquals(Arrays.asList("Home chores"), shared.tags);

		// quick voice hands over to VoiceActivity
		a = start(NoteListSingle.class, new Intent().putExtra("quick_voice", "1").putExtra("folder_id", home));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VoiceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(home, next.getStringExtra("folder_id"));
		assertTrue(a.isFinishing());
	}
}
