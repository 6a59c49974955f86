package org.valrimex.inote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.valrimex.library.LogClass;

/**
 * Launcher badge with the number of due tasks. Launchers take the badge number from the app's
 * notifications, so the count is posted as a silent notification on the badge channel.
 */
public class BadgeClass {

	// The tag keeps the badge apart from the item notifications, which use the item id.
	private static final String BADGE_TAG = "badge";
	private static final int BADGE_ID = 1;

	/**
	 * @param list the due tasks; null or an empty list clears the badge
	 */
	public static void setBadge(Context context, ItemListHolder list) {
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		int count = list == null ? 0 : list.mList.size();
		LogClass.d(BadgeClass.class, "setBadge: " + count);
		if (count == 0) {
			nm.cancel(BADGE_TAG, BADGE_ID);
			return;
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ServiceJobClass.CHANNEL_BADGE_LIST)
				.setSmallIcon(R.drawable.ic_stat_notification_event_available)
				.setContentTitle(context.getString(R.string.badge_due_tasks, count))
				.setNumber(count)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setOnlyAlertOnce(true);
		if (open != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(BADGE_TAG, BADGE_ID, builder.build());
	}
}
