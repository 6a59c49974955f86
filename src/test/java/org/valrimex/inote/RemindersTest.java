/*
 * Reaches reminders, the badge, the notification list, calendar sync, the DashClock extension, the
 * floating icon and boot handling through the app's services and activities under Robolectric.
 * Results are read back from the shadow NotificationManager, AlarmManager and JobScheduler.
 * Services are created fresh and onHandleWork is called on them directly, so each job runs
 * synchronously on the test thread. setUp runs before every test: it allows exact alarms, turns
 * calendar integration off, creates the notification channels and clears the JobIntentService
 * cache. Items are seeded with due dates counted in days from now.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;

import com.android.providers.calendar.CalendarProvider;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/** Reminders, badge, notification list, calendar, DashClock and floating icon, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private final Application ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The shadow exposes the scheduled alarms, with their trigger times and PendingIntents, for
	 * alarm().
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		// Makes canScheduleExactAlarms report true, so reminder alarms may be armed as exact ones.
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
		// the calendar has its own test; elsewhere its 2 s waits only slow things down
		pref("_integrate_with_calendar", false);
		// Channels exist before anything is posted; the badge and list tests compare channel ids.
		ServiceJobClass.initChannels(ctx, prefs());
		// JobIntentService keeps each service's JobScheduler statically, from the first test's application
		ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceWrapper.getDefaultSharedPreferences(ctx);
	}

	private void pref(String key, Object value) {
		// Boolean values are stored as booleans and any other value is cast to String. commit()
		// writes synchronously, so the next call sees the value.
		if (value instanceof Boolean)
			prefs().edit().putBoolean(key, (Boolean) value).commit();
		else
			prefs().edit().putString(key, (String) value).commit();
	}

	/**
	 * Every folder made here has the DEFAULT_TASKS type, including those holding notes.
	 */
	private String folder(String name) {
		AccountHolder ah = new AccountHolder();
		ah.account_name = "Local";
		ah.name = name;
		ah.sync2 = String.valueOf(FolderType.DEFAULT_TASKS.getId());
		return String.valueOf(ItemContentProviderMapper.addAccount(ctx, ah, ctx.getContentResolver()));
	}

	/** A task due daysFromNow (null: no due date), or a note when task is false. */
	private String item(String folder, String title, boolean task, Integer daysFromNow, boolean completed, Date reminder) {
		// The due date keeps the current time of day; daysFromNow of -1 is exactly one day ago. A
		// completed task gets date_completed set to now. The reminder is passed on even when null.
		ItemObject item = ItemObject.getInstance();
		item.calendar_id = folder;
		item.title = title;
		item.description = title + " text";
		if (task) {
			item.task = new TaskProperties();
			if (daysFromNow != null) {
				Calendar due = Calendar.getInstance();
				due.add(Calendar.DAY_OF_MONTH, daysFromNow);
				item.task.due = due.getTime();
			}
			item.task.completed = completed;
			item.task.date_completed = completed ? new Date() : null;
			item.task.setReminder(reminder);
		}
		return String.valueOf(ItemContentProviderMapper.addItemEntry(ctx, item));
	}

	private ItemObject stored(String id) {
		// Looks the item up by its id, unlike NoteListTest.stored, which searches by title.
		return Tools.getItemObject(ctx, prefs(), id);
	}

	private void runJob(String action, String id) {
		// A fresh service handles the intent synchronously through onHandleWork, with no
		// JobScheduler involved.
		Intent intent = new Intent(action).putExtra(ServiceJobClass.ITEM_ID, id);
		Robolectric.buildService(ServiceJobClass.class).create().get().onHandleWork(intent);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Returns the first scheduled alarm whose PendingIntent carries this action, or null when
		// none matches.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	@Test
	public void dueReminderNotifiesWithActionsAndCompleteMarksDone() {
		String f = folder("Tasks");
		// The reminder is one hour, or 3600000 ms, in the past, on a task due today.
		String id = item(f, "Call Bob", true, 0, false, new Date(System.currentTimeMillis() - 3600000));

		// rescheduling (as at boot) arms the alarm; the alarm's intent shows the notification
		Intent reschedule = new Intent(ServiceJobClass.ACTION_RESCHEDULE).putExtra(ServiceJobClass.RESCHEDULE_IGNORE_PAST, false);
		Robolectric.buildService(ServiceJobClass.class).create().get().onHandleWork(reschedule);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(ServiceJobClass.NOTIFY_ITEM);
		assertNotNull(alarm);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(id, fired.getStringExtra(ServiceJobClass.ITEM_ID));
		// The alarm's saved intent is handled by a fresh service, just as a firing alarm would
		// deliver it.
		Robolectric.buildService(ServiceJobClass.class).create().get().onHandleWork(fired);

		// The notification id is the item's numeric id, so one item has at most one reminder
		// notification.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
		assertNotNull(n);
		assertEquals("Call Bob", n.extras.getString(Notification.EXTRA_TITLE));
		// Three actions in order: snooze, complete and clear reminder.
		assertEquals(3, n.actions.length);
		// with "_snooze_time" at "0" snooze asks for the time
		Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(SnoozePromptActivity.class.getName(), snooze.getComponent().getClassName());
		assertEquals(ServiceJobClass.ACTION_COMPLETE, shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
		assertEquals(ServiceJobClass.ACTION_CLEAR_REMINDER, shadowOf(n.actions[2].actionIntent).getSavedIntent().getAction());

		// a fixed snooze time snoozes straight from the notification
		pref("_snooze_time", "15");
		Robolectric.buildService(ServiceJobClass.class).create().get().onHandleWork(fired);
		n = shadowOf(nm).getNotification(Integer.parseInt(id));
		assertEquals(ServiceJobClass.ACTION_SNOOZE, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

		// Completing must mark the task done and cancel its notification.
		runJob(ServiceJobClass.ACTION_COMPLETE, id);
		assertTrue(stored(id).task.completed);
		assertNull(shadowOf(nm).getNotification(Integer.parseInt(id)));
	}

	private void chooseSnooze(String id, int choice) {
		// Opens the snooze prompt for the item, clicks list entry number choice, and expects the
		// activity to finish.
		Intent intent = new Intent(ctx, SnoozePromptActivity.class).putExtra(ServiceJobClass.ITEM_ID, id);
		SnoozePromptActivity activity = Robolectric.buildActivity(SnoozePromptActivity.class, intent).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, choice, choice);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void snoozeByChosenTimeReschedulesTheAlarm() {
		String f = folder("Tasks");
		String id = item(f, "Call Bob", true, 0, false, new Date(System.currentTimeMillis() - 3600000));

		long before = System.currentTimeMillis();
		chooseSnooze(id, 1); // 5 minutes, from the current minute
		long after = System.currentTimeMillis();
		Date snoozed = stored(id).task.getSnoozedReminder();
		// Counting starts from the current minute, so the snoozed time lies between four and five
		// minutes after now. The bounds allow for that together with the time the call takes.
		assertTrue(snoozed.getTime() > before + 4 * 60000 && snoozed.getTime() <= after + 5 * 60000);
		// The rescheduled alarm fires exactly at the snoozed reminder.
		assertEquals(snoozed.getTime(), alarm(ServiceJobClass.NOTIFY_ITEM).triggerAtTime);

		chooseSnooze(id, 6); // tomorrow at 08:00
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_MONTH, 1);
		expected.set(Calendar.HOUR_OF_DAY, 8);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(expected.getTime(), stored(id).task.getSnoozedReminder());

		// a picked time of day: minutes until it later today, else that time tomorrow
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 10);
		now.set(Calendar.MINUTE, 42);
		// From 10:42 to 12:00 later today is 78 minutes, returned as a plain number. 07:30 has
		// already passed, so the value is "n0730", meaning that time tomorrow. 10:42 itself is not
		// later than now and gives "n1042" as well.
		assertEquals("78", SnoozePromptActivity.snoozeValue(now, 12, 0));
		assertEquals("n0730", SnoozePromptActivity.snoozeValue(now, 7, 30));
		assertEquals("n1042", SnoozePromptActivity.snoozeValue(now, 10, 42));
	}

	private Notification badge() {
		// The badge is the notification with tag "badge" and id 1.
		return shadowOf(nm).getNotification("badge", 1);
	}

	@Test
	public void badgeCountsDueTasks() {
		String f = folder("Tasks");
		item(f, "Overdue", true, -1, false, null);
		item(f, "Next week", true, 7, false, null);
		item(f, "Done", true, -1, true, null);
		item(f, "Someday", true, null, false, null);
		item(f, "A note", false, null, false, null);

		ServiceJobClass.updateBadgeCounters(ctx);
		assertNull(badge()); // badge off

		pref("_badge_icon", true);
		ServiceJobClass.updateBadgeCounters(ctx);
		assertEquals(1, badge().number);
		assertEquals(ServiceJobClass.CHANNEL_BADGE_LIST, badge().getChannelId());

		pref("_badge_icon_nodue", true);
		ServiceJobClass.updateBadgeCounters(ctx);
		assertEquals(2, badge().number);

		BadgeClass.setBadge(ctx, null);
		assertNull(badge());
	}

	private void runList() {
		// Runs one pass of the notification list service synchronously.
		Robolectric.buildService(NotificationService.class).create().get().onHandleWork(new Intent());
	}

	private List<String> listTitles() {
		// Keeps entries on the list channel and skips the group summary, which has
		// FLAG_GROUP_SUMMARY set.
		List<String> titles = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (ServiceJobClass.CHANNEL_NOTIFICATION_LIST.equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
				titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		return titles;
	}

	@Test
	public void notificationListShowsOpenItemsOfTheFolder() {
		String home = folder("Home");
		String work = folder("Work");
		String task = item(home, "Water plants", true, 1, false, null);
		String shopping = item(home, "Shopping list", false, null, false, null);
		item(home, "Done", true, 1, true, null);
		item(work, "Report", true, 1, false, null);

		pref("_notification_service", true);
		pref("_notification_service_folder", home);
		NotificationService.updateService(ctx, true, false);
		JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(js.getPendingJob(NotificationService.JOB_ID));
		runList();
		List<String> titles = listTitles();
		assertEquals(2, titles.size());
		assertTrue(titles.contains("Water plants") && titles.contains("Shopping list"));
		Notification entry = shadowOf(nm).getNotification(Integer.parseInt(task));
		// An entry's first action completes the task; runJob below does the same thing through
		// ACTION_COMPLETE.
		assertEquals(ServiceJobClass.ACTION_COMPLETE, shadowOf(entry.actions[0].actionIntent).getSavedIntent().getAction());

		// completing from the list removes its entry
		runJob(ServiceJobClass.ACTION_COMPLETE, task);
		assertEquals(List.of("Shopping list"), listTitles());

		// it follows changes made in the app: an item added, an item renamed
		runList();
		js.cancelAll();
		ItemObject.createNewItem(ctx, home, "Buy soil", "");
		assertNotNull(js.getPendingJob(NotificationService.JOB_ID));
		runList();
		ItemObject renamed = stored(shopping);
		renamed.title = "Groceries";
		js.cancelAll();
		ItemObject.updateItem(ctx, renamed);
		assertNotNull(js.getPendingJob(NotificationService.JOB_ID));
		runList();
		assertEquals(Set.of("Buy soil", "Groceries"), new HashSet<>(listTitles()));

		// Turning the service off must remove every entry and the summary with tag
		// "notification_list" and id 0.
		NotificationService.updateService(ctx, false, false);
		assertTrue(listTitles().isEmpty());
		assertNull(shadowOf(nm).getNotification("notification_list", 0));
	}

	private Cursor events(String where) {
		// Reads title, _sync_id and allDay from calendar events, ordered by _sync_id.
		return ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "title", "_sync_id", "allDay" }, where, null, "_sync_id");
	}

	@Test
	public void datedTaskAppearsInTheCalendarAndEditsFlowBack() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		String f = folder("Tasks");
		pref("_integrate_with_calendar", true);
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 2);
		String milk = ItemObject.createNewItem(ctx, f, "Buy milk", "", due.getTimeInMillis(), false, true);
		String bread = ItemObject.createNewItem(ctx, f, "Buy bread", "", due.getTimeInMillis(), false, true);
		ItemObject.createNewItem(ctx, f, "No date", "", 0, false, true);

		try (Cursor c = events(null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Buy milk", c.getString(0));
			assertEquals(milk, c.getString(1));
			assertEquals(1, c.getInt(2));
		}

		// the user renames the event in the calendar app; the push service's observer brings it back
		Robolectric.buildService(ServiceClass.class).create().startCommand(0, 1);
		ContentValues values = new ContentValues();
		values.put("title", "Buy oat milk");
		ctx.getContentResolver().update(CalendarContract.Events.CONTENT_URI, values, "_sync_id=?", new String[] { milk });
		// Advances the clock five seconds, so work queued with a delay on the main looper has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Buy oat milk", stored(milk).title);
		assertEquals("Buy bread", stored(bread).title);
		try (Cursor c = events("dirty=1")) {
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void dashClockPublishesTheTopOpenTask() throws Exception {
		String f = folder("Tasks");
		item(f, "Done", true, -1, true, null);
		TasksDashClockExtension ext = Robolectric.buildService(TasksDashClockExtension.class).create().get();
		// The extension is bound as a DashClock host would bind it. The host stub collects every
		// ExtensionData the extension publishes.
		IExtension extension = IExtension.Stub.asInterface(ext.onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
		final List<ExtensionData> published = new ArrayList<>();
		extension.onInitialize(new IExtensionHost.Stub() {
			public void publishUpdate(ExtensionData data) { published.add(data); }
			public void addWatchContentUris(String[] uris) {}
			public void setUpdateWhenScreenOn(boolean b) {}
			public void removeAllWatchContentUris() {}
		}, false);
		// Updates run on the extension's own service looper, read from its field, so that looper
		// has to be idled after each onUpdate.
		Looper looper = ReflectionHelpers.getField(ext, "mServiceLooper");

		extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		shadowOf(looper).idle();
		// With only a completed task, the first update publishes nothing visible.
		assertFalse(published.get(0).visible());

		item(f, "Pay rent", true, 0, false, null);
		extension.onUpdate(DashClockExtension.UPDATE_REASON_CONTENT_CHANGED);
		shadowOf(looper).idle();
		ExtensionData data = published.get(1);
		assertTrue(data.visible());
		// Once an open task due today exists, its title becomes the status and a click opens
		// NoteList with DASHCLOCK_ACTION.
		assertEquals("Pay rent", data.status());
		assertEquals(NoteList.class.getName(), data.clickIntent().getComponent().getClassName());
		assertEquals(TasksDashClockExtension.DASHCLOCK_ACTION, data.clickIntent().getAction());
	}

	@Test
	public void floatingIconWindowOpensTheMainScreen() {
		// Overlay permission is granted first; the floating icon service is then started with the
		// intent that updateService queued.
		ShadowSettings.setCanDrawOverlays(true);
		FloatingIcon.updateService(ctx, true);
		Intent start = shadowOf(ctx).getNextStartedService();
		ServiceController<FloatingIcon> controller = Robolectric.buildService(FloatingIcon.class, start).create().startCommand(0, 1);
		ShadowWindowManagerImpl wm = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		List<View> views = wm.getViews();
		// Exactly one window view, the icon, is added; clicking it must open NoteList.
		assertEquals(1, views.size());

		views.get(0).performClick();
		assertEquals(NoteList.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());

		FloatingIcon.updateService(ctx, false);
		// The stop request is delivered to the same running service, which must remove its window
		// view.
		controller.withIntent(shadowOf(ctx).getNextStartedService()).startCommand(0, 2);
		assertTrue(wm.getViews().isEmpty());
	}

	@Test
	public void bootReschedulesAndRestartsTheListAndDailyRunRearms() {
		pref("_notification_service", true);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(js.getPendingJob(ServiceJobClass.JOB_ID));
		assertNotNull(js.getPendingJob(NotificationService.JOB_ID));

		runJob(ServiceJobClass.ACTION_DAILY, null);
		Calendar midnight = Calendar.getInstance();
		Tools.clearTime(midnight);
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(midnight.getTimeInMillis(), alarm(ServiceJobClass.ACTION_DAILY).triggerAtTime);
	}
}
