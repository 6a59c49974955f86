package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings, launcher shortcuts and the Tasker plug-in, through the preference screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
   static Context ctx() {
      return RuntimeEnvironment.getApplication();
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   static boolean isLight(Activity a) {
      TypedValue v = new TypedValue();
      return a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true) && v.data != 0;
   }

   @Test
   @SuppressWarnings("deprecation")
   public void themeChangeRecreatesWithTheOtherTheme() {
      ActivityController<SettingsView> c = Robolectric.buildActivity(SettingsView.class).setup();
      idle();
      SettingsView a = c.get();
      assertTrue(isLight(a));

      ((ListPreference) a.findPreference(ThemeClass.THEME_MODE)).setValue("1");
      idle();
      SettingsView b = c.get();
      assertNotSame(a, b);
      assertFalse(isLight(b));
      assertEquals("1", ((ListPreference) b.findPreference(ThemeClass.THEME_MODE)).getValue());
   }
}
