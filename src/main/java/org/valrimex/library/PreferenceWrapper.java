/*
 * Static helpers over Android SharedPreferences in which every overload ends in the three-argument
 * getSharedPreferences, with the name "<package>_preferences" and MODE_PRIVATE filled in by the
 * shorter forms.
 */
package org.valrimex.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class PreferenceWrapper {

	/** The file PreferenceActivity uses as well: "<package>_preferences". */
	private static String getDefaultName(Context context) {
		return context.getPackageName() + "_preferences";
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return getSharedPreferences(context, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences(Context context, int mode) {
		return getSharedPreferences(context, getDefaultName(context), mode);
	}

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * apply() queues the write to disk and returns at once, without reporting a result.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}

	/**
	 * Builds the path from the parent of the files directory, so the name "settings" gives
	 * ".../shared_prefs/settings.xml"; whether the file exists is not checked.
	 */
	public static String getSharedPreferencesFileName(Context context, String name) {
		return new File(context.getFilesDir().getParent(), "shared_prefs/" + name + ".xml").getAbsolutePath();
	}
}
