/*
 * Opens the settings screen, passing onCreate straight through to SettingsView.
 */
package org.valrimex.inote;

import android.os.Bundle;

public class ShortcutVoice extends SettingsView {
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	}
}
