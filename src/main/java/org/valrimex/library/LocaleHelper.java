package org.valrimex.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

	/** The device's language, whatever the app has chosen. */
	public static Locale getDefaultLocale() {
		return Resources.getSystem().getConfiguration().locale;
	}

	/** "" or null is the device default; "pt_BR" or "pt-BR" carries a country. */
	private static Locale getLocale(SharedPreferences settings) {
		String lang = settings.getString("_language", "");
		if (lang == null || lang.length() == 0)
			return getDefaultLocale();
		String[] parts = lang.split("[-_]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/** For attachBaseContext: a context whose resources use the chosen language. */
	public static Context onAttach(Context context) {
		Locale locale = getLocale(PreferenceWrapper.getDefaultSharedPreferences(context));
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return context.createConfigurationContext(config);
	}

	/**
	 * Switches the resources of context (an activity, service or widget context) to the chosen
	 * language; a given activity is recreated when the language changed.
	 */
	@SuppressWarnings("deprecation")
	public static void processLanguage(Context context, Activity activity, SharedPreferences settings) {
		Locale locale = getLocale(settings);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		boolean changed = !locale.equals(config.locale);
		Locale.setDefault(locale);
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
		if (activity != null && changed)
			activity.recreate();
	}
}
