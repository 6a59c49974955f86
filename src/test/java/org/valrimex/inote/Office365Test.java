/*
 * Runs an account sign-in from end to end and then a sync against a local ActiveSyncServer. A new
 * ActiveSyncServer is made before each test and stopped after it. The test picks the second
 * account type in AccountSetup, completes SignInActivity, and hands its result back to
 * AccountSetup by hand. It then points the account at the local server and waits until
 * AccountSetup finishes. Last, it calls SyncAdapterService.performSync directly and checks that a
 * task put on the server is stored locally.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.valrimex.library.MultiFactorAuthenticationResult;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.standin.signin.SignInActivity;
import org.valrimex.standin.signin.SignInService;
import org.valrimex.sync.activesync.standin.ActiveSyncServer;

/** An Office 365 account signed in through the sign-in stand-in and synced against the ActiveSync stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountsTest.NullValueAccountManager.class)
public class Office365Test {
   private ActiveSyncServer server;

   @Before
   public void start() throws Exception {
      // Turns calendar integration off, so neither login nor sync touches the calendar.
      PreferenceWrapper.getDefaultSharedPreferences(NoteListTest.ctx()).edit().putBoolean("_integrate_with_calendar", false).commit();
      // Port 0 lets the server take a free port, which getPort() later reports to the account
      // form.
      server = new ActiveSyncServer(0, "secret");
   }

   @After
   public void stop() {
      server.stop();
   }

   @Test
   public void office365AccountSignsInAndSyncsWithBearerToken() throws Exception {
      AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, new Intent("org.valrimex.inote.ACCOUNT_LOGIN")).setup().get();
      // a new account opens the type list by itself; Office 365 is the second type
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);

      // AccountSetup starts SignInActivity for a result. The test builds that activity from the
      // same intent, types the address into the form's first field, clicks its second child, and
      // passes the activity's result code and data back through receiveResult.
      ShadowActivity.IntentForResult signInRequest = shadowOf(setup).getNextStartedActivityForResult();
      assertEquals(SignInActivity.class.getName(), signInRequest.intent.getComponent().getClassName());
      Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInRequest.intent).setup().get();
      ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
      ((EditText) form.getChildAt(0)).setText("ann@corp.test");
      form.getChildAt(1).performClick();
      shadowOf(setup).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

      // The user field holds the signed-in address. The password field holds a serialized
      // MultiFactorAuthenticationResult whose access token SignInService.validate maps back to
      // that address.
      assertEquals("ann@corp.test", setup.userPref.getText());
      assertEquals("ann@corp.test", SignInService.validate(MultiFactorAuthenticationResult.unserialize(setup.passPref.getText()).getAccessToken()));

      // the stand-in stands for outlook.office365.com on this machine; the client has no password
      // for it ("secret"), only the token
      setup.serverPref.setText("localhost");
      setup.portPref.setText(String.valueOf(server.getPort()));
      setup.useSslPref.setChecked(false);
      // The login click listener is called directly. The loop then waits up to 600 × 100 ms, that
      // is 60 seconds, idling the main looper each turn so work posted to it from other threads
      // runs, and stops once AccountSetup finishes.
      setup.loginPref.getOnPreferenceClickListener().onPreferenceClick(setup.loginPref);
      for (int i = 0; i < 600 && !setup.isFinishing(); i++) {
         Thread.sleep(100);
         NoteListTest.idle();
      }
      Account account = Tools.getAccount(setup, "ann@corp.test");
      assertNotNull(account);

      // A task put into the server's task folder must reach the local database after one
      // performSync on the notes authority.
      server.put("ann", ActiveSyncServer.TASKS_FOLDER, null, "Subject", "Call Bob");
      SyncAdapterService.performSync(setup, account, new Bundle(), setup.getString(R.string.ACCOUNT_AUTHORITY_NOTES), null, new SyncResult());
      assertNotNull(NoteListTest.stored("Call Bob"));
   }
}
