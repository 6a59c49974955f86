/*
 * Drives the settings screen, the launcher shortcut editor and the Tasker plug-in editor under
 * Robolectric, then checks what each one produces. These outputs are the recreated activity's
 * theme, the shortcut's result intent, and the item stored after the plug-in bundle is broadcast.
 * The static helpers imitate taps: tap finds a preference's row in the root adapter, and
 * pickFolder searches the newest dialog for its folder list and clicks a child row. Every helper
 * drains the main looper after its click, so work posted by the click has run before the next
 * assertion. Folders and items are set up through the NoteListTest helpers.
 */
package org.valrimex.inote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.valrimex.sync.activesync.model.FolderType;

/** Settings, launcher shortcuts and the Tasker plug-in, through the preference screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
   static Context ctx() {
      return RuntimeEnvironment.getApplication();
   }

   /**
    * Runs everything queued on the main looper; without it, posted work such as an activity
    * recreation would not have happened yet when the test asserts.
    */
   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   static boolean isLight(Activity a) {
      TypedValue v = new TypedValue();
      // True only when the attribute resolves and its data is non-zero.
      return a.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, v, true) && v.data != 0;
   }

   /** Taps the preference row with this key, as the list does. */
   @SuppressWarnings("deprecation")
   static void tap(PreferenceActivity a, String key) {
      // The row is matched by identity against findPreference(key), and its adapter position is
      // handed to onItemClick; a key with no row fails the test.
      PreferenceScreen screen = a.getPreferenceScreen();
      for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
         if (screen.getRootAdapter().getItem(i) == a.findPreference(key)) {
            screen.onItemClick(null, null, i, 0);
            idle();
            return;
         }
      throw new AssertionError("no preference " + key);
   }

   /**
    * Depth-first search through the view tree; returns the first ExpandableListView met, or null
    * when there is none.
    */
   static ExpandableListView findList(View v) {
      if (v instanceof ExpandableListView)
         return (ExpandableListView) v;
      if (v instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ExpandableListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null)
               return found;
         }
      return null;
   }

   /** Picks the folder with this title in the open folder dialog. */
   static void pickFolder(String title) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // The dialog exposes no reference to its list, so the list is found under the window's decor
      // view.
      ExpandableListView list = findList(dialog.getWindow().getDecorView());
      FolderListAdapter adapter = (FolderListAdapter) list.getExpandableListAdapter();
      for (int g = 0; g < adapter.getGroupCount(); g++)
         for (int c = 0; c < adapter.getChildrenCount(g); c++)
            if (adapter.getChildItem(g, c).title.equals(title)) {
               // performItemClick takes a flat position, so the packed group/child position is
               // first converted, e.g. child 0 of group 1 becomes the index just after group 1's
               // header row.
               list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
               idle();
               return;
            }
      throw new AssertionError("no folder " + title);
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

   @Test
   public void launcherShortcutOpensTheChosenFolder() throws Exception {
      NoteListTest.folder("Home", FolderType.DEFAULT_NOTES);
      String work = NoteListTest.folder("Work", FolderType.USER_CREATED_NOTES_FOLDER);
      ShortcutEdit a = NoteListTest.start(ShortcutEdit.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
      tap(a, "_folder");
      pickFolder("Work");
      a.onBackPressed();

      // The back press ends the editor, which leaves its result intent for the launcher.
      Intent result = shadowOf(a).getResultIntent();
      assertEquals("Work", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
      Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
      // The target class is resolved by the package manager and started with the shortcut intent,
      // as a launcher would start it.
      String target = ctx().getPackageManager().resolveActivity(shortcut, 0).activityInfo.name;
      NoteList list = (NoteList) NoteListTest.start(Class.forName(target).asSubclass(Activity.class), shortcut);
      assertEquals(work, list.current_folder);
   }

   @Test
   public void taskerBundleFiredThroughReceiverCreatesTheItem() {
      NoteListTest.folder("Home", FolderType.DEFAULT_NOTES);
      String tasks = NoteListTest.folder("Errands", FolderType.DEFAULT_TASKS);
      Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 8);
      TaskerSettings a = NoteListTest.start(TaskerSettings.class, edit);
      tap(a, "_folder");
      pickFolder("Errands");
      a.onBackPressed();

      Bundle bundle = shadowOf(a).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
      // The bundle must name ITEM_PRIORITY among the keys whose values the host replaces before it
      // fires the setting.
      assertTrue(bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS").contains(TaskerSettings.ITEM_PRIORITY));
      // the host fires it with its variables replaced; the description keeps its placeholder
      bundle.putString(TaskerSettings.ITEM_TITLE, "Call Anna");
      // A priority of "2" is expected to be stored as IMPORTANCE_HIGH.
      bundle.putString(TaskerSettings.ITEM_PRIORITY, "2");
      // setPackage limits the broadcast to this app, so the receiver under test handles it.
      ctx().sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .setPackage(ctx().getPackageName()).putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
      idle();

      ItemObject item = NoteListTest.stored("Call Anna");
      assertEquals(tasks, item.calendar_id);
      assertEquals(TaskProperties.IMPORTANCE_HIGH, item.task.importance);
      assertEquals("", item.getPlain());
   }
}
