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
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.model.FolderType;

/** Backup and restore of the app's settings, database export and import, a folder's XML export and import. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	static void click(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		NoteListTest.idle();
	}

	/** Answers the file picker the activity opened with this file. */
	static void pick(Activity a, File file) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		NoteListTest.idle();
	}

	/** The file a "... to %s" message names. */
	static File toastFile() {
		String text = ShadowToast.getTextOfLatestToast();
		return new File(text.substring(text.indexOf(" to ") + 4));
	}

	static AccountObject folderNamed(String name) {
		AccountListFilter filter = new AccountListFilter();
		filter.keep_name = true;
		filter.hidden = true;
		for (AccountObject a : Tools.getAccountList(NoteListTest.ctx(), filter).values())
			if (name.equals(a.name))
				return a;
		return null;
	}

	static void setFolder(String name, int color, String displayName, boolean hide, boolean sync) {
		AccountHolder h = folderNamed(name).getAccountHolder();
		h.color = color;
		h.displayName = displayName;
		h.hide = hide;
		h.sync = sync;
		ItemContentProviderMapper.updateAccount(NoteListTest.ctx(), h, h, NoteListTest.ctx().getContentResolver());
	}

	static SharedPreferences prefs(String name) {
		return PreferenceWrapper.getSharedPreferences(NoteListTest.ctx(), name, 0);
	}

	@Test
	public void appBackupRestoredIntoFreshInstallBringsBackPreferencesAndFolderSettings() {
		NoteListTest.folder("Work", FolderType.USER_CREATED_TASKS_FOLDER);
		NoteListTest.folder("Old", FolderType.USER_CREATED_TASKS_FOLDER);
		setFolder("Work", 0xff112233, "Office", false, true);
		setFolder("Old", 0xff445566, null, true, false);
		prefs("org.valrimex.inote_preferences").edit().putInt("_week_start", 1).commit();
		prefs("views").edit().putString("Soon", "due").commit();

		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		click(settings, "_app_backup");
		File backup = toastFile();
		assertTrue(backup.getName().endsWith(BackupAgent.CUSTOM_BACKUP_SUFFIX));

		// A fresh install: empty preferences, the folders back from the server with their defaults.
		for (String name : BackupAgent.prefList)
			prefs(name).edit().clear().commit();
		new File(NoteListTest.ctx().getFilesDir(), BackupAgent.ACCOUNTS).delete();
		setFolder("Work", 0, null, false, false);
		setFolder("Old", 0, null, false, false);

		settings = NoteListTest.start(SettingsView.class, null);
		click(settings, "_app_restore");
		pick(settings, backup);

		assertTrue(settings.isFinishing());
		assertEquals(1, prefs("org.valrimex.inote_preferences").getInt("_week_start", -1));
		assertEquals("due", prefs("views").getString("Soon", null));
		AccountObject work = folderNamed("Work");
		assertEquals(0xff112233, work.color);
		assertEquals("Office", work.displayName);
		assertTrue(work.sync);
		assertTrue(folderNamed("Old").hide);
	}
}
