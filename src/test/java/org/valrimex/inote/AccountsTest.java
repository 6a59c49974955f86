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
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;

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
		@Implementation
		protected static AccountManager get(Context context) {
			return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
		}

		@Implementation
		protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
			Bundle set = new Bundle();
			for (String key : userdata.keySet())
				if (userdata.getString(key) != null)
					set.putString(key, userdata.getString(key));
			return super.addAccountExplicitly(account, password, set);
		}
	}

	static List<String> rows(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(R.id.listview)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((AccountObject) adapter.getItem(i)).name);
		return names;
	}

	/** Runs the main looper until a background thread's posted work has arrived. */
	static void waitFor(Activity a) throws InterruptedException {
		for (int i = 0; i < 200 && !a.isFinishing(); i++) {
			Thread.sleep(10);
			NoteListTest.idle();
		}
	}

	@Test
	public void localAccountAddedThroughSetupShowsItsDefaultFolders() throws Exception {
		AccountsActivity accounts = NoteListTest.start(AccountsActivity.class, null);
		shadowOf(accounts).clickMenuItem(R.id.menu_main_add);
		Intent login = shadowOf(accounts).getNextStartedActivity();
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, login).setup().get();
		// the type chooser opens by itself on a new account
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(4);
		((EditTextPreference) setup.findPreference("_user")).setText("me@home");
		PreferenceScreen screen = setup.getPreferenceScreen();
		screen.onItemClick(null, null, indexOf(screen, "_login"), 0);
		waitFor(setup);
		assertTrue(setup.isFinishing());

		accounts = NoteListTest.start(AccountsActivity.class, null);
		assertEquals(Arrays.asList("me@home"), rows(accounts));
		ListView list = (ListView) accounts.findViewById(R.id.listview);
		list.performItemClick(null, 0, 0);
		AccountsActivity folders = NoteListTest.start(AccountsActivity.class, shadowOf(accounts).getNextStartedActivity());
		assertEquals(Arrays.asList("Notes", "Tasks"), rows(folders));
	}

	static int indexOf(PreferenceScreen screen, String key) {
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey()))
				return i;
		throw new AssertionError("no preference " + key);
	}
}
