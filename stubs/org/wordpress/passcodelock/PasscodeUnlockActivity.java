// Stand-in for the passcode lock library's prompt, which no registry serves: asks for the passcode that
// PasscodePreferencesActivity set; the right one unlocks the app (PasscodeLock), a wrong one is refused. Back leaves
// the app locked, in the background.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PasscodeUnlockActivity extends Activity {

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = PasscodePreferencesActivity.form(this);
        mCode = PasscodePreferencesActivity.field(layout, "Passcode");
        PasscodePreferencesActivity.button(layout, "Unlock").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                unlock();
            }
        });
        setContentView(layout);
    }

    private void unlock() {
        if (PasscodePreferencesActivity.matches(PreferenceManager.getDefaultSharedPreferences(this), mCode.getText().toString())) {
            PasscodeLock.sUnlocked = true;
            finish();
        } else {
            mCode.setText("");
            mCode.setError("Wrong passcode");
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
