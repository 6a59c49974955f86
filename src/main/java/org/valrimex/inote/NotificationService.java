package org.valrimex.inote;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;

/**
 * Persistent notification list: while "_notification_service" is on, every open item of the
 * folder in "_notification_service_folder" (an account id, or else a tag) stays in the shade as
 * its own notification, grouped under one summary. An entry uses the item id as notification id,
 * like the item's reminder.
 */
public class NotificationService extends JobIntentService {

	static final int JOB_ID = 2;
	private static final String GROUP = "notification_list";
	private static final String SUMMARY_TAG = "notification_list";

	// Ids of the entries the list shows now.
	private static final Set<Integer> shown = Collections.synchronizedSet(new HashSet<Integer>());
	// While the list is on, a change of any item reloads it (the DashClock extension watches the same Uri).
	private static Context watching;
	// A reload is queued and has not started yet: more changes need no other.
	private static final AtomicBoolean queued = new AtomicBoolean();
	private static final ContentObserver itemsObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			Context context = watching;
			if (context != null && !queued.get())
				reload(context);
		}
	};

	/**
	 * @param active false removes the list
	 * @param refresh reload the list even when it is already shown
	 */
	public static void updateService(Context context, boolean active, boolean refresh) {
		if (!active) {
			NotificationManagerCompat nm = NotificationManagerCompat.from(context);
			synchronized (shown) {
				for (int id : shown)
					nm.cancel(id);
				shown.clear();
			}
			nm.cancel(SUMMARY_TAG, 0);
			watch(context, false);
			return;
		}
		watch(context, true);
		if (refresh || shown.isEmpty())
			reload(context);
	}

	private static void reload(Context context) {
		queued.set(true);
		enqueueWork(context, NotificationService.class, JOB_ID, new Intent());
	}

	/** Watches the items, with the application's context, while the list is on. */
	private static synchronized void watch(Context context, boolean on) {
		Context app = on ? context.getApplicationContext() : null;
		if (app == watching)
			return;
		if (watching != null)
			watching.getContentResolver().unregisterContentObserver(itemsObserver);
		watching = app;
		queued.set(false);
		if (app != null)
			app.getContentResolver().registerContentObserver(ItemContentProvider.ITEMS_URI, true, itemsObserver);
	}

	/**
	 * The item's notification was cancelled (completed, deleted, edited, or its reminder cleared):
	 * the summary goes with the last entry, and a reload brings the entry back while the item is
	 * open.
	 */
	public static void clearNotification(NotificationManagerCompat nm, int itemId) {
		if (shown.remove(itemId)) {
			if (shown.isEmpty())
				nm.cancel(SUMMARY_TAG, 0);
			itemsObserver.onChange(false);
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		queued.set(false);
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(this);
		// The list may have been switched off since the work was queued.
		if (!settings.getBoolean("_notification_service", false))
			return;

		NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		// An item whose reminder is showing keeps the reminder; its entry comes back on a later reload.
		Set<Integer> reminders = new HashSet<>();
		for (StatusBarNotification s : ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getActiveNotifications()) {
			if (ServiceJobClass.CHANNEL_REMINDER.equals(s.getNotification().getChannelId()) && s.getTag() == null)
				reminders.add(s.getId());
		}

		ItemListHolder list = getItems(this, settings, settings.getString("_notification_service_folder", null));
		Set<Integer> ids = new HashSet<>();
		for (ItemObject item : list.mList) {
			int id = StringClass.stringToInt(item.id);
			// device calendar events listed with a tag are no items of the app
			if (item._is_calendar || reminders.contains(id))
				continue;
			ids.add(id);
			nm.notify(id, buildEntry(item));
		}
		synchronized (shown) {
			for (int id : shown) {
				if (!ids.contains(id) && !reminders.contains(id))
					nm.cancel(id);
			}
			shown.clear();
			shown.addAll(ids);
		}
		LogClass.d(getClass(), "Notification list: " + ids.size());

		if (ids.isEmpty()) {
			nm.cancel(SUMMARY_TAG, 0);
		} else {
			nm.notify(SUMMARY_TAG, 0, new NotificationCompat.Builder(this, ServiceJobClass.CHANNEL_NOTIFICATION_LIST)
					.setSmallIcon(R.drawable.ic_stat_notification_event_available)
					.setContentTitle(getString(R.string.app_name))
					.setNumber(ids.size())
					.setGroup(GROUP)
					.setGroupSummary(true)
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					.build());
		}
	}

	/**
	 * Open items (notes, and tasks not completed) of the folder; null takes all folders.
	 */
	static ItemListHolder getItems(Context context, SharedPreferences settings, String folder) {
		ItemListFilter filter = ServiceJobClass.getNoteListFilter();
		filter.is_where = true;
		filter.addFilter("task_completed", "0");
		if (folder != null) {
			if (!Tools.isNumeric(folder))
				filter.tag = folder;
			else
				filter.cals = new String[] { folder };
		}
		ItemTagsClass tags = new ItemTagsClass(context);
		tags.load(false);
		return Tools.getItemList(context, settings, filter, "", null, false, tags, null);
	}

	private Notification buildEntry(ItemObject item) {
		// Opens the item, as a reminder does.
		Intent edit = new Intent(this, NoteListSingle.class);
		edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		edit.setData(Uri.parse("custom://" + Tools.getObjectId(item)));
		edit.putExtra("server_id", Tools.getObjectId(item));
		edit.putExtra("notification", "1");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ServiceJobClass.CHANNEL_NOTIFICATION_LIST)
				.setSmallIcon(R.drawable.ic_stat_notification_event_available)
				.setGroup(GROUP)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setContentTitle(item.title)
				.setContentText(item.preview)
				.setContentIntent(PendingIntent.getActivity(this, 0, edit,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (item.task != null && item.task.due != null)
			builder.setSubText(Tools.taskDateToDate(item.task.due, this));
		if (item.task != null) {
			Intent complete = new Intent(this, ReceiverClass.class);
			complete.setAction(ServiceJobClass.ACTION_COMPLETE);
			complete.setData(Uri.parse("custom://" + item.id));
			complete.putExtra(ServiceJobClass.ITEM_ID, item.id);
			builder.addAction(R.drawable.ic_stat_navigation_accept, getString(R.string.complete),
					PendingIntent.getBroadcast(this, 0, complete, PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
