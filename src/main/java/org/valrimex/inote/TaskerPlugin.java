package org.valrimex.inote;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The parts of Tasker's plug-in protocol extensions that the settings plug-in uses: the host
 * lists its capabilities as int flags in an extra of the edit intent, and a plug-in asks for
 * variable replacement by naming its bundle keys, space separated, under a bundle key.
 */
public class TaskerPlugin {
    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";

    public static class Setting {
        private static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 8;
        private static final String BUNDLE_KEY_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";

        /**
         * True when the host that opened the edit activity replaces variables in the named
         * bundle values before it fires the setting.
         */
        public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
            Bundle extras = editActivity.getIntent() != null ? editActivity.getIntent().getExtras() : null;
            return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES, 0) & CAPABILITY_FIRE_VARIABLE_REPLACEMENT) != 0;
        }

        public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
            resultBundle.putString(BUNDLE_KEY_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }
    }
}
