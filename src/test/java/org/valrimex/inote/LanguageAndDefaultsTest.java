/*
 * Drives the settings screen from the main list and checks that choices made there reach the
 * screens and stored items that read them. Each test first installs the calendar provider. choose
 * taps an item in the latest dialog and idles. emptyText reads the list's empty message. enter
 * fills the passcode form's fields in order and clicks a child by index. started drains the
 * application's started intents into class names or actions. Folders, activity starts and
 * preference taps go through the NoteListTest and SettingsViewTest helpers.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;
import org.wordpress.passcodelock.PasscodeLock;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

/** Settings opened from the main screen: language, the passcode screen, and defaults where they are read. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndDefaultsTest {

	@Before
	public void calendar() {
		// Registers CalendarProvider under the CalendarContract authority, so that the calendar
		// queries the screens make can resolve.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
	}

	static void choose(int index) {
		// The latest dialog is clicked by its list index; the idle afterwards lets the resulting
		// change take effect before the caller checks it.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
		NoteListTest.idle();
	}

	/** The empty list's text, as the screen shows it. */
	static String emptyText(NoteList a) {
		return ((TextView) a.findViewById(R.id.empty)).getText().toString();
	}

	@Test
	public void languageFromSettingsChangesTheAppsStringsAndPasscodeIsSet() {
		NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		ActivityController<StarterActivity> list = Robolectric.buildActivity(StarterActivity.class).setup();
		NoteListTest.idle();
		// The list starts in the device's language, English.
		assertEquals("No notes or tasks here", emptyText(list.get()));
		shadowOf(list.get()).clickMenuItem(R.id.menu_settings);
		Intent open = shadowOf(list.get()).getNextStartedActivity();
		// The list is paused while settings is in front; resuming it later makes it show strings
		// in the newly chosen language.
		list.pause();
		ActivityController<SettingsView> settings = Robolectric.buildActivity(SettingsView.class, open).setup();
		NoteListTest.idle();

		SettingsViewTest.tap(settings.get(), "_language");
		// the device's language, then only those that res/ has strings for
		assertEquals(3, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getCount());
		// Choosing German changes the settings activity's own resources at once, as the next line
		// checks.
		choose(2); // Deutsch
		assertEquals("Einstellungen", settings.get().getString(R.string.settings_title));
		// Resuming the list shows its empty text in the new language.
		list.resume();
		NoteListTest.idle();
		assertEquals("Hier sind keine Notizen oder Aufgaben", emptyText(list.get()));

		// the first entry is the device's language
		SettingsViewTest.tap(settings.get(), "_language");
		choose(0);
		// The device-language entry is stored as an empty value under _language rather than
		// removed, so getString returns it instead of the null default.
		assertEquals("", PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()).getString("_language", null));
		list.pause().resume();
		NoteListTest.idle();
		assertEquals("No notes or tasks here", emptyText(list.get()));

		// The passcode preference starts PasscodePreferencesActivity; entering the same code in
		// both fields and clicking child 2 sets it, and a hash is then stored under
		// passcode_lock_hash.
		SettingsViewTest.tap(settings.get(), "_passcode");
		PasscodePreferencesActivity passcode = NoteListTest.start(PasscodePreferencesActivity.class, shadowOf(settings.get()).getNextStartedActivity());
		enter(passcode, 2, "1234", "1234");
		assertTrue(passcode.isFinishing());
		assertTrue(PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()).contains("passcode_lock_hash"));
	}

	/** Fills the passcode screen's or prompt's fields in order, then taps its button number button. */
	private static void enter(Activity screen, int button, String... codes) {
		// The form is the first child of the content view; its first children are the EditTexts in
		// order, and the button index depends on that layout.
		ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < codes.length; i++)
			((EditText) form.getChildAt(i)).setText(codes[i]);
		form.getChildAt(button).performClick();
	}

	/** The screens started since the last call. */
	private static List<String> started() {
		List<String> names = new ArrayList<>();
		// Loops until no started intent is left; an intent without a component is recorded by its
		// action.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		return names;
	}

	@Test
	public void passcodeIsAskedForWhenTheAppComesBackUntilTurnedOff() {
		// Android creates the manifest's providers as the process starts; Robolectric only on their first use
		Robolectric.setupContentProvider(PasscodeLock.class, "org.valrimex.inote.passcodelock");
		NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		ActivityController<StarterActivity> list = Robolectric.buildActivity(StarterActivity.class).setup();
		// Sets the code 2468 straight from the passcode settings activity, without going through
		// SettingsView.
		ActivityController<PasscodePreferencesActivity> settings = Robolectric.buildActivity(PasscodePreferencesActivity.class).setup();
		enter(settings.get(), 2, "2468", "2468");
		settings.pause().stop().destroy();
		// Discards the intents started so far, so the next check sees only what coming back from
		// the background starts.
		started();

		// to the background and back: the prompt comes over the list
		list.pause().stop().restart().resume();
		assertEquals(List.of(PasscodeUnlockActivity.class.getName()), started());
		ActivityController<PasscodeUnlockActivity> prompt = Robolectric.buildActivity(PasscodeUnlockActivity.class).setup();
		// A wrong code leaves the prompt open; the right code finishes it.
		enter(prompt.get(), 1, "1357");
		assertFalse(prompt.get().isFinishing());
		enter(prompt.get(), 1, "2468");
		assertTrue(prompt.get().isFinishing());
		prompt.pause().stop().destroy();
		// A pause and resume without a stop does not ask again after unlocking.
		list.pause().resume();
		assertTrue(started().isEmpty());

		settings = Robolectric.buildActivity(PasscodePreferencesActivity.class).setup();
		// Clicking child 4 with the current code turns the passcode off, so a later return from
		// the background starts nothing.
		enter(settings.get(), 4, "2468");
		settings.pause().stop().destroy();
		list.pause().stop().restart().resume();
		assertTrue(started().isEmpty());
	}

	@Test
	public void defaultVisibilityReminderAndWeekStartTakeEffect() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		// Sets a default due value, turns on due reminders, groups tasks by week and shows all
		// tasks, so that the completed task appears in a week group below.
		PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()).edit().putString("_default_due", "1")
				.putBoolean("_tasks_due_reminder", true).putInt("_group_mode_task", SortClass.GROUP_MODE_WEEK).putInt("_task_views", SortClass.VIEWS_ALL).commit();
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		SettingsViewTest.tap(settings, "_default_visibility");
		choose(2); // Private
		SettingsViewTest.tap(settings, "_default_reminder_time");
		choose(18); // 9:00
		SettingsViewTest.tap(settings, "_week_start");
		choose(2); // Monday

		// A new task saved with only a title takes the chosen defaults: Private sensitivity and a
		// reminder at 9:00 on the current day.
		NoteList a = NoteListTest.start(NewTask.class, null);
		NoteListTest.type(a, R.id.title, "Call");
		a.saveItem();
		ItemObject call = NoteListTest.stored("Call");
		Calendar nine = Calendar.getInstance();
		Tools.clearTime(nine);
		nine.set(Calendar.HOUR_OF_DAY, 9);
		assertEquals(TaskProperties.SENSITIVITY_PRIVATE, call.task.sensitivity);
		assertEquals(nine.getTime(), call.task.reminder);

		// a task completed on Wednesday 10 January 2024 falls in the week from Monday the 8th
		Calendar wednesday = Calendar.getInstance();
		wednesday.set(2024, Calendar.JANUARY, 10, 12, 0);
		call.task.completed = true;
		call.task.date_completed = wednesday.getTime();
		ItemContentProviderMapper.updateItemEntry(NoteListTest.ctx(), call);
		// Reopens the list after the update; the last group holds the completed task. With Monday
		// as the week start, Wednesday 10 January 2024 falls in the week from Monday the 8th; with
		// Sunday it would start on the 7th.
		a = NoteListTest.start();
		String header = a.adapter.getGroup(a.adapter.getGroupCount() - 1).title;
		assertTrue(header, header.contains("2024-01-08 –"));
	}
}
