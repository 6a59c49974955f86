/*
 * Exercises the home-screen widget end to end on Robolectric's widget host. addWidget() places a
 * widget, and widget() writes its per-widget preferences, broadcasts the update action and idles
 * so the widget is drawn. list() makes the host's remote list lay out real rows, and the tap
 * helpers click a view and read the next activity the application started. Because every update
 * recreates the views, tests fetch the widget view again after each redraw instead of keeping old
 * references.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.valrimex.sync.activesync.model.FolderType;

/** The home-screen widget, driven through Robolectric's widget host and the app's own intents. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	static Context ctx() {
		// The application context, used for the widget manager, the preferences and the
		// broadcasts.
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager host() {
		// Robolectric's shadow of the app's AppWidgetManager, which creates widgets and returns
		// their current views.
		return shadowOf(AppWidgetManager.getInstance(ctx()));
	}

	/** A widget added to the home screen; each update draws it anew, as a launcher does. */
	static int addWidget() {
		// Each update re-inflates the views, so a view fetched before an update no longer shows
		// later changes. This is why the tests call getViewFor again after every redraw.
		host().setAlwaysRecreateViewsDuringUpdate(true);
		return host().createWidget(WidgetProvider.class, R.layout.widget_layout);
	}

	/** A widget whose per-widget settings are given as key/value pairs. */
	static int widget(String... prefs) {
		int id = addWidget();
		// Each widget id has its own preferences, the same ones WidgetService reads when drawing.
		SharedPreferences.Editor editor = WidgetService.getPreferences(ctx(), id).edit();
		// Values come in key/value pairs, so an odd number of arguments throws
		// ArrayIndexOutOfBoundsException at prefs[i + 1].
		for (int i = 0; i < prefs.length; i += 2)
			editor.putString(prefs[i], prefs[i + 1]);
		// commit() writes synchronously, so the update that follows reads the new settings.
		editor.commit();
		// The broadcast is explicit to WidgetProvider and names this widget, so only this widget
		// is redrawn.
		ctx().sendBroadcast(new Intent(ctx(), WidgetProvider.class).setAction(WidgetProvider.UPDATE_ACTION)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Idling lets the broadcast be received and the redraw finish before the id is returned.
		NoteListTest.idle();
		return id;
	}

	/**
	 * The host's list of the widget, laid out. Robolectric's adapter only creates the factory through
	 * WidgetService, so this adds what the system's list service does: it marks rows as collection
	 * items (so their fill-in clicks work) and has the factory load its data on binding.
	 */
	static ListView list(int id) {
		View v = host().getViewFor(id);
		ListView lv = v.findViewById(R.id.list_view);
		BaseAdapter shown = (BaseAdapter) lv.getAdapter();
		// Asking for the count before reading fields lets the shadowed adapter build its row
		// adapter and factory, which the following lines read by field name.
		shown.getCount();
		Object rows = ReflectionHelpers.getField(Shadow.extract(shown), "adapter");
		// The factory is a local variable captured by an anonymous class, which Java stores in a
		// synthetic field named val$ plus the variable's name.
		final RemoteViewsService.RemoteViewsFactory factory = ReflectionHelpers.getField(rows, "val$remoteViewsFactory");
		// The collection-child flag is a hidden RemoteViews constant, so its value is read by
		// reflection.
		final int collectionChild = ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD");
		// Swaps in a proxy that forwards every call to the real factory and flags each RemoteViews
		// it returns as a collection item. Without the flag, a row's fill-in intent would not
		// merge with the list's click template, and row taps would start nothing.
		ReflectionHelpers.setField(rows, "val$remoteViewsFactory", Proxy.newProxyInstance(WidgetTest.class.getClassLoader(),
				new Class<?>[] {RemoteViewsService.RemoteViewsFactory.class}, (proxy, method, args) -> {
					Object r = method.invoke(factory, args);
					if (r instanceof RemoteViews)
						ReflectionHelpers.callInstanceMethod(r, "addFlags", ClassParameter.from(int.class, collectionChild));
					return r;
				}));
		// Loads the rows into the real factory, then tells the list its data changed so it reads
		// the rows again.
		factory.onDataSetChanged();
		((DataSetObservable) ReflectionHelpers.getField(shown, "mDataSetObservable")).notifyChanged();
		// Exact 800x1600 measuring and layout make the ListView create child rows. Without them
		// getChildCount() is 0. Only the rows that fit become children.
		v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 800, 1600);
		return lv;
	}

	static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	static View row(ListView lv, String title) {
		// A missing title gives index -1, so getChildAt returns null and the caller's findViewById
		// throws a NullPointerException.
		return lv.getChildAt(titles(lv).indexOf(title));
	}

	/** Taps a view of the widget and returns the activity it starts, or null. */
	static Intent tap(View view) {
		// The click fires the pending intent the RemoteViews attached to this view.
		view.performClick();
		return started();
	}

	/** Taps a row itself, which the list hands to its click template. */
	static Intent tap(ListView lv, String title) {
		int i = titles(lv).indexOf(title);
		// A tap on the row itself goes through the list's item click with the row's position, not
		// through a view's own click.
		lv.performItemClick(lv.getChildAt(i), i, 0);
		return started();
	}

	static Intent started() {
		// Idling lets the pending intent be delivered. getNextStartedActivity removes it from the
		// queue and returns null when nothing was started.
		NoteListTest.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void clickPreference(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		ListAdapter adapter = lv.getAdapter();
		// Clicks the first adapter entry whose preference key matches. The clicked view is null
		// because only the position is used.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				lv.performItemClick(null, i, 0);
				return;
			}
		// Reached only when no shown preference has the key.
		throw new AssertionError("no preference " + key);
	}

	/** The settings screen the host opens for a new widget. */
	static WidgetSettingsView configure(int id) {
		// The same configure intent a launcher sends after placing a widget.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx(), WidgetSettingsView.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetSettingsView s = NoteListTest.start(WidgetSettingsView.class, configure);
		// one widget service for every context, as on a device
		((ShadowContextImpl) Shadow.extract(s.getBaseContext())).setSystemService(Context.APPWIDGET_SERVICE, AppWidgetManager.getInstance(ctx()));
		return s;
	}

	static Calendar today() {
		// Today at midnight, used as the due date, so the tasks count as due today.
		Calendar day = Calendar.getInstance();
		Tools.clearTime(day);
		return day;
	}

	@Test
	public void settingsScreenConfiguresTheWidget() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		String notes = NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		NoteListTest.item(tasks, "Call Bob", "", today());
		NoteListTest.item(notes, "Recipe", "", null);
		int id = addWidget();
		WidgetSettingsView s = configure(id);
		// Opens the folder chooser, whose dialog view is an expandable list of folder groups.
		clickPreference(s, "_folder");
		ExpandableListView folders = (ExpandableListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		FolderListAdapter fa = (FolderListAdapter) folders.getExpandableListAdapter();
		// Searches every group and child for the "Tasks" folder and clicks it at its flat list
		// position.
		for (int g = 0; g < fa.getGroupCount(); g++)
			for (int c = 0; c < fa.getChildrenCount(g); c++)
				if ("Tasks".equals(fa.getChildItem(g, c).title))
					folders.performItemClick(null, folders.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
		((ListPreference) s.findPreference("_skin_style")).setValue("2");
		((ListPreference) s.findPreference(ThemeClass.THEME_MODE)).setValue("1");
		clickPreference(s, "_transparency");
		AlertDialog opacity = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) shadowOf(opacity).getView()).setProgress(100);
		opacity.cancel();
		// the back key: the widget is told once to update
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		NoteListTest.idle();

		// Counts every update broadcast sent so far. Exactly one is allowed, so the preference
		// changes above must not each trigger their own update.
		int updates = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (WidgetProvider.UPDATE_ACTION.equals(sent.getAction()))
				updates++;
		assertEquals(1, updates);
		// The result must be OK and carry the widget id, so that the host keeps the widget it
		// asked to configure.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(id, shadowOf(s).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		View v = host().getViewFor(id);
		TextView title = v.findViewById(R.id.title);
		assertEquals("Tasks", title.getText().toString());
		// The dark text colour follows from the theme mode chosen above.
		assertEquals(ctx().getColor(R.color.widget_text_color_dark), title.getCurrentTextColor());
		assertEquals(100, ((ImageView) v.findViewById(R.id.background)).getImageAlpha());
		ListView lv = list(id);
		assertTrue(titles(lv).contains("Call Bob"));
		// Only the chosen Tasks folder is listed, so the item in the Notes folder is absent.
		assertFalse(titles(lv).contains("Recipe"));
		// tiny skin: rows without a check box
		assertNull(row(lv, "Call Bob").findViewById(R.id.checked));
	}

	@Test
	public void rowTapCompletesTheTaskOrOpensIt() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		String bob = NoteListTest.item(tasks, "Call Bob", "", today());
		// The font size is stored as the string "20", as every widget() setting is.
		int id = widget("_folder", tasks, "_title_font_size", "20");
		ListView lv = list(id);
		TextView title = row(lv, "Call Bob").findViewById(R.id.title);
		// 20 sp is converted to pixels with the scaled density, with a tolerance of 0.1 px.
		assertEquals(20 * ctx().getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.1);

		// A tap on the row body opens the item in NoteListSingle, identified by its server_id.
		Intent open = tap(lv, "Call Bob");
		assertEquals(NoteListSingle.class.getName(), open.getComponent().getClassName());
		assertEquals(bob, open.getStringExtra("server_id"));

		// A tap on the check box starts no activity; it marks the task as completed in storage.
		assertNull(tap(row(lv, "Call Bob").findViewById(R.id.checked)));
		assertTrue(NoteListTest.stored("Call Bob").task.completed);
	}

	@Test
	public void buttonsAddToTheFolderOpenItOrConfigure() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		// "_add_category" is handed on as the add intent's add_category extra.
		int id = widget("_folder", tasks, "_add_category", "Home");
		View v = host().getViewFor(id);

		Intent add = tap(v.findViewById(R.id.add));
		assertEquals(NoteListSingle.class.getName(), add.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, add.getAction());
		assertEquals(tasks, add.getStringExtra("folder_id"));
		assertEquals("Home", add.getStringExtra("add_category"));

		// A tap on the header text opens the folder itself, with no action set.
		Intent folder = tap(v.findViewById(R.id.text));
		assertEquals(tasks, folder.getStringExtra("folder_id"));
		assertNull(folder.getAction());

		Intent settings = tap(v.findViewById(R.id.settings));
		assertEquals(WidgetSettingsView.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// voice add mode
		WidgetService.getPreferences(ctx(), id).edit().putString("_add_mode", "1").commit();
		// Redraws every widget with the new add mode. The add button is fetched again because the
		// views were recreated.
		WidgetProvider.updateAllWidgets(ctx());
		NoteListTest.idle();
		add = tap(host().getViewFor(id).findViewById(R.id.add));
		// In voice mode the add intent carries quick_voice as the string "1" and has no action.
		assertEquals("1", add.getStringExtra("quick_voice"));
		assertNull(add.getAction());
	}

	@Test
	public void checklistWidgetChecksLinesAndAddsOne() {
		String notes = NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		// The checklist marker ends the list lines. "[X]" marks a checked line, and the note
		// without the marker is not a checklist.
		NoteListTest.item(notes, "Groceries", "Milk\n[X]Eggs\nBread\n[!CheckList!]", null);
		NoteListTest.item(notes, "Recipe", "flour", null);
		int id = addWidget();
		WidgetSettingsView s = configure(id);
		clickPreference(s, "_item");
		ShadowAlertDialog lists = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The chooser offers "none" first, then only checklist notes.
		assertEquals(Arrays.asList(ctx().getString(R.string.none), "Groceries"), Arrays.asList(lists.getItems()));
		lists.clickOnItem(1);
		// Going back ends configuration, so the widget redraws showing the chosen note's title.
		s.onBackPressed();
		NoteListTest.idle();
		assertEquals("Groceries", ((TextView) host().getViewFor(id).findViewById(R.id.title)).getText().toString());
		ListView lv = list(id);
		// checked lines are hidden, so the tapped position is counted without them
		assertEquals(Arrays.asList("Milk", "Bread"), titles(lv));
		// Bread is at visible position 1 but is the third line of the note, so the widget must map
		// the tap back to the right line.
		tap(row(lv, "Bread").findViewById(R.id.checked));
		String text = NoteListTest.stored("Groceries").description;
		// The checked line is stored as "[X] " with a space. Milk must stay unchecked, which shows
		// the position mapping was right.
		assertTrue(text, text.contains("[X] Bread") && !text.contains("[X] Milk"));

		// the add button asks for a line and appends it
		Intent add = tap(host().getViewFor(id).findViewById(R.id.add));
		assertEquals(WidgetCheckListAdd.class.getName(), add.getComponent().getClassName());
		// Runs the add activity with the intent the button started, which shows the input dialog.
		NoteListTest.start(WidgetCheckListAdd.class, add);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.edittext)).setText("Butter ");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NoteListTest.idle();
		// Bread is now checked and hidden, and the new unchecked line is shown after Milk.
		assertEquals(Arrays.asList("Milk", "Butter"), titles(list(id)));
	}

	@Test
	public void refreshesAfterSyncAndAtMidnight() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		NoteListTest.item(tasks, "Call Bob", "", today());
		int id = widget("_folder", tasks);
		// Added after the widget was drawn, so this item only appears after a redraw.
		NoteListTest.item(tasks, "Pay rent", "", today());

		// the nightly alarm redraws every widget
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm midnight = null;
		// Keeps the last scheduled alarm whose intent carries the update action. If there is none,
		// midnight stays null and the next assertion throws.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (WidgetProvider.UPDATE_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				midnight = alarm;
		Calendar tomorrow = today();
		tomorrow.add(Calendar.DATE, 1);
		// The alarm fires exactly at the next local midnight.
		assertEquals(tomorrow.getTimeInMillis(), midnight.triggerAtTime);
		// Firing sends the alarm's pending intent, which redraws the widget and shows the item
		// added later.
		alarms.fireAlarm(midnight);
		NoteListTest.idle();
		assertTrue(titles(list(id)).contains("Pay rent"));

		// a failed sync shows the warning icon at the next redraw, a good one clears it
		ctx().sendBroadcast(new Intent(SyncAdapterService.ACTION_INTENT_SYNC_ERROR).setPackage(ctx().getPackageName()));
		WidgetProvider.updateAllWidgets(ctx());
		NoteListTest.idle();
		ImageView icon = host().getViewFor(id).findViewById(R.id.icon);
		// Compares the resource id the icon's drawable was created from.
		assertEquals(R.drawable.widget_warning, shadowOf(icon.getDrawable()).getCreatedFromResId());
		ctx().sendBroadcast(new Intent(SyncAdapterService.ACTION_INTENT_SYNC_FINISHED).setPackage(ctx().getPackageName()));
		WidgetProvider.updateAllWidgets(ctx());
		NoteListTest.idle();
		icon = host().getViewFor(id).findViewById(R.id.icon);
		assertFalse(R.drawable.widget_warning == shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
