package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.valrimex.inote.NoteListTest.ctx;
import static org.valrimex.inote.NoteListTest.editorView;
import static org.valrimex.inote.NoteListTest.folder;
import static org.valrimex.inote.NoteListTest.idle;
import static org.valrimex.inote.NoteListTest.item;
import static org.valrimex.inote.NoteListTest.row;
import static org.valrimex.inote.NoteListTest.rowView;
import static org.valrimex.inote.NoteListTest.start;
import static org.valrimex.inote.NoteListTest.stored;
import static org.valrimex.inote.NoteListTest.type;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.FileProvider;

import com.android.providers.calendar.CalendarProvider;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;
import org.valrimex.sync.activesync.model.FolderType;

/** Tasks in the editor, repeating tasks, and sharing and importing .ics, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	static final TimeZone TZ = TimeZone.getDefault();

	@Before
	public void calendar() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	@After
	public void restore() {
		TimeZone.setDefault(TZ);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static Date day(int year, int month, int day, int minutes) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		c.add(Calendar.MINUTE, minutes);
		return c.getTime();
	}

	/** All stored items with this title, open ones first (a repeating task keeps its done occurrences). */
	static List<ItemObject> all(String title) {
		ItemListFilter filter = new ItemListFilter();
		filter.view = SortClass.VIEWS_ALL;
		List<ItemObject> items = new ArrayList<>();
		for (ItemObject item : Tools.getItemList(ctx(), PreferenceWrapper.getDefaultSharedPreferences(ctx()), filter, "", null, true, null, null).mList)
			if (title.equals(item.title))
				items.add(item.task != null && item.task.completed ? items.size() : 0, item);
		return items;
	}

	static void click(NoteList a, int id) {
		editorView(a, id).performClick();
		idle();
	}

	/** Taps a date field and picks the day in the date picker. */
	static void pickDate(NoteList a, int id, Date date) {
		click(a, id);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		((DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("datePicker"))
				.onDayOfMonthSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		idle();
	}

	/** Taps a field that offers a list and picks an entry. */
	static void choose(NoteList a, int id, int index) {
		click(a, id);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	// ======= tasks =======

	@Test
	public void taskIsCreatedInTheEditorAndCompletedLater() {
		folder("Notes", FolderType.DEFAULT_NOTES);
		folder("Tasks", FolderType.DEFAULT_TASKS);
		NoteList a = start(NewTask.class, null);
		type(a, R.id.title, "Dentist");
		pickDate(a, R.id.start, day(2030, 1, 7, 0));
		pickDate(a, R.id.due, day(2030, 1, 8, 0));
		click(a, R.id.reminder);
		choose(a, R.id.importance, 0);
		choose(a, R.id.task_private, 2);
		a.saveItem();

		TaskProperties task = stored("Dentist").task;
		assertEquals(day(2030, 1, 7, 0), task.start);
		assertEquals(day(2030, 1, 8, 0), task.due);
		assertEquals(day(2030, 1, 8, 480), task.getReminder());
		assertEquals(TaskProperties.IMPORTANCE_HIGH, task.importance);
		assertEquals(TaskProperties.SENSITIVITY_PRIVATE, task.sensitivity);
		assertFalse(task.completed);

		// moving the start moves the due date by as many days; completing drops the reminder
		a = start();
		a.listview.performItemClick(null, row(a, "Dentist"), 0);
		pickDate(a, R.id.start, day(2030, 1, 6, 0));
		click(a, R.id.completed);
		a.onBackPressed();
		task = stored("Dentist").task;
		assertEquals(day(2030, 1, 7, 0), task.due);
		assertTrue(task.completed && task.date_completed != null);
		assertNull(task.getReminder());
	}

	// ======= repeating tasks =======

	@Test
	public void ruleChosenInTheDialogIsStoredAndCompletingMovesTheTask() throws Exception {
		folder("Notes", FolderType.DEFAULT_NOTES);
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		// spinners call back on a change of selection, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		NoteList a = start(NewTask.class, null);
		type(a, R.id.title, "Gym");
		pickDate(a, R.id.due, day(2030, 1, 8, 0));
		click(a, R.id.repetition);
		CustomRecurrenceDialog dlg = (CustomRecurrenceDialog) a.getSupportFragmentManager().findFragmentByTag("customRecurrence");
		dlg.enabled.setChecked(true);
		dlg.repetition.setSelection(1);
		idle();
		dlg.weekly_tue.setChecked(false);
		dlg.weekly_mon.setChecked(true);
		dlg.weekly_thu.setChecked(true);
		((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the editor takes the rule on the UI thread
		for (int i = 0; i < 200 && editorView(a, R.id.repetition).getTag() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("Weekly: Mon, Thu", editorView(a, R.id.repetition).getText().toString());
		a.saveItem();

		// the Tuesday moves to the first Monday or Thursday
		ItemObject gym = all("Gym").get(0);
		assertEquals(Recurrence.TYPE_WEEKLY, gym.task.recurrence.type);
		assertEquals(Recurrence.DOW_MON | Recurrence.DOW_THU, gym.task.recurrence.dayOfWeek);
		assertEquals(day(2030, 1, 10, 0), gym.task.due);

		// completing it in the editor moves it to the next Monday and keeps the done occurrence
		a = start();
		a.listview.performItemClick(null, row(a, "Gym"), 0);
		click(a, R.id.completed);
		a.onBackPressed();
		List<ItemObject> gyms = all("Gym");
		assertEquals(2, gyms.size());
		assertFalse(gyms.get(0).task.completed);
		assertEquals(day(2030, 1, 14, 0), gyms.get(0).task.due);
		assertTrue(gyms.get(1).task.completed);

		// a monthly rule that names the weekday but not which one: the label counts the date's Mondays
		Calendar due = Calendar.getInstance();
		due.setTime(day(2030, 1, 7, 0));
		item(tasks, "Rent", "", due);
		ItemObject rent = stored("Rent");
		rent.task.recurrence = rule(Recurrence.TYPE_MONTHLY_NTH, 1, Recurrence.DOW_MON, 0, 0, 0);
		ItemContentProviderMapper.updateItemEntry(ctx(), rent);
		a = start();
		a.listview.performItemClick(null, row(a, "Rent"), 0);
		assertEquals("Monthly on the first Mon", editorView(a, R.id.repetition).getText().toString());
	}

	static Recurrence rule(int type, int interval, int dayOfWeek, int dayOfMonth, int weekOfMonth, int monthOfYear) {
		Recurrence r = new Recurrence();
		r.type = type;
		r.interval = interval;
		r.dayOfWeek = dayOfWeek;
		r.dayOfMonth = dayOfMonth;
		r.weekOfMonth = weekOfMonth;
		r.monthOfYear = monthOfYear;
		return r;
	}

	/** Completes a repeating task due on that day; the due date it moves to, or null when the series ends. */
	static Date complete(Recurrence r, Date due) {
		ItemObject item = ItemObject.getInstance();
		item.title = "Repeat";
		item.task = new TaskProperties();
		item.task.due = due;
		item.task.recurrence = r;
		item.task.setCompleted(ctx(), true, item);
		return item.task.completed ? null : item.task.due;
	}

	@Test
	public void completingMovesToTheNextOccurrenceOfTheRule() {
		int monFri = Recurrence.DOW_MON | Recurrence.DOW_FRI;
		assertEquals(day(2030, 1, 10, 0), complete(rule(Recurrence.TYPE_DAILY, 2, 0, 0, 0, 0), day(2030, 1, 8, 0)));
		// every weekday: Friday to Monday
		assertEquals(day(2030, 1, 14, 0), complete(rule(Recurrence.TYPE_DAILY, 1, 62, 0, 0, 0), day(2030, 1, 11, 0)));
		// every second week on Monday and Friday: the Friday of the same week, then the Monday two weeks on,
		// also when the week runs into the next month
		assertEquals(day(2030, 1, 18, 0), complete(rule(Recurrence.TYPE_WEEKLY, 2, monFri, 0, 0, 0), day(2030, 1, 14, 0)));
		assertEquals(day(2030, 1, 28, 0), complete(rule(Recurrence.TYPE_WEEKLY, 2, monFri, 0, 0, 0), day(2030, 1, 18, 0)));
		assertEquals(day(2030, 2, 1, 0), complete(rule(Recurrence.TYPE_WEEKLY, 2, monFri, 0, 0, 0), day(2030, 1, 28, 0)));
		// no interval given (as a server may send it) is every week
		assertEquals(day(2030, 1, 21, 0), complete(rule(Recurrence.TYPE_WEEKLY, 0, Recurrence.DOW_MON, 0, 0, 0), day(2030, 1, 14, 0)));
		// monthly on the second Tuesday, on the last Friday, on day 31 (the month's last day when shorter)
		assertEquals(day(2030, 2, 12, 0), complete(rule(Recurrence.TYPE_MONTHLY_NTH, 1, Recurrence.DOW_TUE, 0, 2, 0), day(2030, 1, 8, 0)));
		assertEquals(day(2030, 2, 22, 0), complete(rule(Recurrence.TYPE_MONTHLY_NTH, 1, Recurrence.DOW_FRI, 0, 5, 0), day(2030, 1, 25, 0)));
		assertEquals(day(2030, 2, 28, 0), complete(rule(Recurrence.TYPE_MONTHLY, 1, 0, 31, 0, 0), day(2030, 1, 31, 0)));
		assertEquals(day(2030, 3, 31, 0), complete(rule(Recurrence.TYPE_MONTHLY, 1, 0, 31, 0, 0), day(2030, 2, 28, 0)));
		// monthly on the first Friday, which is the 1st of the next month
		assertEquals(day(2030, 2, 1, 0), complete(rule(Recurrence.TYPE_MONTHLY_NTH, 1, Recurrence.DOW_FRI, 0, 1, 0), day(2030, 1, 4, 0)));
		// yearly on 15 March, and on the fourth Thursday of November
		assertEquals(day(2031, 3, 15, 0), complete(rule(Recurrence.TYPE_YEARLY, 1, 0, 15, 0, 3), day(2030, 3, 15, 0)));
		assertEquals(day(2031, 11, 27, 0), complete(rule(Recurrence.TYPE_YEARLY_NTH, 1, Recurrence.DOW_THU, 0, 4, 11), day(2030, 11, 28, 0)));
		// the series ends when the next occurrence is after its last day
		Recurrence until = rule(Recurrence.TYPE_DAILY, 1, 0, 0, 0, 0);
		until.until = day(2030, 1, 8, 0);
		assertNull(complete(until, day(2030, 1, 8, 0)));
	}

	// ======= sharing and .ics import =======

	@Test
	public void sharedIcsImportsBackAsTheSameTaskAndNote() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		String notes = folder("Notes", FolderType.DEFAULT_NOTES);
		String tasks = folder("Tasks", FolderType.DEFAULT_TASKS);
		item(notes, "Packing", "socks", null);
		ItemObject trip = ItemObject.getInstance();
		trip.calendar_id = tasks;
		trip.title = "Trip";
		trip.description = "passport";
		trip.tags.add("Travel");
		trip.task = new TaskProperties();
		trip.task.start = day(2030, 1, 7, 0);
		trip.task.due = day(2030, 1, 8, 0);
		trip.task.setReminder(day(2030, 1, 8, 9 * 60));
		trip.task.importance = TaskProperties.IMPORTANCE_HIGH;
		trip.task.sensitivity = TaskProperties.SENSITIVITY_CONFIDENTIAL;
		ItemContentProviderMapper.addItemEntry(ctx(), trip);
		PreferenceWrapper.getDefaultSharedPreferences(ctx()).edit().putBoolean("_share_attachment", true).commit();

		// both shared from the list: the text of the first, an .ics of each
		NoteList a = start();
		int first = row(a, "Trip");
		a.listview.getOnItemLongClickListener().onItemLongClick(a.listview, rowView(a, first), first, 0);
		a.listview.performItemClick(null, row(a, "Packing"), 0);
		a.selectCallback.onActionItemClicked(a.selectMode, new RoboMenuItem(R.id.itemShare));
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("passport\n\nTask: Trip"));
		ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());

		// opened with the app, each .ics gives a new item in the default folder of its kind
		for (Uri ics : files) {
			// a file Uri may not leave the app from Android 7 on
			assertEquals("content", ics.getScheme());
			start(NoteListSingle.class, new Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_STREAM, ics)).onBackPressed();
		}
		List<ItemObject> packing = all("Packing");
		assertEquals(2, packing.size());
		for (ItemObject copy : packing) {
			assertEquals(notes, copy.calendar_id);
			assertEquals("socks", copy.getPlain());
			assertNull(copy.task);
		}
		List<ItemObject> trips = all("Trip");
		assertEquals(2, trips.size());
		for (ItemObject copy : trips) {
			assertEquals(tasks, copy.calendar_id);
			assertEquals("passport", copy.getPlain());
			assertEquals("[Travel]", copy.tags.toString());
			assertEquals(day(2030, 1, 7, 0), copy.task.start);
			assertEquals(day(2030, 1, 8, 0), copy.task.due);
			assertEquals(day(2030, 1, 8, 9 * 60), copy.task.getReminder());
			assertEquals(TaskProperties.IMPORTANCE_HIGH, copy.task.importance);
			assertEquals(TaskProperties.SENSITIVITY_CONFIDENTIAL, copy.task.sensitivity);
		}

		// another app's task without PRIORITY keeps its CLASS
		File visa = new File(ctx().getCacheDir(), "visa.ics");
		StringClass.stringToFile("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:other\r\nBEGIN:VTODO\r\nUID:v1\r\nSUMMARY:Visa\r\nCLASS:CONFIDENTIAL\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", visa.getPath());
		start(NoteListSingle.class, new Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx(), ctx().getPackageName() + ".provider", visa))).onBackPressed();
		assertEquals(TaskProperties.SENSITIVITY_CONFIDENTIAL, stored("Visa").task.sensitivity);
	}
}
