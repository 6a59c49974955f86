/*
 * Checks the trial and purchase rules of LicenseClass, and that the sync adapter refuses to run
 * once the trial is over. startedDaysAgo moves the stored first-start time back by whole days and
 * builds a fresh LicenseClass from the shared preferences, so each check reads the updated time.
 * TestPurchases holds the paid products and is cleared after each test.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.standin.TestPurchases;

@RunWith(RobolectricTestRunner.class)
public class LicenseClassTest {
   /**
    * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
    */
   private static final long DAY = 24L * 60 * 60 * 1000;
   private final Context ctx = RuntimeEnvironment.getApplication();
   private final SharedPreferences sp = PreferenceWrapper.getDefaultSharedPreferences(ctx);

   private LicenseClass startedDaysAgo(long days) {
      // A negative day count puts the first start in the future, which the trial test uses for a
      // clock that was set back.
      sp.edit().putLong(LicenseClass.FIRST_START, System.currentTimeMillis() - days * DAY).commit();
      LicenseClass lc = new LicenseClass();
      lc.init(null, ctx, sp, null);
      return lc;
   }

   @After
   public void tearDown() {
      TestPurchases.clear();
   }

   @Test
   public void trialRunsFromFirstStartAndNothingUnpaidPassesIt() {
      LicenseClass lc = new LicenseClass();
      lc.init(null, ctx, sp, null);
      // A fresh start with no stored first-start time has the full trial left.
      assertEquals(LicenseClass.TRIAL_DAYS, lc.getTrialDays());
      assertTrue(lc.isTrial());
      assertFalse(lc.isExpired());

      // a key the licence server refuses licenses nothing
      sp.edit().putString("license_key", "1234-5678").commit();
      // One day past the trial, with a key that the licence check refuses, nothing is licensed and
      // no trial days remain.
      lc = startedDaysAgo(LicenseClass.TRIAL_DAYS + 1);
      assertFalse(lc.isLicensed());
      assertEquals(0, lc.getTrialDays());
      assertTrue(lc.isExpired());

      // a clock set back before the first start does not reopen the trial
      assertTrue(startedDaysAgo(-1).isExpired());
   }

   @Test
   public void purchaseLicensesUntilConsumed() {
      // Records a paid purchase of the product for an account, so the next LicenseClass finds it
      // even though the trial has run out.
      TestPurchases.pay(LicenseClass.PRODUCT, "user@mail.example");
      LicenseClass lc = startedDaysAgo(LicenseClass.TRIAL_DAYS + 1);
      assertTrue(lc.isLicensed());
      assertFalse(lc.isExpired());
      assertEquals("user@mail.example", lc.get_license_account());

      final boolean[] reported = {false};
      // Calling init again with a callback lets the test see that check_purchase reports a result.
      lc.init(null, ctx, sp, license -> reported[0] = true);
      // Consuming ends the licence at once; check_purchase still reports, but with the purchase
      // consumed the app stays expired.
      lc.consume();
      assertTrue(lc.isExpired());
      assertNull(lc.get_license_account());
      lc.check_purchase();
      assertTrue(reported[0]);
      assertTrue(lc.isExpired());
   }

   /**
    * Scans every broadcast sent so far for the given action.
    */
   private boolean broadcast(String action) {
      for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
         if (action.equals(i.getAction()))
            return true;
      return false;
   }

   @Test
   public void expiredTrialStopsTheSync() throws Exception {
      AccountManager am = AccountManager.get(ctx);
      Account account = new Account("ann@localhost", ctx.getString(R.string.ACCOUNT_TYPE));
      am.addAccountExplicitly(account, "secret", null);
      am.setUserData(account, AccountBundleClass.BUNDLE_TYPE, AccountBundleClass.ACCOUNT_TYPE_EAS_EXCHANGE);
      am.setUserData(account, AccountBundleClass.BUNDLE_SERVER, "localhost");
      am.setUserData(account, AccountBundleClass.BUNDLE_PORT, "1");

      // With one trial day left, the sync starts and its last error is not the trial-expired
      // message.
      startedDaysAgo(LicenseClass.TRIAL_DAYS - 1);
      SyncAdapterService.performSync(ctx, account, new Bundle(), null, null, new SyncResult());
      assertTrue(broadcast(SyncAdapterService.ACTION_INTENT_SYNC_STARTED));
      assertFalse(ctx.getString(R.string.trial_expired).equals(am.getUserData(account, SyncAdapterService.ADAPTER_LAST_ERROR)));

      // Clears earlier broadcasts, so only those from the second run are counted.
      shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
      // Exactly TRIAL_DAYS after the first start already counts as expired: no start broadcast, an
      // error broadcast, and the trial-expired text stored as the account's last error.
      startedDaysAgo(LicenseClass.TRIAL_DAYS);
      SyncAdapterService.performSync(ctx, account, new Bundle(), null, null, new SyncResult());
      assertFalse(broadcast(SyncAdapterService.ACTION_INTENT_SYNC_STARTED));
      assertTrue(broadcast(SyncAdapterService.ACTION_INTENT_SYNC_ERROR));
      assertEquals(ctx.getString(R.string.trial_expired), am.getUserData(account, SyncAdapterService.ADAPTER_LAST_ERROR));
   }
}
