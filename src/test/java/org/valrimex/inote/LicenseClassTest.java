package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.standin.TestPurchases;

@RunWith(RobolectricTestRunner.class)
public class LicenseClassTest {
   private static final long DAY = 24L * 60 * 60 * 1000;
   private final Context ctx = RuntimeEnvironment.getApplication();
   private final SharedPreferences sp = PreferenceWrapper.getDefaultSharedPreferences(ctx);

   private LicenseClass startedDaysAgo(long days) {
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
      assertEquals(LicenseClass.TRIAL_DAYS, lc.getTrialDays());
      assertTrue(lc.isTrial());
      assertFalse(lc.isExpired());

      // a key the licence server refuses licenses nothing
      sp.edit().putString("license_key", "1234-5678").commit();
      lc = startedDaysAgo(LicenseClass.TRIAL_DAYS + 1);
      assertFalse(lc.isLicensed());
      assertEquals(0, lc.getTrialDays());
      assertTrue(lc.isExpired());

      // a clock set back before the first start does not reopen the trial
      assertTrue(startedDaysAgo(-1).isExpired());
   }

   @Test
   public void purchaseLicensesUntilConsumed() {
      TestPurchases.pay(LicenseClass.PRODUCT, "user@mail.example");
      LicenseClass lc = startedDaysAgo(LicenseClass.TRIAL_DAYS + 1);
      assertTrue(lc.isLicensed());
      assertFalse(lc.isExpired());
      assertEquals("user@mail.example", lc.get_license_account());

      final boolean[] reported = {false};
      lc.init(null, ctx, sp, license -> reported[0] = true);
      lc.consume();
      assertTrue(lc.isExpired());
      assertNull(lc.get_license_account());
      lc.check_purchase();
      assertTrue(reported[0]);
      assertTrue(lc.isExpired());
   }
}
