/*
 * DashClock extension that shows the first open task from the due-priority list. It watches the
 * items content URI so that item changes trigger a refresh. Each refresh rebuilds the list through
 * TasksList, hides the extension when the list is empty, and opens NoteList with DASHCLOCK_ACTION
 * on click.
 */
package org.valrimex.inote;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import org.valrimex.library.PreferenceWrapper;

public class TasksDashClockExtension extends DashClockExtension {
	public static final String DASHCLOCK_ACTION = "action_from_dashclock";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitialize(boolean isReconnect) {
		super.onInitialize(isReconnect);
		// Registers the watch only on the first connect.
		if (!isReconnect) {
			addWatchContentUris(new String[] {
				ItemContentProvider.ITEMS_URI.toString()
			});
		}
	}

	@Override
	protected void onUpdateData(int reason) {
		SharedPreferences settings = PreferenceWrapper.getDefaultSharedPreferences(this);
		TasksList tasks = new TasksList(this, settings);
		boolean tasksFound = tasks.getDuePriorityList();
		ExtensionData data = new ExtensionData();
		data.visible(tasksFound);
		if (tasksFound) {
			// Shows index 0, the top entry after TasksList's due sort.
			ItemObject task = tasks.list.mList.get(0);
			data.icon(R.drawable.ic_extension_icon)
				.status(task.title)
				.expandedTitle(task.title)
				.expandedBody(task.description);
			Intent i = new Intent(this, NoteList.class);
			i.setAction(DASHCLOCK_ACTION);
			data.clickIntent(i);
		}
		publishUpdate(data);
	}
}
