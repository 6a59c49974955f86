/*
 * Robolectric tests run the settings screen's backup, restore, database export and import actions,
 * and a folder's XML export and import, through their preference click listeners and a simulated
 * file picker. They check what lands in shared preferences, folder rows and items afterwards. Each
 * action that writes a file names it in a toast, and toastFile turns that text back into the File
 * fed to the picker later. Folder settings are changed and read straight through the provider
 * mapper, which lets a test imitate a fresh install by resetting them. The XML import test runs
 * eight rounds against one exported file, rebuilding the folder before each.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.StringClass;
import org.valrimex.library.SystemClass;
import org.valrimex.sync.activesync.model.FolderType;

/** Backup and restore of the app's settings, database export and import, a folder's XML export and import. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	static void click(PreferenceActivity a, String key) {
		// Calls the preference's click listener directly rather than tapping a row, so the key
		// must have a listener. The looper is idled afterwards so posted work runs.
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		NoteListTest.idle();
	}

	/** Answers the file picker the activity opened with this file. */
	static void pick(Activity a, File file) {
		// The activity must have asked for a file with ACTION_GET_CONTENT. The result is delivered
		// to that same request as a file URI with RESULT_OK.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		NoteListTest.idle();
	}

	/** The file a "... to %s" message names. */
	static File toastFile() {
		String text = ShadowToast.getTextOfLatestToast();
		// Everything after the first " to " is taken, so "Backup saved to x/app.bak" gives
		// x/app.bak.
		return new File(text.substring(text.indexOf(" to ") + 4));
	}

	static AccountObject folderNamed(String name) {
		// Both filter flags are set so that hidden folders are found as well. The first folder
		// with that name is returned, or null.
		AccountListFilter filter = new AccountListFilter();
		filter.keep_name = true;
		filter.hidden = true;
		for (AccountObject a : Tools.getAccountList(NoteListTest.ctx(), filter).values())
			if (name.equals(a.name))
				return a;
		return null;
	}

	static void setFolder(String name, int color, String displayName, boolean hide, boolean sync) {
		// The same holder is passed as both old and new values, so the row is rewritten with the
		// four changed fields.
		AccountHolder h = folderNamed(name).getAccountHolder();
		h.color = color;
		h.displayName = displayName;
		h.hide = hide;
		h.sync = sync;
		ItemContentProviderMapper.updateAccount(NoteListTest.ctx(), h, h, NoteListTest.ctx().getContentResolver());
	}

	static SharedPreferences prefs(String name) {
		// Mode 0 is private; the name picks which preference file is read or written.
		return PreferenceWrapper.getSharedPreferences(NoteListTest.ctx(), name, 0);
	}

	@Test
	public void appBackupRestoredIntoFreshInstallBringsBackPreferencesAndFolderSettings() {
		NoteListTest.folder("Work", FolderType.USER_CREATED_TASKS_FOLDER);
		NoteListTest.folder("Old", FolderType.USER_CREATED_TASKS_FOLDER);
		// Both folders get non-default colour, display name, hidden and sync values, which the
		// restore must bring back.
		setFolder("Work", 0xff112233, "Office", false, true);
		setFolder("Old", 0xff445566, null, true, false);
		prefs("org.valrimex.inote_preferences").edit().putInt("_week_start", 1).commit();
		prefs("views").edit().putString("Soon", "due").commit();

		NoteList list = NoteListTest.start();
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		SettingsView settings = NoteListTest.start(SettingsView.class, shadowOf(list).getNextStartedActivity());
		click(settings, "_app_backup");
		File backup = toastFile();
		assertTrue(backup.getName().endsWith(BackupAgent.CUSTOM_BACKUP_SUFFIX));

		// A fresh install: empty preferences, the folders back from the server with their defaults.
		for (String name : BackupAgent.prefList)
			prefs(name).edit().clear().commit();
		// The agent's ACCOUNTS file is deleted too, so nothing left on disk can supply the folder
		// settings; only the picked backup can.
		new File(NoteListTest.ctx().getFilesDir(), BackupAgent.ACCOUNTS).delete();
		setFolder("Work", 0, null, false, false);
		setFolder("Old", 0, null, false, false);

		settings = NoteListTest.start(SettingsView.class, null);
		click(settings, "_app_restore");
		pick(settings, backup);

		// A restore that worked closes the settings screen; the other-file test expects the
		// opposite.
		assertTrue(settings.isFinishing());
		assertEquals(1, prefs("org.valrimex.inote_preferences").getInt("_week_start", -1));
		assertEquals("due", prefs("views").getString("Soon", null));
		AccountObject work = folderNamed("Work");
		assertEquals(0xff112233, work.color);
		assertEquals("Office", work.displayName);
		assertTrue(work.sync);
		assertTrue(folderNamed("Old").hide);
	}

	@Test
	public void exportedDatabaseImportedBack() {
		String notes = NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
		NoteListTest.item(notes, "Kept", "in the export", null);
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		click(settings, "_export_db");
		File export = toastFile();
		assertTrue(export.getName().endsWith(".db"));

		// An item added after the export must be gone once the export is imported, proving the
		// database was replaced.
		NoteListTest.item(notes, "Later", "after the export", null);
		click(settings, "_import_db");
		pick(settings, export);

		// The app starts again on the imported database.
		assertEquals(StarterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(NoteListTest.stored("Kept"));
		assertNull(NoteListTest.stored("Later"));
	}

	/**
	 * contents labels a due date equal to OLD_DUE as old and any other as new.
	 */
	static final Date OLD_DUE = VoiceTest.day(1, 0, 0), NEW_DUE = VoiceTest.day(2, 0, 0);

	static void task(String folder, String title, Date due, Date stamp) {
		// Without text given, the task's description is "2 l"; the collision rounds change it only
		// for rounds 5 and 6.
		task(folder, title, due, stamp, "2 l");
	}

	static void task(String folder, String title, Date due, Date stamp, String text) {
		ItemObject item = ItemObject.getInstance();
		item.calendar_id = folder;
		item.title = title;
		item.description = text;
		item.task = new TaskProperties();
		item.task.due = due;
		item.dtstamp = stamp;
		// The dtstamp set here is what the collision modes compare against the stamps of the
		// exported copies.
		ItemContentProviderMapper.addItemEntry(NoteListTest.ctx(), ItemContentProviderMapper.noteToContentValues(item, false));
	}

	static List<ItemObject> items(String folder) {
		// VIEWS_ALL with a single folder in cals lists every item of that folder.
		ItemListFilter filter = new ItemListFilter();
		filter.view = SortClass.VIEWS_ALL;
		filter.cals = new String[]{folder};
		return Tools.getItemList(NoteListTest.ctx(), prefs("org.valrimex.inote_preferences"), filter, "", null, true, null, null).mList;
	}

	/** The folder's items as "title due", due being old (the exported one) or new. */
	static List<String> contents(String folder) {
		List<String> list = new ArrayList<>();
		for (ItemObject item : items(folder))
			list.add(item.title + (item.task.due.equals(OLD_DUE) ? " old" : " new"));
		Collections.sort(list);
		return list;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep and a looper idle, about five seconds, then
		// asserts the condition so a timeout fails here.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			NoteListTest.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void folderExportedToXmlAndImportedWithEachCollisionMode() throws Exception {
		String shop = NoteListTest.folder("Shop", FolderType.USER_CREATED_TASKS_FOLDER);
		task(shop, "Milk", OLD_DUE, new Date());
		task(shop, "Bread", OLD_DUE, new Date());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The export runs in the background; its toast marks the end and names the file.
		assertTrue(ExportImportActivity.backup(host, host, folderNamed("Shop")));
		await(() -> ShadowToast.getLatestToast() != null);
		File xml = toastFile();

		String[] expected = {
				"[Bread old, Milk new]",                    // 0: the most recent wins
				"[Bread new, Bread old, Milk new, Milk old]", // 1: added anyway
				"[Bread new, Milk new]",                    // 2: the originals kept
				"[Bread old, Milk old]",                    // 3: the originals replaced
				"[Bread old, Milk old]",                    // 4: the folder emptied first, then filled from the file
				"[Bread old, Milk new]",                    // 5, 6: as 0 and 3 with Bread's text changed since
				"[Bread old, Milk old]",                    //   the export: replaced, not added a second time
				"[Bread new, Milk new]"};                   // 7: as 4 from a file that is no export: nothing deleted
		// The collision value each round sets. Round 0 as a worked case: Milk's local copy is
		// stamped now, newer than the export, so it stays new, while Bread's is stamped at time 0,
		// so the exported old one wins. Rounds 4 to 7 reuse earlier values and differ by
		// delete_existing, Bread's text or the file picked.
		int[] collision = {0, 1, 2, 3, 0, 0, 3, 0};
		File other = new File(NoteListTest.ctx().getCacheDir(), "notes.txt");
		// A plain text file that is not an export, picked only in the last round.
		StringClass.stringToFile("not an export", other.getPath());
		for (int mode = 0; mode < expected.length; mode++) {
			// The folder is emptied and refilled each round so one mode's result cannot carry into
			// the next.
			for (ItemObject item : items(shop))
				ItemContentProviderMapper.deleteItemEntry(NoteListTest.ctx(), item);
			task(shop, "Milk", NEW_DUE, new Date());       // changed after the export
			task(shop, "Bread", NEW_DUE, new Date(0), mode == 5 || mode == 6 ? "1 loaf" : "2 l"); // older than the export

			// restore starts ExportImportActivity for the folder; it is built from that intent so
			// its preferences can be set.
			ExportImportActivity.restore(host, host, folderNamed("Shop"));
			ExportImportActivity a = NoteListTest.start(ExportImportActivity.class, shadowOf(host).getNextStartedActivity());
			a.collision.setValue(String.valueOf(collision[mode]));
			// Only rounds 4 and 7 ask for the folder to be emptied before import.
			a.delete_existing.setChecked(mode == 4 || mode == 7);
			click(a, "restore_now");
			pick(a, mode < 7 ? xml : other);
			// The import shows a dialog while it runs; the round waits until the latest dialog is
			// no longer showing.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Every round with the real export closes the activity; the non-export file leaves it
			// open.
			assertEquals("mode " + mode, mode < 7, a.isFinishing());
			assertEquals("mode " + mode, expected[mode], contents(shop).toString());
		}
	}

	@Test
	public void androidBackupServiceKeepsFolderSettingsAcrossReinstall() throws Exception {
		// The manifest must name this agent, or the platform's backup service would never call it.
		assertEquals(BackupAgent.class.getName(), NoteListTest.ctx().getApplicationInfo().backupAgentName);
		NoteListTest.folder("Work", FolderType.USER_CREATED_TASKS_FOLDER);
		setFolder("Work", 0xff112233, "Office", true, true);
		BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
		File state = new File(NoteListTest.ctx().getCacheDir(), "state");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A null old state stands for a first backup; the new state is written to the file
		// descriptor.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), fd);

		// The service hands the saved files back (here left in place) and the agent applies them.
		setFolder("Work", 0, null, false, false);
		// The same descriptor and an empty data input are passed, with app version 1.
		agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, fd);
		AccountObject work = folderNamed("Work");
		assertEquals(0xff112233, work.color);
		assertEquals("Office", work.displayName);
		assertTrue(work.hide);
		assertTrue(work.sync);
	}

	@Test
	public void settingsRestoreOfOtherFileChangesNothingAndUnsavedBackupIsReported() throws Exception {
		prefs("org.valrimex.inote_preferences").edit().putInt("_week_start", 1).commit();
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		File other = new File(NoteListTest.ctx().getCacheDir(), "notes.txt");
		StringClass.stringToFile("not a backup", other.getPath());
		click(settings, "_app_restore");
		pick(settings, other);
		// A file that is not a backup leaves the screen open, shows no toast and changes no
		// preference.
		assertFalse(settings.isFinishing());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, prefs("org.valrimex.inote_preferences").getInt("_week_start", -1));

		// No Download folder to write to.
		File downloads = new File(SystemClass.getSDCardDownloadPath());
		// Putting a plain file where the download directory should be makes writing the backup
		// there fail.
		downloads.delete();
		assertTrue(downloads.createNewFile());
		click(settings, "_app_backup");
		assertEquals(settings.getString(R.string.could_not_save_backup), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void folderExportOfOneHtmlNoteReadsBackAsThatNote() {
		ItemObject note = ItemObject.getInstance();
		note.title = "Plan";
		note.description = "<b>bold</b> & more";
		note.tags.add("home");
		note.tags.add("work");
		note.dtstamp = new Date(1000);
		File xml = new File(NoteListTest.ctx().getCacheDir(), "one.xml");
		// save and load are called directly with one note that has HTML in its text, two tags and
		// a stamp, without any activity.
		assertTrue(ExportImportActivity.save(xml.getPath(), new ArrayList<>(Collections.singletonList(note))));

		List<ItemObject> back = ExportImportActivity.load(NoteListTest.ctx(), Uri.fromFile(xml));
		assertEquals(1, back.size());
		ItemObject item = back.get(0);
		assertEquals("Plan", item.title);
		assertEquals("<b>bold</b> & more", item.description);
		assertTrue(item.is_html);
		assertEquals(note.tags, item.tags);
		assertEquals(note.dtstamp, item.dtstamp);
		// A note saved without task properties must read back without them.
		assertNull(item.task);
	}
}
