/*
 * Robolectric tests drive the account, folder and favourite-tag screens through their real
 * activities, menus, dialogs and touch events, then read the outcome back from list adapters or
 * from storage via Tools and ItemTagsClass. A typical test builds an activity from the intent the
 * previous screen started, acts on it, takes it through its lifecycle, and then starts a new
 * activity to prove the change was stored and not just shown. Activity start-up, looper idling and
 * item lookup come from NoteListTest. The AccountManager shadow is installed for the whole class,
 * so the setup screen, the account lists and these helpers all see the same accounts.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.library.Serializer;
import org.valrimex.sync.activesync.context.ActiveSyncContext;
import org.valrimex.sync.activesync.model.Folder;
import org.valrimex.sync.activesync.model.FolderType;

/** Accounts, folders and tags screens, from their entries as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsTest.NullValueAccountManager.class)
public class AccountsTest {

	/**
	 * Robolectric's account manager keeps one account list per activity, where a device has one,
	 * and fails on user data left null, which a device stores (absent reads back the same).
	 */
	@Implements(AccountManager.class)
	public static class NullValueAccountManager extends ShadowAccountManager {
		/**
		 * Resolving through the application context means every activity, service and test helper
		 * reaches the manager held by that one context, and so the same account list.
		 */
		@Implementation
		protected static AccountManager get(Context context) {
			return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
		}

		/**
		 * Only entries whose getString value is non-null are copied, so a key passed as null is
		 * simply absent afterwards. A later read of it returns null just as for a key never set. A
		 * value that is not a String also reads as null through getString and is dropped.
		 */
		@Implementation
		protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
			Bundle set = new Bundle();
			for (String key : userdata.keySet())
				if (userdata.getString(key) != null)
					set.putString(key, userdata.getString(key));
			return super.addAccountExplicitly(account, password, set);
		}
	}

	/**
	 * Names come out in adapter order, which is the order on screen. Each item is cast to
	 * AccountObject, so this suits only the account and folder lists.
	 */
	static List<String> rows(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.listview)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((AccountObject) adapter.getItem(i)).name);
		return names;
	}

	/** Runs the main looper until a background thread's posted work has arrived. */
	static void waitFor(Activity a) throws InterruptedException {
		// Stops once the activity is finishing, or after 200 rounds of 10 ms (about two seconds).
		// Callers assert the outcome themselves, so a timeout shows up as their failed assertion.
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			NoteListTest.idle();
		}
	}

	@Test
	public void localAccountAddedThroughSetupShowsItsDefaultFolders() throws Exception {
		// The add menu starts the setup screen, and its intent is replayed into a real
		// AccountSetup so the activity sees exactly what the menu sent.
		AccountsActivity accounts = NoteListTest.start(AccountsActivity.class, null);
		shadowOf(accounts).clickMenuItem(R.id.menu_main_add);
		Intent login = shadowOf(accounts).getNextStartedActivity();
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, login).setup().get();
		// the type chooser opens by itself on a new account
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(4);
		((EditTextPreference) setup.findPreference("_user")).setText("me@home");
		PreferenceScreen screen = setup.getPreferenceScreen();
		// The row position comes from indexOf, which walks the root adapter, so the simulated tap
		// stays on _login if rows are added or reordered.
		screen.onItemClick(null, null, indexOf(screen, "_login"), 0);
		// Login finishes off the main thread, so the looper is pumped until the setup activity
		// finishes.
		waitFor(setup);
		assertTrue(setup.isFinishing());

		// A fresh AccountsActivity queries again, so the new row proves the account was stored.
		accounts = NoteListTest.start(AccountsActivity.class, null);
		assertEquals(Arrays.asList("me@home"), rows(accounts));
		ListView list = (ListView) accounts.findViewById(R.id.listview);
		// Clicking the account row starts another AccountsActivity for that account's folders,
		// which must be the two the new account begins with.
		list.performItemClick(null, 0, 0);
		AccountsActivity folders = NoteListTest.start(AccountsActivity.class, shadowOf(accounts).getNextStartedActivity());
		assertEquals(Arrays.asList("Notes", "Tasks"), rows(folders));
	}

	/**
	 * setText fires any text watchers on the field, as typing would, but sends no key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Each call builds a new activity from the account name extra, so the list reflects what is
	 * stored at that moment.
	 */
	static AccountsActivity folders(String account) {
		return NoteListTest.start(AccountsActivity.class, new Intent().putExtra(AccountsActivity.EXTRA_INTENT_ACCOUNT_NAME, account));
	}

	/**
	 * Reads stored data, not the screen. Setting hidden on the filter brings hidden folders in
	 * too, which the mail-folder test needs. The first folder matching both account and name is
	 * returned, or null when none does.
	 */
	static AccountObject folder(String account, String name) {
		AccountListFilter all = new AccountListFilter();
		all.hidden = true;
		for (AccountObject folder : Tools.getAccountList(NoteListTest.ctx(), all).values())
			if (folder.accountName.equals(account) && folder.name.equals(name))
				return folder;
		return null;
	}

	@Test
	public void folderIsCreatedRenamedRecolouredAndDeleted() {
		AccountBundleClass accb = new AccountBundleClass();
		accb.type = AccountBundleClass.ACCOUNT_TYPE_LOCAL;
		// A local account needs only its type and a name, and it is created with the default Notes
		// and Tasks folders.
		assertTrue(AccountSetup.createAccount(accb, "Home", NoteListTest.ctx()));
		AccountsActivity list = folders("Home");
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, rows(list).indexOf("Tasks"), 0);
		ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		EditAccountActivity a = edit.get();
		type(a, R.id.edit_activity_text_cal_name, "Chores");
		// Tapping the colour row shows the picker as a fragment. After the looper idles it can be
		// found by its tag and checked as showing.
		a.findViewById(R.id.folder_color_container).performClick();
		NoteListTest.idle();
		ColorPickerDialog picker = (ColorPickerDialog) a.getFragmentManager().findFragmentByTag("color-picker-dialog");
		assertTrue(picker.getDialog().isShowing());
		// The picker's callback is invoked directly with the colour, as the dialog would on a
		// choice.
		a.onColorSelected(0, Color.RED);
		// Nothing presses a save button; the checks below only pass if taking the activity through
		// pause, stop and destroy leaves the edits stored.
		edit.pause().stop().destroy();

		// Both expected orders are alphabetical, so the renamed folder moves ahead of Notes.
		assertEquals(Arrays.asList("Chores", "Notes"), rows(folders("Home")));
		assertEquals(Color.RED, folder("Home", "Chores").color);

		list = folders("Home");
		shadowOf(list).clickMenuItem(R.id.menu_main_add);
		edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		type(edit.get(), R.id.edit_activity_text_cal_name, "Recipes");
		((Spinner) edit.get().findViewById(R.id.folder_type)).setSelection(1);
		// paused by another app, then rotated: still one new folder
		edit.pause().resume();
		edit.recreate();
		edit.pause().stop().destroy();
		// folder returns the first match, so this line cannot see a duplicate. The exact lists
		// asserted after the delete are what prove that only one Recipes folder was made.
		assertEquals(String.valueOf(FolderType.USER_CREATED_NOTES_FOLDER.getId()), folder("Home", "Recipes").sync2);

		list = folders("Home");
		deleteRow(list, "Chores");
		assertEquals(Arrays.asList("Notes", "Recipes"), rows(list));
		// Checked on the open list, which must refresh itself, and on a newly started list reading
		// from storage.
		assertEquals(Arrays.asList("Notes", "Recipes"), rows(folders("Home")));
	}

	/** Deletes a folder through the list's context menu and confirms it. */
	static void deleteRow(AccountsActivity list, String name) {
		// The position is taken from the current rows before the menu fires, so it matches what
		// the activity shows.
		final int row = rows(list).indexOf(name);
		// The menu info carries only the row position a long-press would supply, with a null view
		// and id 0.
		list.onContextItemSelected(new RoboMenuItem(AccountsActivity.CONTEXTMENU_DELETE_ITEM) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, 0);
			}
		});
		// The delete waits for confirmation, so the latest dialog's positive button is pressed and
		// the looper idled for the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NoteListTest.idle();
	}

	static void task(String folder, String title, int importance) {
		// The item goes straight in through the provider mapper, bypassing the UI; only folder,
		// title and importance are set.
		ItemObject item = ItemObject.getInstance();
		item.calendar_id = folder;
		item.title = title;
		item.task = new TaskProperties();
		item.task.importance = importance;
		ItemContentProviderMapper.addItemEntry(NoteListTest.ctx(), item);
	}

	static List<String> tagged(String tag) {
		// Each call starts a new NoteList, picks the tag in the left drawer by name and returns
		// the titles then listed.
		NoteList a = NoteListTest.start();
		NoteListTest.clickDrawer(a, (ExpandableListView) a.findViewById(R.id.left_drawer), tag);
		return NoteListTest.titles(a);
	}

	@Test
	public void favouriteWithAFilterShowsTheMatchingItems() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		task(tasks, "Call", TaskProperties.IMPORTANCE_HIGH);
		task(tasks, "Read", TaskProperties.IMPORTANCE_NORMAL);
		// the drawer's favourites button
		TagsActivity list = NoteListTest.start(TagsActivity.class, new Intent().putExtra(TagsActivity.INTENT_FAVORITES, true));
		shadowOf(list).clickMenuItem(R.id.menu_main_add);
		ActivityController<EditTagActivity> edit = Robolectric.buildActivity(EditTagActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		EditTagActivity a = edit.get();
		type(a, R.id.edit_activity_text_cal_name, "Urgent");
		// The tutorial dialog's first child is a WebView, and its loaded text must explain the
		// %today% placeholder.
		a.findViewById(R.id.tag_filter_tutorial).performClick();
		WebView tutorial = (WebView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertTrue(shadowOf(tutorial).getLastLoadDataWithBaseURL().data.contains("%today%"));
		a.findViewById(R.id.tag_filter_template).performClick();
		// The template at index 3 fills the filter. The final check only needs that filter to
		// match Call and not Read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		edit.pause().stop().destroy();

		assertEquals(Arrays.asList("Call"), tagged("Urgent"));
	}

	@Test
	public void favouriteWhoseFilterDoesNotEvaluateShowsNothing() {
		String tasks = NoteListTest.folder("Tasks", FolderType.DEFAULT_TASKS);
		task(tasks, "Call", TaskProperties.IMPORTANCE_HIGH);
		ItemTagsClass tags = new ItemTagsClass(NoteListTest.ctx());
		Tag urgent = tags.addTag("Urgent");
		// The stored tag starts with a filter that has a value; the edit screen below replaces it
		// with one missing its value.
		urgent.filter = "task_importance=2";
		urgent.display = true;
		tags.save();
		TagsActivity list = NoteListTest.start(TagsActivity.class, new Intent().putExtra(TagsActivity.INTENT_FAVORITES, true));
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		ActivityController<EditTagActivity> edit = Robolectric.buildActivity(EditTagActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		type(edit.get(), R.id.tag_filter, "task_importance=");
		edit.pause().stop().destroy();

		// A filter that cannot be evaluated must give an empty list rather than every item.
		assertEquals(new ArrayList<String>(), tagged("Urgent"));
	}

	static List<String> savedTags() {
		// Names are read from storage in the key order of the loaded hash. The assertions compare
		// that order, so it has to follow the saved order of the tags.
		ItemTagsClass tags = new ItemTagsClass(NoteListTest.ctx());
		tags.load(false);
		return new ArrayList<>(tags.hash.keySet());
	}

	/** Holds the grab handle of a row and lets it go on the row at the given position. */
	static void dragRow(ListView list, int from, int to) {
		// The handle's drawing rect is moved into the list's coordinates, so every event lands on
		// the handle's centre.
		View handle = list.getChildAt(from).findViewById(R.id.grab);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(handle, r);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// The target y places the dragged row's middle one pixel below the target row's top.
		// Example with rows 40 px high at tops 0, 40 and 80, dragging row 2, whose handle centre
		// is at 100, onto row 0: 0 + 1 + 100 − 80 − 20 = 1.
		int y = list.getChildAt(to).getTop() + 1 + r.centerY() - list.getChildAt(from).getTop() - list.getChildAt(from).getHeight() / 2;
		// Event times 0, 10 and 20 share down time 0, so the three events read as one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, r.centerX(), y, 0));
	}

	@Test
	public void favouritesReorderedOrSortedWhileSearchingKeepTheOthers() {
		ItemTagsClass tags = new ItemTagsClass(NoteListTest.ctx());
		for (String name : new String[] {"Work", "Home", "Garden", "Holiday"})
			tags.addTag(name).display = true;
		tags.save();
		TagsActivity a = NoteListTest.start(TagsActivity.class, new Intent().putExtra(TagsActivity.INTENT_FAVORITES, true));
		Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
		((SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("o", false);
		NoteListTest.idle();
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(3, list.getCount());
		// the matching rows move and sort among themselves; the others keep their places
		dragRow(list, 2, 0);
		// In the filtered list Work, Home, Holiday, Holiday moves to the top. Matching tags fill
		// their old slots 0, 1 and 3 in the new order, while Garden stays in slot 2.
		assertEquals(Arrays.asList("Holiday", "Work", "Garden", "Home"), savedTags());
		shadowOf(a).clickMenuItem(R.id.menu_sort_tags);
		// Sorting reorders only the matching tags: Holiday, Home and Work take slots 0, 1 and 3,
		// and Garden again keeps slot 2.
		assertEquals(Arrays.asList("Holiday", "Home", "Garden", "Work"), savedTags());
	}

	@Test
	public void tagsPickedForAnItemAreSaved() {
		String notes = NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		NoteListTest.item(notes, "Garden", "", null);
		ItemTagsClass tags = new ItemTagsClass(NoteListTest.ctx());
		tags.addTag("Home");
		tags.addTag("Work");
		tags.save();
		NoteList a = NoteListTest.start();
		a.listview.performItemClick(null, NoteListTest.row(a, "Garden"), 0);
		NoteListTest.idle();
		a.findViewById(R.id.tag_icon).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		NoteListTest.idle();
		((ListView) pick.findViewById(R.id.listview)).getChildAt(1).performClick();
		// a new tag typed in the dialog is picked too
		pick.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.edittext)).setText("Errands");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The add dialog's positive button stores the typed tag; idling lets the pick dialog
		// refresh before it is confirmed.
		NoteListTest.idle();
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Going back from the open item is what saves the picked tags.
		a.onBackPressed();

		assertEquals(Arrays.asList("Work", "Errands"), NoteListTest.stored("Garden").tags);
	}

	static Folder mailFolder(String id, String parent, String name, FolderType type) {
		// Builds a folder as the sync layer's folder list holds it: server id, parent server id,
		// name and type. Projects is given the Inbox's id as its parent.
		Folder folder = new Folder();
		folder.setServerId(id);
		folder.setParentId(parent);
		folder.setDisplayName(name);
		folder.setType(type);
		return folder;
	}

	@Test
	public void toDoMailFoldersAreChosen() {
		AccountBundleClass accb = new AccountBundleClass();
		accb.type = AccountBundleClass.ACCOUNT_TYPE_EAS_EXCHANGE;
		accb.username = "me";
		accb.password = "secret";
		accb.todo = "1";
		assertTrue(AccountSetup.createAccount(accb, "Work", NoteListTest.ctx()));
		// as synced: the tasks folder and the server's folder list
		AccountHolder tasks = new AccountHolder();
		tasks.account_name = "Work";
		tasks.name = "Tasks";
		tasks.sync1 = "7";
		tasks.sync2 = String.valueOf(FolderType.DEFAULT_TASKS.getId());
		ItemContentProviderMapper.addAccount(NoteListTest.ctx(), tasks, NoteListTest.ctx().getContentResolver());
		ActiveSyncContext cx = new ActiveSyncContext();
		cx.setAttribute("ACTIVESYNC_PROTOCOL_VERSION", "14.1");
		cx.getFolders().add(mailFolder("5", "0", "Inbox", FolderType.DEFAULT_INBOX));
		cx.getFolders().add(mailFolder("9", "5", "Projects", FolderType.USER_CREATED_MAIL_FOLDER));
		// The serialized context is saved with the account as a sync would leave it, so the
		// settings screen finds the server's folder list already in place.
		accb.data_context = Serializer.getString(cx);
		Account work = Tools.getAccount(NoteListTest.ctx(), "Work");
		accb.saveContext(AccountManager.get(NoteListTest.ctx()), work);

		// the account's settings, To-Do list: mail folders
		Intent login = new Intent("org.valrimex.inote.ACCOUNT_LOGIN").putExtra(AccountsActivity.EXTRA_INTENT_ACCOUNT_NAME, "Work");
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, login).setup().get();
		setup.getPreferenceScreen().onItemClick(null, null, indexOf(setup.getPreferenceScreen(), "_todo_folders"), 0);
		AccountsActivity a = NoteListTest.start(AccountsActivity.class, shadowOf(setup).getNextStartedActivity());
		// Only the two mail folders are offered; the synced Tasks folder is not.
		assertEquals(Arrays.asList("Inbox", "Projects"), rows(a));
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Ticking the enabled box of the second row, Projects, must store the folder as both
		// synced and hidden. folder reads it back because it includes hidden folders.
		list.getChildAt(1).findViewById(R.id.enabled).performClick();
		AccountObject projects = folder("Work", "Projects");
		assertTrue(projects.sync && projects.hide);
	}

	static int indexOf(PreferenceScreen screen, String key) {
		// Positions in the root adapter are what onItemClick is given. An unknown key fails the
		// test at once with its name instead of tapping a wrong row.
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return i;
		throw new AssertionError("no preference " + key);
	}
}
