/*
 * Robolectric tests set up Exchange accounts through the real AccountSetup screen and run
 * SyncAdapterService.performSync against an ActiveSyncServer listening on localhost. They then
 * check both the local store and the server's mailbox. Each test gets a new server before it runs
 * and stops it after. setUp waits for the login toast before looking the account up, and sync
 * fails the test on any IO or auth error counted in the SyncResult. Several tests sync more than
 * once, because later rounds depend on what earlier ones saved, such as the folder list and the
 * To-Do folder.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.control.AutoDiscover;
import org.valrimex.sync.activesync.standin.ActiveSyncServer;

/** Exchange accounts and sync through the app's own classes against the ActiveSync stand-in on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsTest.NullValueAccountManager.class)
public class ExchangeTest {
	/** The mailbox on the server, and the address its owner signs in with. */
	private static final String USER = "ann", LOGIN = "ann@localhost";
	private ActiveSyncServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server take any free port, which setUp reads back through getPort.
		server = new ActiveSyncServer(0, "secret");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Fills in the set-up screen as a user does and presses Continue; returns the account made, or null. */
	private Account setUp(String password, String syncPeriod) throws Exception {
		// The explicit class makes the intent resolve to AccountSetup while keeping the login
		// action the screen expects.
		Intent intent = new Intent("org.valrimex.inote.ACCOUNT_LOGIN").setClass(NoteListTest.ctx(), AccountSetup.class);
		AccountSetup a = Robolectric.buildActivity(AccountSetup.class, intent).setup().get();
		((EditTextPreference) a.findPreference("_user")).setText(LOGIN);
		((EditTextPreference) a.findPreference("_pass")).setText(password);
		((EditTextPreference) a.findPreference("_server")).setText("localhost");
		// unticking SSL sets port 80, so the port comes after it
		((CheckBoxPreference) a.findPreference("_use_ssl")).setChecked(false);
		((EditTextPreference) a.findPreference("_port")).setText(String.valueOf(server.getPort()));
		((ListPreference) a.findPreference("_periodic_sync")).setValue(syncPeriod);
		// The toast count is reset so the wait below sees only this login's toast, whether it
		// reports success or an error.
		ShadowToast.reset();
		a.findPreference("_login").getOnPreferenceClickListener().onPreferenceClick(null);
		// Waits up to 400 rounds of 50 ms, about 20 s. The account is then looked up by login name
		// and is null if setup failed.
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(50);
			NoteListTest.idle();
		}
		return Tools.getAccount(NoteListTest.ctx(), LOGIN);
	}

	private static void sync(Account account) throws Exception {
		SyncResult result = new SyncResult();
		// Runs the sync adapter's work directly, with no authority or provider client, on a fresh
		// SyncResult.
		SyncAdapterService.performSync(NoteListTest.ctx(), account, new Bundle(), null, null, result);
		// IO and auth exceptions are summed, so either one fails the sync; the other counters are
		// not checked.
		assertEquals(0, result.stats.numIoExceptions + result.stats.numAuthExceptions);
	}

	private static int count(String title) {
		int n = 0;
		// Counts stored items with the title across all folders, so a duplicate from a sync shows
		// up as 2.
		for (ItemObject item : Tools.getItemList(NoteListTest.ctx(), PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()),
				new ItemListFilter(), "", null, true, null, null).mList)
			n += title.equals(item.title) ? 1 : 0;
		return n;
	}

	/** The local folder of a server folder. */
	private static String folder(String serverId) {
		// The local folder id is found by matching the server folder id held in sync1, within this
		// account only and with hidden folders included.
		AccountListFilter filter = new AccountListFilter();
		filter.hidden = true;
		filter.addFilter("account_name", LOGIN);
		for (AccountObject ao : Tools.getAccountList(NoteListTest.ctx(), filter).values())
			if (serverId.equals(ao.sync1))
				return ao.id;
		throw new AssertionError("no folder " + serverId);
	}

	@Test
	public void setUpThenSyncBothWays() throws Exception {
		server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Buy milk", "Body", "Two litres", "Importance", "2");
		server.put(USER, ActiveSyncServer.NOTES_FOLDER, null, "Subject", "Ideas", "Body", "Ideas\nA garden shed");

		// A wrong password must make no account, and the error toast must carry the HTTP status.
		assertNull(setUp("wrong", "120"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
		Account account = setUp("secret", "120");
		assertNotNull(account);

		sync(account);
		ItemObject task = NoteListTest.stored("Buy milk");
		assertEquals("Two litres", task.description);
		assertEquals(2, task.task.importance);
		ItemObject note = NoteListTest.stored("Ideas");
		assertNull(note.task);
		// The server body starts with the title line, and the stored description drops it:
		// "Ideas\nA garden shed" becomes "A garden shed".
		assertEquals("A garden shed", note.description);

		task.title = "Buy oat milk";
		// A local rename must change the server's copy rather than add a second one, as the two
		// counts below check.
		ItemContentProviderMapper.updateItemEntry(NoteListTest.ctx(), task);
		ItemObject added = ItemObject.getInstance();
		added.calendar_id = folder(ActiveSyncServer.NOTES_FOLDER);
		added.title = "Recipes";
		added.description = "Soup";
		ItemContentProviderMapper.addItemEntry(NoteListTest.ctx(), added);
		sync(account);
		assertEquals(1, server.find(USER, ActiveSyncServer.TASKS_FOLDER, "Buy oat milk").size());
		assertEquals(0, server.find(USER, ActiveSyncServer.TASKS_FOLDER, "Buy milk").size());
		List<String> recipes = server.find(USER, ActiveSyncServer.NOTES_FOLDER, "Recipes");
		// Going up, the title is put back as the first body line: title Recipes with text Soup is
		// sent as "Recipes\nSoup".
		assertEquals("Recipes\nSoup", server.get(USER, ActiveSyncServer.NOTES_FOLDER, recipes.get(0), "Body", "Data"));
		// the server's id came back to the device, so the next sync sends no second copy
		sync(account);
		assertEquals(1, server.find(USER, ActiveSyncServer.NOTES_FOLDER, "Recipes").size());
	}

	@Test
	public void serverDeleteReachesTheDeviceAndSyncSurvivesResetAndNewPolicy() throws Exception {
		Account account = setUp("secret", "120");
		String milk = server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Buy milk");
		server.put(USER, ActiveSyncServer.NOTES_FOLDER, null, "Subject", "Ideas");
		sync(account);
		assertNotNull(NoteListTest.stored("Buy milk"));

		server.delete(USER, ActiveSyncServer.TASKS_FOLDER, milk);
		sync(account);
		assertNull(NoteListTest.stored("Buy milk"));

		// Status 3: the server no longer knows the device's sync keys; the collections start again
		server.resetSyncState(USER);
		server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Call Bo");
		sync(account);
		// Exactly one of each after the sync state reset, so starting the collections again does
		// not duplicate the items already on the device.
		assertEquals(1, count("Call Bo"));
		assertEquals(1, count("Ideas"));

		// 449: a new policy; the device provisions again and the sync goes on
		server.newPolicy();
		server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Pay rent");
		sync(account);
		assertNotNull(NoteListTest.stored("Pay rent"));
	}

	@Test
	public void pushWakesOnServerChangeAfterQuietHeartbeats() throws Exception {
		Account account = setUp("secret", "-120");
		sync(account);
		// a clean sync asks the push service to reload this account
		NoteListTest.idle();
		Intent reload = null;
		// Drains every started service intent and keeps the last reload, since other services may
		// be started during the sync.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (ServiceClass.PUSH_SERVICE_RELOAD.equals(i.getAction()))
				reload = i;
		assertEquals(LOGIN, reload.getStringExtra(ServiceClass.ACCOUNT_ID));

		// A one-second heartbeat makes the push connection time out and reconnect several times
		// within the three-second sleep, with no changes.
		server.maxHeartbeat = 1;
		ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class, reload).create().startCommand(0, 1);
		Thread.sleep(3000);
		// The notes authority's sync-request count is read before the server change and is the
		// baseline for the single push-triggered sync.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, NoteListTest.ctx().getString(R.string.ACCOUNT_AUTHORITY_NOTES));
		int requests = status.syncRequests;
		server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Call Bo");
		// Waits up to 100 rounds of 50 ms for the count to move, then stops the service before
		// asserting, so the push thread ends either way.
		for (int i = 0; i < 100 && status.syncRequests == requests; i++)
			Thread.sleep(50);
		service.destroy();
		assertEquals(requests + 1, status.syncRequests);
	}

	@Test
	public void todoListTakesFlaggedMail() throws Exception {
		Account account = setUp("secret", "120");
		// folders, then the inbox taken as To-Do folder, then its mail
		sync(account);
		sync(account);
		sync(account);
		ItemObject flagged = NoteListTest.stored("Quarterly report");
		// A flagged mail becomes a task with a due date, while mail without a flag is not taken at
		// all.
		assertNotNull(flagged.task.due);
		// The regex drops everything up to the last "<" and any ">", so "Name <addr>" becomes
		// "addr".
		assertEquals("ann@localhost", flagged.extras.from.replaceAll(".*<|>", ""));
		assertNull(NoteListTest.stored("Lunch on Tuesday"));

		flagged.task.completed = true;
		flagged.task.date_completed = new java.util.Date();
		ItemContentProviderMapper.updateItemEntry(NoteListTest.ctx(), flagged);
		// Completing the task locally and syncing again must write the flag status back to the
		// mail in the inbox.
		sync(account);
		String id = server.find(USER, ActiveSyncServer.INBOX, "Quarterly report").get(0);
		assertEquals("1", server.get(USER, ActiveSyncServer.INBOX, id, "Flag", "FlagStatus"));
	}

	@Test
	public void clientAddGoesOnceWhileTheInboxStartsAndTasksHaveMore() throws Exception {
		Account account = setUp("secret", "120");
		sync(account);
		sync(account);
		// the next sync starts the inbox (a second round), while the tasks folder has more than a window
		for (int i = 0; i < 40; i++)
			server.put(USER, ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Server task " + i);
		ItemObject task = ItemObject.getInstance();
		task.calendar_id = folder(ActiveSyncServer.TASKS_FOLDER);
		task.title = "Plan the trip";
		task.task = new TaskProperties();
		ItemContentProviderMapper.addItemEntry(NoteListTest.ctx(), task);
		sync(account);
		// One server copy of the local task and one stored copy of the last server task show that
		// the add went only once and that every window of the tasks folder was fetched.
		assertEquals(1, server.find(USER, ActiveSyncServer.TASKS_FOLDER, "Plan the trip").size());
		assertEquals(1, count("Server task 39"));
	}

	@Test
	public void invitationGoesOutBySendMail() throws Exception {
		Account account = setUp("secret", "120");
		sync(account);
		ItemObject task = ItemObject.getInstance();
		task.calendar_id = folder(ActiveSyncServer.TASKS_FOLDER);
		task.title = "Plan the trip";
		task.description = "Dates and tickets";
		task.task = new TaskProperties();
		// A task with an attendee is also sent as mail through the server's SendMail; exactly one
		// mail must arrive.
		task.attendees = "bo@localhost";
		ItemContentProviderMapper.addItemEntry(NoteListTest.ctx(), task);
		sync(account);
		List<String> sent = server.sentMail(USER);
		assertEquals(1, sent.size());
		// Headers are matched with CRLF on both sides so that each must be a whole header line of
		// the sent message.
		assertTrue(sent.get(0).contains("\r\nTo: bo@localhost\r\n"));
		assertTrue(sent.get(0).contains("\r\nFrom: =?utf-8?q?ann=40localhost?= <ann@localhost>\r\n"));
		assertTrue(sent.get(0).contains("\r\nSubject: =?utf-8?q?Plan_the_trip?=\r\n"));
		assertTrue(sent.get(0).contains("Dates and tickets"));
	}

	@Test
	public void autodiscoverFillsTheServer() throws Exception {
		// A free port is found by binding port 0 and closing it, then the server's HTTPS listener
		// is started on that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server.startHttps(port);
		// The port is appended to the address so autodiscover reaches the HTTPS listener. The
		// result must name localhost as the server and keep the address exactly as given.
		Bundle found = new AutoDiscover().tryAutodiscover("ann@localhost:" + port, "secret");
		assertEquals(AutoDiscover.AUTO_DISCOVER_BUNDLE_ERROR_OK, found.getInt(AutoDiscover.AUTO_DISCOVER_BUNDLE_ERROR_CODE));
		assertEquals("localhost", found.getString(AutoDiscover.AUTO_DISCOVER_BUNDLE_SERVER));
		assertEquals("ann@localhost:" + port, found.getString(AutoDiscover.AUTO_DISCOVER_BUNDLE_EMAIL));
	}
}
