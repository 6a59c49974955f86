/*
 * Chooses a light or dark theme from the "_theme_mode" preference: "1" dark, "0" light, "2" or
 * unset follows the system night mode. processSkin applies that theme to an activity and records,
 * keyed by the activity's hash code, which theme it set, so a later call can tell whether anything
 * changed. skinOnDestroy drops that record. The static isDark keeps the most recent decision.
 * getLanguageInfo builds the entries and values for a language picker.
 */
package org.valrimex.inote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.SparseBooleanArray;
import android.view.WindowManager;

import java.util.ArrayList;

import org.valrimex.library.ActionBarPreferenceActivity;
import org.valrimex.library.LocaleHelper;

public class ThemeClass {
    public static String THEME_MODE = "_theme_mode";
    /**
     * Maps an activity's hashCode to whether the dark theme was applied to it.
     */
    private static SparseBooleanArray skins = new SparseBooleanArray();
    public static boolean isDark = false;
    public static boolean isSystemDarkTheme(Context context) {

        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = false;
        // Any other night-mode value leaves isDark false, so the light theme is used.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                isDark = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                isDark = false;
                break;
        }
        return isDark;
    }
    public static void skinOnDestroy(Context ctx) {
        try {
            skins.delete(ctx.hashCode());
        } catch (Exception e) {
        }
    }
    public static boolean isSettingsDarkMode(Context ctx,SharedPreferences sp) {
        String mode = sp.getString(THEME_MODE,"2");
        switch (mode) {
            case "1": //dark
                return true;
            case "0": //light
                return false;
            case "2": //system default
                return isSystemDarkTheme(ctx);
            // Unrecognised mode strings fall back to light.
            default:
                return false;
        }
    }
    public static boolean processSkin(Activity ctx, Activity call, SharedPreferences sp) {
        ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        isDark = isSettingsDarkMode(ctx,sp);

        int index = ctx.hashCode();
        // SparseBooleanArray.get gives false for an unknown key. So on an activity's first call,
        // light returns false without calling setTheme, while dark sets the theme.
        Boolean cvalue = skins.get(index);

        if(isDark == cvalue) {
            return false;
        } else {
            ctx.setTheme(isDark?R.style.Theme_Dark:R.style.Theme_Light);
            // With a caller activity, that activity is recreated and no record is stored.
            // Otherwise the choice is remembered, so the next call with the same mode returns
            // false.
            if(call != null){
                call.recreate();
            } else {
                skins.put(index,isDark);
            }
            return true;
        }
    }
    public static void updateDefaultThemeDarkMode(SharedPreferences sp, ActionBarPreferenceActivity pa) {
    }
    public static LanguageInfo getLanguageInfo(Context ctx,SharedPreferences sp) {
        LanguageInfo info = new LanguageInfo();
        info.lentries = new ArrayList<>();
        info.lvalues = new ArrayList<>();
        String languages[] = ctx.getResources().getStringArray(R.array.language_list);
        String values[] = ctx.getResources().getStringArray(R.array.language_value);
        // Entry 0 is the "default" choice, showing the device language, with an empty value.
        info.lentries.add(String.format(ctx.getResources().getString(R.string.default_lang),LocaleHelper.getDefaultLocale().getDisplayLanguage()));
        info.lvalues.add("");
        String tmp_lang_code = sp.getString("_language",null);
        if (tmp_lang_code == null) tmp_lang_code = "";
        for(int i=0;i<languages.length;i++) {
            info.lentries.add(languages[i]);
            info.lvalues.add(values[i]);
            if (values[i].equals(tmp_lang_code)) {
                // The offset is one because of the default entry. With values ["de","fr"] and "fr"
                // saved, position is 2. It stays 0 when nothing is saved or no value matches.
                info.position = i + 1;
            }
        }
        return info;
    }

    /**
     * Parallel lists of display names and codes, plus the index of the saved language in them.
     */
    public static class LanguageInfo {
        ArrayList<String> lentries = new ArrayList<>();
        ArrayList<String> lvalues = new ArrayList<>();
        int position = 0;
    }
}
