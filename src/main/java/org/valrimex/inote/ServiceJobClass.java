package org.valrimex.inote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.DebugClass;
import org.valrimex.library.HtmlTools;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;

public class ServiceJobClass extends JobIntentService {

	/** Unique job ID for this service. */
	public static final int JOB_ID = 1;

	/**
	 * Boolean extra read by ACTION_RESCHEDULE. When it is absent it counts as true, so past
	 * reminders are skipped unless a sender passes false and the _ignore_past preference is also
	 * off.
	 */
	public static final String RESCHEDULE_IGNORE_PAST = "ignore_past";
	/**
	 * onHandleIntent matches on these action strings. ACTION_DAILY, NOTIFY_ITEM and the per-item
	 * actions are set on broadcasts to ReceiverClass that this class builds.
	 */
	public static final String ACTION_RESCHEDULE = "org.valrimex.inote.ACTION_RESCHEDULE";
	public static final String ACTION_DAILY = "org.valrimex.inote.ACTION_DAILY";
	public static final String ACTION_CLEAR = "org.valrimex.inote.ACTION_CLEAR";
	public static final String ACTION_CLEAR_REMINDER = "org.valrimex.inote.ACTION_CLEAR_REMINDER";
	public static final String ACTION_SNOOZE = "org.valrimex.inote.ACTION_SNOOZE";
	public static final String ACTION_COMPLETE = "org.valrimex.inote.ACTION_COMPLETE";
	public static final String ACTION_DELETE = "org.valrimex.inote.ACTION_DELETE";

	/**
	 * Action of the per-item alarm set in rescheduleItem; onHandleIntent hands it to notifyItem.
	 */
	public static final String NOTIFY_ITEM = "org.valrimex.inote.push.ACTION_NOTIFY";

	/**
	 * Item id "0" stands for all notifications. clearItem cancels everything for it, and
	 * notifyItem skips sound, vibration defaults and auto-snooze for it.
	 */
	public static final int ALL_NOTIFICATION_ID = 0;

	static final String ITEM_ID = "item_id";

	/**
	 * Re-read by initSettings at the start of every onHandleIntent, so preference changes apply
	 * from the next intent.
	 */
	private SharedPreferences mSettings;

	/**
	 * Copies of preferences that initSettings refreshes; the initializers are the defaults when a
	 * key is missing. reminder_notification gates rescheduleAll, ignore_past forces skipping past
	 * reminders on ACTION_RESCHEDULE, and display_calendar gates calendar sync.
	 */
	private boolean reminder_notification = true;
	private boolean ignore_past = false;
	private boolean display_calendar = true;

	/**
	 * Reassigned to this at the start of each onHandleIntent. The instance methods use it for item
	 * queries and notification managers.
	 */
	private Context mContext = this;

