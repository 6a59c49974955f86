/*
 * Robolectric tests of the what's-new dialog, which shows the changelog and the EULA at app start
 * and from the settings, and of feedback, which sends the debug log as a FileProvider stream.
 * Before each test, a calendar provider is registered and a Notes folder is created.
 * FileProvider's static root cache is cleared around each test. Starting activities and tapping
 * preferences go through helpers from NoteListTest and SettingsViewTest. Dialog content is checked
 * by reading the HTML the dialog's WebView was last given.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.android.providers.calendar.CalendarProvider;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.valrimex.library.DebugClass;
import org.valrimex.library.LogClass;
import org.valrimex.sync.activesync.model.FolderType;

/** What's new with the EULA at the app's start and from the settings, and feedback with the debug log. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Before
	public void calendar() {
		// Registers the calendar provider so that content calls to the CalendarContract authority
		// resolve inside the test.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
	}

	/** Each test has its own files directory; FileProvider keeps the roots of the first it met for good. */
	@Before
	@After
	public void forgetFileProviderRoots() {
		// Clears FileProvider's private static cache by reflection, so each test builds roots from
		// its own files directory.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	static String shownHtml(AlertDialog dialog) {
		// Returns the HTML last passed to loadDataWithBaseURL on the dialog's WebView.
		return shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void whatsNewWithTheEulaIsShownOnceUnlessNotAgain() {
		NoteListTest.start();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		String html = shownHtml(first);
		assertTrue(html, html.contains("<h1>1.0</h1>") && html.contains("<li>Checklists, tags, favorites and custom views</li>"));
		assertTrue(html, html.contains("<h1>EULA</h1>") && html.contains("End-user licence agreement"));
		// After the positive button is clicked, a second start shows no new dialog, so the latest
		// dialog is still the same object.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NoteListTest.start();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

		// "not again" holds after an update, too; the settings still show it
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		SettingsViewTest.tap(settings, "whatsNew");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The settings entry opens a new dialog even after the startup dialog was acknowledged.
		assertNotSame(first, again);
		((CheckBox) again.findViewById(R.id.not_again)).setChecked(true);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NoteListTest.idle();
		// Setting the last shown version back to 0 makes the app behave as after an update. With
		// "not again" checked, no new dialog appears.
		NoteListTest.ctx().getSharedPreferences("whatsnew", Context.MODE_PRIVATE).edit().putInt("whats_new_last_shown", 0).commit();
		NoteListTest.start();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void whatsNewShowsAChangeThatIsOnlyAMarker() throws Exception {
		// a changelog laid over the app's own, as assets of an added package
		File apk = new File(NoteListTest.ctx().getCacheDir(), "changelog.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/changelog.txt"));
		// The lone "!" line is expected to come out as an empty list item after "Faster sync".
		zip.write("1.1\n+ Faster sync\n!\n".getBytes());
		zip.close();
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		// Adds the zip as an extra asset path, so its changelog.txt is read instead of the app's
		// own.
		settings.getAssets().addAssetPath(apk.getPath());
		SettingsViewTest.tap(settings, "whatsNew");
		String html = shownHtml(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(html, html.contains("<h1>1.1</h1><ul class='log'><li>Faster sync</li><li></li></ul>"));
	}

	@Test
	public void feedbackSendsTheDebugLogThroughTheFileProvider() throws Exception {
		// The debug flag is on only around one line, so that line is what the log is expected to
		// contain.
		DebugClass.init(NoteListTest.ctx(), 0);
		LogClass.isDebugLog = true;
		LogClass.d(AboutTest.class, "sync failed");
		LogClass.isDebugLog = false;
		SettingsView settings = NoteListTest.start(SettingsView.class, null);
		SettingsViewTest.tap(settings, "sendFeedback");

		Intent send = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Licensed: false"));
		Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The log URI must come from the app's FileProvider authority, not be a file path.
		assertEquals("org.valrimex.inote.provider", log.getAuthority());
		// The read grant lets the receiving app open the log URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// left open: closing needs java.io opened to Robolectric on JDK 17
		InputStream in = NoteListTest.ctx().getContentResolver().openInputStream(log);
		// The "\A" delimiter makes the scanner return the whole stream as one token.
		assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("AboutTest: sync failed"));
	}
}
