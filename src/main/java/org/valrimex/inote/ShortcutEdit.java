/*
 * Opens the settings screen with isShortcutEdit set before SettingsView's onCreate runs.
 */
package org.valrimex.inote;

import android.os.Bundle;

public class ShortcutEdit extends SettingsView {
	
	public void onCreate(Bundle savedInstanceState) {
		isShortcutEdit = true;
		 super.onCreate(savedInstanceState);
	}
}