	/**
	 * Channel ids. initChannels creates them, deleteChannels removes them, and reminder
	 * notifications are built on CHANNEL_REMINDER.
	 */
	public static final String CHANNEL_REMINDER =
			"tasks_reminder";
	public static final String CHANNEL_REMINDER_TITLE =
			"Reminders";
	public static final String CHANNEL_NOTIFICATION_LIST =
			"tasks_notification_list";
	public static final String CHANNEL_NOTIFICATION_LIST_TITLE =
			"Notification service";
	public static final String CHANNEL_BADGE_LIST =
			"badge_indicator";
	public static final String CHANNEL_BADGE_LIST_TITLE =
			"Badge indicator";

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static public void enqueueWork(Context context, Intent work) {
		enqueueWork(context, ServiceJobClass.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		onHandleIntent(intent);
	}

	protected void onHandleIntent(Intent intent) {
		LogClass.d(ServiceClass.class, "onHandleIntent");
		mContext = this;

		// Settings load before the null check, so even a call with a null intent refreshes the
		// fields.
		initSettings();

		if (intent == null) {
			return;
		}

		final Class classObject = ServiceClass.class;
		String action = intent.getAction();
		LogClass.d(classObject, "onHandleIntent, action:" + action);

		if (ServiceJobClass.ACTION_SNOOZE.equals(action)) {
			// Each branch takes the item id from the ITEM_ID extra. "-1" tells snoozeItemInternal
			// to use the stored snooze preference.
			snoozeItemInternal(intent.getStringExtra(ITEM_ID), "-1");
		} else if (ServiceJobClass.ACTION_COMPLETE.equals(action)) {
			completeItem(intent.getStringExtra(ITEM_ID));
			// Complete, delete and clear-reminder change task data, so widgets are refreshed. A
			// plain clear only removes the notification.
			WidgetProvider.updateAllWidgets(this);
		} else if (ServiceJobClass.ACTION_DELETE.equals(action)) {
			deleteItem(intent.getStringExtra(ITEM_ID));
			WidgetProvider.updateAllWidgets(this);
		} else if (ServiceJobClass.ACTION_CLEAR_REMINDER.equals(action)) {
			clearReminder(intent.getStringExtra(ITEM_ID));
			WidgetProvider.updateAllWidgets(this);
		} else if (ServiceJobClass.ACTION_CLEAR.equals(action)) {
			clearItem(intent.getStringExtra(ITEM_ID));
		} else if (ServiceJobClass.ACTION_RESCHEDULE.equals(action)) {
			// Every shown notification is removed first, then rescheduleAll re-arms alarms with
			// schedule_top true. Overdue reminders come back only when skipPast ends up false,
			// because their alarm is set in the past and fires at once.
			clearAll();
			// skipPast is true when the preference is on, or when the extra is missing or true.
			rescheduleAll(ignore_past || intent.getBooleanExtra(RESCHEDULE_IGNORE_PAST, true));
		} else if (ServiceJobClass.NOTIFY_ITEM.equals(action)) {
			// A non-null "reschedule" extra marks an alarm set with schedule_top true, by
			// rescheduleAll or auto-snooze. notifyItem then lets the notification alert again.
			notifyItem(intent.getStringExtra(ITEM_ID), intent.getStringExtra("reschedule") != null);
		} else if (ServiceJobClass.ACTION_DAILY.equals(action)) {
			LogClass.d(classObject, "(Action Daily)");
			// The daily run skips past reminders, so overdue items are not notified again at
			// midnight. scheduleDailyUpdate at the end arms the next midnight run, which keeps the
			// chain going.
			rescheduleAll(true);
			calendarUpdate();
			WidgetProvider.updateAllWidgets(this);
			updateBadgeCounters(this);
			scheduleDailyUpdate(this);
		}
	}

	private void initSettings() {
		DebugClass.init(this, DebugClass.LOG_THREAD_ID);
		mSettings = PreferenceWrapper.getSharedPreferences(this, Context.MODE_MULTI_PROCESS);
		LogClass.isDebugLog = mSettings.getBoolean("_debug", false);
		HttpWbxmlUtils.DEBUG = LogClass.isDebugLog;
		HttpWbxmlUtils.DEBUG_WBXML = mSettings.getBoolean("_wbxml_log", false);
		// The current field values act as defaults, so a missing key keeps whatever the field
		// already held.
		ignore_past = mSettings.getBoolean("_ignore_past", ignore_past);
		reminder_notification = mSettings.getBoolean("_reminder_notification", reminder_notification);
		display_calendar = mSettings.getBoolean("_integrate_with_calendar", display_calendar);
	}

	/**
	 * Snooze item.
	 * @param id the item id
	 * @param minutes -1: user defined snooze value
	 */
	public void snoozeItemInternal(String id, String minutes) {
		// "-1" means use the snooze preference. A preference of "0" (let the user choose) falls
		// back to 5 minutes here, because this path has no prompt. Example: preference "0" gives
		// "0", then "5", and the item is snoozed 5 minutes from now.
		if (minutes.equals("-1"))
			minutes = getSnoozeTime();
		if (minutes.equals("0"))
			minutes = "5";
		snoozeItem(mContext, mSettings, id, minutes);
	}

	public String getSnoozeTime() {
		// "0" is the default. addNotification treats it as letting the user pick a time in
		// SnoozePromptActivity.
		return mSettings.getString("_snooze_time", "0");
	}

	public void calendarUpdate() {
		// Calendar sync depends on the _integrate_with_calendar preference; the badge update runs
		// either way.
		if (display_calendar)
			CalendarIntegration.syncAll(mContext);
		updateBadgeCounters(mContext);
	}

	public static void updateBadgeCounters(Context context) {
		try {
			// update badge counter
			SharedPreferences mSettings = PreferenceWrapper.getDefaultSharedPreferences(context);
			if (mSettings.getBoolean("_badge_icon", false)) {
				// currently only the number of due tasks today is supported
				BadgeClass.setBadge(context, getDueTasks(context, mSettings, 0,
						mSettings.getString("_badge_folder", null),
						mSettings.getBoolean("_badge_icon_nodue", false))
				);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Get tasks for the specific date, to calculate the counter for the launcher badge.
	 *
	 * @param tag is not null for only the tasks with a certain tag (eg group)
	 */
	public static ItemListHolder getDueTasks(Context context, SharedPreferences mSettings,
											 int approximation, String tag, boolean include_due_none) {
		// define filter for sql statement
		ItemListFilter filter = getNoteListFilter();
		filter.is_where = true;

		// allow approximation to add days (for example include tomorrow)
		Calendar mToday = Calendar.getInstance();
		// The time of day is kept, so the upper bound is the current instant moved by
		// approximation days. With 0, tasks due later today are not counted.
		mToday.add(Calendar.DAY_OF_MONTH, approximation);

		// also include "none due"
		String none_due = "";
		if (include_due_none) {
			// A task_due of 0 means no due date in this query. Without this clause, the lower
			// bound task_due>0 excludes such tasks.
			none_due = " OR task_due=?";
		}

		// args fill the placeholders in order: is_task 1, completed 0, due after 0, due at or
		// before mToday, then a second 0 only when none_due was appended. Example with
		// include_due_none: args are 1, 0, 0, millis, 0.
		filter.sfilter = "(is_task=? AND task_completed=? AND ((task_due>? AND task_due<=?)"
				+ none_due + "))";
		filter.args.add("1"); // 1 is task
		filter.args.add("0"); // 1 is completed
		filter.args.add("0"); // >
		filter.args.add(String.valueOf(mToday.getTimeInMillis())); // <=
		if (include_due_none) {
			filter.args.add("0"); // =
		}
		if (tag != null) {
			// could be either a tag or a calendar
			if (!Tools.isNumeric(tag)) {
				filter.tag = tag;
			} else {
				filter.cals = new String[1];
				filter.cals[0] = tag;
			}
		}
		ItemTagsClass mItemTags = new ItemTagsClass(context);
		mItemTags.load(false);

		return Tools.getItemList(context, mSettings, filter, "", null,
				false, mItemTags, null);
	}

	public static ItemListFilter getNoteListFilter() {
		ItemListFilter filter = new ItemListFilter();
		// Shared base filter for the badge count and rescheduleAll: in-progress view, sorted by
		// due date, then title.
		filter.view = SortClass.VIEWS_IN_PROGRESS;
		filter.sort = "task_due,title";
		return filter;
	}

	public static boolean isAllNotificationId(String id) {
		// Compares text, so a null id gives false rather than an exception.
		return String.valueOf(ALL_NOTIFICATION_ID).equals(id);
	}

	/**
	 * Clear reminder item from notification list.
	 */
	public void clearItem(String id) {
		// Id "0" clears every notification. Otherwise the item id parsed to an int is the
		// notification id, matching the id notifyItem posts under.
		if (isAllNotificationId(id)) {
			clearAll();
		} else {
			final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
			notificationManagerCompat.cancel(StringClass.stringToInt(id));
			NotificationService.clearNotification(notificationManagerCompat, StringClass.stringToInt(id));
		}
	}

	/**
	 * @param context
	 * @param id could be 0, for clear all, or a item id
	 */
	public static void clearItem(Context context, String id) {
		// Works from any Context, such as the static snoozeItem and rescheduleItem, by
		// broadcasting ACTION_CLEAR to ReceiverClass instead of cancelling directly.
		// String.valueOf turns a null id into "null".
		Intent intent = new Intent(context, ReceiverClass.class);
		intent.setAction(ServiceJobClass.ACTION_CLEAR);
		intent.putExtra(ServiceJobClass.ITEM_ID, String.valueOf(id));
		context.sendBroadcast(intent);
	}

	/**
	 * Clear all notifications.
	 * @return always true
	 */
	public boolean clearAll() {
		return clearAllNotifications(mContext);
	}

	public static boolean clearAllNotifications(Context mContext) {
		final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
		// cancelAll removes every notification this app posted, not only reminders.
		notificationManagerCompat.cancelAll();
		return true;
	}

	public void clearReminder(String id) {
		// A missing item, or an item without a task, only loses its notification; otherwise the
		// reminder is also set to null and saved.
		clearItem(id);

		// remove any snooze
		ItemObject mItem = Tools.getItemObject(mContext, mSettings, id);
		if (mItem != null && mItem.task != null) {
			mItem.task.setReminder(null);
			ItemContentProviderMapper.updateItemEntry(this, mItem);
		}
	}

	/**
	 * Snooze item.
	 * @param minutes minutes to snooze, or "n" followed by hhmm to snooze till the next day
	 */
	public static void snoozeItem(
			Context context, SharedPreferences mSettings, String id, String minutes) {
		// The notification is cleared first, through the broadcast path.
		clearItem(context, id);

		ItemObject mItem = Tools.getItemObject(context, mSettings, id);
		if (mItem != null && mItem.task != null) {
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.set(Calendar.SECOND, 0);
			mCalendar.set(Calendar.MILLISECOND, 0);
			// Example "n0730": m is 730, so the time becomes tomorrow at 07:30:00.000. Otherwise
			// the minutes are added to now with seconds and milliseconds zeroed, so "10" at
			// 14:23:45 gives 14:33:00.
			if (minutes != null && minutes.charAt(0) == 'n') {
				// snooze till next morning
				int m = StringClass.stringToInt(minutes.substring(1));
				mCalendar.add(Calendar.DAY_OF_MONTH, 1);
				mCalendar.set(Calendar.HOUR_OF_DAY, m / 100);
				mCalendar.set(Calendar.MINUTE, m % 100);
			} else {
				mCalendar.add(Calendar.MINUTE, StringClass.stringToInt(minutes));
			}

			// The snoozed time is saved with _no_dirty and _snooze_only set. rescheduleItem then
			// arms the alarm, and the _ignore_past preference decides whether a past time is
			// skipped.
			mItem.task.setSnoozedReminder(mCalendar.getTime());
			mItem._no_dirty = true;
			mItem._snooze_only = true;
			ItemContentProviderMapper.updateItemEntry(context, mItem);

			rescheduleItem(context, mItem, mSettings.getBoolean("_ignore_past", false));

			WidgetProvider.updateAllWidgets(context);
		}
	}

	/**
	 * Set complete.
	 */
	public void completeItem(String id) {
		// The notification is cancelled first, so it goes even if the item is gone or is not a
		// task.
		clearItem(id);

		ItemObject mItem = Tools.getItemObject(mContext, mSettings, id);
		if (mItem != null && mItem.task != null) {
			mItem.task.setCompleted(mContext, true, mItem);
			// Saved through ItemObject.updateItem, unlike clearReminder and snoozeItem, which call
			// ItemContentProviderMapper.updateItemEntry.
			ItemObject.updateItem(mContext, mItem);
		}
	}

	public void deleteItem(String id) {
		clearItem(id);

		ItemObject mItem = Tools.getItemObject(mContext, mSettings, id);
		if (mItem != null) {
			// Any item that is found is deleted, task or not.
			ItemContentProviderMapper.deleteItemEntry(this, mItem);
		}
	}

	/**
	 * Schedules all open tasks with a reminder within the next two days.
	 * @param skipPast if true, reminders in the past are not rescheduled
	 */
	public void rescheduleAll(boolean skipPast) {
		// With the _reminder_notification preference off nothing is scheduled, though
		// ACTION_RESCHEDULE has already cleared all notifications by then.
		if (reminder_notification) {
			LogClass.d(getClass(), "(Reminder) Schedule All");
			Calendar mCalendar = Calendar.getInstance();
			// Midnight today plus two days, so the query takes reminders up to the start of the
			// day after tomorrow. Example: a run on the 10th at 15:00 gives a bound of the 12th at
			// 00:00.
			Tools.clearTime(mCalendar);
			// reschedule today and tomorrow
			mCalendar.add(Calendar.DAY_OF_MONTH, 2);
			long mToday = mCalendar.getTimeInMillis();

			ItemListFilter filter = getNoteListFilter();
			filter.is_where = true;

			// The "(" in the first filter name is closed by the ")" appended to sfilter below,
			// which groups the four conditions. Each placeholder's value is added to args right
			// after its filter: reminder after 0, then reminder at or before the bound.
			filter.addFilter("(is_task", "1"); // 1 is task
			filter.addFilter("task_completed", "0"); // 0 is active
			filter.addFilter("task_reminder>?", null);
			filter.args.add("0");
			filter.addFilter("task_reminder<=?", null);
			filter.args.add(String.valueOf(mToday));

			filter.sfilter += ")";

			ItemListHolder mList = Tools.getItemList(mContext, mSettings, filter, "", null, false, new ItemTagsClass(null), null);
			for (int i = 0; i < mList.mList.size(); i++) {
				ItemObject item = mList.mList.get(i);
				// schedule_top true keeps existing notifications and marks each alarm with the
				// "reschedule" extra.
				rescheduleItem(mContext, item, skipPast, true);
			}
		}
	}

	/**
	 * @return true if the item is an open task with a reminder
	 */
	public static boolean checkReminderItem(
			Context context, ItemObject item) {
		// Items without a task, with a null or empty id, or already completed have no reminder to
		// schedule.
		if (item.task == null) {
			return false;
		} else if (item.id == null || item.id.length() == 0) {
			return false;
		} else if (item.task.completed)	{
			return false;
		}

		// True only when getReminder(true) returns a date; callers then use that same date.
		return (item.task.getReminder(true) != null);
	}

	/**
	 * @param context
	 * @param item
	 * @param skipPast if true, reminders in the past are not rescheduled
	 */
	public static boolean rescheduleItem(
			Context context, ItemObject item,
			boolean skipPast) {
		// schedule_top false: an existing notification for a future reminder is cancelled before
		// the alarm is set.
		return rescheduleItem(context, item, skipPast, false);

	}

	/**
	 * @param context
	 * @param item
	 * @param skipPast if true, reminders in the past are not rescheduled
	 * @param schedule_top rescheduling of all items; existing notifications are kept
	 */
	public static boolean rescheduleItem(
			Context context, ItemObject item,
			boolean skipPast, boolean schedule_top) {
		if (!checkReminderItem(context, item)) {
			// An item that no longer qualifies loses its notification and gets no alarm. An alarm
			// already set for it stays, and when it fires, notifyItem stops at its own check.
			clearItem(context, item.id);
			return false;
		}
		Date reminderTime = item.task.getReminder(true);

		// A past reminder is skipped when skipPast is true. Otherwise it falls through and gets an
		// alarm in the past, which AlarmManager delivers at once.
		if (reminderTime.before(new Date())) {
			// do not reschedule past reminders
			if (skipPast) {
				return false;
			}
		} else if (!schedule_top) {
			// always remove old
			if (reminderTime.after(new Date()))
				clearItem(context, item.id);
		}

		// schedule only reminders within the next 2 days
		Calendar mCalendar = Calendar.getInstance();
		// Reminders found by rescheduleAll always pass, because its bound (midnight two days
		// ahead) is never later than this one. The check limits single-item calls such as
		// snoozeItem; their later reminders wait for a daily run.
		mCalendar.add(Calendar.DAY_OF_MONTH, 2);
		if (reminderTime.after(mCalendar.getTime()))
			return false;

		Intent intent = new Intent(context, ReceiverClass.class);
		intent.setAction(ServiceJobClass.NOTIFY_ITEM);
		intent.setData(Uri.parse("custom://" + item.id));
		intent.putExtra(ITEM_ID, item.id);
		// For a single-item reschedule the extra holds null, and getStringExtra reads it back as
		// null.
		intent.putExtra("reschedule", schedule_top ? "1" : null);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, flag);

		try {
			// Exact wake-up alarm that also fires in idle mode. If the platform refuses it, the
			// exception is logged and the method still returns true.
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTime.getTime(), mAlarmSender);
		} catch (Exception e) {
			LogClass.d(ServiceClass.class,"", e);
		}

		LogClass.d(ServiceClass.class, "(Reminder) Schedule: id " + item.id +
				", Title: " + item.title +
				", Time: " + Tools.localTimeToString(reminderTime));

		return true;
	}

	/**
	 * Show notification.
	 * @param id
	 */
	public void notifyItem(String id, boolean schedule_top) {
		final boolean isAllNotificationId = isAllNotificationId(id);
		LogClass.d(ServiceClass.class, "(Reminder) Notify: " + (id == null ? "Stacked Update" : id));

		// load single item
		ItemObject mItem = Tools.getItemObject(mContext, mSettings, id);
		// Missing or locally deleted items, and items that no longer qualify, get no notification
		// and no new alarm.
		if(mItem == null || mItem._isDeleted) {
			// case 1: item not found for any reason anymore
			// case 2: item is local deleted
			return;
		} else if (!checkReminderItem(mContext, mItem)) {
			// update or clear reminder
			return;
		}

		final Date reminderTime = mItem.task.getReminder(true);
		// The alarm fired before the reminder time, for example after the reminder was moved
		// later. rescheduleItem arms a new alarm, and nothing is shown now.
		if (reminderTime.after(new Date())) {
			rescheduleItem(mContext, mItem, false); // schedule again
			return;
		}
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);

		// Read account data, to be shown additionally
		AccountListFilter mFilter = new AccountListFilter();
		mFilter.addFilter("_id", mItem.calendar_id);
		// The account is looked up by the item's calendar id. When the lookup yields null,
		// addNotification shows empty content info.
		AccountObject mAccount = Tools.getAccountList(mContext, mFilter).get(mItem.calendar_id);

		Intent mMainViewIntent = new Intent(this, NoteList.class);
		mMainViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mMainViewIntent.setData(Uri.parse("custom://app"));
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_REMINDER);

		// The notification id is the item id as an int, the same number clearItem cancels.
		final int notificationId = StringClass.stringToInt(mItem.id);
		addNotification(mItem, mAccount, mBuilder);

		// A normal alarm alerts only on first posting. An alarm from a full reschedule or
		// auto-snooze can alert again while the notification is already showing.
		mBuilder.setOnlyAlertOnce(!schedule_top);

		// The LED is set on the builder as well; initChannels also sets it on the reminder
		// channel.
		if (mSettings.getBoolean("_reminder_led", true)) {
			mBuilder.setLights(
					mSettings.getInt("_reminder_led_color", Color.BLUE),
					1000,
					2000);
		}
		// Sound is played here by hand because the reminder channel has no sound of its own. It
		// plays only if a sound was chosen, notifications are enabled, the channel is not muted
		// and zen_mode reads 0.
		if (!isAllNotificationId) {
			String sounduri = mSettings.getString("audio_notification", null);
			if (sounduri != null) {
				// only play audio if channel important > none
				try {
					NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_REMINDER);
					if(notificationManager.areNotificationsEnabled()) {
						if (channel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
							try {
								// Any value above 0 in the global zen_mode setting is taken as Do
								// Not Disturb being on.
								boolean isZenModeOn = (Settings.Global.getInt(getContentResolver(), "zen_mode") > 0);
								if (!isZenModeOn) {
									Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(sounduri));
									ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
										// Looping is turned off only where Ringtone.setLooping
										// exists, API 28 and up.
										ringtone.setLooping(false);
									}
									ringtone.play();
								}
							} catch (Exception e) {
								// ignore
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		Notification notification = mBuilder.build();

		if (!isAllNotificationId) {
			// Clears the defaults so that only vibration is added, when enabled; sound comes from
			// the ringtone above.
			notification.defaults = 0;
			if (mSettings.getBoolean("_reminder_vibrate", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		LogClass.d(ServiceClass.class, "(Reminder) Notification: id " + mItem.id + ", Title: " + mItem.title);
		notificationManagerCompat.notify(notificationId, notification);

		if (!String.valueOf(ALL_NOTIFICATION_ID).equals(id)) {
			// Auto-snooze interval in minutes; 0 or a missing preference turns it off. Example:
			// "10" gives now plus 600,000 ms with seconds and milliseconds zeroed, sets that as
			// the snoozed reminder, and arms an alarm marked as a reschedule so the next
			// notification alerts again.
			int iSnoozeRepeat = StringClass.stringToInt(mSettings.getString("_auto_snooze_time", "0"));
			if (iSnoozeRepeat > 0) {
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTime(new Date(new Date().getTime() + (iSnoozeRepeat * 60000)));
				mCalendar.set(Calendar.SECOND, 0);
				mCalendar.set(Calendar.MILLISECOND, 0);
				mItem.task.setSnoozedReminder(mCalendar.getTime());
				rescheduleItem(mContext, mItem, false, true);
			}
		}
	}

	public void addNotification(ItemObject mItem, AccountObject mAccount, NotificationCompat.Builder mBuilder) {
		try {
			// Every action broadcast to ReceiverClass uses request code 0 and differs only in
			// action and the item's data Uri, which keeps each PendingIntent distinct per item and
			// per action.
			int flag = PendingIntent.FLAG_IMMUTABLE;

			// Dismiss
			Intent dismissIntent = new Intent(mContext, ReceiverClass.class);
			dismissIntent.setAction(ServiceJobClass.ACTION_CLEAR_REMINDER);
			dismissIntent.setData(Uri.parse("custom://" + mItem.id));
			dismissIntent.putExtra(ServiceJobClass.ITEM_ID, mItem.id);
			PendingIntent piDismiss = PendingIntent.getBroadcast(mContext, 0, dismissIntent, flag);

			String snooze_time = getSnoozeTime();

			Intent snoozeIntent = new Intent(mContext, ReceiverClass.class);
			snoozeIntent.setAction(ACTION_SNOOZE);
			snoozeIntent.setData(Uri.parse("custom://" + mItem.id));
			snoozeIntent.putExtra(ITEM_ID, mItem.id);
			PendingIntent piSnooze = PendingIntent.getBroadcast(mContext, 0, snoozeIntent, flag);

			// Snooze
			PendingIntent piSnoozeSelect = null;
			// With "0", the phone's Snooze button opens SnoozePromptActivity; any other value
			// snoozes directly. The wearable Snooze always uses piSnooze, which, handled as
			// ACTION_SNOOZE with "0" stored, snoozes for 5 minutes.
			if (snooze_time.equals("0")) {
				// user define snooze time
				Intent mSnoozeIntent = new Intent(mContext, SnoozePromptActivity.class);
				mSnoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mSnoozeIntent.setData(Uri.parse("custom://" + mItem.id));
				mSnoozeIntent.putExtra(ITEM_ID, mItem.id);
				piSnoozeSelect = PendingIntent.getActivity(mContext, 0, mSnoozeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				piSnoozeSelect = piSnooze;
			}

			// Complete
			Intent completeIntent = new Intent(mContext, ReceiverClass.class);
			completeIntent.setAction(ServiceJobClass.ACTION_COMPLETE);
			completeIntent.setData(Uri.parse("custom://" + mItem.id));
			completeIntent.putExtra(ITEM_ID, mItem.id);
			PendingIntent piComplete = PendingIntent.getBroadcast(mContext, 0, completeIntent, flag);
			Intent deleteIntent = new Intent(mContext, ReceiverClass.class);
			deleteIntent.setAction(ServiceJobClass.ACTION_DELETE);
			deleteIntent.setData(Uri.parse("custom://" + mItem.id));
			deleteIntent.putExtra(ITEM_ID, mItem.id);

			// Delete
			PendingIntent piDelete = PendingIntent.getBroadcast(mContext, 0, deleteIntent, flag);

			// Clear, used as delete intent
			Intent clearIntent = new Intent(mContext, ReceiverClass.class);
			// piClear becomes the delete intent, so swiping the notification away only cancels it
			// and leaves the task unchanged.
			clearIntent.setAction(ServiceJobClass.ACTION_CLEAR);
			clearIntent.setData(Uri.parse("custom://" + mItem.id));
			clearIntent.putExtra(ITEM_ID, mItem.id);
			PendingIntent piClear = PendingIntent.getBroadcast(mContext, 0, clearIntent, flag);
			// Tapping opens NoteListSingle for the item's object id with "notification" set;
			// CLEAR_TASK starts it in a fresh task.
			Intent mEditView = new Intent(this, NoteListSingle.class);
			mEditView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mEditView.setData(Uri.parse("custom://" + Tools.getObjectId(mItem)));
			mEditView.putExtra("server_id", Tools.getObjectId(mItem));
			mEditView.putExtra("notification", "1");
			mBuilder.setTicker(mItem.title);
			mBuilder.setContentTitle(mItem.title);

			// 2048 is passed as the preview limit, and a trailing space is added. The same text
			// fills the collapsed line and the expanded BigTextStyle.
			String sReportDesc = HtmlTools.getPreviewString(mItem.description, mItem.is_html, 2048) + " ";
			mBuilder.setContentText(sReportDesc);
			NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(sReportDesc);

			mBuilder.setStyle(style);
			NotificationCompat.WearableExtender wearableExtender = null;
			// Shows the account name and the account's name field, or an empty string without an
			// account.
			mBuilder.setContentInfo(mAccount != null ? mAccount.accountName + " " + mAccount.name : "");
			mBuilder.setSmallIcon(R.drawable.ic_stat_notification_event_available);

			wearableExtender = new NotificationCompat.WearableExtender();
			wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_av_fast_forward,
					getResources().getString(R.string.snooze),
					piSnooze).build());
			wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_navigation_accept,
					getResources().getString(R.string.complete),
					piComplete).build());
			wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_navigation_cancel,
					getResources().getString(R.string.dismiss),
					piDismiss).build());

			wearableExtender.setBackground(BitmapFactory.decodeResource(getResources(),
					R.drawable.wearable));
			mBuilder.extend(wearableExtender);
			mBuilder.setOngoing(false);
			// Auto-cancel removes the notification on tap, and since it is not ongoing, the user
			// can swipe it away.
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, mEditView,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			mBuilder.setDeleteIntent(piClear);
			mBuilder.addAction(R.drawable.ic_stat_av_fast_forward,
					getResources().getString(R.string.snooze),
					piSnoozeSelect);
			mBuilder.addAction(R.drawable.ic_stat_navigation_accept,
					getResources().getString(R.string.complete),
					piComplete);
			mBuilder.addAction(R.drawable.ic_stat_navigation_cancel,
					getResources().getString(R.string.dismiss),
					piDismiss);
		} catch (Exception e) {
			// A failure here is only logged, and notifyItem goes on with whatever was already set
			// on the builder.
			LogClass.d(ServiceClass.class,"", e);
		}
	}

	public static void scheduleDailyUpdate(Context mContext) {
		// set time
		Intent mUpdate = new Intent(mContext, ReceiverClass.class);
		mUpdate.setAction(ServiceJobClass.ACTION_DAILY);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent piUpdate = PendingIntent.getBroadcast(mContext, 0, mUpdate, flag);

		// Next midnight: today's date with the time cleared, plus one day. Each call builds the
		// same intent with FLAG_UPDATE_CURRENT, so it replaces the previous daily alarm instead of
		// adding one.
		Calendar mCalendar = Calendar.getInstance();
		Tools.clearTime(mCalendar);
		mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		Date mDate = mCalendar.getTime();

		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		try {
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mDate.getTime(),
					piUpdate);
		} catch (Exception e) {
			LogClass.d(ServiceClass.class, "", e);
		}

		LogClass.d(ServiceClass.class, "(Schedule Daily): Time: " + Tools.localTimeToString(mCalendar.getTime()));
	}

