/*
 * Exercises Google Tasks account set-up and two-way task sync against a local Tasks server, which
 * start() launches on a free port and points the app at through the root-URL preference. Each test
 * registers the Google account in the AccountManager, and the web client reads and writes the same
 * server the way another device would. googleSetup drives the accounts screen to the account type
 * dialog. sync clears the last-synced mark and runs performSync directly, so one test can sync
 * several times. localTask, row, folder and serverTitles read and write both sides for the
 * assertions, and stop shuts the server after each test.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.standin.GooglePlayServicesStandIn;
import org.valrimex.sync.googleapi.GoogleAPIClient;
import org.valrimex.sync.googleapi.standin.GoogleTasksServer;

/** Google Tasks accounts and sync through the app's own classes against the Tasks stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountsTest.NullValueAccountManager.class, GooglePlayServicesStandIn.AuthUtil.class})
public class GoogleSyncTest {
   // The account name is used both for the AccountManager account and as the username the set-up
   // and the sync are expected to store.
   private static final String USER = "ann@gmail.com";
   private final Context ctx = RuntimeEnvironment.getApplication();
   private GoogleTasksServer server;
   /** The user's tasks as another device sees them. */
   private Tasks web;

   @Before
   public void start() throws Exception {
      // Port 0 lets the server pick any free port, so the real address is only known afterwards
      // through server.rootUrl().
      server = new GoogleTasksServer(0);
      // GoogleAPIClient reads this preference, so the app's Tasks calls go to the local server;
      // commit() writes synchronously, so the value is in place before any step reads it.
      PreferenceWrapper.getDefaultSharedPreferences(ctx).edit().putString(GoogleAPIClient.ROOT_URL_PREF, server.rootUrl()).commit();
      // A com.google account with this name exists before the chooser result or the sync looks it
      // up.
      AccountManager.get(ctx).addAccountExplicitly(new Account(USER, "com.google"), null, new Bundle());
      // A separate client with a fixed bearer token; changes it makes on the shared server look to
      // the app like changes from another device.
      web = new Tasks.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
            r -> r.getHeaders().setAuthorization("Bearer web")).setRootUrl(server.rootUrl()).setApplicationName("web").build();
   }

   @After
   public void stop() {
      server.stop();
   }

   // Polls for up to 300 rounds, each a 10 ms sleep followed by a main-looper idle, because the
   // app's network work finishes off the main thread and posts its results back to the looper.
   private static void until(BooleanSupplier done) throws InterruptedException {
      for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // The condition is checked once more after the loop, so it also passes when it turned true
      // in the last round; otherwise the test fails here.
      assertTrue(done.getAsBoolean());
   }

   /** Accounts, Add, type Google Tasks. */
   private static AccountSetup googleSetup() {
      // Opens the accounts screen, taps Add, and builds AccountSetup from the intent that the
      // screen started.
      AccountsActivity accounts = NoteListTest.start(AccountsActivity.class, null);
      shadowOf(accounts).clickMenuItem(R.id.menu_main_add);
      AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
      // Advancing the looper by 200 ms lets delayed posts run, including the one that shows the
      // account type dialog.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
      shadowOf(Looper.getMainLooper()).idle();
      return setup;
   }

   @Test
   public void withoutPlayServicesTheSetUpSaysSoInsteadOfTheChooser() {
      AccountSetup setup = googleSetup();
      // Play services' own dialog answers (its check threw before the manifest carried their version entry)
      assertEquals(setup.getString(R.string.common_google_play_services_unsupported_text, setup.getString(R.string.app_name)),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      // Drains every activity started for a result; none may carry the account picker's request
      // code, because without Play services the chooser must not open.
      ShadowActivity.IntentForResult started;
      while ((started = shadowOf(setup).getNextStartedActivityForResult()) != null)
         assertNotEquals(GoogleAPIClient.REQUEST_ACCOUNT_PICKER, started.requestCode);
   }

   @Test
   @Config(shadows = GooglePlayServicesStandIn.PlayServices.class)
   public void googleAccountIsAddedThroughTheAccountChooser() throws Exception {
      AccountSetup setup = googleSetup();
      // Play services are there, so the account chooser opens; the user picks the Google account
      ShadowActivity.IntentForResult chooser = shadowOf(setup).getNextStartedActivityForResult();
      assertEquals(GoogleAPIClient.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
      // Feeds back RESULT_OK with KEY_ACCOUNT_NAME, the same reply the chooser gives when the user
      // picks an account.
      shadowOf(setup).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
      // the test request reached the server with the account's token
      EditTextPreference user = (EditTextPreference) setup.findPreference("_user");
      // The user field is filled only after the asynchronous test request succeeds, so the test
      // polls for it.
      until(() -> USER.equals(user.getText()));

      // Finds the login preference's position in the root adapter and clicks that position through
      // onItemClick, the same path a tap on the list takes.
      PreferenceScreen screen = setup.getPreferenceScreen();
      for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
         if (screen.getRootAdapter().getItem(i) == setup.findPreference("_login"))
            screen.onItemClick(null, null, i, 0);
      // The set-up finishes once the login completes; the account is then loaded from the
      // AccountManager to check its type and username.
      until(setup::isFinishing);
      AccountBundleClass accb = new AccountBundleClass();
      accb.loadAccount(AccountManager.get(ctx), Tools.getAccount(ctx, USER));
      assertTrue(accb.isGoogle());
      assertEquals(USER, accb.username);
   }

   // Stores the Google account directly through AccountSetup.createAccount, skipping the chooser,
   // so the sync tests start from a saved account; a false return fails the test here.
   private Account googleAccount() {
      AccountBundleClass accb = new AccountBundleClass();
      accb.type = AccountBundleClass.ACCOUNT_TYPE_GOOGLE;
      accb.username = USER;
      accb.server = "google.com";
      accb.password = "123";
      assertTrue(AccountSetup.createAccount(accb, USER, ctx));
      return Tools.getAccount(ctx, USER);
   }

   private SyncResult sync(Account account) throws Exception {
      // syncs closer than 30 s apart are refused
      AccountManager.get(ctx).setUserData(account, SyncAdapterService.ADAPTER_LAST_SYNCED, null);
      SyncResult result = new SyncResult();
      // performSync is called directly with empty extras; the returned SyncResult's stats carry
      // the error counts that the tests check.
      SyncAdapterService.performSync(ctx, account, new Bundle(), null, null, result);
      return result;
   }

   private String folder(String name) {
      // Returns null when the user has no folder with that name, which lets tests assert that a
      // list was removed.
      AccountObject folder = AccountsTest.folder(USER, name);
      return folder == null ? null : folder.id;
   }

   private String localTask(String folder, String title, String notes) {
      // Giving the item a TaskProperties makes it a task rather than a note; the new row id is
      // returned as a string, the form that row() queries with.
      ItemObject item = ItemObject.getInstance();
      item.calendar_id = folder;
      item.title = title;
      item.description = notes;
      item.task = new TaskProperties();
      return String.valueOf(ItemContentProviderMapper.addItemEntry(ctx, item));
   }

   /** dirty and sync_id of the stored item. */
   private List<String> row(String id) {
      // The cursor is closed by try-with-resources; moveToFirst fails the test if the row is gone.
      // Index 0 is dirty ("1" while waiting to go up, "0" once synced) and index 1 is sync_id, the
      // server's task id, which stays null until upload.
      try (Cursor c = ctx.getContentResolver().query(ItemContentProvider.ITEMS_URI, new String[]{"dirty", "sync_id"}, "_id=?", new String[]{id}, null)) {
         assertTrue(c.moveToFirst());
         return Arrays.asList(c.getString(0), c.getString(1));
      }
   }

   private List<String> serverTitles() throws Exception {
      List<String> titles = new ArrayList<>();
      // "@default" is the Tasks API alias for the user's default list; getItems() returns null for
      // an empty list, hence the check.
      List<Task> items = web.tasks().list("@default").execute().getItems();
      if (items != null)
         for (Task t : items)
            titles.add(t.getTitle());
      return titles;
   }

   @Test
   public void syncBringsTasksBothWaysAndDeletesOnEitherSide() throws Exception {
      // The due date is sent as midnight UTC on 1 May 2030; the check below reads year, month and
      // day from the stored due date in the local calendar.
      Task milk = web.tasks().insert("@default", new Task().setTitle("Buy milk").setDue("2030-05-01T00:00:00.000Z")).execute();
      Account account = googleAccount();
      sync(account);
      ItemObject stored = NoteListTest.stored("Buy milk");
      // The server's default list arrives locally as the folder "My Tasks".
      assertEquals(folder("My Tasks"), stored.calendar_id);
      Calendar due = Calendar.getInstance();
      due.setTime(stored.task.due);
      assertEquals(Arrays.asList(2030, Calendar.MAY, 1), Arrays.asList(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH)));

      String call = localTask(folder("My Tasks"), "Call Bob", "about the roof");
      sync(account);
      // row(call).get(1) is the sync_id, so the web client fetches the uploaded task by its server
      // id; dirty "0" confirms the upload was acknowledged.
      Task sent = web.tasks().get("@default", row(call).get(1)).execute();
      assertEquals("Call Bob", sent.getTitle());
      assertEquals("about the roof", sent.getNotes());
      assertEquals("0", row(call).get(0));

      // deleted here and on the server: both go on the next sync, leaving the list empty
      ItemContentProviderMapper.deleteItemEntry(ctx, Long.valueOf(call));
      web.tasks().delete("@default", milk.getId()).execute();
      sync(account);
      assertEquals(new ArrayList<String>(), serverTitles());
      assertNull(NoteListTest.stored("Buy milk"));
      assertNull(NoteListTest.stored("Call Bob"));
   }

   @Test
   public void taskTheServerRefusesStaysDirtyUntilItGoesUp() throws Exception {
      Account account = googleAccount();
      sync(account);
      // Notes of 9000 characters are more than the server accepts, so this task is refused while
      // the short "Agenda" still goes up: one failure does not stop the rest of the batch.
      String tooLong = localTask(folder("My Tasks"), "Minutes", "x".repeat(9000));
      localTask(folder("My Tasks"), "Agenda", "");
      assertTrue(sync(account).stats.numIoExceptions > 0);
      // The refused task keeps dirty "1" and has no sync_id, so the next sync tries it again.
      assertEquals(Arrays.asList("1", null), row(tooLong));
      assertEquals(Arrays.asList("Agenda"), serverTitles());

      ItemObject minutes = NoteListTest.stored("Minutes");
      minutes.description = "short now";
      // Once the notes are shortened, the next sync uploads the task with no errors and clears its
      // dirty flag.
      ItemContentProviderMapper.updateItemEntry(ctx, minutes);
      assertEquals(0, sync(account).stats.numIoExceptions);
      assertEquals("0", row(tooLong).get(0));
      assertTrue(serverTitles().contains("Minutes"));
   }

   @Test
   public void listTheServerRefusesIsKeptWithItsTasks() throws Exception {
      Account account = googleAccount();
      sync(account);
      // Adds a list through the folder screen's Add menu and EditAccountActivity; ending the
      // activity's lifecycle leaves the list stored, as folder(tooLong) relies on below.
      AccountsActivity folders = AccountsTest.folders(USER);
      shadowOf(folders).clickMenuItem(R.id.menu_main_add);
      ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(folders).getNextStartedActivity()).setup();
      // 220 repetitions of the five-character "Trip " give an 1100-character name, which the
      // server refuses.
      String tooLong = "Trip ".repeat(220);
      AccountsTest.type(edit.get(), R.id.edit_activity_text_cal_name, tooLong);
      edit.pause().stop().destroy();
      localTask(folder(tooLong), "Book hotel", "");
      // The refused list is reported as an IO error, but the list and its task stay on the device.
      assertTrue(sync(account).stats.numIoExceptions > 0);
      assertNotNull(folder(tooLong));
      assertNotNull(NoteListTest.stored("Book hotel"));

      // deleted before it reached the server, it goes here alone, with no call and no error
      AccountsTest.deleteRow(AccountsTest.folders(USER), tooLong);
      assertEquals(0, sync(account).stats.numIoExceptions);
      assertNull(folder(tooLong));
   }

   @Test
   public void completedTaskKeepsTheServersCompletionTime() throws Exception {
      // The server marks the task completed at a given instant; the check compares milliseconds
      // since the epoch, so the stored completion time must match exactly.
      web.tasks().insert("@default", new Task().setTitle("Pay rent").setStatus("completed").setCompleted("2021-03-04T05:06:07.000Z")).execute();
      sync(googleAccount());
      assertEquals(new DateTime("2021-03-04T05:06:07.000Z").getValue(), NoteListTest.stored("Pay rent").task.date_completed.getTime());
   }
}
