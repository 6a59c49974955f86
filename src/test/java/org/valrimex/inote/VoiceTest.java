/*
 * Covers the three ways spoken words reach the app: the quick-add shortcut through VoiceActivity,
 * the card screen and "note to self" launches through MainActivity and WearableMessageService, and
 * the word rules in VoiceRobotClass called directly. speak() answers the recogniser request an
 * activity has just made, so it must run after that activity is launched. day() builds the
 * expected dates from today's midnight. Folders, lookups of stored items and the context come from
 * NoteListTest's helpers, which these tests share.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.speech.RecognizerIntent;

import com.android.providers.calendar.CalendarProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valrimex.sync.activesync.model.FolderType;

/** Voice quick-add (VoiceActivity), the voice note-to-self card screen (MainActivity) and the spoken-word rules. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	/** The recogniser's answer, as the device would give it to the activity that asked. */
	static void speak(Activity a, String words) {
		// Takes the request the activity started for a result and fails unless it is a
		// speech-recognition request, so an activity that never asked the recogniser breaks the
		// test here.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The first candidate holds the test's words. The stored titles asserted later show that
		// only this first entry is used, and the second one is ignored.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words, "other guess")));
		// RESULT_OK hands the result to the activity's onActivityResult, as the device would.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
	}

	/**
	 * Builds today's midnight, moves it by whole days and sets the hour and minute. For example,
	 * day(1, 10, 0) is tomorrow at 10:00 and day(0, 0, 0) is today's midnight.
	 */
	static Date day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		Tools.clearTime(c);
		// Adding to DAY_OF_MONTH rolls over month and year ends, so the last day of a month plus 1
		// gives the first of the next month.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	static String resolve(Intent intent) {
		// Resolves the intent through the manifest's filters. If nothing matches, resolveActivity
		// returns null and this line throws a NullPointerException.
		return NoteListTest.ctx().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	@Test
	public void voiceShortcutSavesSpokenTaskWithDueReminderAndPriorityAfterCountdown() {
		// A task with a due date goes to the device calendar too.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// The returned folder id is both the shortcut's folder_id extra and the calendar_id that
		// the saved item must carry.
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		Intent shortcut = new Intent(VoiceActivity.SHORTCUT_VOICE_ACTION).putExtra("folder_id", tasks);
		// Proves the manifest routes the shortcut action to VoiceActivity, not just that the
		// activity can be started by class.
		assertEquals(VoiceActivity.class.getName(), resolve(shortcut));

		// setup() runs create, start and resume, and by then the activity must already have asked
		// the recogniser, or speak() fails.
		VoiceActivity a = Robolectric.buildActivity(VoiceActivity.class, shortcut).setup().get();
		speak(a, "call Anna tomorrow at 10 high priority");
		// Moves the main looper 6 seconds ahead, past the countdown. With a shorter idle the
		// activity would not be finishing yet and nothing would be stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		assertTrue(a.isFinishing());
		// The stored title starts with a capital letter and keeps none of the time or priority
		// words that were spoken.
		ItemObject item = NoteListTest.stored("Call Anna");
		assertEquals(tasks, item.calendar_id);
		// The due date is midnight of the spoken day, while the reminder carries the spoken time
		// of day.
		assertEquals(day(1, 0, 0), item.task.due);
		assertEquals(day(1, 10, 0), item.task.reminder);
		assertEquals(TaskProperties.IMPORTANCE_HIGH, item.task.importance);
	}

	/**
	 * Robolectric does not run started services by itself, so this checks the target class and
	 * runs one start command (flags 0, start id 1) by hand.
	 */
	static void runService(Intent intent) {
		assertEquals(WearableMessageService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(WearableMessageService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void noteToSelfFromCardScreenAndFromVoiceActionBecomesNote() {
		NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);

		// The card screen's launch carries no note: it asks the recogniser and hands the words on.
		Intent takeNote = new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain");
		assertEquals(MainActivity.class.getName(), resolve(takeNote));
		MainActivity card = Robolectric.buildActivity(MainActivity.class, takeNote).setup().get();
		// A non-null card_frame shows that the card layout was set on this launch.
		assertTrue(card.findViewById(R.id.card_frame) != null);
		speak(card, "water the plants");
		// The card screen finishes as soon as it has handed the words on to the service.
		assertTrue(card.isFinishing());
		runService(shadowOf(card).getNextStartedService());
		// The service stores an empty description, not null, for a note made only of its title.
		assertEquals("", NoteListTest.stored("Water the plants").description);

		// A "note to self" launch already carries the text: straight to the service, no card.
		Intent selfNote = new Intent(Intent.ACTION_SEND).addCategory("com.google.android.voicesearch.SELF_NOTE")
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "buy stamps");
		assertEquals(MainActivity.class.getName(), resolve(selfNote));
		// Only create() is run: the activity must already be finishing during creation when the
		// text comes with the intent.
		MainActivity direct = Robolectric.buildActivity(MainActivity.class, selfNote).create().get();
		assertTrue(direct.isFinishing());
		// No card layout is set on this path, so the card frame is absent.
		assertNull(direct.findViewById(R.id.card_frame));
		runService(shadowOf(direct).getNextStartedService());
		assertTrue(NoteListTest.stored("Buy stamps") != null);
	}

	/**
	 * Feeds a fresh item with empty task properties straight to VoiceRobotClass.process, which
	 * changes the item in place, without any activity or recogniser.
	 */
	static ItemObject spoken(String title) {
		ItemObject item = ItemObject.getInstance();
		item.title = title;
		item.task = new TaskProperties();
		VoiceRobotClass.process(NoteListTest.ctx(), item);
		return item;
	}

	@Test
	public void spokenRulesPickBlockWeekdayTimeAndPriority() {
		// Time before the day: the first block; the weekday is the next one after today.
		ItemObject item = spoken("remind me to pay rent at 5:30 p.m. on friday, low priority");
		// process leaves the title in the case it was spoken. The capital letter in the other
		// test's stored titles comes from the activity path.
		assertEquals("pay rent", item.title);
		// Days ahead to the next Friday, always between 1 and 7 and never 0. For example, on a
		// Wednesday (4) this gives (6 - 4 + 6) % 7 + 1 = 2, and on a Friday (6) it gives (0 + 6) %
		// 7 + 1 = 7, so the same weekday means next week.
		int friday = (Calendar.FRIDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1;
		assertEquals(day(friday, 0, 0), item.task.due);
		// "5:30 p.m." becomes 17:30 on that Friday.
		assertEquals(day(friday, 17, 30), item.task.reminder);
		assertEquals(TaskProperties.IMPORTANCE_LOW, item.task.importance);

		// A time without a day is due today.
		item = spoken("meet Bob at 7 pm");
		assertEquals("meet Bob", item.title);
		assertEquals(day(0, 0, 0), item.task.due);
		assertEquals(day(0, 19, 0), item.task.reminder);
		// When no priority words are spoken, importance is normal.
		assertEquals(TaskProperties.IMPORTANCE_NORMAL, item.task.importance);

		// Plain words leave the item as it was.
		item = spoken("buy milk");
		assertEquals("buy milk", item.title);
		// When no day or time is recognised, due and reminder stay null.
		assertNull(item.task.due);
		assertNull(item.task.reminder);
	}
}