	public static void deleteChannels(Context context) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exceptions while deleting are ignored, so a missing channel does not stop the others.
		try {
			notificationManager.deleteNotificationChannel(CHANNEL_REMINDER);
			notificationManager.deleteNotificationChannel(CHANNEL_NOTIFICATION_LIST);
			notificationManager.deleteNotificationChannel(CHANNEL_BADGE_LIST);
		} catch (Exception e) {}
	}

	public static void initChannels(Context context, SharedPreferences mSettings) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// setup of notification channels

		// reminder
		NotificationChannel channel = new NotificationChannel(
				CHANNEL_REMINDER,
				CHANNEL_REMINDER_TITLE,
				NotificationManager.IMPORTANCE_DEFAULT);
		// disable default sound, we only want to play our own default
		channel.setSound(null, null);

		// setup led
		if (mSettings.getBoolean("_reminder_led", true)) {
			// A channel's lights and vibration are fixed when Android first creates it and later
			// changes to an existing channel are ignored, so deleteChannels must run first for new
			// preferences to take effect.
			channel.enableLights(true);
			channel.setLightColor(mSettings.getInt("_reminder_led_color", Color.BLUE));
		}
		if (mSettings.getBoolean("_reminder_vibrate", true)) {
			channel.enableVibration(true);
		}
		notificationManager.createNotificationChannel(channel);

		// notification service / list
		channel = new NotificationChannel(
				CHANNEL_NOTIFICATION_LIST,
				CHANNEL_NOTIFICATION_LIST_TITLE,
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.setSound(null, null);
		notificationManager.createNotificationChannel(channel);

		// badge indicator
		channel = new NotificationChannel(
				CHANNEL_BADGE_LIST,
				CHANNEL_BADGE_LIST_TITLE,
				NotificationManager.IMPORTANCE_MIN);
		channel.setSound(null, null);
		notificationManager.createNotificationChannel(channel);
	}
}
