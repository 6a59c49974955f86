/*
 * Checks that managed app restrictions become a stored Exchange account when the main screen
 * starts. calendar() installs the calendar provider and a default notes folder before each test.
 * config builds the user, server and password bundle, which the tests place on the shadow
 * RestrictionsManager before NoteListTest.start() opens the screen that reads it. account() loads
 * the single account of the app's type, the way the sync reads it.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.valrimex.sync.activesync.model.FolderType;

/** Managed configuration, applied at the main screen's start, creates and updates the Exchange account. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsTest.NullValueAccountManager.class)
public class ManagedConfigTest {

	@Before
	public void calendar() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		NoteListTest.folder("Notes", FolderType.DEFAULT_NOTES);
	}

	static RestrictionsManager restrictions() {
		return (RestrictionsManager) NoteListTest.ctx().getSystemService(Context.RESTRICTIONS_SERVICE);
	}

	static Bundle config(String password) {
		Bundle b = new Bundle();
		// These keys match the restriction keys that the manifest declares, as the first test
		// checks.
		b.putString("account_user", "ann");
		b.putString("account_server", "mail.example.com");
		b.putString("account_password", password);
		return b;
	}

	/** The account the start made, as the sync reads it. */
	static AccountBundleClass account() {
		Context ctx = NoteListTest.ctx();
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType(ctx.getString(R.string.ACCOUNT_TYPE));
		// Exactly one account must exist, so a second start with changed settings has to update
		// the account rather than add another.
		assertEquals(1, accounts.length);
		AccountBundleClass account = new AccountBundleClass();
		account.loadAccount(am, accounts[0]);
		return account;
	}

	@Test
	public void managedConfigurationCreatesTheAccountAtStart() {
		Set<String> keys = new HashSet<>();
		// Collects the manifest's restriction keys; any key added to or removed from the manifest
		// makes the set comparison below fail.
		for (RestrictionEntry entry : restrictions().getManifestRestrictions(NoteListTest.ctx().getPackageName()))
			keys.add(entry.getKey());
		assertEquals(new HashSet<>(Arrays.asList("account_user", "account_password", "account_server", "account_server_port",
				"account_use_ssl", "account_ssl_trust_all", "account_sync_period")), keys);

		Bundle config = config("secret");
		config.putInt("account_server_port", 8443);
		config.putBoolean("account_use_ssl", true);
		config.putBoolean("account_ssl_trust_all", true);
		// The sync period is given as a string of minutes, and the periodic sync is stored in
		// seconds: "30" becomes 30 × 60 = 1800.
		config.putString("account_sync_period", "30");
		shadowOf(restrictions()).setApplicationRestrictions(config);
		NoteListTest.start();

		AccountBundleClass account = account();
		assertEquals("ann", account.username);
		assertEquals("mail.example.com", account.server);
		assertEquals("secret", account.password);
		assertEquals("8443", account.port);
		// Boolean settings are stored in the account as the string "1".
		assertEquals("1", account.use_ssl);
		assertEquals("1", account.trust_all);
		assertEquals(30 * 60, ContentResolver.getPeriodicSyncs(account.getAccount(), NoteListTest.ctx().getString(R.string.ACCOUNT_AUTHORITY_NOTES)).get(0).period);
	}

	@Test
	public void unsetKeysKeepTheirDefaultsAndAChangeUpdatesTheAccount() {
		shadowOf(restrictions()).setApplicationRestrictions(config("secret"));
		NoteListTest.start();
		AccountBundleClass account = account();
		// no port: the scheme's own; SSL on
		assertNull(account.port);
		assertNull(account.use_ssl);

		// A second start with a changed password updates the same account, since account() still
		// finds exactly one.
		shadowOf(restrictions()).setApplicationRestrictions(config("new secret"));
		NoteListTest.start();
		assertEquals("new secret", account().password);
	}

	@Test
	public void accountWithoutAPasswordOpensAnEmptyToDoFolderList() {
		shadowOf(restrictions()).setApplicationRestrictions(config(null));
		NoteListTest.start();
		// Opens AccountsActivity on the account's to-do list; with no password given, the list
		// shows no rows.
		Intent todo = new Intent().putExtra(AccountsActivity.EXTRA_INTENT_ACCOUNT_NAME, "ann").putExtra(AccountsActivity.EXTRA_INTENT_TODO_LIST, "1");
		assertEquals(0, AccountsTest.rows(NoteListTest.start(AccountsActivity.class, todo)).size());
	}
}
