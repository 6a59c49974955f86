package org.valrimex.library;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

public class ShortcutClass {

	/** Asks the launcher to pin a shortcut that starts intent; one shortcut per intent. */
	public static boolean createShortcut(Context context, String label, Intent intent, int icon) {
		ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, intent.toUri(0))
				.setShortLabel(label)
				.setIcon(IconCompat.createWithResource(context, icon))
				.setIntent(intent)
				.build();
		return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
	}
}
